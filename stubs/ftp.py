# FTP stand-in for the settings server (files.example) and the archive server (ftp.archive.example):
# serves the folder given as the first argument on 127.0.0.1:21 to the two users of the code.
import sys

from pyftpdlib.authorizers import DummyAuthorizer
from pyftpdlib.handlers import FTPHandler
from pyftpdlib.servers import FTPServer

authorizer = DummyAuthorizer()
authorizer.add_user('FTP_USER_PLACEHOLDER', 'FTP_PASSWORD_PLACEHOLDER', sys.argv[1], perm='elr')
authorizer.add_user('ftp-user', 'FTP_PASSWORD', sys.argv[1], perm='elrw')
FTPHandler.authorizer = authorizer
FTPServer(('127.0.0.1', 21), FTPHandler).serve_forever()
