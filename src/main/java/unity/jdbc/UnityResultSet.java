package unity.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.engine.Tuple;
import unity.operators.Operator;
import unity.query.GlobalQuery;

/**
 * The result of a global query, read from the root operator of its execution tree. A forward-only
 * result set pulls one row per call to next; a scrollable one reads all rows when it is created
 * and then moves over them in memory. At most the statement's maximum number of rows is returned.
 */
public class UnityResultSet extends LocalResultSet
{
    private Operator op;
    private Tuple tuple;
    private int maxRows;
    private int rowsRead = 0;

    public UnityResultSet(UnityStatement stmt, GlobalQuery gq, int resultSetType) throws SQLException
    {
        // The row list starts empty; only a scrollable result set fills it.
        super(new ArrayList<ArrayList<Object>>(), null, null);
        statement = stmt;
        type = resultSetType;
        maxRows = stmt.getMaxRows();
        op = gq.getExecutionTree();
        // The operator is initialised before its first next call.
        op.init();
        UnityResultSetMetaData md = new UnityResultSetMetaData(op.getOutputRelation());
        metaData = md;
        columnNames = md.getColumnHeaders();
        tuple = new Tuple(op.getOutputRelation());
        // A scrollable result reads every row now, up to maxRows. Each row is copied into its own
        // list, so a later read into the same tuple leaves stored rows unchanged.
        if (type != ResultSet.TYPE_FORWARD_ONLY)
        {
            while (read())
                rows.add(new ArrayList<Object>(Arrays.asList(tuple.getValues())));
        }
    }

    /**
     * Reads the next row of the operator into tuple. The operator is closed after its last row.
     */
    private boolean read() throws SQLException
    {
        if (op == null)
            return false;
        // maxRows 0 means no limit. When the limit is reached, the operator is closed without
        // reading further rows.
        if ((maxRows > 0 && rowsRead >= maxRows) || !op.next(tuple))
        {
            op.close();
            // A null operator makes later reads return false and keeps close from closing it
            // twice.
            op = null;
            return false;
        }
        rowsRead++;
        return true;
    }

    public boolean next() throws SQLException
    {
        if (type != ResultSet.TYPE_FORWARD_ONLY)
            return super.next();
        // A forward-only row is a list view over the array from tuple.getValues; it is not copied.
        row = read() ? Arrays.asList(tuple.getValues()) : null;
        // After the last row, rowNum stays at the number of rows read.
        rowNum = rowsRead;
        return row != null;
    }

    public void close() throws SQLException
    {
        if (op != null)
            op.close();
        op = null;
        super.close();
    }
}
