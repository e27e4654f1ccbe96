package eDEx.gui;

import eDEx.CommandLineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Opens the main window for each test and drives the windows as a user does: picks list items,
 * types, presses buttons and answers the dialogs. One Display serves every test, as
 * SWTResourceManager keeps what it creates on it.
 */
abstract class Gui {

	static final Display DISPLAY = new Display();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	SqlInterface window;

	@Before
	public void openWindow() {
		window = open();
	}

	@After
	public void closeWindow() {
		window.dispose();
	}

	/** Opens the main window as MainInterface does, with the sample target file. */
	static SqlInterface open() {
		SqlInterface window = new SqlInterface(DISPLAY,
				new CommandLineOptions(new String[] { "-t", "stubs/sample.targets" }).getTargetGroups());
		window.open();
		return window;
	}

	/** The index-th control of the given type under root, in the order the window creates them. */
	static <T extends Control> T find(Composite root, Class<T> type, int index) {
		return all(root, type).get(index);
	}

	static <T extends Control> List<T> all(Composite root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	private static <T extends Control> void collect(Composite root, Class<T> type, List<T> found) {
		for (Control child : root.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				collect((Composite) child, type, found);
		}
	}

	static org.eclipse.swt.widgets.List list(Composite root, int index) {
		return find(root, org.eclipse.swt.widgets.List.class, index);
	}

	static Text text(Composite root, int index) {
		return find(root, Text.class, index);
	}

	static Table table(Composite root, int index) {
		return find(root, Table.class, index);
	}

	/** The index-th button with this text. */
	static Button button(Composite root, String text, int index) {
		List<Button> found = all(root, Button.class);
		found.removeIf(b -> !b.getText().equals(text));
		return found.get(index);
	}

	static void click(Composite root, String text) {
		click(root, text, 0);
	}

	static void click(Composite root, String text, int index) {
		button(root, text, index).notifyListeners(SWT.Selection, new Event());
	}

	static void select(org.eclipse.swt.widgets.List list, String... items) {
		list.setSelection(items);
		list.notifyListeners(SWT.Selection, new Event());
	}

	static void selectRow(Table table, int row) {
		table.setSelection(row);
		table.notifyListeners(SWT.Selection, new Event());
	}

	/** Picks instrument, field and operator in the query inputs box. */
	static void pick(SqlInterface window, String instrument, String field, String operator) {
		select(list(window, 2), instrument);
		select(list(window, 3), field);
		select(list(window, 4), operator);
	}

	/**
	 * Runs the action and answers each dialog it opens: a JFace dialog is closed and its title kept,
	 * a native one is accepted with Enter and kept as "MessageBox". Returns what was answered.
	 */
	static List<String> answering(Runnable action) {
		return answering(500, action);
	}

	/** As answering(action), with the first answer after the delay, as when a file dialog comes first. */
	static List<String> answering(int delay, Runnable action) {
		List<String> answered = new ArrayList<String>();
		Runnable answer = new Runnable() {
			public void run() {
				Shell dialog = Arrays.stream(DISPLAY.getShells()).filter(s -> s.getData() instanceof MessageDialog)
						.findFirst().orElse(null);
				if (dialog != null) {
					answered.add(dialog.getText());
					dialog.close();
				} else {
					answered.add("MessageBox");
					key('\r');
				}
				DISPLAY.timerExec(500, this);
			}
		};
		DISPLAY.timerExec(delay, answer);
		try {
			action.run();
		} finally {
			DISPLAY.timerExec(-1, answer);
		}
		return answered;
	}

	/**
	 * Runs the action and types the path, then Enter, into the file dialog it opens, after Ctrl+L
	 * has opened the dialog's location field.
	 */
	static void typingInFileDialog(String path, Runnable action) {
		DISPLAY.timerExec(1500, () -> {
			post(SWT.KeyDown, SWT.CTRL, '\0');
			key('l');
			post(SWT.KeyUp, SWT.CTRL, '\0');
		});
		DISPLAY.timerExec(2500, () -> (path + "\r").chars().forEach(c -> key((char) c)));
		action.run();
	}

	private static void key(char character) {
		post(SWT.KeyDown, character == '\r' ? SWT.CR : 0, character);
		post(SWT.KeyUp, character == '\r' ? SWT.CR : 0, character);
	}

	private static void post(int type, int keyCode, char character) {
		Event event = new Event();
		event.type = type;
		event.keyCode = keyCode;
		event.character = character;
		DISPLAY.post(event);
	}

}
