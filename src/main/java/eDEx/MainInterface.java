/*
 * Entry point: builds the target groups from the arguments, opens the SqlInterface window with
 * them, and runs the SWT event loop until that window is closed.
 */
package eDEx;

import eDEx.TargetFiles.TargetGroup;
import eDEx.gui.SqlInterface;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MainInterface {

	public static final String MYSQL_CONNECTION_STRING = "jdbc:mysql://db.datadesk.example:3306/eDEx?serverTimezone=MST7MDT&user=app_user&password=" + System.getenv("EDEX_APP_DB_PASSWORD");
	public static final String VERSION = "1.2.6";
	
	public static void main(String[] args) {
		
		CommandLineOptions commandLineOptions = new CommandLineOptions(args);
		List<TargetGroup> targetGroups = commandLineOptions.getTargetGroups();
		
		Display display = new Display();
		Shell shell = new SqlInterface(display, targetGroups);
		
		shell.open();
        while (!shell.isDisposed()) {
            // readAndDispatch returns false when no event is waiting, so the thread sleeps instead
            // of spinning.
            if (!display.readAndDispatch())
                display.sleep();
        }
        display.dispose();

	}

}
