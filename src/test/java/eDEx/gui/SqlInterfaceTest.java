/*
 * Checks the main window's inputs one at a time. It covers start-up from the remote settings
 * files, picking and removing output products, and date, range and other constraints. It also
 * covers the constraint table, loading a target file, and the logic string with its status line.
 * Each helper returns the titles of any dialogs a click raised.
 */
package eDEx.gui;

import static org.junit.Assert.*;

import eDEx.gui.types.QueryClause;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.junit.Test;

public class SqlInterfaceTest extends Gui {

	private List<String> operations() {
		// Trimmed so the checks below ignore surrounding spaces.
		return window.getQueries().stream().map(q -> q.getOperation().trim()).collect(Collectors.toList());
	}

	private String status() {
		// The status line is taken to be the label that is the window's last child.
		Control[] children = window.getChildren();
		return ((Label) children[children.length - 1]).getText();
	}

	private List<String> addDate(String start, String end) {
		text(window, 0).setText(start);
		text(window, 1).setText(end);
		return answering(() -> click(window, "Add Constraint", 0));
	}

	private List<String> addConstraint(String instrument, String field, String operator) {
		pick(window, instrument, field, operator);
		return answering(() -> click(window, "Add Constraint", 1));
	}

	@Test
	public void startUpLoadsTheSettingsFilesFromTheFtpServer() {
		// The product and constraint lists are filled from the settings files read at start-up.
		assertArrayEquals(new String[] { "RRI", "SEI" }, list(window, 0).getItems());
		assertArrayEquals(new String[] { "spacecraft parameters", "RRI", "cer", "sample", "campaigns" },
				list(window, 2).getItems());
		assertTrue(all(window, Label.class).stream().anyMatch(l -> l.getText().equals("eDEx Version: v1.2.6")));
		// The downloaded settings files must not be left in the working directory.
		for (String name : new String[] { "instrumentProducts.xml", "queryFields.xml", "version", "experimentTags.xml" })
			assertFalse(name, new File(name).exists());
	}

	@Test
	public void anotherRemoteVersionIsAnnounced() throws Exception {
		Path version = Paths.get("/tmp/edex-ftp/home/ftpuser/version");
		// A remote version other than the running one is expected to raise a message; an empty
		// version file raises none.
		Files.write(version, Arrays.asList("1.2.7"));

		try {
			assertEquals(Arrays.asList("MessageBox"), answering(() -> open().dispose()));
			Files.write(version, new byte[0]);
			assertEquals(Arrays.asList(), answering(() -> open().dispose()));
		} finally {
			// Restores the remote version file whatever the assertions do, so later windows open
			// without the message.
			Files.write(version, Arrays.asList("1.2.6"));
		}
	}

	@Test
	public void outputProductsAreAddedOnceAndRemoved() {
		select(list(window, 0), "RRI");
		assertArrayEquals(new String[] { "Quicklook", "Level 1" }, list(window, 1).getItems());

		select(list(window, 1), "Quicklook", "Level 1");
		click(window, "\u2192 Add to results");
		// Adding the same two products a second time adds no rows.
		click(window, "\u2192 Add to results");
		assertEquals(2, table(window, 0).getItemCount());

		// Removing the first row leaves the other product in its place, both in the table and in
		// the selection list.
		selectRow(table(window, 0), 0);
		click(window, "Remove from results \u2190");
		assertEquals("Level 1", table(window, 0).getItem(0).getText(1));
		assertEquals(1, window.getSelectedOutputProducts().size());

		click(window, "Remove All \u2190");
		assertTrue(window.getSelectedOutputProducts().isEmpty());
	}

	@Test
	public void dateConstraintIsAddedAndUpdated() {
		// Both inputs are rewritten as yyyy-MM-dd, whether they were typed with slashes or as six
		// digits.
		assertTrue(addDate("2013/10/01", "131005").isEmpty());
		assertEquals("2013-10-01", text(window, 0).getText());
		assertEquals("2013-10-05", text(window, 1).getText());
		assertEquals("Date", window.getQueries().get(0).getInstrument());
		assertEquals(Arrays.asList("Between 2013-10-01 & 2013-10-05"), operations());

		selectRow(table(window, 1), 0);
		text(window, 1).setText("2013-Nov-20");
		click(window, "Update Constraint", 0);
		assertEquals(Arrays.asList("Between 2013-10-01 & 2013-11-20"), operations());
	}

	@Test
	public void dateRulesRejectBadFormatsAndAdjustEarlyDates() {
		assertEquals(Arrays.asList("Start Date Format Error"), addDate("1st of May", "2013-10-05"));
		// A day that does not exist is also a format error, and neither error adds a constraint.
		assertEquals(Arrays.asList("End Date Format Error"), addDate("2013-10-05", "2013-02-30"));
		assertTrue(window.getQueries().isEmpty());

		// A start before launch gets a warning but is still added, with the start moved forward.
		assertEquals(Arrays.asList("Start Date Before Launch"), addDate("2012-01-01", "2013.10.02"));
		// An end before the start gets a warning and leaves a single-day 'is' constraint on the
		// start date.
		assertEquals(Arrays.asList("End Date Before Start Date"), addDate("2013-10-02", "13-Oct-01"));
		assertEquals(Arrays.asList("Between 2013-09-30 & 2013-10-02", "is 2013-10-02"), operations());
	}

	@Test
	public void rangeConstraintSwapsReversedBounds() {
		pick(window, "spacecraft parameters", "Geographic Latitude", "Between");
		// Picking Between fills the inputs with the field's full range.
		assertEquals("-90", text(window, 2).getText());
		assertEquals("90", text(window, 3).getText());

		text(window, 2).setText("80");
		text(window, 3).setText("70");
		click(window, "Add Constraint", 1);

		QueryClause clause = window.getQueries().get(0);
		assertEquals("spacecraft parameters", clause.getInstrument());
		assertEquals("geoLat", clause.getParameter());
		assertEquals("spacecraftparameters", clause.getTableName());
		// Bounds typed in reverse are swapped, and the shown field name maps to its column and its
		// table.
		assertEquals("70 < x < 80", clause.getOperation());
	}

	@Test
	public void constraintKindsEachBuildTheirClause() {
		pick(window, "spacecraft parameters", "Sunlit", "True");
		// The check box label ends in a tab, and the lookup must match it exactly.
		button(window, "Include null\t", 0).setSelection(true);
		click(window, "Add Constraint", 1);
		button(window, "Include null\t", 0).setSelection(false);
		addConstraint("RRI", "Mode", "Transmit");
		addConstraint("RRI", "Low Frequency Receive", "True");
		addConstraint("campaigns", "Conjunction", "True");
		// A target's In Range adds two constraints: its latitude range, then its longitude range.
		addConstraint("sample", "ottawa", "In Range");
		addConstraint("sample", "svalbard", "In Range");
		pick(window, "spacecraft parameters", "Altitude (km)", "Greater Than");
		assertEquals(Arrays.asList("Lower Range Not Defined"), answering(() -> {
			// An empty lower bound raises a warning, yet the list below still holds an altitude
			// range as its ninth entry.
			text(window, 2).setText("");
			click(window, "Add Constraint", 1);
		}));

		assertEquals(Arrays.asList("is True, null", "is Transmit", "is True", "is True", "40 < x < 50",
				"-80 < x < -70", "75 < x < 80", "10 < x < 20", "600 < x < 800"), operations());
		List<QueryClause> q = window.getQueries();
		assertEquals("`rri`.`mode` = 'Receive' AND `rri`.`frequency` BETWEEN 1 AND 10", q.get(2).getWhereClause());
		assertEquals("Conjunction", q.get(3).getInstrument());
		assertEquals("experiment tag", q.get(3).getParameter());
		assertEquals("experimenttags", q.get(3).getTableName());
		assertEquals("altitude", q.get(8).getParameter());
		assertEquals("spacecraftparameters", q.get(8).getTableName());
		// Each added constraint is joined to the logic string with AND.
		assertEquals("1 AND 2 AND 3 AND 4 AND 5 AND 6 AND 7 AND 8 AND 9", window.getQueryString().getText());
	}

	@Test
	public void constraintTableRowsLoadUpdateAndRemove() {
		pick(window, "spacecraft parameters", "Geographic Latitude", "Between");
		text(window, 2).setText("10");
		text(window, 3).setText("20");
		click(window, "Add Constraint", 1);
		addConstraint("RRI", "Mode", "Receive");

		selectRow(table(window, 1), 0);
		// Selecting a table row loads its instrument, field, operator and bounds back into the
		// inputs.
		assertEquals("spacecraft parameters", list(window, 2).getSelection()[0]);
		assertEquals("Geographic Latitude", list(window, 3).getSelection()[0]);
		assertEquals("Between", list(window, 4).getSelection()[0]);
		assertEquals("10", text(window, 2).getText());
		assertEquals("20", text(window, 3).getText());

		text(window, 3).setText("30");
		click(window, "Update Constraint", 1);
		assertEquals(Arrays.asList("10 < x < 30", "is Receive"), operations());
		select(list(window, 4), "Between");
		// Once a row is updated, picking an operator again does not re-enable Update Constraint.
		assertFalse(button(window, "Update Constraint", 1).getEnabled());

		selectRow(table(window, 1), 1);
		click(window, "Remove Constraint", 0);
		assertEquals(Arrays.asList("10 < x < 30"), operations());
		// Removing the second constraint renumbers the logic string to the one that is left.
		assertEquals("1", window.getQueryString().getText());

		addConstraint("campaigns", "Conjunction", "True");
		selectRow(table(window, 1), 1);
		assertEquals("Conjunction", list(window, 3).getSelection()[0]);
		click(window, "Update Constraint", 1);
		assertEquals("Conjunction", window.getQueries().get(1).getInstrument());

		selectRow(table(window, 1), 0);
		click(window, "Remove All Constraints", 0);
		select(list(window, 4), "Between");
		assertFalse(button(window, "Update Constraint", 1).getEnabled());
		assertTrue(window.getQueries().isEmpty());
		// Removing all constraints puts back the logic string's placeholder text.
		assertEquals("Query Clause Logic", window.getQueryString().getText());
	}

	@Test
	public void loadTargetFileAddsItsGroup() throws Exception {
		Path file = folder.getRoot().toPath().resolve("north.targets");
		Files.write(file, Arrays.asList("pole 85 90 -180 180"));

		typingInFileDialog(file.toString(), () -> click(window, "Load Target File"));

		// The loaded group is added last to the constraint instruments and is named after the
		// file.
		assertEquals("north", list(window, 2).getItem(list(window, 2).getItemCount() - 1));
		addConstraint("north", "pole", "In Range");
		// The bounds on the file's line become the latitude and longitude ranges.
		assertEquals(Arrays.asList("85 < x < 90", "-180 < x < 180"), operations());
	}

	@Test
	public void logicStringIsBuiltAndChecked() {
		addConstraint("RRI", "Mode", "Receive");
		addConstraint("cer", "CER Site", "Ottawa");
		assertEquals("1 AND 2", window.getQueryString().getText());
		assertEquals("No output product selected.", status().trim());

		click(window, "All OR");
		assertEquals("1 OR 2", window.getQueryString().getText());

		click(window, "Build Custom Query");
		// After Build Custom Query the status reports an invalid logic string until tokens are
		// picked.
		assertTrue(status().contains("Invalid logic string."));
		select(list(window, 6), "NOT");
		select(list(window, 6), "(");
		select(list(window, 5), "1");
		select(list(window, 6), "OR");
		select(list(window, 5), "2");

		select(list(window, 0), "SEI");
		select(list(window, 1), "Images");
		click(window, "\u2192 Add to results");
		// Picks append tokens in order; once a product is added, the status reports valid entries.
		assertEquals("NOT ( 1 OR 2 )", window.getQueryString().getText().trim());
		assertEquals("Valid entries. Fetch file list?", status());
	}

	@Test
	public void exitClosesTheWindow() {
		click(window, "Exit");
		assertTrue(window.isDisposed());
	}

}
