/*
 * Shows a child window that lists the file names a query returned and lets the user either save
 * that list to a chosen file or submit it with an email address. Submit runs processEmail, which
 * checks the address and then calls generateAndSendReport. That method writes a timestamped local
 * report through generateReport and uploads it by FTP in sendReport. Save and submit both call
 * generateReport, which reads the live email text, the stored query string and the current list
 * items.
 */
package eDEx.gui;

import eDEx.gui.logic.FetchResults;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ResultWindow {
	
	private Shell resultShell;
	private Group grpResults;
	private Label numberOfFilesLabel;
	private List filesList;
	private Button btnSubmit;
	private Button btnCancel;
	/**
	 * Query text given to the constructor; generateReport writes it as the report's second line.
	 */
	private String userQueryString;
	/**
	 * Row count shown in the label: starts at the result size and grows by one for each inputB row
	 * added.
	 */
	private int numberOfFiles;
	private Text userEmailAddress;
	private Button btnSaveReportFile;

	/**
	 * Builds every widget, fills the list and opens the shell, so fetchResults and its filename
	 * list must be non-null.
	 */
	public ResultWindow(Shell mainWindow, FetchResults fetchResults, String queryString) {

		userQueryString = queryString;
		numberOfFiles = fetchResults.getFilenames().size();
		
		resultShell = new Shell(mainWindow);
		resultShell.forceActive();
		resultShell.forceFocus();
		resultShell.setImage(SWTResourceManager.getImage(SqlInterface.class, "/Cassiope_logo_large_alpha.png"));
		resultShell.setSize(464, 474);
		
		Rectangle mainBounds = mainWindow.getBounds();
		Rectangle resultBounds = resultShell.getBounds();
		
		// Centres this window over the main one, e.g. main at x 100 width 800 and this width 464
		// gives x = 100 + (800 - 464) / 2 = 268.
		int x = mainBounds.x + ((mainBounds.width - resultBounds.width)/2);
		int y = mainBounds.y + ((mainBounds.height - resultBounds.height)/2);			
		
		
		resultShell.setLocation(x, y);
		
		resultShell.setLayout(new GridLayout(1, false));
		
		grpResults = new Group(resultShell, SWT.NONE);
		grpResults.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpResults.setText("Results");
		// Two columns: the label, list and notice span both, while the email field sits left of
		// the buttons.
		grpResults.setLayout(new GridLayout(2, false));
		
		numberOfFilesLabel = new Label(grpResults, SWT.BORDER);
		numberOfFilesLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		numberOfFilesLabel.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.NORMAL));
		numberOfFilesLabel.setAlignment(SWT.RIGHT);
		
		filesList = new List(grpResults, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd_filesList = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_filesList.widthHint = 408;
		filesList.setLayoutData(gd_filesList);
		
		Label lblEmailNotice = new Label(grpResults, SWT.NONE);
		lblEmailNotice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		lblEmailNotice.setText("Please provide valid email address under your control.\r\n" + 
				"Provided Email address is used to send email once the requested data is ready. \r\n" +
				"Email address is not retained outside of the requested data archive.");
		
		userEmailAddress = new Text(grpResults, SWT.BORDER);
		// Vertical span 3 lets Submit, Save File List and Cancel stack in the right column beside
		// the one field.
		GridData gd_userEmailAddress = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 3);
		gd_userEmailAddress.widthHint = 277;
		userEmailAddress.setLayoutData(gd_userEmailAddress);
		// Selecting all on focus and again on mouse-up means typing replaces the whole field;
		// mouse-up is needed because a click places the caret after focus is gained.
		userEmailAddress.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				userEmailAddress.selectAll();
			}
		});
		userEmailAddress.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				userEmailAddress.selectAll();
			}
		});
		userEmailAddress.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.NORMAL));
		// Placeholder text that processEmail refuses as "no address given".
		userEmailAddress.setText("user@email.com");
		
		btnSubmit = new Button(grpResults, SWT.NONE);
		GridData gd_btnSubmit = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_btnSubmit.widthHint = 103;
		btnSubmit.setLayoutData(gd_btnSubmit);
		btnSubmit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				processEmail();
			}
		});
		btnSubmit.setEnabled(true);
		btnSubmit.setText("Submit");
		
		btnSaveReportFile = new Button(grpResults, SWT.NONE);
		btnSaveReportFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveReport();
			}
		});
		btnSaveReportFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnSaveReportFile.setText("Save File List");
		btnSaveReportFile.setEnabled(true);
		
		btnCancel = new Button(grpResults, SWT.NONE);
		GridData gd_btnCancel = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_btnCancel.widthHint = 106;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				resultShell.close();
			}
		});
		btnCancel.setText("Cancel");
		
		
		//Add Results String List
		for(String filename: fetchResults.getFilenames()) {
			filesList.add(filename);
			// An RRIQL inputA name also gets an inputB row, e.g. 3 results with one such name give
			// 4 rows and the label "4 files match filter.".
			if(filename.toUpperCase().contains("RRIQL") && filename.toUpperCase().contains("INPUTA")) {
				filesList.add(filename.replaceFirst("inputA", "inputB"));
				numberOfFiles++;
			}
		}

		numberOfFilesLabel.setText(numberOfFiles + " files match filter.");
		
		// Opened only after the list and label are filled, so the window first appears with its
		// content.
		resultShell.open();
	}

	private boolean generateAndSendReport() {
		
		//Write report to file
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String date = sdf.format(new Date());
		// Local part of the address plus a yyyyMMdd_HHmmss timestamp, with no extension, relative
		// to the working directory. The address holds an '@' here because processEmail checks the
		// format first.
		String filename = userEmailAddress.getText().split("@")[0] + "_" + date;
		Path path = Paths.get(filename);
		// The upload reads this local file, so nothing is sent if writing it fails.
		if (!generateReport(path))
			return false;
		
		//Send Report
		return sendReport(filename);
		
	}

	private boolean generateReport(Path path){
		
		// Creates or truncates the file. It writes the email, then the query, then one line per
		// list item, then a closing blank line.
		try (BufferedWriter writer = Files.newBufferedWriter(path)) {
			
			writer.write(userEmailAddress.getText());
			writer.newLine();
			writer.write(userQueryString);
			writer.newLine();
			
			for(String file: filesList.getItems()) {
				writer.write(file);
				if(file.toUpperCase().contains("RRIQL") && file.toUpperCase().contains("INPUTA")) {
					writer.newLine();
					writer.write(file.replaceAll("inputA", "inputB"));
				}
				writer.newLine();
			}
			
			writer.newLine();
		} catch (IOException e) {
			// Failure is only reported as false; each caller shows its own message box.
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	protected void processEmail() {

		//Valid Email Address?
		if(userEmailAddress.getText().equalsIgnoreCase("user@email.com")) {
			MessageBox messageBox = new MessageBox(resultShell, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Email Address Error");
			messageBox.setMessage("Must provide email address.");
			
			messageBox.open();
			return;
		}
		
		//Valid email address format?
		Matcher matcher = VALID_EMAIL_REGEX.matcher(userEmailAddress.getText());
		// The pattern is anchored with ^ and $, so find succeeds only when the whole text matches.
		if(matcher.find()) {
			//Valid format. generate and send report.
			if (!generateAndSendReport()) {
				MessageBox messageBox = new MessageBox(resultShell, SWT.ICON_ERROR | SWT.OK);
				messageBox.setText("Submission Error");
				messageBox.setMessage("Request could not be submitted.\nPlease try again later.");
				messageBox.open();
				return;
			}
			MessageBox messageBox = new MessageBox(resultShell, SWT.ICON_INFORMATION | SWT.OK);
			messageBox.setText("Submission Success!");
			messageBox.setMessage("Request has been successfully submitted.\n"
					+ "Expect an email from data-requests@archive.example with retrieval instructions soon.");
			messageBox.open();
			// The window closes only after a successful submit; after either error it stays open
			// so the user can retry.
			resultShell.close();
		}
		else {
			//Invalid format. report to user.
			MessageBox messageBox = new MessageBox(resultShell, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Email Address Format Error");
			messageBox.setMessage("Must provide valid email address.");
			
			messageBox.open();
			
			return;
		}
		
	}
	
	protected void saveReport() {
		FileDialog fsave = new FileDialog(resultShell, SWT.SAVE);
		fsave.setText("Save Result File");
		
		//Filter
		String platform = SWT.getPlatform();
		if(platform.toUpperCase().contains("WIN")) {
			// Starts the dialog at the drive root on Windows and at the filesystem root elsewhere.
			fsave.setFilterPath("c:\\");
		}else {
			fsave.setFilterPath("/");
		}
		//Open file dialog
		String selected = fsave.open();
		//Dialog was cancelled
		if(selected == null) {
			return;
		}
		Path path = Paths.get(selected);
		// Writes the same content that a submit would upload.
		if (!generateReport(path)) {
			MessageBox messageBox = new MessageBox(resultShell, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Save Error");
			messageBox.setMessage("Could not write " + selected);
			messageBox.open();
		}
	}
	
	private boolean sendReport(String filename) {

		String server = "ftp.archive.example";
        String remotePath = "/home/ftp-user/reports";
        String user = "ftp-user";
        // Password comes from the environment rather than the code.
        String pass = System.getenv("EDEX_ARCHIVE_FTP_PASSWORD");
        boolean sent = false;
        
		FTPClient ftpClient = new FTPClient();
		try {
			
			ftpClient.connect(server);
			// login returns false on refusal; throwing sends control to the catch, so sent stays
			// false.
			if (!ftpClient.login(user, pass))
				throw new IOException("FTP login refused");
            // Passive mode is set after login and before any transfer.
            ftpClient.enterLocalPassiveMode();
            if (!ftpClient.changeWorkingDirectory(remotePath))
                throw new IOException("No folder " + remotePath);
            ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
            
            //Transfer File
            File uploadFile = new File(filename);
            try (InputStream inputStream = new FileInputStream(uploadFile)) {
                // The remote file keeps the local file's name.
                sent = ftpClient.storeFile(filename, inputStream);
            }
            //A report that did not arrive stays here
            if (sent)
                uploadFile.delete();
		} catch (IOException e) {
			e.printStackTrace();
	    } finally {
	        // Runs after success or failure; it logs out and disconnects whenever a connection was
	        // opened.
	        try {
	            if (ftpClient.isConnected()) {
	                ftpClient.logout();
	                ftpClient.disconnect();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
		return sent;
	}

	/**
	 * Needs a local part of letters, digits or ._%+-, then '@', then a domain that contains a dot
	 * and ends in a 2 to 6 letter label, matched case-insensitively.
	 */
	private static final Pattern VALID_EMAIL_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
}
