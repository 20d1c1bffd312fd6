package pig.jdbc;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.generic.jdbc.ResultSetMetaDataImpl;

/**
 * Column information of a Pig result comes entirely from the given relation.
 */
public class PigResultSetMetaData extends ResultSetMetaDataImpl {

	/**
	 * Nothing is overridden; every column question is answered from the relation.
	 */
	public PigResultSetMetaData(Relation relation) throws SQLException {
		super(relation);
	}

}
