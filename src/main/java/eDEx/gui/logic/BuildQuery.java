/*
 * Builds a parameterised SQL statement and a readable query text side by side, all in the
 * constructor. Each selected product adds its table's id and filename to a UNION. Each constraint
 * id in the logic string becomes an EXISTS test on that constraint's table, joined by id, while
 * AND, OR, NOT and parentheses pass through unchanged. Placeholder values are collected in the
 * same order as their question marks are written.
 */
package eDEx.gui.logic;

import eDEx.gui.SqlInterface;
import eDEx.gui.types.QueryClause;
import eDEx.gui.types.SelectedProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the selected output products, the constraints and the query logic string of the main
 * window into one SQL statement with the values of its placeholders, and into the query text that
 * Load Previous Query reads back.
 */
public class BuildQuery {

	/**
	 * Matches ids, parentheses and words; spaces and any other characters are dropped, so
	 * '1AND(2)' reads as 1, AND, (, 2, ).
	 */
	private static final Pattern LOGIC_TOKEN = Pattern.compile("\\d+|[()]|[A-Za-z]+");
	/**
	 * Two-character operators are listed before their one-character prefixes, so '<= 5' gives '<='
	 * and '5' rather than '<' and '= 5'.
	 */
	private static final Pattern COMPARISON = Pattern.compile("(<=|>=|=|<|>)\\s*(.*)");

	private StringBuilder sqlStatement = new StringBuilder("SELECT DISTINCT product.filename FROM (");
	private StringBuilder userQueryText = new StringBuilder("FETCH ");
	private List<Object> sqlParameters = new ArrayList<Object>();

	public BuildQuery(SqlInterface sqlInterface) {
		String separator = "";

		for (SelectedProduct selectedProduct : sqlInterface.getSelectedOutputProducts()) {
			sqlStatement.append(separator.isEmpty() ? "" : " UNION ").append("SELECT id, filename FROM `")
					.append(selectedProduct.getProduct().getSqlTable()).append('`');
			userQueryText.append(separator).append(selectedProduct.getInstrument()).append(' ')
					.append(selectedProduct.getProduct().getName());
			separator = ", ";
		}

		sqlStatement.append(") product WHERE");
		userQueryText.append(" WHERE");

		/* Each constraint id of the logic string becomes that constraint's test. */
		Matcher token = LOGIC_TOKEN.matcher(sqlInterface.getQueryString().getText());

		while (token.find()) {
			if (Character.isDigit(token.group().charAt(0))) {
				// Ids are 1-based, so '2' picks the second constraint; an id above the list size
				// throws IndexOutOfBoundsException.
				QueryClause clause = sqlInterface.getQueries().get(Integer.parseInt(token.group()) - 1);
				String table = "`" + clause.getTableName() + "`";

				// Example: id 1 on table t writes ' (EXISTS (SELECT * FROM `t` WHERE `t`.id =
				// product.id AND <test>))' to the SQL and ' ( <test> )' to the text.
				sqlStatement.append(" (EXISTS (SELECT * FROM ").append(table).append(" WHERE ").append(table)
						.append(".id = product.id AND ");
				userQueryText.append(" ( ");
				appendClause(clause, table);
				sqlStatement.append("))");
				userQueryText.append(" )");
			} else {
				sqlStatement.append(' ').append(token.group());
				userQueryText.append(' ').append(token.group());
			}
		}
	}

	/**
	 * Appends the test of one constraint to the SQL statement, with placeholders for its values,
	 * and to the query text, with the values written out.
	 */
	private void appendClause(QueryClause clause, String table) {
		// Trimming first makes a leading space harmless: ' = 1100, null' becomes '= 1100', with
		// the null flag set.
		String operation = clause.getOperation().trim();
		boolean includeNull = operation.endsWith("null");
		operation = operation.replaceFirst(",\\s*null$", "");

		String column;
		String sqlTest;
		String textTest;

		if (clause.getInstrument().equals("Date")) {
			column = table + ".`date`";
			// Strips 'Between ' or 'is ' and splits on ' & ', so a range gives two dates and a
			// single day gives one.
			String[] dates = operation.replaceFirst("^(Between|is) ", "").split(" & ");

			if (dates.length == 2) {
				sqlTest = " BETWEEN ? AND ?";
				// The query text writes dates as yyyyMMdd, while the placeholders get them as
				// entered, with hyphens.
				textTest = " BETWEEN " + dates[0].replace("-", "") + " AND " + dates[1].replace("-", "");
			} else {
				sqlTest = " = ?";
				textTest = " = " + dates[0].replace("-", "");
			}

			for (String date : dates)
				sqlParameters.add(date);
		} else if (clause.getParameter().equalsIgnoreCase("macro")) {
			// A macro's stored where clause goes in verbatim, adds no placeholder value and
			// ignores the null flag.
			sqlStatement.append(clause.getWhereClause());
			userQueryText.append(clause.getWhereClause());
			return;
		} else if (clause.getParameter().equalsIgnoreCase("experiment tag")) {
			column = table + ".`experiment`";
			sqlTest = " = ?";
			// The instrument holds the tag name, which is compared with the experiment column; the
			// operation is not read.
			textTest = " = '" + clause.getInstrument() + "'";
			sqlParameters.add(clause.getInstrument());
		} else if (clause.getParameter().equalsIgnoreCase("has data")) {
			column = table + ".`filename`";
			// 'is False' gives IS NULL and anything else IS NOT NULL; no placeholder value is
			// added.
			sqlTest = operation.endsWith("False") ? " IS NULL" : " IS NOT NULL";
			textTest = sqlTest;
		} else {
			column = table + ".`" + clause.getParameter() + "`";
			Matcher comparison = COMPARISON.matcher(operation);

			if (operation.contains(" < x < ")) {
				String[] bounds = operation.split(" < x < ");
				sqlTest = " BETWEEN ? AND ?";
				textTest = " BETWEEN " + bounds[0] + " AND " + bounds[1];
				sqlParameters.add(bounds[0]);
				sqlParameters.add(bounds[1]);
			} else if (operation.startsWith("is ")) {
				String value = operation.substring(3);
				sqlTest = " = ?";
				textTest = " = '" + value + "'";
				sqlParameters.add(value.equals("True") || value.equals("False") ? Boolean.valueOf(value) : value);
			} else if (comparison.matches()) {
				sqlTest = " " + comparison.group(1) + " ?";
				textTest = " " + comparison.group(1) + " " + comparison.group(2);
				sqlParameters.add(comparison.group(2));
			} else {
				sqlTest = textTest = " " + operation;
			}
		}

		if (includeNull) {
			// The parentheses keep the OR bound to this column; the text keeps ', null' as the
			// operation had it.
			sqlStatement.append('(').append(column).append(sqlTest).append(" OR ").append(column).append(" IS NULL)");
			userQueryText.append(column).append(textTest).append(", null");
		} else {
			sqlStatement.append(column).append(sqlTest);
			userQueryText.append(column).append(textTest);
		}
	}

	public String getSqlStatement() {
		return sqlStatement.toString();
	}

	/**
	 * The values of the statement's placeholders, in their order.
	 */
	public List<Object> getSqlParameters() {
		return sqlParameters;
	}

	public String getUserQueryText() {
		return userQueryText.toString();
	}

}
