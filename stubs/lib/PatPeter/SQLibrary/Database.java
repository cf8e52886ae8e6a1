// Stand-in for SQLibrary's lib.PatPeter.SQLibrary.Database: hands the plugin's SQL on to JDBC.
package lib.PatPeter.SQLibrary;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class Database {
	protected Connection connection;
	private Statement statement;
	private int lastUpdateCount;

	public abstract void open() throws SQLException;

	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
		}
	}

	public boolean checkTable(String table) {
		try (ResultSet rs = connection.getMetaData().getTables(null, null, table, null)) {
			return rs.next();
		} catch (SQLException e) {
			return false;
		}
	}

	public ResultSet query(String sql) throws SQLException {
		if (statement == null)
			statement = connection.createStatement();
		boolean rows = statement.execute(sql);
		lastUpdateCount = rows ? 0 : statement.getUpdateCount();
		return rows ? statement.getResultSet() : null;
	}

	public int getLastUpdateCount() {
		return lastUpdateCount;
	}
}
