package unity.generic.jdbc;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.jdbc.UnityResultSetMetaData;

/**
 * Result set metadata of the generic sources: the columns of the relation of the result.
 */
public class ResultSetMetaDataImpl extends UnityResultSetMetaData
{
    /**
     * Adds nothing to UnityResultSetMetaData; the columns come from the relation given.
     */
    public ResultSetMetaDataImpl(Relation relation) throws SQLException
    {
        super(relation);
    }
}
