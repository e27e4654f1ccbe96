-- Stand-in for the eDEx database (database.example, db.datadesk.example): the schema, sample rows
-- over several dates, and the two users of the code's connection strings. Loaded anew by stubs/run.
DROP DATABASE IF EXISTS eDEx;
CREATE DATABASE eDEx;
USE eDEx;

-- Every table ties its rows to a record by id.
CREATE TABLE geophysicalparameter (id INT PRIMARY KEY, date DATE);
CREATE TABLE spacecraftparameters (id INT PRIMARY KEY, geoLat DOUBLE, geoLong DOUBLE, altitude DOUBLE, sunlit BOOLEAN);
CREATE TABLE rri (id INT PRIMARY KEY, filename VARCHAR(100), mode VARCHAR(20), frequency DOUBLE);
CREATE TABLE cerdata (id INT, cersite VARCHAR(20));
CREATE TABLE experimenttags (id INT, experiment VARCHAR(40));
-- Product tables: the files of each output product.
CREATE TABLE rriquicklook (id INT, filename VARCHAR(100));
CREATE TABLE rrilv1 (id INT, filename VARCHAR(100));
CREATE TABLE seiimages (id INT, filename VARCHAR(100));

INSERT INTO geophysicalparameter VALUES
	(1, '2013-10-01'), (2, '2013-10-02'), (3, '2013-10-03'), (4, '2013-10-05'), (5, '2013-10-12'), (6, '2014-02-01');
INSERT INTO spacecraftparameters VALUES
	(1, 45.4, -75.7, 350, TRUE), (2, 74.7, -94.8, 1100, FALSE), (3, 78.2, 15.6, 700, TRUE),
	(4, -20.0, 130.0, NULL, NULL), (5, 10.0, 20.0, 1400, TRUE), (6, 60.0, -100.0, 900, FALSE);
INSERT INTO rri VALUES
	(1, 'RRI_20131001.h5', 'Receive', 5.0), (2, 'RRI_20131002.h5', 'Transmit', 12.5), (3, NULL, NULL, NULL),
	(4, 'RRI_20131005.h5', 'Receive', 8.0), (5, NULL, NULL, NULL), (6, 'RRI_20140201.h5', 'Receive', 20.0);
INSERT INTO cerdata VALUES (1, 'Ottawa'), (2, 'Resolute'), (3, 'Svalbard'), (6, 'Ottawa');
INSERT INTO experimenttags VALUES (1, 'Conjunction'), (2, 'Calibration'), (6, 'Conjunction');
INSERT INTO rriquicklook VALUES
	(1, 'RRI_RRIQL_20131001_inputA.png'), (2, 'RRI_RRIQL_20131002_inputA.png'),
	(4, 'RRI_RRIQL_20131005_inputA.png'), (6, 'RRI_RRIQL_20140201_inputA.png');
INSERT INTO rrilv1 VALUES (1, 'RRI_L1_20131001.h5'), (2, 'RRI_L1_20131002.h5'), (4, 'RRI_L1_20131005.h5'), (6, 'RRI_L1_20140201.h5');
INSERT INTO seiimages VALUES (1, 'SEI_20131001.tar'), (3, 'SEI_20131003.tar'), (5, 'SEI_20131012.tar'), (6, 'SEI_20140201.tar');

CREATE USER IF NOT EXISTS 'DB_USER_PLACEHOLDER'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
CREATE USER IF NOT EXISTS 'app_user'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT SELECT ON eDEx.* TO 'DB_USER_PLACEHOLDER'@'127.0.0.1';
GRANT SELECT ON eDEx.* TO 'app_user'@'127.0.0.1';
