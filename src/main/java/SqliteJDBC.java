/*
 * Opens a JDBC connection to a SQLite file by path; sqlite-jdbc creates the file when it is
 * absent.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Opens SQLite files through sqlite-jdbc. */
public class SqliteJDBC {
	public static Connection connectToDB(String path) throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + path);
	}
}
