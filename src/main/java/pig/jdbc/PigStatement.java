package pig.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import pig.conn.ServerConnection;
import pig.query.PigQuery;

import unity.engine.IServerConnection;
import unity.generic.jdbc.StatementImpl;
import unity.query.LimitInfo;
import unity.util.StringFunc;

/**
 * An implementation of the java.sql.Statement interface for Pig Servers.
 * See {@link StatementImpl} for documentation about the inherited interface methods.
 */
public class PigStatement extends StatementImpl {

	private PigQuery query;
	
	/**
	 * The only constructor for this class.  Sets all the connection information.
	 * @param con The PigConnection that will be spawning all current Statements
	 * @param cn The current connection object
	 * @param resultSetType The default type of result set for this Statement and its {@link ResultSet}s
	 * @param resultSetConcurrency The concurrency mode of the result sets
	 */
	public PigStatement(PigConnection con, IServerConnection cn, int resultSetType, int resultSetConcurrency) {
		super(con, cn, resultSetType, resultSetConcurrency);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.sql.Statement#executeQuery(java.lang.String)
	 */
	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		if (_results != null)
			_results.close();
		
		queryActive = false;
		_results = null;

		// Resets the query, so getOutputPath and getQueryString return "" until setQuery is called
		// again.
		query = null;
		
		// A maxRows of 0 means no cap. Otherwise the smaller of the two limits wins. For example,
		// LIMIT 100 with maxRows 10 becomes LIMIT 10, and no LIMIT with maxRows 50 becomes LIMIT
		// 50.
		if (_maxRows > 0) {
			LimitInfo limitInfo = LimitInfo.parse(sql);
			
			if (limitInfo.hasLimit) {
				limitInfo.rowCount = Math.min(limitInfo.rowCount, _maxRows);
			} else {
				limitInfo.rowCount = _maxRows;
			}
			
			limitInfo.hasLimit = true;
			
			sql = StringFunc.replaceLimit(sql, limitInfo);
			
		}

		// execute and set queryActive and return the result set
		_results = ((ServerConnection)con).executeQuery(sql, _resultSetType, this);

		// Set only when executeQuery returned without throwing.
		queryActive = true;
		return _results;
	}
	
	/**
	 * This function should only be called immediately after the executeQuery 
	 * command.
	 * @return The name of the destination folder on HDFS, or an empty string if no query is set
	 */
	public String getOutputPath () {
		
		if (query != null) 
			return query.getOutputPath();
		return "";
		
	}
	
	/**
	 * This function should only be called immediately after the executeQuery
	 * command.
	 * @return The string representation of the query
	 */
	public String getQueryString() {
		
		if (query == null)
			return "";
		
		// Any failure while rendering the query gives "" instead of an exception.
		try {
			return query.toString();
		} catch (Exception e) {
			return "";
		}
		
	}
	
	//sets the Pig query associated with this Statement
	public void setQuery(PigQuery query){
		this.query = query;			
	}
	
	
	static {
		resources = ResourceBundle.getBundle("resources/pig/PigStatement", locale);
	}
	
}
