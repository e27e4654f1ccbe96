package eDEx.gui.logic;

import eDEx.MainInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a query built by BuildQuery on the database and keeps the file names it returns. On an SQL
 * error the trace is printed and the list keeps the names read up to then.
 */
public class FetchResults {

	private List<String> filenames = new ArrayList<String>();

	public FetchResults(String sqlStatement, List<Object> sqlParameters) {
		try (Connection connection = DriverManager.getConnection(MainInterface.MYSQL_CONNECTION_STRING);
				PreparedStatement statement = connection.prepareStatement(sqlStatement)) {
			for (int i = 0; i < sqlParameters.size(); i++)
				statement.setObject(i + 1, sqlParameters.get(i));

			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next())
				filenames.add(resultSet.getString(1));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<String> getFilenames() {
		return filenames;
	}

}
