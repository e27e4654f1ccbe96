package eDEx.gui.types;

/**
 * One output product: the name shown to the user and the database table listing its files.
 */
public class SingleProduct {

	private String name;
	private String sqlTable;

	public SingleProduct(String name, String sqlTable) {
		this.name = name;
		this.sqlTable = sqlTable;
	}

	public String getName() {
		return name;
	}

	public String getSqlTable() {
		return sqlTable;
	}

}
