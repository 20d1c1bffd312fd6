/*
 * Provides column metadata drawn entirely from the relation through ResultSetMetaDataImpl.
 */
package ralnozo.jdbc;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.generic.jdbc.ResultSetMetaDataImpl;

public class RalnozoResultSetMetaData extends ResultSetMetaDataImpl {

	public RalnozoResultSetMetaData(Relation relation) throws SQLException {
		super(relation);
	}

}
