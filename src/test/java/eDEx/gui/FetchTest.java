/*
 * Drives the main window through whole queries against the test database and FTP server: picking
 * products and constraints, fetching the file list, then submitting, saving or reloading the
 * query. The helpers here set up one standard two-product, two-constraint query whose text is
 * QUERY_TEXT. Results are judged by the eight-digit dates in the returned file names.
 * assertMatches also runs BuildQuery and FetchResults directly, outside the window.
 */
package eDEx.gui;

import static org.junit.Assert.*;

import eDEx.gui.logic.BuildQuery;
import eDEx.gui.logic.FetchResults;
import eDEx.gui.types.QueryClause;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class FetchTest extends Gui {

	/**
	 * The query text BuildQuery writes for addQuery's constraints joined by '1 AND 2'; Fetch File
	 * List leaves it in the fifth text field.
	 */
	private static final String QUERY_TEXT = "FETCH RRI Quicklook, SEI Images WHERE"
			+ " ( `geophysicalparameter`.`date` BETWEEN 20131001 AND 20131005 )"
			+ " AND ( `spacecraftparameters`.`geoLat` BETWEEN 40 AND 80 )";
	/**
	 * Directory where the FTP server stores uploaded reports; the submit test reads it and renames
	 * it.
	 */
	private static final File REPORTS = new File("/tmp/edex-ftp/home/ftp-user/reports");

	private void addProducts() {
		select(list(window, 0), "RRI");
		select(list(window, 1), "Quicklook");
		click(window, "\u2192 Add to results");
		select(list(window, 0), "SEI");
		select(list(window, 1), "Images");
		click(window, "\u2192 Add to results");
	}

	/** Products, then constraint 1: 2013-10-01 to 2013-10-05, and 2: latitude 40 to 80. */
	private void addQuery() {
		addProducts();
		text(window, 0).setText("2013-10-01");
		text(window, 1).setText("2013-10-05");
		click(window, "Add Constraint", 0);
		pick(window, "spacecraft parameters", "Geographic Latitude", "Between");
		text(window, 2).setText("40");
		text(window, 3).setText("80");
		click(window, "Add Constraint", 1);
	}

	private Shell fetch() {
		// Fetching must open no dialog; the results window is then taken to be the newest shell.
		assertEquals(Arrays.asList(), answering(() -> click(window, "Fetch File List")));
		return window.getShells()[window.getShells().length - 1];
	}

	/** The dates (yyyyMMdd) in the file names, which tell the records a query matched. */
	private static TreeSet<String> dates(List<String> filenames) {
		TreeSet<String> dates = new TreeSet<String>();
		for (String filename : filenames) {
			// Every file name must hold eight digits in a row, or group() throws
			// IllegalStateException.
			Matcher matcher = Pattern.compile("\\d{8}").matcher(filename);
			matcher.find();
			dates.add(matcher.group());
		}
		return dates;
	}

	private TreeSet<String> fetchDates() {
		Shell results = fetch();
		TreeSet<String> dates = dates(Arrays.asList(list(results, 0).getItems()));
		// Disposed so that the next fetch finds its own results window as the newest shell.
		results.dispose();
		return dates;
	}

	@Test
	public void fetchFileListShowsTheMatchingFiles() {
		// Fetching is refused with a dialog first when there are no products, then when the logic
		// string is not valid.
		assertEquals(Arrays.asList("No Outputs Selected"), answering(() -> click(window, "Fetch File List")));
		addProducts();
		assertEquals(Arrays.asList("Logic String Format Error"), answering(() -> click(window, "Fetch File List")));
		window.getSelectedOutputProducts().clear();
		addQuery();

		Shell results = fetch();
		// The union of both products' files for records inside both ranges, sorted because the
		// window's order is not asserted.
		assertEquals(Arrays.asList("RRI_RRIQL_20131001_inputA.png", "RRI_RRIQL_20131001_inputB.png",
				"RRI_RRIQL_20131002_inputA.png", "RRI_RRIQL_20131002_inputB.png", "SEI_20131001.tar", "SEI_20131003.tar"),
				Arrays.stream(list(results, 0).getItems()).sorted().collect(Collectors.toList()));
		assertEquals("6 files match filter.", find(results, Label.class, 0).getText());
		assertEquals(QUERY_TEXT, text(window, 4).getText());
		results.dispose();

		click(window, "All OR");
		// With OR, records meeting either range count, including one outside the date range.
		assertEquals(new TreeSet<String>(Arrays.asList("20131001", "20131002", "20131003", "20131005", "20140201")),
				fetchDates());

		click(window, "Build Custom Query");
		// Each pick in the id and word lists appends a token, building '1 AND NOT 2': records
		// inside the date range but outside the latitude range.
		select(list(window, 5), "1");
		select(list(window, 6), "AND");
		select(list(window, 6), "NOT");
		select(list(window, 5), "2");
		assertEquals(new TreeSet<String>(Arrays.asList("20131005")), fetchDates());
	}

	@Test
	public void submitUploadsTheReportForAValidAddress() throws Exception {
		addQuery();
		Shell results = fetch();
		// Removes reports left by earlier runs, so the counts below start at zero.
		for (File old : REPORTS.listFiles((dir, name) -> name.startsWith("tester_")))
			old.delete();

		// Both addresses are expected to be refused with a message, leaving the window open and
		// uploading nothing.
		for (String address : new String[] { "user@email.com", "tester@example" }) {
			text(results, 0).setText(address);
			assertEquals(Arrays.asList("MessageBox"), answering(() -> click(results, "Submit")));
			assertFalse(results.isDisposed());
		}
		assertEquals(0, REPORTS.listFiles((dir, name) -> name.startsWith("tester_")).length);

		/* The archive server refuses the upload: an error, the window stays and the report is kept. */
		File away = new File(REPORTS.getPath() + ".away");
		// Moving the directory away makes the upload fail; the finally moves it back whatever the
		// assertion does.
		assertTrue(REPORTS.renameTo(away));
		text(results, 0).setText("tester@example.org");
		try {
			assertEquals(Arrays.asList("MessageBox"), answering(() -> click(results, "Submit")));
		} finally {
			away.renameTo(REPORTS);
		}
		assertFalse(results.isDisposed());
		// After the failed upload the report stays in the working directory; it is deleted here so
		// the next submit is the only one counted.
		File[] kept = new File(".").listFiles((dir, name) -> name.startsWith("tester_"));
		assertEquals(1, kept.length);
		kept[0].delete();

		String[] files = list(results, 0).getItems();
		assertEquals(Arrays.asList("MessageBox"), answering(() -> click(results, "Submit")));
		// A successful submit closes the results window and removes the local copy of the report.
		assertTrue(results.isDisposed());

		File[] uploaded = REPORTS.listFiles((dir, name) -> name.startsWith("tester_"));
		assertEquals(1, uploaded.length);
		assertFalse(new File(uploaded[0].getName()).exists());
		List<String> report = Files.readAllLines(uploaded[0].toPath());
		// Report layout: the address, then the query text, then the listed file names.
		assertEquals("tester@example.org", report.get(0));
		assertEquals(QUERY_TEXT, report.get(1));
		assertTrue(report.containsAll(Arrays.asList(files)));
	}

	@Test
	public void saveFileListWritesTheReport() throws Exception {
		addQuery();
		Shell results = fetch();
		Path saved = folder.getRoot().toPath().resolve("report.txt");

		assertEquals(Arrays.asList("MessageBox"),
				answering(4000, () -> typingInFileDialog("/proc/report.txt", () -> click(results, "Save File List"))));
		typingInFileDialog(saved.toString(), () -> click(results, "Save File List"));

		List<String> report = Files.readAllLines(saved);
		assertEquals("user@email.com", report.get(0));
		assertEquals(QUERY_TEXT, report.get(1));
		assertTrue(report.contains("SEI_20131003.tar"));
		click(results, "Cancel");
		assertTrue(results.isDisposed());
	}

	@Test
	public void loadPreviousQueryRestoresProductsConstraintsAndLogic() {
		addQuery();
		// The fetch leaves QUERY_TEXT in the query text field, so Load Previous Query can read it
		// after both lists are emptied.
		fetch().dispose();
		click(window, "Remove All \u2190");
		click(window, "Remove All Constraints");

		click(window, "Load Previous Query");

		assertEquals(2, table(window, 0).getItemCount());
		assertEquals("Images", table(window, 0).getItem(1).getText(1));
		// Constraints come back in the form the window writes them, not in the form the query text
		// shows them.
		assertEquals(Arrays.asList("Between 2013-10-01 & 2013-10-05", "40 < x < 80"),
				window.getQueries().stream().map(QueryClause::getOperation).collect(Collectors.toList()));
		assertEquals("1 AND 2", window.getQueryString().getText().trim().replaceAll("\\s+", " "));
		assertEquals(new TreeSet<String>(Arrays.asList("20131001", "20131002", "20131003")), fetchDates());
	}

	@Test
	public void loadPreviousQueryRejectsTextItCannotMatch() {
		// Texts not starting with FETCH, with no parenthesised test, with an unknown product, or
		// with an unclosed parenthesis.
		for (String text : new String[] { "SELECT filename FROM rri", "FETCH RRI Quicklook WHERE 1",
				"FETCH MAG Data WHERE ( `rri`.`mode` = 'Receive' )",
				"FETCH RRI Quicklook WHERE ( `rri`.`mode` = 'Receive'" }) {
			addQuery();
			text(window, 4).setText(text);
			assertEquals(text, Arrays.asList("MessageBox"), answering(() -> click(window, "Load Previous Query")));
			// A rejected text leaves no products, constraints or table rows, and it resets the
			// logic string.
			assertTrue(text, window.getSelectedOutputProducts().isEmpty());
			assertTrue(text, window.getQueries().isEmpty());
			assertEquals(text, 0, table(window, 0).getItemCount() + table(window, 1).getItemCount());
			assertEquals(text, "Query Clause Logic", window.getQueryString().getText());
			click(window, "Remove All Constraints");
		}
	}

	/**
	 * Runs a query of the one clause as Fetch File List does; when the clause's query text is one
	 * Load Previous Query reads back, the restored query must match the same records.
	 */
	private void assertMatches(QueryClause clause, boolean restorable, String... expected) {
		// Replaces every constraint with this one and sets the logic string to '1'.
		window.getQueries().clear();
		window.getQueries().add(clause);
		window.getQueryString().setText("1");
		BuildQuery query = new BuildQuery(window);
		assertEquals(query.getUserQueryText(), new TreeSet<String>(Arrays.asList(expected)),
				dates(new FetchResults(query.getSqlStatement(), query.getSqlParameters()).getFilenames()));

		if (restorable) {
			text(window, 4).setText(query.getUserQueryText());
			// Reloading must open no dialog, then give the same query text and the same records.
			assertEquals(Arrays.asList(), answering(() -> click(window, "Load Previous Query")));
			BuildQuery restored = new BuildQuery(window);
			assertEquals(query.getUserQueryText(), restored.getUserQueryText());
			assertEquals(restored.getUserQueryText(), new TreeSet<String>(Arrays.asList(expected)),
					dates(new FetchResults(restored.getSqlStatement(), restored.getSqlParameters()).getFilenames()));
		}
	}

	@Test
	public void eachClauseKindSelectsItsRecords() {
		addProducts();
		assertMatches(new QueryClause("Date", "", "Between 2013-10-02 & 2013-10-05", "geophysicalparameter"), true,
				"20131002", "20131003", "20131005");
		assertMatches(new QueryClause("Date", "", "is 2013-10-12", "geophysicalparameter"), true, "20131012");
		// ' = 1100, null' means altitude 1100 or unknown; BuildQuery trims the leading space.
		assertMatches(new QueryClause("spacecraft parameters", "altitude", " = 1100, null", "spacecraftparameters"), true,
				"20131002", "20131005");
		assertMatches(new QueryClause("spacecraft parameters", "altitude", "300 < x < 800, null", "spacecraftparameters"),
				true, "20131001", "20131003", "20131005");
		assertMatches(new QueryClause("spacecraft parameters", "sunlit", " is True", "spacecraftparameters"), true,
				"20131001", "20131003", "20131012");
		assertMatches(new QueryClause("cer", "cersite", " is Ottawa", "cerdata"), true, "20131001", "20140201");
		assertMatches(new QueryClause("RRI", "has data", " is True", "rri"), true,
				"20131001", "20131002", "20131005", "20140201");
		// Records whose product table has no file; this kind and the two below are checked only by
		// running them, not by reloading them.
		assertMatches(new QueryClause("RRI", "has data", " is False", "rri"), false, "20131003", "20131012");
		// The instrument 'Conjunction' is the experiment tag being compared; the operation is not
		// used.
		assertMatches(new QueryClause("Conjunction", "experiment tag", " is True", "experimenttags"), false,
				"20131001", "20140201");

		QueryClause macro = new QueryClause("RRI", "macro", " is True", "rri");
		macro.setWhereClause("`rri`.`mode` = 'Receive' AND `rri`.`frequency` BETWEEN 1 AND 10");
		assertMatches(macro, false, "20131001", "20131005");
	}

}
