/*
 * Builds a generic result set over given rows and relation: metadata from the relation, column
 * headers from that metadata, cursor at zero, and one reusable row tuple.
 */
package ralnozo.jdbc;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;

public class RalnozoResultSet extends ResultSetImpl {

	public RalnozoResultSet(TableData rows, Relation relation, int type,
			RalnozoStatement stmt) throws SQLException {

		super();

		this.relation = relation;

		// The metadata must exist before columnHeaders is read from it below.
		meta = new RalnozoResultSetMetaData(relation);

		this.rows = rows;

		columnHeaders = meta.getColumnHeaders();

		this.stmt = stmt;

		cursor = 0;

        currentRow = new Tuple(relation);
		
		_resultSetType = type;
	}

	@Override
	public boolean next() throws SQLException {
		return super.next();
	}


}
