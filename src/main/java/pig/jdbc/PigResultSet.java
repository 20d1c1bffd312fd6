package pig.jdbc;

import java.sql.SQLException;
import java.util.ResourceBundle;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;

/**
 * An extension of the scrollable ResultSet interface for use on Pig databases.
 * See {@link ResultSetImpl} for comments on general functionality.
 */
public class PigResultSet extends ResultSetImpl {

	/**
	 * The standard constructor for PigResultSet.  Complete results set must
	 * be available in the form of a {@link TableData} object.
	 * @param rows A list of the results for this query
	 * @param relation Information about the structure of the 'rows' parameter
	 * @param resultSetType The type of scrolling results to allow
	 * @param stmt The parent statement instance
	 * @throws SQLException If there is a problem accessing the results
	 */
	public PigResultSet(TableData rows, Relation relation, int resultSetType, PigStatement stmt) throws SQLException {
		this.relation = relation;
		// The metadata must exist before columnHeaders, because the headers are read from it.
		meta = new PigResultSetMetaData(relation);
		this.rows = rows;
		
		columnHeaders = meta.getColumnHeaders();
		this.stmt = stmt;
		cursor = 0;
		// currentRow is laid out by the same relation as the rows.
		currentRow = new Tuple(relation);
		_resultSetType = resultSetType;
	}
	

	static {
		resources = ResourceBundle.getBundle("resources/pig/PigResultSet", locale);
	}
}
