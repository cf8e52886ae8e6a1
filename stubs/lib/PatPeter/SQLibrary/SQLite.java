// Stand-in for SQLibrary's lib.PatPeter.SQLibrary.SQLite: one SQLite file through sqlite-jdbc.
package lib.PatPeter.SQLibrary;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

public class SQLite extends Database {
	private final File file;

	/**
	 * The log and prefix go unused here; SQLibrary logs through them.
	 */
	public SQLite(Logger log, String prefix, String directory, String filename, String extension) {
		file = new File(directory, filename + extension);
	}

	public void open() throws SQLException {
		file.getParentFile().mkdirs();
		connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
	}
}
