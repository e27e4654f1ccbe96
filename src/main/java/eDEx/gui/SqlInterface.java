/*
 * Runs the main SWT window in which a user picks output products, builds database constraints and
 * then starts a search. The constructor first resets shared state and checks the database link. It
 * then downloads and parses four remote files over FTP, builds the widget groups in grid order,
 * and only then attaches listeners. Constraints live in the shared queries list, and a clause's
 * position in that list is the number used in the logic text held by labelQueryString. The
 * handlers extend, rebuild or hand-compose that text, and verifyLogicString checks it. Fetching
 * passes this window to BuildQuery, runs the SQL through FetchResults and opens a ResultWindow.
 */
package eDEx.gui;

import eDEx.MainInterface;
import eDEx.TargetFiles.ReadTargetFile;
import eDEx.TargetFiles.Target;
import eDEx.TargetFiles.TargetGroup;
import eDEx.gui.logic.BuildQuery;
import eDEx.gui.logic.FetchResults;
import eDEx.gui.types.QueryClause;
import eDEx.gui.types.QueryFieldInfo;
import eDEx.gui.types.QueryFields;
import eDEx.gui.types.SelectedProduct;
import eDEx.gui.types.SingleProduct;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * This class controls the main window and provides all the GUI components for
 * the application.
 */
public class SqlInterface extends org.eclipse.swt.widgets.Shell {

	// program variables
	private boolean isUpdateEnabled;
	/**
	 * Counts "(" operators chosen in custom compose mode that no ")" has closed yet. The ")"
	 * handler only decrements it while it is positive, so it never goes below zero.
	 * verifyLogicString drains it back to zero by appending closing brackets to the logic text.
	 */
	private int openBracketCounter;
	/**
	 * With allOr, this picks the joining word that updateQueryString uses when a new clause is
	 * appended. Both are false after "Build Custom Query", and then appending leaves the logic
	 * text untouched. The two flags are only set as a pair by the All AND and All OR buttons.
	 */
	private boolean allAnd;
	private boolean allOr;
	/**
	 * The shared, ordered constraint list. Index i appears as clause number i+1 in the logic text,
	 * in listQueryComposeId and as row i of tableConstraints. The constraints table viewer uses
	 * this list object as its input, so handlers change it in place and then refresh the viewer.
	 */
	List<QueryClause> queries;
	/**
	 * Kept index-aligned with listOutputInstrument, because fillOutputProductSelectionBox adds one
	 * item per entry in list order. The selection handlers use the list index directly as an index
	 * into this list.
	 */
	private List<OutputProduct> outputProducts;
	/**
	 * Filled from the downloaded tag file. It must be set before setQueryFields runs, because that
	 * method iterates it to add one instrument entry per tag group.
	 */
	private List<ExperimentTagGroup> experimentTagGroups;
	/**
	 * Index-aligned with listQueryInstrument. Each entry's field list is also aligned with
	 * listQueryField while that instrument is selected. Entries read from XML come first, followed
	 * by the target groups and then the experiment tag groups.
	 */
	private List<QueryFields> queryFields;
	/**
	 * Backing list for the selected-products table, which the viewer renders by refresh.
	 * BuildQuery and the status text read it through getSelectedOutputProducts.
	 */
	private List<SelectedProduct> selectedOutputProducts;
	// target groups received when the window is created
	private List<TargetGroup> targetGroups;

	// declaration of GUI components
	private Group groupInstrumentFileList;
	private Group groupDateRange;
	private Group groupConstraints;
	private Group queryInputsGroup;
	private Group groupComposeQuery;
	private Group groupLoadPreviousQuery;
	private Group groupButtons;
	private Text textFieldLowerRange;
	private Text textFieldUpperRange;
	private Text textFieldStartDate;
	private Text textFieldEndDate;
	private Text textFieldPastePreviousQuery;
	private Label labelStartDate;
	private Label labelEndDate;
	private Label labelVersion;
	/**
	 * Holds the query logic string, such as "1 AND ( 2 OR 3 )", as its own text. The handlers
	 * write it, verifyLogicString reads and may extend it, and getQueryString exposes it. The
	 * placeholder "Query Clause Logic" marks an empty state that updateQueryString replaces with
	 * "1".
	 */
	private Label labelQueryString;
	private Label labelStatus;
	private Button btnAddDateConstraint;
	private Button checkboxIncludeNull;
	private Button btnAddConstraint;
	private Button btnRemoveConstraint;
	private Button btnFetchFileList;
	private Button btnQueryAllAnd;
	private Button btnQueryAllOr;
	private Button btnQueryCompose;
	private Button btnExit;
	private Button btnRemoveAllConstraints;
	private Button btnRemoveAllFromResults;
	private Button btnLoadTargetFile;
	private Button btnUpdateConstraint;
	private Button btnUpdateDateConstraint;
	private Button btnAddToResults;
	private Button btnRemoveFromResults;
	private Button btnLoadPreviousQuery;
	private Composite outputProductsTableComposite;
	private Composite constraintsTableComposite;
	/**
	 * Row i always shows queries.get(i), so getSelectionIndex doubles as an index into queries for
	 * the edit, update and remove handlers.
	 */
	private Table tableConstraints;
	private Table tableSelectedOutputProducts;
	/**
	 * Draws queries through QueriesTableLabelProvider and QueriesContentProvider. After the list
	 * changes, a refresh is required before the rows match it.
	 */
	private TableViewer tableViewerConstraints;
	private TableViewer tableViewerSelectedOutputProducts;
	private TableViewerColumn columnViewerSelectedOutputInstrument;
	private TableViewerColumn columnViewerSelectedOutputProduct;
	private org.eclipse.swt.widgets.List listOutputProduct;
	private org.eclipse.swt.widgets.List listQueryInstrument;
	private org.eclipse.swt.widgets.List listQueryField;
	private org.eclipse.swt.widgets.List listOutputInstrument;
	/**
	 * Lists the clause numbers "1" to "n". Handlers rebuild it after each change, so the ids stay
	 * contiguous after removals.
	 */
	private org.eclipse.swt.widgets.List listQueryComposeId;
	private org.eclipse.swt.widgets.List listQueryComposeOperator;
	private org.eclipse.swt.widgets.List listQueryOperator;
	private Label labelLogo;

	// application version
	private static final String VERSION = MainInterface.VERSION;

	// remote server settings
	private static final String REMOTE_EPOP_SERVER = "files.example";
	/**
	 * Remote working directory. It is the prefix of every remote file name below, and
	 * setupFtpConnection changes into it after login.
	 */
	private static final String FTP_REMOTE_PATH = "/home/ftpuser/";
	private static final String FTP_USER = "FTP_USER_PLACEHOLDER";
	/**
	 * Read from the environment once, when the class is initialized. If the variable is not set,
	 * login receives null.
	 */
	private static final String FTP_PASSWORD = System.getenv("EDEX_FTP_PASSWORD");
	/**
	 * The remote files below are fetched into same-named local files by fetchAndLoadRemoteFiles
	 * and deleted after parsing.
	 */
	private static final String REMOTE_INSTRUMENT_FILE_NAME = FTP_REMOTE_PATH + "instrumentProducts.xml";
	private static final String REMOTE_QUERY_FIELDS_FILE_NAME = FTP_REMOTE_PATH + "queryFields.xml";
	private static final String VERSION_FILE_PATH = FTP_REMOTE_PATH + "version";
	private static final String REMOTE_EXPERIMENT_TAG_FILE_NAME = FTP_REMOTE_PATH + "experimentTags.xml";
	private static final String MYSQL_SERVER = "database.example";
	/**
	 * Built once at class initialization. The server, port, schema, time zone, user and
	 * environment-supplied password all go into the URL, which testDatabaseConnection passes alone
	 * to DriverManager.
	 */
	private static final String DB_CONNECTION_STRING = "jdbc:mysql://" + MYSQL_SERVER
			+ ":3306/eDEx?serverTimezone=MST7MDT&user=DB_USER_PLACEHOLDER&password=" + System.getenv("EDEX_DB_PASSWORD");

	// constants for GUI components
	private static final String LOWER_RANGE_TEXT_FIELD_DEFAULT_TEXT = "Lower Range";
	private static final String UPPER_RANGE_TEXT_FIELD_DEFAULT_TEXT = "Upper Range";
	/**
	 * Placeholder shown in both date fields. The date modify listeners treat it,
	 * case-insensitively, like empty text and keep the date buttons disabled while either field
	 * shows it.
	 */
	private static final String DEFAULT_DATE_TEXT_FORMAT = "YYYY-MM-DD";
	/**
	 * restoreQuery treats any where-clause token containing this name as a fixed site clause
	 * rather than looking it up in queryFields.
	 */
	private static final String CERSITE_TABLE_NAME = "cersite";
	/**
	 * Matches a logic string made of clause ids joined by AND or OR, with optional NOT and
	 * brackets around them. Each id is a single \d, so "1 AND ( 2 OR NOT 3 )" matches while a
	 * reference to clause 10 or higher does not. The placeholder text and an empty string also
	 * fail, so the status label reports an invalid logic string until ids are entered.
	 */
	private static final String QUERY_LOGIC_VALIDATION_PATTERN = "[(\\s]*(NOT)?[\\s(]*\\d([()\\s]*(AND|OR)\\s*(NOT)?[\\s)(]*(NOT)?[\\s()]*\\d)*[\\s)]*";

	/**
	 * Canonical form written back into both date fields. Date clause text and restoreQuery's dash
	 * insertion also follow this form.
	 */
	private static SimpleDateFormat PRINT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Earliest start date that processDateRangeClause accepts; earlier starts are raised to it.
	 * GregorianCalendar takes the month argument zero-based.
	 */
	private static Calendar LAUNCH_DATE = new GregorianCalendar(2013, 8, 30);

	/**
	 * Operators offered for range fields. processQueryClause and the update handler map each label
	 * to an operation string, and only "Between" enables the upper range field.
	 */
	private static final String[] OPERATIONS_COMBO_BOX_ITEMS = new String[] { "Between", "Equal To", "Greater Than",
			"Greater Or Equal", "Less Than", "Less Or Equal" };
	/**
	 * Offered for boolean fields. Neither label matches the range mappings, so they become " is
	 * True" or " is False".
	 */
	private static final String[] TRUE_FALSE_COMBO_BOX_ITEMS = new String[] { "True", "False" };
	/**
	 * Tokens that the compose operator list appends to the logic text. "(" and ")" also move
	 * openBracketCounter.
	 */
	private static final String[] COMPOSE_OPERATORS_ITEMS = new String[] { "(", ")", "AND", "OR", "NOT" };

	/**
	 * Tried in this order by processDateRangeClause with strict parsing, and the first format that
	 * parses a field wins. The order therefore decides between two-digit and four-digit year
	 * readings. The double-brace form creates an anonymous ArrayList subclass whose initializer
	 * fills the list.
	 */
	private static List<SimpleDateFormat> VALID_DATE_FORMATS = new ArrayList<SimpleDateFormat>() {
		{
			add(new SimpleDateFormat("yyMMdd"));
			add(new SimpleDateFormat("yy-MM-dd"));
			add(new SimpleDateFormat("yy-MMM-dd"));
			add(new SimpleDateFormat("yy/MM/dd"));
			add(new SimpleDateFormat("yy/MMM/dd"));
			add(new SimpleDateFormat("yy\\MM\\dd"));
			add(new SimpleDateFormat("yy\\MMM\\dd"));
			add(new SimpleDateFormat("yy.MM.dd"));
			add(new SimpleDateFormat("yy.MMM.dd"));
			add(new SimpleDateFormat("yyyyMMdd"));
			add(new SimpleDateFormat("yyyy-MM-dd"));
			add(new SimpleDateFormat("yyyy-MMM-dd"));
			add(new SimpleDateFormat("yyyy/MM/dd"));
			add(new SimpleDateFormat("yyyy/MMM/dd"));
			add(new SimpleDateFormat("yyyy\\MM\\dd"));
			add(new SimpleDateFormat("yyyy\\MMM\\dd"));
			add(new SimpleDateFormat("yyyy.MM.dd"));
			add(new SimpleDateFormat("yyyy.MMM.dd"));
		}
	};

	/**
	 * Constructor of the SqlInterface class.
	 * 
	 * @param display
	 *            Reference to instance of the Display already open.
	 * @param targetGroups
	 *            List of TargetGroup objects offered as query constraints.
	 */
	public SqlInterface(Display display, List<TargetGroup> targetGroups) {
		// Must run first. It creates the lists that the download step fills, and it stores
		// targetGroups, which setQueryFields reads.
		initializeVariables(targetGroups);
		initializePrimaryDisplay(display);
		// Runs before any list widget is filled, because the fill methods read outputProducts and
		// queryFields. A failed database or FTP connection shows a dialog and ends the process
		// here.
		testConnectionsAndFetchRemoteFiles();
		// The build methods create groups directly on this shell's two-column GridLayout. The call
		// order therefore fixes where each group lands in the grid.
		createOutputProductSelectionBox();
		initializeDateRangeSelectionBox();
		initializeDefinedConstraintsBox();
		createConstraintInputBox();
		initializeQueryBox();
		initializeLoadQueryBox();
		initializeButtonGroup();
		setLabelStatusText();
		// Attached last, because every listener refers to widget fields that are still null until
		// the build methods above have run.
		addListeners();
	}

	/**
	 * Adds the listener interface to this class for the Fetch File List and
	 * Exit buttons.
	 * 
	 */
	private void addButtonBoxListeners() {
		// Fetch runs the whole verify, build, fetch and show sequence in buildQuery on the UI
		// thread.
		btnFetchFileList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				buildQuery();
			}
		});

		btnExit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				closeGui();
			}
		});
	}

	/**
	 * Adds the listener interface to this class for the query compose box.
	 * 
	 */
	private void addComposeQueryBoxListeners() {
		// Appends the chosen clause id to the logic text during custom composition. With no
		// clauses, the label text is replaced instead.
		listQueryComposeId.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (queries.isEmpty()) {
					labelQueryString.setText(listQueryComposeId.getSelection()[0]);
					return;
				}

				labelQueryString
						.setText(labelQueryString.getText() + " " + listQueryComposeId.getSelection()[0]);

				// Status is refreshed only when brackets are balanced. setLabelStatusText calls
				// verifyLogicString, which would append closing brackets to a half-built
				// expression.
				if (openBracketCounter == 0)
					setLabelStatusText();
			}
		});

		listQueryComposeOperator.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The counter is adjusted before the operator text is appended, so the status
				// check below sees the new depth.
				if (listQueryComposeOperator.getSelection()[0].equals("("))
					openBracketCounter++;

				// A ")" with no open bracket still goes into the text, but the counter stays at
				// zero.
				if (listQueryComposeOperator.getSelection()[0].equals(")") && openBracketCounter > 0)
					openBracketCounter--;

				if (queries.isEmpty()) {
					labelQueryString.setText(listQueryComposeOperator.getSelection()[0]);
					return;
				}

				labelQueryString
						.setText(labelQueryString.getText() + " " + listQueryComposeOperator.getSelection()[0]);

				if (openBracketCounter == 0)
					setLabelStatusText();
			}
		});

		// Rebuilds the logic text as a plain OR chain over all current clauses. For 3 clauses the
		// loop produces "1 OR 2 OR 3". Setting allOr makes later additions append " OR n".
		btnQueryAllOr.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				allOr = true;
				allAnd = false;
				String s = "";

				if (queries.size() != 0) {
					s = "1";
					for (int i = 2; i <= queries.size(); i++) {
						s += " OR " + i;
					}

					labelQueryString.setText(s);
				} else {
					labelQueryString.setText("Query Clause Logic");
				}

				setLabelStatusText();
			}
		});

		// Same as All OR but joins with AND. For 3 clauses the result is "1 AND 2 AND 3", and
		// later additions append " AND n".
		btnQueryAllAnd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				allAnd = true;
				allOr = false;
				String s = "";

				if (queries.size() != 0) {
					s = "1";
					for (int i = 2; i <= queries.size(); i++) {
						s += " AND " + i;
					}

					labelQueryString.setText(s);
				} else {
					labelQueryString.setText("Query Clause Logic");
				}

				setLabelStatusText();
			}
		});

		// Leaves both chain modes so updateQueryString stops extending the text.
		// buildQueryLogicString then clears the label and enables the id and operator lists for
		// hand composition.
		btnQueryCompose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				allAnd = false;
				allOr = false;

				buildQueryLogicString();
				setLabelStatusText();
			}
		});
	}

	/**
	 * Adds the listener interface to this class for the constraints box.
	 * 
	 */
	private void addConstraintBoxListeners() {
		// Loads the clicked constraint back into the input widgets so it can be edited and then
		// applied with an Update button. Setting isUpdateEnabled lets the operator and date
		// listeners enable the update buttons.
		tableConstraints.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				isUpdateEnabled = true;
				btnRemoveConstraint.setEnabled(true);

				// The row index equals the queries index, because the table is a view of that
				// list.
				QueryClause queryClause = getQueries().get(tableConstraints.getSelectionIndex());

				// Date clauses carry "Date" as the instrument and go to the date fields. All other
				// clauses repopulate the instrument, field and operator lists.
				if (!queryClause.getInstrument().equals("Date")) {
					btnUpdateConstraint.setEnabled(true);
					btnUpdateDateConstraint.setEnabled(true);

					/*
					 * Clear parameter and operator selection boxes.
					 */
					listQueryField.removeAll();
					// Both lists are cleared before the matching instrument is found, so items
					// from the previously selected instrument do not remain.
					listQueryOperator.removeAll();

					/* Set the instrument selection box. */
					if (queryClause.getParameter().equalsIgnoreCase("experiment tag")) {
						// For experiment tags, the clause stores the tag's display name as its
						// instrument. The loop therefore looks for a group whose fields include
						// that display name. The break only leaves the inner loop, so scanning
						// continues through later groups.
						for (int i = 0; i < listQueryInstrument.getItemCount(); i++) {
							for (int j = 0; j < queryFields.get(i).getFields().size(); j++) {
								if (queryFields.get(i).getFields().get(j).getDisplayName()
										.equals(queryClause.getInstrument())) {
									listQueryInstrument.setSelection(i);
									break;
								}
							}
						}
					} else {
						// Other clauses store the group's instrument name, which is matched
						// against the list items case-insensitively.
						for (int i = 0; i < listQueryInstrument.getItemCount(); i++) {
							if (listQueryInstrument.getItem(i).equalsIgnoreCase(queryClause.getInstrument())) {
								listQueryInstrument.setSelection(i);
								break;
							}
						}
					}

					/*
					 * Load in the parameter selection box and set the selection.
					 */
					for (int i = 0; i < queryFields.get(listQueryInstrument.getSelectionIndex())
							.getFields().size(); i++) {
						// Refills the field list from the selected instrument's fields. It also
						// finds the field whose SQL name equals the clause parameter.
						QueryFieldInfo queryFieldInfo = queryFields.get(listQueryInstrument.getSelectionIndex())
								.getFields().get(i);
						String fieldName = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
								.get(i).getDisplayName();
						String sqlName = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields().get(i)
								.getSqlName();

						listQueryField.add(fieldName);

						// Every experiment tag field shares the SQL name "experiment tag", so for
						// those the display name must also match the stored instrument to pick the
						// right row.
						if (sqlName.equals(queryClause.getParameter()) && (!sqlName.equalsIgnoreCase("experiment tag")
								|| fieldName.equals(queryClause.getInstrument()))) {
							listQueryField.setSelection(i);

							/*
							 * Clear the operation selection box and reset the
							 * text fields.
							 */
							listQueryOperator.removeAll();
							// Resets the range fields and the null checkbox to a neutral state
							// before the stored operation is parsed back into them below.
							textFieldLowerRange.setEnabled(false);
							textFieldUpperRange.setEnabled(false);
							textFieldLowerRange.setText(LOWER_RANGE_TEXT_FIELD_DEFAULT_TEXT);
							textFieldUpperRange.setText(UPPER_RANGE_TEXT_FIELD_DEFAULT_TEXT);
							checkboxIncludeNull.setEnabled(true);
							checkboxIncludeNull.setSelection(false);
							btnAddConstraint.setEnabled(true);

							/*
							 * Fill the operation selection box for the field
							 * type.
							 */
							if (queryFieldInfo.isRange()) {
								// Fills the operators by field kind. A range field also prefills
								// its default low and high values when the definition has them.
								listQueryOperator.setItems(OPERATIONS_COMBO_BOX_ITEMS);

								if (queryFieldInfo.getLow() != null)
									textFieldLowerRange.setText(queryFieldInfo.getLow().toString());

								if (queryFieldInfo.getHigh() != null)
									textFieldUpperRange.setText(queryFieldInfo.getHigh().toString());
							}

							if (queryFieldInfo.isBoolean())
								listQueryOperator.setItems(TRUE_FALSE_COMBO_BOX_ITEMS);

							// Discrete fields offer their own value list as the operator choices.
							// A later setItems call replaces an earlier one if a field has several
							// kinds.
							if (queryFieldInfo.isDiscrete())
								listQueryOperator.setItems(queryFieldInfo.getDiscreteList()
										.toArray(new String[queryFieldInfo.getDiscreteList().size()]));
						}
					}

					/*
					 * Set the operation combo box selection and update the
					 * upper and lower text fields from the operation string.
					 */
					String[] tokens;

					// Parses the operation text written by processQueryClause back into widget
					// state. Between is tested before " < " because "a < x < b" also contains " <
					// ". For example, " is True, null" splits on spaces and commas into "is",
					// "True", "", "null", and tokens[1] selects "True".
					if (queryClause.getOperation().contains("is")) {
						tokens = queryClause.getOperation().trim().split(" |,");
						for (int i = 0; i < listQueryOperator.getItemCount(); i++) {
							if (listQueryOperator.getItem(i).equalsIgnoreCase(tokens[1])) {
								listQueryOperator.setSelection(i);
								break;
							}
						}
					} else if (queryClause.getOperation().contains(" < x < ")) {
						// "1.5 < x < 3, null" splits into "1.5", "<", "x", "<", "3", "", "null".
						// So tokens[0] and tokens[4] are the bounds even when the null suffix is
						// present.
						tokens = queryClause.getOperation().trim().split(" |,");
						for (int i = 0; i < listQueryOperator.getItemCount(); i++) {
							if (listQueryOperator.getItem(i).equalsIgnoreCase("between")) {
								listQueryOperator.setSelection(i);
								textFieldLowerRange.setEnabled(true);
								textFieldLowerRange.setText(tokens[0]);
								textFieldUpperRange.setEnabled(true);
								textFieldUpperRange.setText(tokens[4]);
								break;
							}
						}
					} else if (queryClause.getOperation().contains(" <= ")) {
						// Single-bound forms such as " <= 5" trim to "<= 5", leaving the value in
						// tokens[1]. Single bounds always use the lower range field.
						tokens = queryClause.getOperation().trim().split(" |,");
						for (int i = 0; i < listQueryOperator.getItemCount(); i++) {
							if (listQueryOperator.getItem(i).equalsIgnoreCase("Less Or Equal")) {
								listQueryOperator.setSelection(i);
								textFieldLowerRange.setEnabled(true);
								textFieldLowerRange.setText(tokens[1]);
								break;
							}
						}
					} else if (queryClause.getOperation().contains(" >= ")) {
						tokens = queryClause.getOperation().trim().split(" |,");
						for (int i = 0; i < listQueryOperator.getItemCount(); i++) {
							if (listQueryOperator.getItem(i).equalsIgnoreCase("Greater Or Equal")) {
								listQueryOperator.setSelection(i);
								textFieldLowerRange.setEnabled(true);
								textFieldLowerRange.setText(tokens[1]);
								break;
							}
						}
					} else if (queryClause.getOperation().contains(" = ")) {
						tokens = queryClause.getOperation().trim().split(" |,");
						for (int i = 0; i < listQueryOperator.getItemCount(); i++) {
							if (listQueryOperator.getItem(i).equalsIgnoreCase("Equal To")) {
								listQueryOperator.setSelection(i);
								textFieldLowerRange.setEnabled(true);
								textFieldLowerRange.setText(tokens[1]);
								break;
							}
						}
					} else if (queryClause.getOperation().contains(" < ")) {
						tokens = queryClause.getOperation().trim().split(" |,");
						for (int i = 0; i < listQueryOperator.getItemCount(); i++) {
							if (listQueryOperator.getItem(i).equalsIgnoreCase("Less Than")) {
								listQueryOperator.setSelection(i);
								textFieldLowerRange.setEnabled(true);
								textFieldLowerRange.setText(tokens[1]);
								break;
							}
						}
					} else if (queryClause.getOperation().contains(" > ")) {
						tokens = queryClause.getOperation().trim().split(" |,");
						for (int i = 0; i < listQueryOperator.getItemCount(); i++) {
							if (listQueryOperator.getItem(i).equalsIgnoreCase("Greater Than")) {
								listQueryOperator.setSelection(i);
								textFieldLowerRange.setEnabled(true);
								textFieldLowerRange.setText(tokens[1]);
								break;
							}
						}
					}

					// The ", null" suffix records that null values are included, and it is
					// restored as the checkbox state.
					if (queryClause.getOperation().contains("null"))
						checkboxIncludeNull.setSelection(true);
				} /*
					 * Set start and end dates. Enable buttons and disable not
					 * active constraint information boxes.
					 */
				else {
					btnUpdateDateConstraint.setEnabled(true);
					btnUpdateConstraint.setEnabled(true);
					// Setting the date fields fires their modify listeners, which re-enable the
					// date buttons.
					String[] tokens = queryClause.getOperation().split(" ");

					if (queryClause.getOperation().contains("is")) {
						textFieldStartDate.setText(tokens[1]);
						textFieldEndDate.setText(tokens[1]);
					}

					if (queryClause.getOperation().contains("Between")) {
						textFieldStartDate.setText(tokens[1]);
						textFieldEndDate.setText(tokens[3]);
					}
				}

				setLabelStatusText();
			}
		});

		// Clears every constraint and resets the logic text to its placeholder. It also leaves
		// edit mode and disables the compose lists.
		btnRemoveAllConstraints.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				labelQueryString.setText("Query Clause Logic");
				getQueries().clear();
				tableConstraints.removeAll();
				tableViewerConstraints.refresh();
				listQueryComposeId.setEnabled(false);
				listQueryComposeId.setSelection(-1);
				listQueryComposeOperator.setEnabled(false);
				listQueryComposeOperator.setSelection(-1);
				isUpdateEnabled = false;
				btnUpdateConstraint.setEnabled(false);
				btnUpdateDateConstraint.setEnabled(false);
				tableViewerConstraints.setSelection(null);
				setLabelStatusText();
			}
		});

		btnRemoveConstraint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Nothing happens unless a row is selected, because the index is used directly on
				// both the list and the table.
				if (tableConstraints.getSelectionIndex() == -1)
					return;

				if (!getQueries().isEmpty()) {
					// The model and the table are shortened at the same index so they stay aligned
					// before the viewer refresh.
					getQueries().remove(tableConstraints.getSelectionIndex());
					tableConstraints.remove(tableConstraints.getSelectionIndex());
					tableViewerConstraints.refresh();

					// Any custom logic is discarded, because removal renumbers the remaining
					// clauses. The text is rebuilt as a plain chain: OR if allOr is set, otherwise
					// AND, which also turns AND mode on. For example, removing clause 2 of 3 in
					// AND mode gives "1 AND 2".
					if (queries.size() != 0) {
						String s = "1";
						for (int i = 2; i <= queries.size(); i++) {
							if (allOr)
								s += " OR " + i;
							else {
								allAnd = true;
								s += " AND " + i;
							}
						}

						labelQueryString.setText(s);
					} else {
						labelQueryString.setText("Query Clause Logic");
					}
				}

				// Renumbers the compose ids to 1..n for the shortened list.
				listQueryComposeId.removeAll();

				for (int i = 0; i < queries.size(); i++) {
					listQueryComposeId.add(Integer.toString(i + 1));
				}

				listQueryComposeId.setEnabled(false);

				// Leaves edit mode, since the selected row no longer exists.
				isUpdateEnabled = false;
				btnUpdateConstraint.setEnabled(false);
				btnUpdateDateConstraint.setEnabled(false);

				btnRemoveConstraint.setEnabled(false);

				tableViewerConstraints.setSelection(null);

				listQueryComposeOperator.setEnabled(false);

				setLabelStatusText();
			}
		});
	}

	/**
	 * Adds the listener interface to this class for the date constraints.
	 * 
	 */
	private void addDateRangeBoxListeners() {
		addTextFieldStartDateListeners();

		addTextFieldEndDateListeners();

		// processDateRangeClause returns null after showing its own error dialog. Only a built
		// clause is appended, and then the logic text and the table are updated.
		btnAddDateConstraint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				QueryClause newQuery = processDateRangeClause();

				if (newQuery != null) {
					queries.add(newQuery);
					updateQueryString();
					updateConstraintsBox();
				}

				setLabelStatusText();
			}
		});

		btnUpdateDateConstraint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Replaces the clause at the selected row in place. The clause count does not
				// change, so clause numbers in the logic text stay valid and the text is not
				// touched.
				int index = tableConstraints.getSelectionIndex();
				QueryClause newQuery = processDateRangeClause();

				if (newQuery != null) {
					queries.remove(index);
					queries.add(index, newQuery);
					updateConstraintsBox();
				}

				setLabelStatusText();
			}
		});
	}

	/**
	 * adds listeners to various controls
	 */
	private void addListeners() {
		// Attached in layout order. None of these methods depends on another having run first.
		addOutputProductSelectionBoxListeners();
		addDateRangeBoxListeners();
		addConstraintBoxListeners();
		addQueryInputBoxListeners();
		addComposeQueryBoxListeners();
		addLoadPreviousQueryBoxListeners();
		addButtonBoxListeners();
	}

	/**
	 * Adds the listener interface to this class for pasting previous queries.
	 * 
	 */
	private void addLoadPreviousQueryBoxListeners() {
		addTextFieldPastePreviousQueryListeners();

		// Clears current selections and rebuilds products, constraints and logic from the pasted
		// text.
		btnLoadPreviousQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				restoreQuery();
			}
		});
	}

	/**
	 * Adds the listener interface to this class for the instrument, product,
	 * and selected product boxes.
	 * 
	 */
	private void addOutputProductSelectionBoxListeners() {
		listOutputInstrument.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Refills the product list for the chosen instrument, using the selection index
				// directly as an index into outputProducts.
				int selectedItem = listOutputInstrument.getSelectionIndex();
				listOutputProduct.removeAll();

				for (SingleProduct s : outputProducts.get(selectedItem).getProducts()) {
					listOutputProduct.add(s.getName());
				}
			}
		});

		btnAddToResults.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				int selectedInstrument = listOutputInstrument.getSelectionIndex();
				// The product list allows multiple selection, so every selected index is paired
				// with the one selected instrument.
				int selectedProducts[] = listOutputProduct.getSelectionIndices();

				if (selectedInstrument != -1 && selectedProducts.length > 0) {
					for (int i : selectedProducts) {
						SelectedProduct outputProduct = new SelectedProduct(
								outputProducts.get(selectedInstrument).getInstrument(),
								outputProducts.get(selectedInstrument).getProducts().get(i));

						// contains() uses SelectedProduct's equals, so adding the same product
						// twice leaves one entry.
						if (!selectedOutputProducts.contains(outputProduct))
							selectedOutputProducts.add(outputProduct);
					}
				}

				// The viewer draws selectedOutputProducts, so a refresh shows the additions.
				tableViewerSelectedOutputProducts.refresh();
				setLabelStatusText();
			}
		});

		btnRemoveFromResults.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// The table rows match the list order, so the selected row index removes the
				// matching product.
				if (tableSelectedOutputProducts.getSelectionIndex() != -1) {
					selectedOutputProducts.remove(tableSelectedOutputProducts.getSelectionIndex());
					tableViewerSelectedOutputProducts.refresh();

					setLabelStatusText();
				}
			}
		});

		btnRemoveAllFromResults.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				selectedOutputProducts.clear();
				tableViewerSelectedOutputProducts.refresh();

				setLabelStatusText();
			}
		});
	}

	/**
	 * Adds the listener interface to this class for the query constraint input
	 * box.
	 * 
	 */
	private void addQueryInputBoxListeners() {
		// Changing instrument invalidates the field, operator and range inputs. All of them are
		// reset and disabled until a field and an operator are picked again.
		listQueryInstrument.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				int selectedItem = listQueryInstrument.getSelectionIndex();

				if (selectedItem == -1)
					return;

				listQueryField.removeAll();
				listQueryOperator.removeAll();
				btnAddConstraint.setEnabled(false);
				btnUpdateConstraint.setEnabled(false);
				textFieldLowerRange.setEnabled(false);
				textFieldUpperRange.setEnabled(false);
				textFieldLowerRange.setText(LOWER_RANGE_TEXT_FIELD_DEFAULT_TEXT);
				textFieldUpperRange.setText(UPPER_RANGE_TEXT_FIELD_DEFAULT_TEXT);
				checkboxIncludeNull.setEnabled(false);

				// The fields come from the queryFields entry at the same index as the list
				// selection.
				for (QueryFieldInfo q : queryFields.get(selectedItem).getFields()) {
					listQueryField.add(q.getDisplayName());
				}

				setLabelStatusText();
			}
		});

		listQueryField.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				int selectedItem = listQueryField.getSelectionIndex();

				// Returns early when the click leaves no selection.
				if (selectedItem == -1)
					return;

				listQueryOperator.removeAll();

				textFieldLowerRange.setEnabled(false);
				textFieldUpperRange.setEnabled(false);

				textFieldLowerRange.setText(LOWER_RANGE_TEXT_FIELD_DEFAULT_TEXT);
				textFieldUpperRange.setText(UPPER_RANGE_TEXT_FIELD_DEFAULT_TEXT);

				checkboxIncludeNull.setEnabled(false);
				btnAddConstraint.setEnabled(false);
				btnUpdateConstraint.setEnabled(false);

				// The field definition is found through both list indexes, which stay aligned with
				// queryFields and its field list.
				QueryFieldInfo queryFieldInfo = queryFields.get(listQueryInstrument.getSelectionIndex())
						.getFields().get(listQueryField.getSelectionIndex());

				/*
				 * Add list of possible operations.
				 */
				if (queryFieldInfo.isRange()) {
					// Range fields offer the six comparison operators and show the field's stored
					// low and high bounds as starting text.
					listQueryOperator.setItems(OPERATIONS_COMBO_BOX_ITEMS);

					if (queryFieldInfo.getLow() != null)
						textFieldLowerRange.setText(queryFieldInfo.getLow().toString());

					if (queryFieldInfo.getHigh() != null)
						textFieldUpperRange.setText(queryFieldInfo.getHigh().toString());

				}

				if (queryFieldInfo.isBoolean())
					listQueryOperator.setItems(TRUE_FALSE_COMBO_BOX_ITEMS);

				// For discrete fields, the value list itself becomes the operator choices. The
				// chosen value becomes " is value".
				if (queryFieldInfo.isDiscrete())
					listQueryOperator
							.setItems(queryFieldInfo.getDiscreteList().toArray(new String[queryFieldInfo.getDiscreteList().size()]));

				setLabelStatusText();
			}
		});

		// Enables whatever inputs the chosen operator needs. Add is always enabled, and Update
		// only while editing an existing row.
		listQueryOperator.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				int selectedItem = listQueryOperator.getSelectionIndex();

				if (selectedItem == -1)
					return;

				String operator = listQueryOperator.getSelection()[0];
				QueryFieldInfo queryFieldInfo = queryFields.get(listQueryInstrument.getSelectionIndex())
						.getFields().get(listQueryField.getSelectionIndex());

				// Discrete and boolean choices need no numbers, so both range fields are disabled
				// and reset, and only the null checkbox stays usable.
				if (queryFieldInfo.isDiscrete()) {
					btnAddConstraint.setEnabled(true);
					if (isUpdateEnabled)
						btnUpdateConstraint.setEnabled(true);
					
					textFieldLowerRange.setEnabled(false);
					textFieldUpperRange.setEnabled(false);
					textFieldLowerRange.setText(LOWER_RANGE_TEXT_FIELD_DEFAULT_TEXT);
					textFieldUpperRange.setText(UPPER_RANGE_TEXT_FIELD_DEFAULT_TEXT);
					
					checkboxIncludeNull.setEnabled(true);
				}

				if (queryFieldInfo.isBoolean()) {
					btnAddConstraint.setEnabled(true);
					
					if (isUpdateEnabled)
						btnUpdateConstraint.setEnabled(true);
					
					textFieldLowerRange.setEnabled(false);
					textFieldUpperRange.setEnabled(false);
					
					textFieldLowerRange.setText(LOWER_RANGE_TEXT_FIELD_DEFAULT_TEXT);
					textFieldUpperRange.setText(UPPER_RANGE_TEXT_FIELD_DEFAULT_TEXT);
					
					checkboxIncludeNull.setEnabled(true);
				}

				if (queryFieldInfo.isRange()) {
					// Only Between takes two bounds. Every other comparison reads its single value
					// from the lower range field.
					if (operator.contains("Between"))
						textFieldUpperRange.setEnabled(true);
					else
						textFieldUpperRange.setEnabled(false);

					checkboxIncludeNull.setEnabled(true);
					textFieldLowerRange.setEnabled(true);
					btnAddConstraint.setEnabled(true);
					
					if (isUpdateEnabled)
						btnUpdateConstraint.setEnabled(true);
				}
			}
		});

		addTextFieldLowerRangeListeners();

		addTextFieldUpperRangeListeners();

		btnAddConstraint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Builds and appends the new clause, or shows an error and changes nothing.
				processQueryClause();

				setLabelStatusText();
			}
		});

		// Mirrors processQueryClause, except that the result replaces the clause at the selected
		// row instead of being appended.
		btnUpdateConstraint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				int index = tableConstraints.getSelectionIndex();
				String instrument = queryFields.get(listQueryInstrument.getSelectionIndex()).getInstrument();
				String tableName = queryFields.get(listQueryInstrument.getSelectionIndex()).getTable();
				String parameter = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
						.get(listQueryField.getSelectionIndex()).getSqlName();
				// Experiment tag clauses store the tag's display name as the instrument, because
				// every tag field shares one SQL name.
				if (parameter.equalsIgnoreCase("experiment tag")) {
					instrument = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
							.get(listQueryField.getSelectionIndex()).getDisplayName();
				}
						
				String operation = listQueryOperator.getSelection()[0];
				String lowerRange = "";
				String upperRange = "";
				boolean includeNullSelected = false;
				
				// Only enabled fields are read, so default or leftover text in a disabled field is
				// ignored.
				if (textFieldLowerRange.isEnabled())
					lowerRange = textFieldLowerRange.getText();

				if (textFieldUpperRange.isEnabled())
					upperRange = textFieldUpperRange.getText();

				if (checkboxIncludeNull.isEnabled())
					includeNullSelected = checkboxIncludeNull.getSelection();

				// Each check shows an error dialog and leaves the list unchanged.
				if (instrument.isEmpty()) {
					MessageDialog.openError((Shell) getParent(), "No Instrument Selected",
							"No instrument selected.");
					return;
				}

				if (parameter.isEmpty()) {
					MessageDialog.openError((Shell) getParent(), "No Parameter Selected",
							"No parameter selected.");
					return;
				}

				if (textFieldLowerRange.isEnabled() && lowerRange.isEmpty()) {
					MessageDialog.openError((Shell) getParent(), "Lower Range Not Defined",
							"No lower range defined.");
					return;
				}

				if (textFieldUpperRange.isEnabled() && upperRange.isEmpty()) {
					MessageDialog.openError((Shell) getParent(), "Upper Range Not Defined",
							"No upper range defined.");
					return;
				}

				// Bounds entered in reverse are swapped, so lower "10" and upper "2" give "2 < x <
				// 10". Non-numeric text makes Double.parseDouble throw NumberFormatException.
				if (operation.contains("Between")) {
					if (Double.parseDouble(lowerRange) > Double.parseDouble(upperRange)) {
						String s = lowerRange;
						lowerRange = upperRange;
						upperRange = s;
					}

					// These operation forms are what the table-selection handler parses back.
					// Labels that match none of the comparisons, such as boolean or discrete
					// values, become " is " followed by the value.
					operation = lowerRange + " < x < " + upperRange;
				} else if (operation.contains("Equal To"))
					operation = " = " + lowerRange;
				else if (operation.contains("Greater Than"))
					operation = " > " + lowerRange;
				else if (operation.contains("Greater Or Equal"))
					operation = " >= " + lowerRange;
				else if (operation.contains("Less Than"))
					operation = " < " + lowerRange;
				else if (operation.contains("Less Or Equal"))
					operation = " <= " + lowerRange;
				else
					operation = " is " + operation;

				// The ", null" suffix is appended after the operation, for example " > 5, null".
				if (includeNullSelected)
					operation = operation + ", null";

				QueryClause query;

				// Macro fields carry a prepared where clause from the field definition, which is
				// set on the clause.
				if (parameter.equalsIgnoreCase("macro")) {
					query = new QueryClause(instrument, parameter, operation, tableName);

					query.setWhereClause(queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
							.get(listQueryField.getSelectionIndex()).getMacro());
					getQueries().remove(index);
					getQueries().add(index, query);
				} else if (parameter.equalsIgnoreCase("target")) {
					// A target expands into coordinate range clauses on the spacecraft parameters
					// table, using the target's bound strings. Latitude replaces the selected row,
					// longitude goes right after it, and altitude follows only when a minimum
					// altitude exists.
					String minLat = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
							.get(listQueryField.getSelectionIndex()).getTarget().getMinLat();
					String maxLat = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
							.get(listQueryField.getSelectionIndex()).getTarget().getMaxLat();
					String minLong = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
							.get(listQueryField.getSelectionIndex()).getTarget().getMinLong();
					String maxLong = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
							.get(listQueryField.getSelectionIndex()).getTarget().getMaxLong();
					String minAlt = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
							.get(listQueryField.getSelectionIndex()).getTarget().getMinAlt();
					String maxAlt = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
							.get(listQueryField.getSelectionIndex()).getTarget().getMaxAlt();
					instrument = "spacecraft parameters";
					tableName = "spacecraftparameters";

					operation = minLat + " < x < " + maxLat;
					getQueries().remove(index);
					query = new QueryClause(instrument, "geoLat", operation, tableName);
					getQueries().add(index, query);

					operation = minLong + " < x < " + maxLong;
					query = new QueryClause(instrument, "geoLong", operation, tableName);
					getQueries().add(index + 1, query);

					// With altitude the single row becomes three clauses, and without it two.
					// Every clause after it moves down by that many places.
					if (minAlt != null) {
						operation = minAlt + " < x < " + maxAlt;
						query = new QueryClause(instrument, "altitude", operation, tableName);
						getQueries().add(index + 2, query);
					}
				} else {
					query = new QueryClause(instrument, parameter, operation, tableName);

					getQueries().remove(index);
					getQueries().add(index, query);
				}

				// Leaves edit mode, refreshes the table and renumbers the compose ids to match the
				// new list length.
				isUpdateEnabled = false;
				btnUpdateConstraint.setEnabled(false);
				btnUpdateDateConstraint.setEnabled(false);
				tableViewerConstraints.setSelection(null);
				tableViewerConstraints.refresh();
				listQueryComposeId.removeAll();

				for (int i = 0; i < queries.size(); i++) {
					listQueryComposeId.add(Integer.toString(i + 1));
				}

				for (TableColumn c : tableConstraints.getColumns())
					c.pack();
			}
		});

		btnLoadTargetFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Opens a file chooser starting in the working directory. open() returns null on
				// cancel, which stops the import.
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setText("Import");
				fd.setFilterPath(".");
				String selectedFile = fd.open();

				if (selectedFile == null)
					return;

				// The chosen file's targets become one more instrument entry appended to
				// queryFields.
				TargetGroup newGroup = new ReadTargetFile(selectedFile).getGroup();

				queryFields.addAll(convertTargetGroupsToQueries(newGroup));

				// The instrument list is rebuilt from scratch so that its indexes stay aligned
				// with queryFields.
				listQueryInstrument.removeAll();
				fillConstraintInputBox();
			}
		});
	}

	/**
	 * Adds the listener interface to this class for the end date text field.
	 * 
	 */
	private void addTextFieldEndDateListeners() {
		textFieldEndDate.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				// Add Date Constraint is usable only when both fields hold something other than
				// the placeholder or empty text. Update is also enabled only while an existing row
				// is being edited.
				if (textFieldStartDate.getText().equalsIgnoreCase(DEFAULT_DATE_TEXT_FORMAT) ||
					textFieldEndDate.getText().equalsIgnoreCase(DEFAULT_DATE_TEXT_FORMAT) ||
					textFieldStartDate.getText().isEmpty() ||
					textFieldEndDate.getText().isEmpty()) {
					
					btnAddDateConstraint.setEnabled(false);
					btnUpdateDateConstraint.setEnabled(false);
				} else {
					btnAddDateConstraint.setEnabled(true);
					
					if (isUpdateEnabled)
						btnUpdateDateConstraint.setEnabled(true);
				}
				
				setLabelStatusText();
			}
		});

		// Selecting all text on focus means typing replaces the placeholder or the previous date.
		textFieldEndDate.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				textFieldEndDate.selectAll();
			}
		});

		// A mouse click places the caret after focus is gained, so the text is selected again on
		// mouse up.
		textFieldEndDate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				textFieldEndDate.selectAll();
			}
		});
	}

	/**
	 * Adds the listener interface to this class for the lower range text field.
	 * 
	 */
	private void addTextFieldLowerRangeListeners() {
		// Selecting all on focus and on mouse up means new input replaces the old bound instead of
		// being inserted into it.
		textFieldLowerRange.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				textFieldLowerRange.selectAll();
			}
		});

		textFieldLowerRange.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				textFieldLowerRange.selectAll();
			}
		});
	}

	/**
	 * Adds the listener interface to this class for the paste previous query
	 * text field.
	 * 
	 */
	private void addTextFieldPastePreviousQueryListeners() {
		// Selecting the whole field makes pasting replace its prompt or the last query text.
		textFieldPastePreviousQuery.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent arg0) {
				textFieldPastePreviousQuery.selectAll();
			}
		});

		textFieldPastePreviousQuery.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent arg0) {
				textFieldPastePreviousQuery.selectAll();
			}
		});
	}

	/**
	 * Adds the listener interface to this class for start date text field.
	 * 
	 */
	private void addTextFieldStartDateListeners() {
		textFieldStartDate.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				// Same enabling rule as the end date listener. Both fields fire it, so the buttons
				// follow whichever field changed last.
				if (textFieldStartDate.getText().equalsIgnoreCase(DEFAULT_DATE_TEXT_FORMAT) ||
					textFieldEndDate.getText().equalsIgnoreCase(DEFAULT_DATE_TEXT_FORMAT) ||
					textFieldStartDate.getText().equalsIgnoreCase("") ||
					textFieldEndDate.getText().equalsIgnoreCase("")) {
					
					btnAddDateConstraint.setEnabled(false);
					btnUpdateDateConstraint.setEnabled(false);
				} else {
					btnAddDateConstraint.setEnabled(true);
					
					if (isUpdateEnabled)
						btnUpdateDateConstraint.setEnabled(true);
				}

				setLabelStatusText();
			}
		});

		textFieldStartDate.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				textFieldStartDate.selectAll();
			}
		});

		textFieldStartDate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				textFieldStartDate.selectAll();
			}
		});
	}

	/**
	 * Adds the listener interface to this class for upper range text field.
	 * 
	 */
	private void addTextFieldUpperRangeListeners() {
		textFieldUpperRange.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				textFieldUpperRange.selectAll();
			}
		});

		textFieldUpperRange.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				textFieldUpperRange.selectAll();
			}
		});
	}

	/**
	 * Builds a query, executes it on the database, displays the data, and
	 * puts the query text into the previous query text field.
	 */
	private void buildQuery() {
		// Shows its own error dialog and stops when products, logic text or constraints are
		// missing.
		if (verifyInputs()) {
			labelStatus.setText("Building query.");

			// BuildQuery reads its inputs from this window and produces a parameterised SQL
			// statement plus the user-readable query text.
			BuildQuery buildQuery = new BuildQuery(this);
			String sqlStatement;

			labelStatus.setText("Assembling SQL statement.");
			sqlStatement = buildQuery.getSqlStatement();

			labelStatus.setText("Fetching results.... (Please Wait)");
			// FetchResults runs the statement with the parameters that BuildQuery collected.
			FetchResults results = new FetchResults(sqlStatement, buildQuery.getSqlParameters());

			labelStatus.setText("Displaying results window.");

			new ResultWindow(getShell(), results, buildQuery.getUserQueryText());

			// The query text is placed in the paste field so that Load Previous Query can rebuild
			// this search later.
			textFieldPastePreviousQuery.setText(buildQuery.getUserQueryText());

			setLabelStatusText();
		}
	}

	/**
	 * Updates the query logic string and logic string test box.
	 */
	private void buildQueryLogicString() {
		// With no clauses there is nothing to compose, so the label just shows the placeholder.
		if (queries.isEmpty()) {
			labelQueryString.setText("Query Clause Logic");
			return;
		}

		// Renumbers the ids and empties the logic text so composition starts fresh. The bracket
		// count also restarts at zero.
		listQueryComposeId.removeAll();
		for (int i = 0; i < queries.size(); i++) {
			listQueryComposeId.add(Integer.toString(i + 1));
		}

		listQueryComposeId.setEnabled(true);
		listQueryComposeOperator.setEnabled(true);
		labelQueryString.setText("");
		openBracketCounter = 0;
	}

	/**
	 * Override the base class check subclass method. Subclassing is allowed for
	 * this specific GUI.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Compares the downloaded version file with this application's version.
	 * 
	 * @param path
	 *            The local path of the downloaded version file.
	 */
	private void checkVersion(String path) {
		// Compares the first line of the downloaded version file case-insensitively with this
		// build's version. An empty file yields null, and then no dialog appears. Read errors are
		// only printed.
		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String remoteVersion = bufferedReader.readLine();

			if (remoteVersion != null && !remoteVersion.equalsIgnoreCase(VERSION)) {
				MessageBox dialog = new MessageBox(this, SWT.ICON_INFORMATION | SWT.OK);
				dialog.setText("New Version Available");
				dialog.setMessage(
						"New version of eDEx is available.\nPlease go to https://downloads.example/data for new version");
				dialog.open();
			}

			bufferedReader.close();
			fileReader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Terminates the FTP connection
	 * 
	 * @param ftpClient
	 *            Reference to the FTPClient connection.
	 */
	private void closeFtpConnection(FTPClient ftpClient) {
		// Logs out and disconnects only while a connection is open. Errors are printed and
		// otherwise ignored.
		try {
			if (ftpClient.isConnected()) {
				ftpClient.logout();
				ftpClient.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes this window.
	 */
	private void closeGui() {
		// Disposing the shell closes the window and releases its widgets.
		dispose();
	}

	/**
	 * Converts a TargetGroup object to QueryFields objects for the GUI.
	 * 
	 * @param targetGroup
	 *            Group of Target objects recovered from a target file.
	 * @return List of QueryFields objects as required by the applications
	 *         query generation logic.
	 */
	private Collection<QueryFields> convertTargetGroupsToQueries(TargetGroup targetGroup) {
		// Turns a target group into one instrument entry named after the group in lower case. Each
		// target becomes a discrete field with the single choice "In Range" and the SQL name
		// "target". processQueryClause later expands that name into coordinate range clauses.
		ArrayList<QueryFields> queryTargets = new ArrayList<QueryFields>();
		ArrayList<QueryFieldInfo> fields = new ArrayList<QueryFieldInfo>();

		for (Target target : targetGroup.getTargets()) {
			QueryFieldInfo field = new QueryFieldInfo();

			field.setDiscrete(true);

			ArrayList<String> discreteList = new ArrayList<String>();
			discreteList.add("In Range");
			field.setDiscreteList(discreteList);
			field.setTarget(target);
			field.setDisplayName(target.getName());
			field.setSqlName("target");

			fields.add(field);
		}

		QueryFields q = new QueryFields();
		q.setInstrument(targetGroup.getGroupName().toLowerCase());
		q.setTable("spacecraftparameters");
		q.setFields(fields);

		queryTargets.add(q);

		return queryTargets;
	}
	
	/**
	 * Turns an experiment tag group into one instrument entry on the experimenttags table. Each
	 * experiment becomes a discrete field with the single choice "True" and the shared SQL name
	 * "experiment tag". Its display name later becomes the clause's instrument.
	 */
	private Collection<QueryFields> convertExperimentTagGroupsToQueries(ExperimentTagGroup experimentTagGroup) {
		ArrayList<QueryFields> queryGroups = new ArrayList<QueryFields>();
		ArrayList<QueryFieldInfo> fields = new ArrayList<QueryFieldInfo>();
		
		for (String experiment : experimentTagGroup.getExperiments()) {
			QueryFieldInfo field = new QueryFieldInfo();

			field.setDiscrete(true);
			
			ArrayList<String> discreteList = new ArrayList<String>();
			discreteList.add("True");
			field.setDiscreteList(discreteList);
			field.setDisplayName(experiment);
			field.setSqlName("experiment tag");

			fields.add(field);
		}

		QueryFields q = new QueryFields();
		q.setInstrument(experimentTagGroup.getGroup().toLowerCase());
		q.setTable("experimenttags");
		q.setFields(fields);

		queryGroups.add(q);

		return queryGroups;
	}

	/**
	 * Initializes the query input box.
	 */
	private void createConstraintInputBox() {
		// The widgets must exist before the instrument names can be added to them.
		initializeConstraintInputBox();
		fillConstraintInputBox();
	}

	/**
	 * Initializes the output product selection box.
	 */
	private void createOutputProductSelectionBox() {
		initializeOutputProductSelectionBox();
		fillOutputProductSelectionBox();
	}

	/**
	 * Deletes the downloaded files after they have been loaded.
	 * 
	 * @param downloadInstrumentFile
	 *            Reference to the instrument product file.
	 * @param downloadQueryFile
	 *            Reference to the query file.
	 * @param downloadVersionFile
	 *            Reference to the version file.
	 * @param downloadExperimentTagFile
	 * 			  Reference to the experiment tag file.
	 */
	private void deleteRemoteFiles(File downloadInstrumentFile, File downloadQueryFile,
			File downloadVersionFile, File downloadExperimentTagFile) {
		// The results of delete are ignored, so a file that could not be removed stays in place.
		downloadInstrumentFile.delete();
		downloadQueryFile.delete();
		downloadVersionFile.delete();
		downloadExperimentTagFile.delete();
	}

	/**
	 * Fetches and loads the remote files.
	 */
	private void fetchAndLoadRemoteFiles() {
		// Local copies are made in the working directory. They are fetched, parsed and then
		// deleted, in that order, because parsing reads the local files.
		File downloadInstrumentFile = new File("./instrumentProducts.xml");
		File downloadQueryFile = new File("./queryFields.xml");
		File downloadVersionFile = new File("./version");
		File downloadExperimentTagFile = new File("./experimentTags.xml");

		fetchRemoteFiles(downloadInstrumentFile, downloadQueryFile, downloadVersionFile, downloadExperimentTagFile);
		loadRemoteFiles(downloadInstrumentFile, downloadQueryFile, downloadVersionFile, downloadExperimentTagFile);
		deleteRemoteFiles(downloadInstrumentFile, downloadQueryFile, downloadVersionFile, downloadExperimentTagFile);
	}

	/**
	 * Fetches a remote file.
	 * 
	 * @param ftpClient
	 *            FtpClient object.
	 * @param localFile
	 *            Local file reference.
	 * @param remoteFile
	 *            Remote file path.
	 */
	private void fetchRemoteFile(FTPClient ftpClient, File localFile, String remoteFile) {
		// Try-with-resources closes and flushes the local stream. The file is created before the
		// transfer starts, so it exists even if nothing is retrieved. Only an IOException is
		// reported.
		try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localFile))) {
			ftpClient.retrieveFile(remoteFile, outputStream);
		} catch (IOException e) {
			System.err.println("Error fetching remote file: " + remoteFile);
			e.printStackTrace();
		}

	}

	/**
	 * Fetches the remote files
	 * 
	 * @param downloadInstrumentFile
	 *            Reference to the download instrument file.
	 * @param downloadQueryFile
	 *            Reference to the download query file.
	 * @param downloadVersionFile
	 *            Reference to the download version file.
	 * @param downloadExperimentTagFile
	 * 			  Reference to the download experiment tag file.
	 */
	private void fetchRemoteFiles(File downloadInstrumentFile, File downloadQueryFile, 
			File downloadVersionFile, File downloadExperimentTagFile) {
		// One connection serves all four downloads. setupFtpConnection ends the process if it
		// cannot connect or log in.
		FTPClient ftpClient = new FTPClient();
		setupFtpConnection(ftpClient);
		fetchRemoteFile(ftpClient, downloadInstrumentFile, REMOTE_INSTRUMENT_FILE_NAME);
		fetchRemoteFile(ftpClient, downloadQueryFile, REMOTE_QUERY_FIELDS_FILE_NAME);
		fetchRemoteFile(ftpClient, downloadVersionFile, VERSION_FILE_PATH);
		fetchRemoteFile(ftpClient, downloadExperimentTagFile, REMOTE_EXPERIMENT_TAG_FILE_NAME);
		closeFtpConnection(ftpClient);
	}
	
	/**
	 * Fills the instrument list of the query input box.
	 */
	private void fillConstraintInputBox() {
		/* Fill the instrument combo box with instrument names. */
		for (QueryFields q : queryFields) {
			// Added in queryFields order, which keeps each list index equal to its queryFields
			// index.
			listQueryInstrument.add(q.getInstrument());
		}
	}

	/**
	 * Fills the output selection box.
	 */
	private void fillOutputProductSelectionBox() {
		// Added in list order, which keeps each list index equal to its outputProducts index.
		for (OutputProduct outputProduct : outputProducts) {
			listOutputInstrument.add(outputProduct.getInstrument());
		}
	}

	/**
	 * Gets the list of queries.
	 * 
	 * @return The list of queries.
	 */
	public List<QueryClause> getQueries() {
		// Returns the live list itself. Callers that change it must refresh the constraints
		// viewer.
		return queries;
	}

	public Label getQueryString() {
		return labelQueryString;
	}

	public List<SelectedProduct> getSelectedOutputProducts() {
		return selectedOutputProducts;
	}

	/**
	 * Initializes the button group.
	 */
	private void initializeButtonGroup() {
		// The query text group and the button group fill the last cells of the shell's two-column
		// grid.
		groupLoadPreviousQuery = new Group(this, SWT.NONE);
		groupLoadPreviousQuery.setText("Query Text");

		GridLayout gl_groupLoadPreviousQuery = new GridLayout(2, false);
		gl_groupLoadPreviousQuery.verticalSpacing = 2;
		groupLoadPreviousQuery.setLayout(gl_groupLoadPreviousQuery);

		GridData gd_groupLoadPreviousQuery = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd_groupLoadPreviousQuery.heightHint = 65;
		groupLoadPreviousQuery.setLayoutData(gd_groupLoadPreviousQuery);

		// Holds the text of the last fetched query, or a pasted one for restoreQuery.
		textFieldPastePreviousQuery = new Text(groupLoadPreviousQuery, SWT.BORDER | SWT.H_SCROLL);
		textFieldPastePreviousQuery.setText("Paste Previous Query Here");
		GridData gd_textFieldPastePreviousQuery = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_textFieldPastePreviousQuery.heightHint = 21;
		textFieldPastePreviousQuery.setLayoutData(gd_textFieldPastePreviousQuery);

		btnLoadPreviousQuery = new Button(groupLoadPreviousQuery, SWT.NONE);
		btnLoadPreviousQuery.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnLoadPreviousQuery.setText("Load Previous Query");

		groupButtons = new Group(this, SWT.NONE);
		GridData gd_groupButtons = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd_groupButtons.heightHint = 72;
		groupButtons.setLayoutData(gd_groupButtons);
		GridLayout gl_groupButtons = new GridLayout(3, false);
		gl_groupButtons.marginHeight = 0;
		groupButtons.setLayout(gl_groupButtons);

		labelVersion = new Label(groupButtons, SWT.NONE);
		GridData gd_labelVersion = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_labelVersion.heightHint = 22;
		labelVersion.setLayoutData(gd_labelVersion);
		labelVersion.setEnabled(false);
		labelVersion.setText("eDEx Version: v" + VERSION);
		
		// Empty labels fill grid cells so the following widgets land in the intended columns.
		new Label(groupButtons, SWT.NONE);
		
		// The logo spans two rows of the three-column button grid, next to both the version label
		// and the buttons.
		labelLogo = new Label(groupButtons, SWT.NONE);
		labelLogo.setImage(SWTResourceManager.getImage(SqlInterface.class, "/ESA_logo_trans.png"));
		GridData gd_labelLogo = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_labelLogo.verticalSpan = 2;
		labelLogo.setLayoutData(gd_labelLogo);
		
		btnFetchFileList = new Button(groupButtons, SWT.BORDER);
		btnFetchFileList.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		btnFetchFileList.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		GridData gd_btnFetchFileList = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_btnFetchFileList.heightHint = 22;
		btnFetchFileList.setLayoutData(gd_btnFetchFileList);
		btnFetchFileList.setText("Fetch File List");
		
		btnExit = new Button(groupButtons, SWT.NONE);
		btnExit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnExit.setText("Exit");

		// Keyboard tab order across the groups of this shell.
		setTabList(new Control[] { groupInstrumentFileList, groupDateRange, groupConstraints, queryInputsGroup,
				groupComposeQuery, groupButtons });

		// The status label spans both shell columns. setLabelStatusText and buildQuery write to
		// it.
		labelStatus = new Label(this, SWT.BORDER | SWT.SHADOW_IN | SWT.CENTER);
		GridData gd_labelStatus = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd_labelStatus.widthHint = 384;
		labelStatus.setLayoutData(gd_labelStatus);
	}

	/**
	 * Initializes the query input box.
	 */
	private void initializeConstraintInputBox() {
		// The inputs group spans two rows of the shell grid, and the instrument and field lists
		// span seven rows inside it.
		queryInputsGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
		GridData gd_queryInputsGroup = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		gd_queryInputsGroup.heightHint = 270;
		queryInputsGroup.setLayoutData(gd_queryInputsGroup);
		queryInputsGroup.setLayout(new GridLayout(3, false));
		queryInputsGroup.setToolTipText("Include NULL results as successful matches.");
		queryInputsGroup.setText("Query Inputs");

		listQueryInstrument = new org.eclipse.swt.widgets.List(queryInputsGroup, SWT.BORDER | SWT.V_SCROLL);
		listQueryInstrument.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 7));

		listQueryField = new org.eclipse.swt.widgets.List(queryInputsGroup, SWT.BORDER | SWT.V_SCROLL);
		listQueryField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 7));

		listQueryOperator = new org.eclipse.swt.widgets.List(queryInputsGroup, SWT.BORDER | SWT.V_SCROLL);
		listQueryOperator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label labelLowerRange = new Label(queryInputsGroup, SWT.NONE);
		labelLowerRange.setText("Lower Range");

		textFieldLowerRange = new Text(queryInputsGroup, SWT.BORDER);
		textFieldLowerRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		textFieldLowerRange.setEnabled(false);
		textFieldLowerRange.setText(LOWER_RANGE_TEXT_FIELD_DEFAULT_TEXT);

		Label labelUpperRange = new Label(queryInputsGroup, SWT.NONE);
		labelUpperRange.setText("Upper Range");

		textFieldUpperRange = new Text(queryInputsGroup, SWT.BORDER);
		textFieldUpperRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		textFieldUpperRange.setEnabled(false);
		textFieldUpperRange.setText(UPPER_RANGE_TEXT_FIELD_DEFAULT_TEXT);

		checkboxIncludeNull = new Button(queryInputsGroup, SWT.CHECK);
		checkboxIncludeNull.setToolTipText("Include NULL results as matches");
		checkboxIncludeNull.setEnabled(false);
		checkboxIncludeNull.setText("Include null" + "\t");

		btnAddConstraint = new Button(queryInputsGroup, SWT.NONE);
		btnAddConstraint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddConstraint.setEnabled(false);
		btnAddConstraint.setText("Add Constraint");

		btnLoadTargetFile = new Button(queryInputsGroup, SWT.NONE);

		btnLoadTargetFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnLoadTargetFile.setText("Load Target File");
		// Filler cell that keeps Update Constraint in the third column of the next row.
		new Label(queryInputsGroup, SWT.NONE);

		btnUpdateConstraint = new Button(queryInputsGroup, SWT.NONE);
		btnUpdateConstraint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnUpdateConstraint.setEnabled(false);
		btnUpdateConstraint.setText("Update Constraint");

		// Keyboard tab order within the inputs group.
		queryInputsGroup.setTabList(new Control[] { listQueryInstrument, listQueryField, listQueryOperator,
				textFieldLowerRange, textFieldUpperRange, checkboxIncludeNull, btnAddConstraint, btnUpdateConstraint,
				btnLoadTargetFile });

		// The compose group is created here so it takes the next shell grid cell.
		// initializeQueryBox fills it later.
		groupComposeQuery = new Group(this, SWT.NONE);
		GridData gd_groupComposeQuery = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_groupComposeQuery.heightHint = 177;
		groupComposeQuery.setLayoutData(gd_groupComposeQuery);
		groupComposeQuery.setLayout(new GridLayout(4, false));
		groupComposeQuery.setText("Database Query");
	}

	/**
	 * Initializes the date range selection box.
	 */
	private void initializeDateRangeSelectionBox() {
		// The date buttons each span two rows, so the End label and field fall into the first two
		// columns of the second row.
		groupDateRange = new Group(this, SWT.NONE);
		GridData gd_groupDateRange = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_groupDateRange.heightHint = 69;
		groupDateRange.setLayoutData(gd_groupDateRange);
		groupDateRange.setLayout(new GridLayout(4, false));
		groupDateRange.setText("Date Range (UTC)");

		labelStartDate = new Label(groupDateRange, SWT.NONE);
		labelStartDate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
		labelStartDate.setText("Start");

		textFieldStartDate = new Text(groupDateRange, SWT.BORDER);
		textFieldStartDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textFieldStartDate.setText(DEFAULT_DATE_TEXT_FORMAT);

		btnAddDateConstraint = new Button(groupDateRange, SWT.NONE);
		btnAddDateConstraint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2));
		btnAddDateConstraint.setEnabled(false);
		btnAddDateConstraint.setText("Add Constraint");

		btnUpdateDateConstraint = new Button(groupDateRange, SWT.NONE);
		btnUpdateDateConstraint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2));
		btnUpdateDateConstraint.setEnabled(false);
		btnUpdateDateConstraint.setText("Update Constraint");

		labelEndDate = new Label(groupDateRange, SWT.NONE);
		labelEndDate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
		labelEndDate.setText("End");

		textFieldEndDate = new Text(groupDateRange, SWT.BORDER);
		textFieldEndDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textFieldEndDate.setText(DEFAULT_DATE_TEXT_FORMAT);

		// Keyboard tab order within the date group.
		groupDateRange.setTabList(
				new Control[] { textFieldStartDate, textFieldEndDate, btnAddDateConstraint, btnUpdateDateConstraint });
	}

	/**
	 * Initialize the constraint box.
	 */
	private void initializeDefinedConstraintsBox() {
		// The constraints group spans two rows and has two equal columns for the remove buttons
		// under the table.
		groupConstraints = new Group(this, SWT.NONE);
		groupConstraints.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		groupConstraints.setLayout(new GridLayout(2, true));
		groupConstraints.setText("Constraints");

		constraintsTableComposite = new Composite(groupConstraints, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_composite.widthHint = 200;
		constraintsTableComposite.setLayoutData(gd_composite);
		TableColumnLayout tcl_composite = new TableColumnLayout();
		constraintsTableComposite.setLayout(tcl_composite);

		// Full-row selection makes a click anywhere in a row select its clause for editing.
		tableViewerConstraints = new TableViewer(constraintsTableComposite,
				SWT.FULL_SELECTION | SWT.BORDER);
		tableConstraints = tableViewerConstraints.getTable();
		tableViewerConstraints.getTable().setHeaderVisible(true);
		tableViewerConstraints.getTable().setLinesVisible(true);

		TableViewerColumn columnViewerConstraintId = new TableViewerColumn(tableViewerConstraints, SWT.NONE);
		TableColumn columnConstraintId = columnViewerConstraintId.getColumn();
		columnConstraintId.setText("ID");

		TableViewerColumn columnViewerConstraintInstrument = new TableViewerColumn(tableViewerConstraints,
				SWT.NONE);
		TableColumn columnConstraintInstrument = columnViewerConstraintInstrument.getColumn();
		columnConstraintInstrument.setText("Inst.");

		TableViewerColumn columnViewerConstraintParameter = new TableViewerColumn(tableViewerConstraints,
				SWT.NONE);
		TableColumn columnConstraintParameter = columnViewerConstraintParameter.getColumn();
		columnConstraintParameter.setText("Parameter");

		TableViewerColumn columnViewerConstraintOperation = new TableViewerColumn(tableViewerConstraints,
				SWT.NONE);
		TableColumn columnConstraintOperation = columnViewerConstraintOperation.getColumn();
		columnConstraintOperation.setText("Operation");

		// Columns are packed first, so their header widths serve as minimum widths. The extra
		// space is then shared by weights 10, 25, 25 and 40.
		columnConstraintId.pack();
		columnConstraintInstrument.pack();
		columnConstraintParameter.pack();
		columnConstraintOperation.pack();

		tcl_composite.setColumnData(columnConstraintId, new ColumnWeightData(10, columnConstraintId.getWidth()));
		tcl_composite.setColumnData(columnConstraintInstrument,
				new ColumnWeightData(25, columnConstraintInstrument.getWidth()));
		tcl_composite.setColumnData(columnConstraintParameter,
				new ColumnWeightData(25, columnConstraintParameter.getWidth()));
		tcl_composite.setColumnData(columnConstraintOperation,
				new ColumnWeightData(40, columnConstraintOperation.getWidth()));

		tableViewerConstraints.setSelection(null);

		// The label provider receives this window, which lets it reach window state such as the
		// clause list.
		tableViewerConstraints.setLabelProvider(new QueriesTableLabelProvider(this));
		tableViewerConstraints.setContentProvider(new QueriesContentProvider());
		// The input is the queries list object, so handlers change it in place and refresh the
		// viewer afterwards.
		tableViewerConstraints.setInput(queries);

		btnRemoveAllConstraints = new Button(groupConstraints, SWT.NONE);
		btnRemoveAllConstraints.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnRemoveAllConstraints.setText("Remove All Constraints");

		btnRemoveConstraint = new Button(groupConstraints, SWT.NONE);
		btnRemoveConstraint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnRemoveConstraint.setText("Remove Constraint");
		btnRemoveConstraint.setEnabled(false);
	}

	/**
	 * Initializes the load query box.
	 */
	private void initializeLoadQueryBox() {
	}

	/**
	 * Initializes the output product selection box.
	 */
	private void initializeOutputProductSelectionBox() {
		// The shell layout is set here because this is the first build method to add children to
		// the shell.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 3;
		gridLayout.marginWidth = 3;
		gridLayout.marginHeight = 3;
		setLayout(gridLayout);

		// The output product group spans both shell columns across the top of the window.
		groupInstrumentFileList = new Group(this, SWT.SHADOW_ETCHED_IN);
		GridData gd_groupInstrumentFileList = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd_groupInstrumentFileList.heightHint = 149;
		groupInstrumentFileList.setLayoutData(gd_groupInstrumentFileList);

		GridLayout gl_groupInstrumentFileList = new GridLayout(4, false);
		gl_groupInstrumentFileList.verticalSpacing = 0;
		gl_groupInstrumentFileList.marginWidth = 0;
		gl_groupInstrumentFileList.marginHeight = 0;
		groupInstrumentFileList.setLayout(gl_groupInstrumentFileList);
		groupInstrumentFileList.setText("Output Product Selection");

		listOutputInstrument = new org.eclipse.swt.widgets.List(groupInstrumentFileList, SWT.BORDER | SWT.V_SCROLL);
		GridData gd_listOutputInstrument = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 7);
		gd_listOutputInstrument.heightHint = 147;
		listOutputInstrument.setLayoutData(gd_listOutputInstrument);

		listOutputProduct = new org.eclipse.swt.widgets.List(
				groupInstrumentFileList, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		listOutputProduct.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 7));
		// Filler labels keep the add and remove buttons in the third of four columns, between the
		// product list and the selected table.
		new Label(groupInstrumentFileList, SWT.NONE);

		outputProductsTableComposite = new Composite(groupInstrumentFileList, SWT.NONE);
		outputProductsTableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 7));
		TableColumnLayout tcl_composite = new TableColumnLayout();
		outputProductsTableComposite.setLayout(tcl_composite);

		tableViewerSelectedOutputProducts = new TableViewer(outputProductsTableComposite, SWT.FULL_SELECTION
				| SWT.BORDER);

		tableSelectedOutputProducts = tableViewerSelectedOutputProducts.getTable();
		tableViewerSelectedOutputProducts.getTable().setLinesVisible(true);
		tableViewerSelectedOutputProducts.getTable().setHeaderVisible(true);

		columnViewerSelectedOutputInstrument = new TableViewerColumn(tableViewerSelectedOutputProducts,
				SWT.NONE);
		TableColumn columnSelectedOutputInstrument = columnViewerSelectedOutputInstrument.getColumn();
		columnSelectedOutputInstrument.setText("Instrument");

		columnViewerSelectedOutputProduct = new TableViewerColumn(tableViewerSelectedOutputProducts, SWT.NONE);
		TableColumn columnSelectedOutputProduct = columnViewerSelectedOutputProduct.getColumn();
		columnSelectedOutputProduct.setText("Product");

		// Columns are packed to their header widths, which become minimums. The remaining width is
		// shared 33 to 67 between instrument and product.
		columnSelectedOutputProduct.pack();
		columnSelectedOutputInstrument.pack();

		tcl_composite.setColumnData(columnSelectedOutputInstrument,
				new ColumnWeightData(33, columnSelectedOutputInstrument.getWidth()));
		tcl_composite.setColumnData(columnSelectedOutputProduct,
				new ColumnWeightData(67, columnSelectedOutputProduct.getWidth()));

		tableViewerSelectedOutputProducts.setLabelProvider(new SelectedOutputProductsTableLabelProvider());
		tableViewerSelectedOutputProducts.setContentProvider(new SelectedOutputProductsContentProvider());
		// The table is bound to the list set in initializePrimaryDisplay, which is the one the add
		// and remove handlers change.
		tableViewerSelectedOutputProducts.setInput(getSelectedOutputProducts());

		btnAddToResults = new Button(groupInstrumentFileList, SWT.NONE);
		GridData gd_btnAddToResults = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		gd_btnAddToResults.heightHint = 32;
		btnAddToResults.setLayoutData(gd_btnAddToResults);
		btnAddToResults.setText("\u2192 Add to results");

		new Label(groupInstrumentFileList, SWT.NONE);

		btnRemoveFromResults = new Button(groupInstrumentFileList, SWT.NONE);
		GridData gd_btnRemoveFromResults = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		gd_btnRemoveFromResults.heightHint = 28;
		btnRemoveFromResults.setLayoutData(gd_btnRemoveFromResults);
		btnRemoveFromResults.setText("Remove from results \u2190");
		new Label(groupInstrumentFileList, SWT.NONE);

		btnRemoveAllFromResults = new Button(groupInstrumentFileList, SWT.NONE);
		btnRemoveAllFromResults.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		btnRemoveAllFromResults.setText("Remove All \u2190");
		new Label(groupInstrumentFileList, SWT.NONE);

		groupInstrumentFileList.setTabList(new Control[] { listOutputInstrument, listOutputProduct,
				btnAddToResults, btnRemoveFromResults, btnRemoveAllFromResults, outputProductsTableComposite });
	}

	/**
	 * Initializes the primary display.
	 * 
	 * @param display
	 *            Reference to the already active display.
	 */
	private void initializePrimaryDisplay(Display display) {
		// Sets the window icon, size and title, and centers the shell on the primary monitor.
		setMinimumSize(new Point(750, 650));
		setImage(SWTResourceManager.getImage(SqlInterface.class, "/Cassiope_logo_large_alpha.png"));
		// This replaces the list created in initializeVariables. It must happen before the
		// selected-products table takes the list as its input.
		setSelectedOutputProducts(new ArrayList<SelectedProduct>());

		setSize(754, 730);

		Rectangle bounds = display.getPrimaryMonitor().getBounds();
		Rectangle shellBounds = getBounds();
		// Centering on the primary monitor: a monitor 1920 wide with x at 0 and the 754-wide shell
		// give x = (1920 - 754) / 2 = 583.
		int x = bounds.x + (bounds.width - shellBounds.width) / 2;
		int y = bounds.y + (bounds.height - shellBounds.height) / 2;
		setLocation(x, y);

		setText("eDEx : e-POP Data Explorer (v" + VERSION + ")");
	}

	/**
	 * Initializes the query box.
	 */
	private void initializeQueryBox() {
		// The logic label spans all four columns of the compose group, above the id list, the
		// operator list and the buttons.
		labelQueryString = new Label(groupComposeQuery, SWT.BORDER);
		labelQueryString.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		labelQueryString.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		labelQueryString.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		labelQueryString.setAlignment(SWT.CENTER);
		labelQueryString.setText("Query Clause Logic");

		Label labelQueryId = new Label(groupComposeQuery, SWT.NONE);
		labelQueryId.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		labelQueryId.setAlignment(SWT.CENTER);
		labelQueryId.setFont(SWTResourceManager.getFont("Segoe UI", 8, SWT.NORMAL));
		labelQueryId.setText("query id");

		// Empty labels pad the rest of the header row so the lists start in the next row.
		new Label(groupComposeQuery, SWT.NONE);

		new Label(groupComposeQuery, SWT.NONE);

		new Label(groupComposeQuery, SWT.NONE);

		listQueryComposeId = new org.eclipse.swt.widgets.List(groupComposeQuery, SWT.BORDER | SWT.V_SCROLL);
		listQueryComposeId.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		// Both compose lists stay disabled until "Build Custom Query" enables them.
		listQueryComposeId.setEnabled(false);

		listQueryComposeOperator = new org.eclipse.swt.widgets.List(groupComposeQuery, SWT.BORDER);
		listQueryComposeOperator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		listQueryComposeOperator.setEnabled(false);
		listQueryComposeOperator.setItems(COMPOSE_OPERATORS_ITEMS);

		btnQueryAllOr = new Button(groupComposeQuery, SWT.NONE);
		btnQueryAllOr.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 1, 1));
		btnQueryAllOr.setText("All OR");

		btnQueryAllAnd = new Button(groupComposeQuery, SWT.NONE);
		btnQueryAllAnd.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 1, 1));
		btnQueryAllAnd.setText("All AND");

		btnQueryCompose = new Button(groupComposeQuery, SWT.NONE);
		btnQueryCompose.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
		btnQueryCompose.setText("Build Custom Query");

		groupComposeQuery.setTabList(new Control[] { listQueryComposeId, listQueryComposeOperator, btnQueryAllOr,
				btnQueryAllAnd, btnQueryCompose });
	}

	/**
	 * Initializes the program variables.
	 * 
	 * @param targetGroupList
	 *            List of TargetGroup objects offered as query constraints.
	 */
	private void initializeVariables(List<TargetGroup> targetGroupList) {
		// Starts with no editing, no open brackets and AND chaining, so added clauses join as "1
		// AND 2 ..." by default.
		isUpdateEnabled = false;
		openBracketCounter = 0;
		allAnd = true;
		allOr = false;
		queries = new ArrayList<QueryClause>();
		outputProducts = new ArrayList<OutputProduct>();
		queryFields = new ArrayList<QueryFields>();
		selectedOutputProducts = new ArrayList<SelectedProduct>();
		targetGroups = targetGroupList;
	}

	/**
	 * Loads the downloaded files.
	 * 
	 * @param downloadInstrumentFile
	 *            Reference to the download instrument file.
	 * @param downloadQueryFile
	 *            Reference to the download query file.
	 * @param downloadVersionFile
	 *            Reference to the download version file.
	 * @param downloadExperimentTagFile
	 *            Reference to the download experiment tag file.
	 */
	private void loadRemoteFiles(File downloadInstrumentFile, File downloadQueryFile, File downloadVersionFile, File downloadExperimentTagFile) {
		// Parses the downloaded files into the lists that the fill methods read next. The tag
		// groups must be loaded before the query fields because setQueryFields iterates them.
		setOutputProducts(downloadInstrumentFile.getPath());
		// set the experiment tags before the query fields
		setExperimentTags(downloadExperimentTagFile.getPath());
		setQueryFields(downloadQueryFile.getPath());
		// Runs after the data files so that an update notice appears once the lists are loaded.
		checkVersion(downloadVersionFile.getPath());
	}

	/**
	 * Processes a date range clause.
	 * 
	 * @return Return the query clause.
	 */
	private QueryClause processDateRangeClause() {
		// Parses both date fields against the format list and clamps the range. It writes the
		// normalized dates back into the fields and returns a Date clause, or null after an error
		// dialog.
		QueryClause returnQuery = null;
		Calendar startDate = null;
		Calendar endDate = null;

		/*
		 * Need a best guess of which way the user intended the date so each
		 * entry must be tried over a number of formats to determine a possible
		 * valid input.
		 */
		for (SimpleDateFormat format : VALID_DATE_FORMATS) {
			// Strict parsing rejects values such as a thirteenth month instead of rolling them
			// into the next year.
			format.setLenient(false);

			// Each field keeps the first format that parses it. The two fields may therefore match
			// different formats.
			if (startDate == null) {
				try {
					// A fresh calendar is created per attempt and set back to null on failure, so
					// null always means "not parsed yet".
					startDate = new GregorianCalendar();
					startDate.setTime(format.parse(textFieldStartDate.getText()));
				} catch (ParseException e) {
					startDate = null;
				}
			}

			if (endDate == null) {
				try {
					endDate = new GregorianCalendar();
					endDate.setTime(format.parse(textFieldEndDate.getText()));
				} catch (ParseException e) {
					endDate = null;
				}
			}

			// Stops trying formats once both fields have parsed.
			if (startDate != null && endDate != null)
				break;
		}

		if (startDate == null) {
			MessageDialog.openError((Shell) getParent(), "Start Date Format Error",
					"Invalid format for start date.\nUse yyyy-mm-dd");
			return null;
		}

		if (endDate == null) {
			MessageDialog.openError((Shell) getParent(), "End Date Format Error",
					"Invalid format for end date.\nUse yyyy-mm-dd");
			return null;
		}

		// A start before the earliest date is raised to it. Cloning keeps the shared constant from
		// being changed later.
		if (startDate.before(LAUNCH_DATE)) {
			startDate = (Calendar) LAUNCH_DATE.clone();
			MessageDialog.openInformation((Shell) getParent(), "Start Date Before Launch",
					"Specified start date was before launch.\nDate adjusted to 2013-09-30");
		}

		// Writing the normalized text fires the modify listeners again, which re-evaluate the date
		// buttons.
		textFieldStartDate.setText(PRINT_DATE_FORMAT.format(startDate.getTime()));
		textFieldStartDate.redraw();

		// An end before the start is set to the start, which turns the clause into a single day.
		if (endDate.before(startDate)) {
			endDate = (Calendar) startDate.clone();
			MessageDialog.openInformation((Shell) getParent(), "End Date Before Start Date",
					"Specified end date was before specified start time.\nDate adjusted to start");
		}

		textFieldEndDate.setText(PRINT_DATE_FORMAT.format(endDate.getTime()));
		textFieldEndDate.redraw();

		String dateRange;

		// Equal dates give "is D", and otherwise "Between A & B". The Date clause carries an empty
		// parameter and the geophysicalparameter table, and the table-selection handler parses
		// this text back.
		if (startDate.equals(endDate)) {
			dateRange = "is " + textFieldStartDate.getText();
			returnQuery = new QueryClause("Date", "", dateRange, "geophysicalparameter");
		} else {
			dateRange = "Between " + textFieldStartDate.getText() + " & " + textFieldEndDate.getText();
			returnQuery = new QueryClause("Date", "", dateRange, "geophysicalparameter");
		}

		return returnQuery;
	}

	/**
	 * Processes the query clause.
	 */
	private void processQueryClause() {

		// Add Constraint is enabled only after an operator is picked, so the instrument, field and
		// operator indexes are all valid here.
		String instrument = queryFields.get(listQueryInstrument.getSelectionIndex()).getInstrument();
		String tableName = queryFields.get(listQueryInstrument.getSelectionIndex()).getTable();
		String parameter = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
				.get(listQueryField.getSelectionIndex()).getSqlName();
		String operation = listQueryOperator.getSelection()[0];
		// Experiment tag fields share one SQL name, so the tag's display name is kept as the
		// instrument to tell the tags apart.
		if (parameter.equalsIgnoreCase("experiment tag")) {
			instrument = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
					.get(listQueryField.getSelectionIndex()).getDisplayName();
		}
		String lowerRange = "";
		String upperRange = "";
		boolean includeNull = false;

		// Only enabled inputs are read, so leftover text in a disabled range field is ignored.
		if (textFieldLowerRange.isEnabled())
			lowerRange = textFieldLowerRange.getText();

		if (textFieldUpperRange.isEnabled())
			upperRange = textFieldUpperRange.getText();

		if (checkboxIncludeNull.isEnabled())
			includeNull = checkboxIncludeNull.getSelection();

		// Each failed check shows a dialog and returns before anything is added.
		if (instrument.isEmpty()) {
			MessageDialog.openError((Shell) getParent(), "No Instrument Selected", "No instrument selected.");
			return;
		}

		if (parameter.isEmpty()) {
			MessageDialog.openError((Shell) getParent(), "No Parameter Selected", "No parameter selected.");
			return;
		}

		if (textFieldLowerRange.isEnabled() && lowerRange.isEmpty()) {
			MessageDialog.openError((Shell) getParent(), "Lower Range Not Defined", "No lower range defined.");
			return;
		}

		if (textFieldUpperRange.isEnabled() && upperRange.isEmpty()) {
			MessageDialog.openError((Shell) getParent(), "Upper Range Not Defined", "No upper range defined.");
			return;
		}

		// Builds the same operation forms as the update handler. Reversed Between bounds are
		// swapped, and non-numeric bounds throw NumberFormatException.
		if (operation.contains("Between")) {
			if (Double.parseDouble(lowerRange) > Double.parseDouble(upperRange)) {
				String s = lowerRange;
				lowerRange = upperRange;
				upperRange = s;
			}

			// "a < x < b" is the range form that the table-selection handler and restoreQuery
			// produce and parse.
			operation = lowerRange + " < x < " + upperRange;
		} else if (operation.contains("Equal To"))
			operation = " = " + lowerRange;
		else if (operation.contains("Greater Than"))
			operation = " > " + lowerRange;
		else if (operation.contains("Greater Or Equal"))
			operation = " >= " + lowerRange;
		else if (operation.contains("Less Than"))
			operation = " < " + lowerRange;
		else if (operation.contains("Less Or Equal"))
			operation = " <= " + lowerRange;
		else
			operation = " is " + operation;

		if (includeNull)
			operation = operation + ", null";

		QueryClause query;

		// Macro fields attach their prepared where text to the clause before it is appended.
		if (parameter.equalsIgnoreCase("macro")) {
			query = new QueryClause(instrument, parameter, operation, tableName);

			query.setWhereClause(queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
					.get(listQueryField.getSelectionIndex()).getMacro());
			getQueries().add(query);
			updateQueryString();
		} else if (parameter.equalsIgnoreCase("target")) {
			// A target adds two or three clauses on the spacecraft parameters table, and each one
			// extends the logic text. Starting empty in AND mode, a target with altitude yields "1
			// AND 2 AND 3".
			String minLat = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
					.get(listQueryField.getSelectionIndex()).getTarget().getMinLat();
			String maxLat = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
					.get(listQueryField.getSelectionIndex()).getTarget().getMaxLat();
			String minLong = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
					.get(listQueryField.getSelectionIndex()).getTarget().getMinLong();
			String maxLong = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
					.get(listQueryField.getSelectionIndex()).getTarget().getMaxLong();
			String minAlt = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
					.get(listQueryField.getSelectionIndex()).getTarget().getMinAlt();
			String maxAlt = queryFields.get(listQueryInstrument.getSelectionIndex()).getFields()
					.get(listQueryField.getSelectionIndex()).getTarget().getMaxAlt();

			// Every target clause is filed under this fixed instrument and table, whatever group
			// the target came from.
			instrument = "spacecraft parameters";
			tableName = "spacecraftparameters";
			operation = minLat + " < x < " + maxLat;

			query = new QueryClause(instrument, "geoLat", operation, tableName);
			getQueries().add(query);
			updateQueryString();

			operation = minLong + " < x < " + maxLong;
			query = new QueryClause(instrument, "geoLong", operation, tableName);
			getQueries().add(query);
			updateQueryString();

			// The altitude range is added only when the target defines a minimum altitude.
			if (minAlt != null) {
				operation = minAlt + " < x < " + maxAlt;
				query = new QueryClause(instrument, "altitude", operation, tableName);
				getQueries().add(query);
				updateQueryString();
			}
		} else {
			// Ordinary fields become one clause with the SQL field name as parameter and the
			// group's table.
			query = new QueryClause(instrument, parameter, operation, tableName);

			getQueries().add(query);
			updateQueryString();
		}

		// Refreshes the table and ids and leaves edit mode after any add.
		updateConstraintsBox();
	}

	/**
	 * Restores a previous query from a pasted string.
	 */
	private void restoreQuery() {
		// Clears the current products, constraints and logic first. If parsing then fails, the
		// window is left empty.
		selectedOutputProducts.clear();
		queries.clear();
		tableViewerSelectedOutputProducts.refresh();
		updateConstraintsBox();
		labelQueryString.setText("Query Clause Logic");
		setLabelStatusText();

		// The trimmed text is written back so that all later index lookups work on the same
		// string.
		textFieldPastePreviousQuery.setText(textFieldPastePreviousQuery.getText().trim());
		String productString;
		String whereString;

		/* Ensure a generic comparison will work. */
		if (!textFieldPastePreviousQuery.getText().contains("FETCH") ||
			!textFieldPastePreviousQuery.getText().contains("WHERE") ||
			!textFieldPastePreviousQuery.getText().contains("(")) {
			// Rejects text that lacks any of FETCH, WHERE or "(", since the parsing below cuts the
			// text at these markers.
			MessageBox messageBox = new MessageBox(this, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Load Query Error");
			messageBox.setMessage("Query must be of the form:\n" + "FETCH ... WHERE ( ... )");
			messageBox.open();
			return;
		}

		/* Assign the product and where clause strings. */
		productString = textFieldPastePreviousQuery.getText()
				.substring(0, textFieldPastePreviousQuery.getText().indexOf("WHERE"));
		// The product part is everything before WHERE with the word FETCH removed. The where part
		// starts at the first "(".
		productString = productString.replaceAll("FETCH", "");
		productString = productString.trim();
		whereString = textFieldPastePreviousQuery.getText()
				.substring(textFieldPastePreviousQuery.getText().indexOf("("));
		whereString = whereString.trim();

		/* Check for each valid output product matched in the product string. */	
		for (String x : productString.split(",")) {
			// Each comma-separated piece is matched by substring. The first instrument whose name
			// occurs in the piece is used, and every product of that instrument whose name also
			// occurs in the piece is added.
			x = x.trim();
			
			for (OutputProduct o : outputProducts) {
				if (x.contains(o.getInstrument())) {
					for (SingleProduct p : o.getProducts()) {
						if (x.contains(p.getName())) {
							selectedOutputProducts.add(new SelectedProduct(o.getInstrument(), p));
						}
					}

					break;
				}
			}
		}

		/* Check the number of matched products before continuing. */
		if (selectedOutputProducts.isEmpty()) {
			// Stops when no product could be matched, since a query without outputs cannot be
			// fetched.
			MessageBox messageBox = new MessageBox(this, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Load Query Error");
			messageBox.setMessage("Could not match data product.");
			messageBox.open();

			selectedOutputProducts.clear();
			queries.clear();
			return;
		}

		tableViewerSelectedOutputProducts.refresh();
		setLabelStatusText();

		/*
		 * Process the where clause. This section depends heavily on consistency
		 * of formatting for where clause between applications.
		 */
		String queryText = " ";
		// counter numbers the clauses as they are opened. queryText collects the rebuilt logic
		// string, such as " ( 1 AND 2 ) ".
		int counter = 0;
		String instrument = "";
		String parameter = "";
		String tableName = "";
		String operation = "";
		boolean newConstraint = false;
		boolean isFlag = false;

		ArrayList<String> tokens = new ArrayList<String>(Arrays.asList(whereString.split(" ")));

		/* Ensure tokens will be correctly parsed. */
		for (ListIterator<String> tokenIterator = tokens.listIterator(); tokenIterator.hasNext();) {
			// Tokens come from splitting on single spaces. Quotes and backticks are stripped and
			// empty pieces are dropped, so identifiers and values compare as bare words.
			String s = tokenIterator.next();

			s = s.trim();
			s = s.replaceAll("'|`", "");

			if (s.isEmpty())
				tokenIterator.remove();
			else
				tokenIterator.set(s);
		}

		/*
		 * Process each token and add constraints as they are constructed.
		 */
		for (int i = 0; i < tokens.size(); i++) {
			// Walks the tokens once. Operators and values advance i past the tokens they consume,
			// and AND, OR and NOT are copied into the logic text. IS and NULL are only printed to
			// standard output.
			String t = tokens.get(i);

			// A "(" outside a clause opens one and advances counter. A "(" met while a clause is
			// already open is copied to the logic text as a grouping bracket. "( ( a > 1 ) AND ( b
			// = 2 ) )" thus gives " ( 1 AND 2 ) ".
			if (t.equalsIgnoreCase("(")) {
				if (newConstraint) {
					queryText += "( ";
				} else {
					newConstraint = true;
					counter++;
				}
			} else if (t.equalsIgnoreCase(")")) {
				/* Complete a new constraint. */
				if (newConstraint) {
					// The ")" that closes an open clause stores it using the values set by the
					// earlier tokens. Any other ")" goes into the logic text.
					newConstraint = false;
					isFlag = false;
					queries.add(new QueryClause(instrument, parameter, operation, tableName));
				} else
					queryText += ") ";
			} else if (t.equalsIgnoreCase("BETWEEN")) {
				// "BETWEEN 1 AND 5" reads the values at i+1 and i+3, skipping AND, and gives "1 <
				// x < 5".
				operation = tokens.get(i + 1) + " < x < " + tokens.get(i + 3);
				i = i + 3;

				// A value ending in a comma means a null alternative follows. The next token is
				// appended, giving for example "1 < x < 5, null", the same form processQueryClause
				// writes.
				if (operation.endsWith(",")) {
					operation += " " + tokens.get(i + 1);
					i++;
				}
			} else if (t.equalsIgnoreCase("<=") || t.equalsIgnoreCase(">=") || t.equalsIgnoreCase("<")
					|| t.equalsIgnoreCase(">")) {
				// Comparisons keep their symbol, for example " >= 3", matching the operation text
				// built for range fields.
				operation = " " + t + " " + tokens.get(i + 1);
				i++;

				if (operation.endsWith(",")) {
					operation += " " + tokens.get(i + 1);
					i++;
				}
			} else if (t.equalsIgnoreCase("=")) {
				// After a discrete or boolean column, "=" is read back as " is value". Otherwise
				// it stays " = value".
				if (isFlag) {
					isFlag = false;
					operation = " is " + tokens.get(i + 1);
				} else
					operation = " " + t + " " + tokens.get(i + 1);

				i++;

				if (operation.endsWith(",")) {
					operation += " " + tokens.get(i + 1);
					i++;
				}
			} else if (t.equalsIgnoreCase("AND") || t.equalsIgnoreCase("OR") || t.equalsIgnoreCase("NOT"))
				queryText += " " + t + " ";
			else if (t.equalsIgnoreCase("IS"))
				System.out.println("Unhandled IS");
			else if (t.equalsIgnoreCase("NULL"))
				System.out.println("Unhandled NULL");
			else {
				// Any other token is a column reference. It sets the instrument, table and
				// parameter for the current clause and adds its number to the logic text.
				if (t.toUpperCase().contains("DATE")) {
					instrument = "Date";
					tableName = "geophysicalparameter";
					parameter = "";
					// For dates, the next token is the operator. The values are compact
					// eight-character dates: inserting a dash at 4 and then at 7 turns abcdefgh
					// into abcd-ef-gh. Shorter values throw StringIndexOutOfBoundsException.
					operation = tokens.get(i + 1);
					i++;

					if (operation.toUpperCase().contains("BETWEEN")) {
						String a = tokens.get(i + 1);
						String b = tokens.get(i + 3);

						a = new StringBuilder(a).insert(4, "-").insert(7, "-").toString();
						b = new StringBuilder(b).insert(4, "-").insert(7, "-").toString();

						operation = "Between " + a + " & " + b;

						i = i + 3;
					} else {
						String a = tokens.get(i + 1);
						a = new StringBuilder(a).insert(4, "-").insert(7, "-").toString();
						operation = "is " + a;
						i++;
					}
				} else if (t.contains(CERSITE_TABLE_NAME)) {
					// Site references are mapped to a fixed instrument, table and parameter. The
					// value sits two tokens ahead, after the operator.
					instrument = "cer";
					tableName = "cerdata";
					parameter = "cersite";
					operation = "is " + tokens.get(i + 2);
					i = i + 2;
				} else {
					// The first group whose table name occurs in the token supplies the instrument
					// and table. A "filename" column becomes a "has data is True" clause, skipping
					// its operator tokens. Otherwise every field whose SQL name occurs in the
					// token sets the parameter, and the last such field wins.
					for (QueryFields q : queryFields) {
						if (t.contains(q.getTable())) {
							instrument = q.getInstrument();
							tableName = q.getTable();
						} else
							continue;

						if (t.contains("filename")) {
							parameter = "has data";
							operation = "is True";
							i = i + 3;
							continue;
						}

						for (QueryFieldInfo f : q.getFields()) {
							if (t.contains(f.getSqlName())) {
								parameter = f.getSqlName();

								if (f.isDiscrete() || f.isBoolean())
									isFlag = true;
							}
						}

						break;
					}
				}

				// Each column reference writes the current clause number into the logic text at
				// its position among the operators.
				queryText += Integer.toString(counter) + " ";
			}
		}

		/* Ensure a valid query was constructed. */
		if (queries.isEmpty()) {
			// No completed clause means the where text did not parse, so the products are also
			// cleared.
			MessageBox messageBox = new MessageBox(this, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Load Query Error");
			messageBox.setMessage("Could not match query.");
			messageBox.open();

			selectedOutputProducts.clear();
			queries.clear();
			tableViewerSelectedOutputProducts.refresh();

			return;
		}

		/* Update the query tables. */
		tableViewerConstraints.setSelection(null);
		// Refreshes the table and ids for the rebuilt list. The allAnd and allOr flags are left as
		// they were.
		tableViewerConstraints.refresh();

		listQueryComposeId.removeAll();
		for (int i = 0; i < queries.size(); i++) {
			listQueryComposeId.add(Integer.toString(i + 1));
		}

		for (TableColumn c : tableConstraints.getColumns())
			c.pack();

		/* Update the query logic string. */
		labelQueryString.setText(queryText);
		// The rebuilt logic text is shown as is and checked against the pattern by the status
		// update.
		setLabelStatusText();
	}

	/**
	 * Sets the status label text.
	 */
	private void setLabelStatusText() {
		// Combines up to three messages into the status label. Leading spaces separate them, as in
		// " No output product selected. No constraints defined.".
		String text = "";

		if (getSelectedOutputProducts().isEmpty())
			text += " No output product selected.";

		// verifyLogicString also closes any open brackets in the logic text, so refreshing the
		// status can change that text.
		if (!verifyQueries())
			text += " No constraints defined.";

		if (!verifyLogicString())
			text += " Invalid logic string.";

		if (text.isEmpty())
			text = "Valid entries. Fetch file list?";

		labelStatus.setText(text);
	}

	/**
	 * Create the list of possible output products from the instrument xml file.
	 * 
	 * @param path
	 *            String representation of the file path
	 */
	private void setOutputProducts(String path) {
		// Replaces the product list with the parsed instruments and their products.
		ReadInstrumentProductsXml readInstrumentProductsXml = new ReadInstrumentProductsXml(path);
		this.outputProducts = readInstrumentProductsXml.getInstrumentProductsList();
	}
	
	private void setExperimentTags(String path) {
		// Replaces the tag groups with those parsed from the file. setQueryFields reads them next.
		ReadExperimentTagsXml readExperimentTagsXml = new ReadExperimentTagsXml(path);
		this.experimentTagGroups = readExperimentTagsXml.getExperimentTagGroups();
	}

	/**
	 * Sets the list of fields with that can be used for queries
	 * 
	 * @param path
	 *            String representation of the file path
	 */
	private void setQueryFields(String path) {
		// Replaces queryFields with the parsed groups, then appends one entry per target group and
		// one per tag group. This gives the order of the instrument list. experimentTagGroups must
		// already be loaded.
		ReadQueryFieldsXml readQueryFieldsXml = new ReadQueryFieldsXml(path);
		this.queryFields = readQueryFieldsXml.getQueryFieldsList();

		for (TargetGroup t : targetGroups)
			this.queryFields.addAll(convertTargetGroupsToQueries(t));
		
		for (ExperimentTagGroup e : experimentTagGroups)
			this.queryFields.addAll(convertExperimentTagGroupsToQueries(e));
	}

	/**
	 * Sets the list of queries.
	 * 
	 * @param queries
	 *            The list of queries.
	 */
	public void setQueries(List<QueryClause> queries) {
		// Swaps the reference that every handler reads.
		this.queries = queries;
	}

	public void setQueryString(Label queryString) {
		this.labelQueryString = queryString;
	}

	public void setSelectedOutputProducts(List<SelectedProduct> selectedOutputProducts) {
		this.selectedOutputProducts = selectedOutputProducts;
	}

	/**
	 * Establish a connection to the FTP server.
	 * 
	 * @param ftpClient
	 *            Reference to the FTP client.
	 */
	private void setupFtpConnection(FTPClient ftpClient) {
		try {
			// Connects, logs in, switches to passive mode, binary type and the remote directory. A
			// refused login is turned into an IOException so that one path handles every failure.
			ftpClient.connect(REMOTE_EPOP_SERVER);
			if (!ftpClient.login(FTP_USER, FTP_PASSWORD))
				throw new IOException("FTP login refused");
			ftpClient.enterLocalPassiveMode();
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.changeWorkingDirectory(FTP_REMOTE_PATH);
		} catch (IOException ex) {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			dialog.setText("Can not connect to results computer");
			dialog.setMessage("An FTP connection to the results computer is not available.\n"
					+ "This software requires a connection on port 21" + " to " + REMOTE_EPOP_SERVER);
			dialog.open();

			// Without the remote files the window cannot be built, so the process ends with status
			// 1 after the dialog.
			System.exit(1);
		}
	}

	/**
	 * Test a connection to the remote server and fetch remote files if valid
	 * connections available.
	 */
	private void testConnectionsAndFetchRemoteFiles() {
		// The database check runs before the downloads, so a database failure ends the process
		// before any FTP traffic.
		testDatabaseConnection();
		fetchAndLoadRemoteFiles();
	}

	/**
	 * Tests the application's connection to the database.
	 */
	private void testDatabaseConnection() {
		try {
			// Opens and closes one connection only to prove the database is reachable. A
			// SQLException shows a dialog and ends the process with status 1.
			Connection dbConnection = DriverManager.getConnection(DB_CONNECTION_STRING);
			dbConnection.close();
		} catch (SQLException mysqlException) {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			dialog.setText("Can not connect to database");
			dialog.setMessage("A connection to the database is not available.\n"
					+ "This software requires :\n" + "\ta connection on port 3306"
					+ " to " + MYSQL_SERVER + "\n" + "\t:\\n" + "\\ta connection on port 21 to "
					+ MYSQL_SERVER);
			dialog.open();

			System.exit(1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the constraints box.
	 */
	private void updateConstraintsBox() {
		// Called after any change to queries. It leaves edit mode, redraws the table, renumbers
		// the ids to 1..n and resizes the columns to their content.
		isUpdateEnabled = false;
		btnUpdateConstraint.setEnabled(false);
		btnUpdateDateConstraint.setEnabled(false);
		btnRemoveConstraint.setEnabled(false);

		tableViewerConstraints.setSelection(null);
		tableViewerConstraints.refresh();

		listQueryComposeId.removeAll();
		for (int i = 0; i < queries.size(); i++) {
			listQueryComposeId.add(Integer.toString(i + 1));
		}

		for (TableColumn c : tableConstraints.getColumns())
			c.pack();
	}

	/**
	 * Updates the query string.
	 */
	private void updateQueryString() {
		// Must run after the new clause is appended, because it uses queries.size() as the new
		// clause number. The placeholder becomes "1". Otherwise " AND n" or " OR n" is appended by
		// mode, and in custom mode nothing is appended. For example, "1 AND 2" becomes "1 AND 2
		// AND 3".
		if (queries.isEmpty())
			return;

		String s = labelQueryString.getText();

		if (s.equalsIgnoreCase("Query Clause Logic"))
			s = "1";
		else if (allAnd)
			s += " AND " + queries.size();
		else if (allOr)
			s += " OR " + queries.size();

		labelQueryString.setText(s);
	}

	/**
	 * Verifies the application inputs.
	 * 
	 * @return True if application inputs are valid.
	 */
	private boolean verifyInputs() {
		// Checks products, then logic, then constraints, and shows a dialog for the first failure
		// only.
		if (getSelectedOutputProducts().isEmpty()) {
			MessageDialog.openError((Shell) getParent(), "No Outputs Selected", "Select an output product.");
			return false;
		}

		if (!verifyLogicString()) {
			MessageDialog.openError((Shell) getParent(), "Logic String Format Error",
					"Invalid Logic String.\nPlease Review.");
			return false;
		}

		if (!verifyQueries()) {
			MessageDialog.openError((Shell) getParent(), "No Constraints Defined",
					"No constraints defined for query.");
			return false;
		}

		return true;
	}

	/**
	 * Verifies the query logic string.
	 * 
	 * @return True if the query is valid.
	 */
	private boolean verifyLogicString() {
		/*
		 * Close any open brackets and update the query string.
		 */
		while (openBracketCounter > 0) {
			// Appends one " )" per unclosed bracket and zeroes the counter, so "( 1 AND ( 2" with
			// a count of 2 becomes "( 1 AND ( 2 ) )".
			openBracketCounter--;
			labelQueryString.setText(labelQueryString.getText() + " )");
		}

		/*
		 * Validate the logic string against a known pattern.
		 */
		Pattern p = Pattern.compile(QUERY_LOGIC_VALIDATION_PATTERN);
		// matches() requires the whole label text to fit the pattern, not just part of it.
		Matcher m = p.matcher(labelQueryString.getText());

		if (!m.matches())
			return false;

		return true;
	}

	/**
	 * Verifies the existence of queries.
	 * 
	 * @return True if queries exist. False otherwise.
	 */
	private boolean verifyQueries() {
		// True when at least one clause exists. Both the status text and verifyInputs use it.
		if (queries.size() > 0)
			return true;

		return false;
	}
}
