package unity.operators;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Tuple;
import unity.query.LQNode;
import unity.query.LocalQuery;
import unity.util.StringFunc;

/**
 * Scans the rows of the JDBC result set of a local query (SQL sent to one source database)
 * and converts each column to the engine's value for the output attribute's type.
 * <p>
 * The result set is either handed in with setResultSet or taken from the local query in init.
 * LocalQuery.getResultSet waits when the query runs in its own thread.
 * A delayed scan (the inner side of a distributed join) is executed by the join once the
 * outer values are substituted into its SQL.
 */
public class ResultSetScan extends Operator
{
    private static final long serialVersionUID = 1L;

    /** The local query whose rows are scanned. */
    protected LocalQuery query;
    /** SQL of the local query. */
    protected String sqlQueryString;
    protected ResultSet rs;
    protected ResultSetMetaData metadata;
    protected int numCols;
    /** True if the query must not run until its parent operator has completed its SQL. */
    protected boolean delayedExecution;
    /** Type of each column as the engine expects it (set at the first row). */
    protected int[] types;

    public ResultSetScan(LocalQuery lq, LQNode node)
    {
        query = lq;
        queryNode = node;
        sqlQueryString = lq.getSQLQueryString();
    }

    public void init() throws SQLException
    {
        // A result set given by setResultSet takes precedence. Otherwise it comes from the local
        // query, which may wait for its thread.
        if (rs == null)
            rs = query.getResultSet();
        metadata = rs.getMetaData();
        numCols = metadata.getColumnCount();
        // Result columns beyond the output relation's attributes are never read.
        if (outputRelation != null && outputRelation.getNumAttributes() < numCols)
            numCols = outputRelation.getNumAttributes();
    }

    public boolean next(Tuple t) throws SQLException
    {
        Object[] vals = readRow();
        if (vals == null)
            return false;
        t.setValues(vals);
        incrementRowsOut();
        return true;
    }

    /**
     * Reads the next row of the result set.
     * @return the values of the row, or null at the end
     */
    protected Object[] readRow() throws SQLException
    {
        if (!rs.next())
            return null;
        // Types are fixed once, at the first row. The output relation's type wins, and JDBC
        // metadata is used only where there is no output relation.
        if (types == null)
        {
            types = new int[numCols];
            for (int i = 0; i < numCols; i++)
            {
                if (outputRelation != null && i < outputRelation.getNumAttributes())
                    types[i] = outputRelation.getAttributeType(i);
                else
                    types[i] = metadata.getColumnType(i + 1);
            }
        }
        Object[] vals = new Object[numCols];
        for (int i = 0; i < numCols; i++)
            vals[i] = getValue(rs, i + 1, types[i]);
        return vals;
    }

    /**
     * Reads column col of the current row as the engine value for SQL type type (null for NULL).
     */
    public static Object getValue(ResultSet rs, int col, int type) throws SQLException
    {
        Object o;
        switch (type)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                // TINYINT and SMALLINT are also returned as Integer.
                o = rs.getInt(col);
                break;
            case Types.BIGINT:
                o = rs.getLong(col);
                break;
            // REAL becomes Float. JDBC FLOAT is double precision, so it is read as Double with
            // DOUBLE.
            case Types.REAL:
                o = rs.getFloat(col);
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                o = rs.getDouble(col);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                o = rs.getBigDecimal(col);
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                o = rs.getBoolean(col);
                break;
            case Types.DATE:
                o = rs.getDate(col);
                break;
            case Types.TIME:
                o = rs.getTime(col);
                break;
            case Types.TIMESTAMP:
                o = rs.getTimestamp(col);
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                o = rs.getBytes(col);
                break;
            default:
                // All other types, such as CHAR and VARCHAR, are read as String.
                o = rs.getString(col);
        }
        // getInt, getBoolean and the like return 0 or false for SQL NULL, so wasNull must be
        // checked directly after the get call.
        return rs.wasNull() ? null : o;
    }

    public void close() throws SQLException
    {
        super.close();
        // rs is null when init never ran and no result set was set.
        if (rs != null)
            rs.close();
    }

    public LocalQuery getQuery()
    {
        return query;
    }

    public ResultSet getResultSet()
    {
        return rs;
    }

    public void setResultSet(ResultSet r)
    {
        rs = r;
    }

    public boolean isDelayedExecution()
    {
        return delayedExecution;
    }

    public void setDelayedExecution(boolean b)
    {
        delayedExecution = b;
    }

    public String getName()
    {
        return "RESULTSET SCAN";
    }

    public String getSource()
    {
        return query.getDatabaseName();
    }

    public String getDescription()
    {
        return toString();
    }

    /**
     * Returns the name, the database and the first 1000 characters of the SQL on one line.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder(250);
        sb.append(getName());
        sb.append(": Database=");
        sb.append(query.getDatabaseName());
        if (sqlQueryString != null)
            sb.append(" ; Query: " + StringFunc.oneLineSQL(sqlQueryString.length() > 1000
                    ? sqlQueryString.substring(0, 1000) : sqlQueryString));
        return sb.toString();
    }
}
