/*
 * Holds one query condition as plain mutable strings: an instrument, a parameter, an operation and
 * a table name, set together by the constructor and changeable through setters. A where clause can
 * be attached separately with its own setter.
 */
package eDEx.gui.types;

public class QueryClause {

	private String instrument;
	private String parameter;
	private String operation;
	/**
	 * Stays null until setWhereClause is called, because the constructor does not take it.
	 */
	private String whereClause;
	private String tableName;

	public QueryClause(String instrument, String parameter, String operation, String tableName) {
		this.instrument = instrument;
		this.parameter = parameter;
		this.operation = operation;
		this.tableName = tableName;
	}

	public String getInstrument() {
		return instrument;
	}

	public String getOperation() {
		return operation;
	}

	public String getParameter() {
		return parameter;
	}

	public String getTableName() {
		return tableName;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public void setInstrument(String instrument) {
		this.instrument = instrument;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	@Override
	public String toString() {
		return "QueryClause [instrument=" + instrument + ", parameter=" + parameter + ", operation="
		        + operation + "]";
	}

}
