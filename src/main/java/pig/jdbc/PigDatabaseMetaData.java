package pig.jdbc;

import java.sql.SQLException;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * This class provides {@link java.sql.DatabaseMetaData} information for PigDB
 * sources.
 */
public class PigDatabaseMetaData extends DatabaseMetaDataImpl {

	static {
		CATALOG = "pig";
	}
	
	/**
	 * The only constructor for this class.
	 * @param conn The current PigConnection object
	 * @param cn The current connection to the database server
	 */
	public PigDatabaseMetaData(PigConnection conn, IServerConnection cn) {
		super(conn, cn);
	}
	
	@Override
	public String getDatabaseProductName() throws SQLException {
		return "PigDB";
	}
	
	@Override
	public String getDriverName() throws SQLException {
		return "Pig JDBC";
	}
}
