package pig.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.ResourceBundle;

import pig.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;
import unity.jdbc.UnityDriver;

/**
 * An implementation of the java.sql.Connection interface for a Pig database.
 */
public class PigConnection extends ConnectionImpl {

	static {
		// Loaded once per class so every connection shares the same localized error messages.
		resources = ResourceBundle.getBundle("resources/pig/PigConnection", locale);
	}
	
	/**
	 * The constructor for this PigConnection object.  Accepts the source URL, the host name, the port number and
	 * the database name in addition to a Properties element holding the connection properties.
	 *  
	 * @param url - The connection URL
	 * @param hostName - Host name, only reported in debug output
	 * @param port - Port number, only reported in debug output
	 * @param dbName - Database name, overridden by the "dbname" property if present; only reported in debug output
	 * @param info - Connection properties passed to the server connection
	 * @throws SQLException
	 */
	public PigConnection(String url, String hostName, int port, String dbName, Properties info) throws SQLException {
		this.url = url;
		clientInfo = info;
		
		// A null property set is replaced with an empty one, so the calls below never see null.
		if (clientInfo == null)
			clientInfo = new Properties();
		// A "dbname" property takes precedence over the dbName argument. Either value is only
		// printed in debug output.
		if (clientInfo.containsKey("dbname"))
			dbName = clientInfo.getProperty("dbname");

		// extract database connection details
		
		if (UnityDriver.DEBUG) {
			System.out.println("Database to connect to:.  URL:  "+hostName+" Port: "+port+" Database name: "+dbName);
		}
		
		// All statements and metadata objects made by this connection share this one server
		// connection.
		connection = new ServerConnection();
		connection.connect(clientInfo);
	}

	// overriding methods
	
	/*
	 * (non-Javadoc)
	 * @see java.sql.Connection#createStatement(int, int, int)
	 */
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		// Only forward-only and scroll-insensitive result sets are accepted. Scroll-sensitive and
		// updatable requests fail here before any statement exists.
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
			throw new SQLException(resources.getString("nosupportScrollSensitive"));
		}
		
		if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
			throw new SQLException(resources.getString("nosupportConcurUpdatable"));
		}
		
		// At most one plain statement is open per connection: making a new one closes the previous
		// statement and its results.
		if (currentStatement != null)
			currentStatement.close();
		
		// Holdability is accepted but not passed on.
		currentStatement = new PigStatement(this, connection, resultSetType, resultSetConcurrency);
		return currentStatement;
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Connection#getMetaData()
	 */
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return new PigDatabaseMetaData(this, connection);
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
	 */
	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return new PigPreparedStatement(this, connection, resultSetType, resultSetConcurrency, sql);
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int, int)
	 */
	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return new PigPreparedStatement(this, connection, resultSetType, resultSetConcurrency, sql);
	}
	
	
	
	
}
