package ralnozo.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import ralnozo.conn.ServerConnection;
import ralnozo.query.RalnozoQuery;

import unity.engine.IServerConnection;
import unity.generic.jdbc.StatementImpl;
import unity.query.LimitInfo;
import unity.util.StringFunc;

public class RalnozoStatement extends StatementImpl {

	// Query used to execute this statement
	private RalnozoQuery query;

	/**
	 * Constructs a RalnozoStatement.  This should only be called by
	 * the connection.
	 */
	public RalnozoStatement(RalnozoConnection cnt, IServerConnection con,
			int resultSetType, int resultSetConcurrency) {
		super(cnt, con, resultSetType, resultSetConcurrency);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		String trimmedText = sql.toLowerCase().trim();
		// The prefix is tested after trimming and lower-casing, so leading spaces and any letter
		// case are accepted.
		if (trimmedText.startsWith("explain"))
			return this.executeExplain(sql);
		if (!trimmedText.startsWith("select"))
			throw new SQLException(resources.getString("errorExecuteQuery") + sql);
		
		// Any previous result set is closed and state reset before the new query runs.
		if (_results != null)
			_results.close();

		queryActive = false;
		_results = null;
		query = null;
		

		// handle max rows here
		if (this._maxRows > 0) {
			// Max rows becomes a LIMIT in the SQL text: an existing LIMIT 100 with max rows 20
			// becomes LIMIT 20, and with no LIMIT, LIMIT 20 is added. A value of 0 or less means
			// no cap.
			LimitInfo li = LimitInfo.parse(sql);

			// integrate max rows with current LIMIT clause in statement

			if (li.hasLimit) {
				li.rowCount = Math.min(li.rowCount,
						this._maxRows);
			} else {

				li.rowCount = this._maxRows;
			}

			li.hasLimit = true; // turn limit on

			// now generate final modified sql
			sql = StringFunc.replaceLimit(sql, li);

		}
		_results = ((ServerConnection)con).executeQuery(sql,
				_resultSetType, this);
		queryActive = true;
		return _results;
		
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		// Every update fails; only the message differs when the text is a SELECT.
		if (sql.toLowerCase().trim().startsWith("select"))
			throw new SQLException(resources.getString("errorExecuteUpdate") + sql);
		throw new SQLException(resources.getString("errorUpdate") + sql);
	}

	/**
	 * Use to obtain the query string for the query used to generate this result set as a string.
	 * Returns an empty string if no query is set or it cannot be obtained.
	 */
	public String getQueryString() {
		// Exceptions from the query are swallowed and reported as an empty string.
		if (query == null) return "";
		try {
			return query.getQueryString();
		} catch (Exception e) {
		}
        return "";
	}

	/**
	 * Set the query for this statement.
	 * @param q
	 */
	public void setQuery(RalnozoQuery q) {
		query = q;
	}
	
	/**
	 * Executes an explain SQL statement and returns a ResultSet containing the explanation for the query.
	 *  
	 * <p>
	 * Note: Must have "explain" be the first word of the <code>sql</code> string.
	 * </p>
	 * 
	 * @param sql the statement to execute
	 * @return a ResultSet with an explanation for the query
	 */
	@Override
	public ResultSet executeExplain(String sql) throws SQLException {
		if (_results != null)
			_results.close();
		_results = ((ServerConnection)con).executeExplain(sql, this);
		queryActive = true;
		return _results;
	}


}
