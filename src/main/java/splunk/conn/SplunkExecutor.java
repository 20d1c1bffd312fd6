/*
 * Runs one SQL query against Splunk and then hands out its rows one at a time. The SQL string is
 * parsed against the schema into a GlobalQuery, given basic optimization, and turned into a
 * SplunkQuery by SplunkBuilder from the logical tree's root. The query is run on the connection to
 * get an Operator, and a SplunkResultSet is returned over an empty TableData carrying the query's
 * relation. Later calls to next(Tuple) pull rows from that operator, so execute must run before
 * next and close.
 */
package splunk.conn;

import java.sql.ResultSet;
import java.sql.SQLException;

import splunk.jdbc.SplunkResultSet;
import splunk.jdbc.SplunkStatement;
import splunk.query.SplunkBuilder;
import splunk.query.SplunkQuery;

import unity.annotation.GlobalSchema;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.query.GlobalQuery;
import unity.query.LQTree;
import unity.query.Optimizer;

public class SplunkExecutor {

	/**
	 * Set once the operator runs dry, so later next calls return false without touching the
	 * operator again.
	 */
	private boolean resultSetComplete;
	
	private Operator op;

	private Relation relation;
	private long statementId;
	private String url;
	private GlobalQuery gq;
	


	public SplunkExecutor(String url, long statementId) {

		this.statementId = statementId;
		this.url = url;
	}

	public ResultSet execute(String sql, int resultSetType, SplunkStatement stmt, GlobalSchema schema, ServerConnection conn)
			throws SQLException {
				
			
		// parse and optimize the query

		// add a semicolon to the sql statement so it's parsed correctly
		sql += ";";

		GlobalParser kingParser = new GlobalParser(false, false);
		gq = kingParser.parse(sql, schema);
		// The second overload stores gq again, so both entry points leave the same query for
		// getGlobalQuery.
		return execute(gq,resultSetType, stmt, schema, conn);

	}

	public ResultSet execute(GlobalQuery gq, int resultSetType, SplunkStatement stmt, GlobalSchema schema,
			ServerConnection conn) throws SQLException {
		this.gq = gq;
		// Optimization runs before the logical tree is fetched, so the builder works from the
		// optimized tree.
		Optimizer.basicOptimization(this.gq);

		LQTree lqtree = this.gq.getLogicalQueryTree();
		if (UnityDriver.DEBUG) {
			System.out.println ("Logical query tree: \n");
			lqtree.print();
		}
		SplunkBuilder builder = new SplunkBuilder(url, conn.getUserName(),lqtree.getRoot());
		SplunkQuery q = null;
				
		q = builder.toQuery();

		stmt.setQuery(q);

		if (UnityDriver.DEBUG) {
			System.out.println("Splunk query executed: " + q.toString());
		}

		// Set the driver properties
		q.setProperties(conn.getProperties());

		// Run the query
		op = q.run(conn);
		// Reset on each execute, so a reused executor does not stay finished from an earlier
		// query.
		resultSetComplete = false;
				
		relation = q.getRelation();
		numOutput = 0;

		// Build the virtual table
		TableData rows = new TableData(conn, resultSetType != ResultSet.TYPE_FORWARD_ONLY, statementId);
		// Scrolling is requested for any type other than TYPE_FORWARD_ONLY.
		rows.setRelation(relation);

		return new SplunkResultSet(rows, relation, resultSetType, stmt);
	}
	/**
	 * Counts rows returned by next; used only for the trial row cap.
	 */
	private int numOutput = 0;

	public boolean next(Tuple t) throws SQLException {
		if (resultSetComplete) {
			return false;
		}
		
		// Past the trial cap this returns false but leaves resultSetComplete unset, so each
		// further call prints the message again.
		if (UnityDriver.isExpiredTrial() && numOutput >= UnityDriver.getMaxResults()) {
			System.out.println(UnityDriver.i18n.getString("ResultSet.MaxRows") + UnityDriver.getMaxResults() + UnityDriver.i18n.getString("ResultSet.TrialVersion"));
			return false;
		}
		
		try {						
			// The operator fills t in place; any exception it throws is wrapped in an
			// SQLException.
			if (op.next(t)) {
				numOutput++;
				return true;
			} else {
				resultSetComplete = true;
				return false;
			}
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	public GlobalQuery getGlobalQuery() {
		return gq;
	}

	public void close() throws SQLException {
		// op is null until execute has run the query.
		if (op != null) {
			op.close();
		}
	}
}
