package pig.jdbc;

import unity.engine.IServerConnection;
import unity.generic.jdbc.PreparedStatementImpl;

/**
 * An implementation of the PreparedStatement interface for a Pig file.
 * See {@link PreparedStatementImpl} documentation for more information.
 */
public class PigPreparedStatement extends PreparedStatementImpl {
	
	/**
	 * The only constructor of this class.  Accepts a current client connected to the database
	 * and a String representing a sql query (possibly pre-compiled and allowing a potentially
	 * different set of arguments each time) to set as the query to execute
	 * @param parent The parent PigConnection that spawned this PigPreparedStatement
	 * @param controller The current server for connecting to the database
	 * @param resultSetType The type of response PigDB should provide for this statement
	 * @param resultSetConcurrency The concurrency mode of the result set
	 * @param statement The SQL statement to parse and execute
	 */
	public PigPreparedStatement(PigConnection parent, IServerConnection controller, int resultSetType, int resultSetConcurrency, String statement) {
		super(parent, controller, resultSetType, resultSetConcurrency, statement);
	}

}
