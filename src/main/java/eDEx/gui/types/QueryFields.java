package eDEx.gui.types;

import java.util.List;

/**
 * One table of queryFields.xml: the instrument name shown to the user, its database table and
 * the fields that can be constrained.
 */
public class QueryFields {

	private String instrument;
	private String table;
	private List<QueryFieldInfo> fields;

	public String getInstrument() {
		return instrument;
	}

	public void setInstrument(String instrument) {
		this.instrument = instrument;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public List<QueryFieldInfo> getFields() {
		return fields;
	}

	public void setFields(List<QueryFieldInfo> fields) {
		this.fields = fields;
	}

}
