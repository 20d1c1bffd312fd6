package unity.engine;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The rows behind a result set of a generic JDBC driver, read one at a time from the server
 * connection of the statement that produced them.
 * <p>
 * A scrollable table keeps the rows it has read, so that any row read so far can be read again
 * and rows further on are read up to the one asked for. A forward-only table keeps no rows.
 */
public class TableData
{
    protected IServerConnection connection;
    protected long stmtId;
    /**
     * The rows read so far, by row number - 1; null if the table is not scrollable.
     */
    private ArrayList<Object[]> rows;
    private int numRows;

    /**
     * @param connection the connection that reads the rows
     * @param scrollable true if rows can be read again by number
     * @param stmtId the id of the statement whose rows these are
     */
    public TableData(IServerConnection connection, boolean scrollable, long stmtId)
    {
        this.connection = connection;
        this.stmtId = stmtId;
        if (scrollable)
            rows = new ArrayList<Object[]>();
    }

    /**
     * Reads the next row into the tuple.
     *
     * @return false if there are no more rows
     */
    public boolean next(Tuple t) throws SQLException
    {
        if (!connection.next(stmtId, t))
            return false;
        numRows++;
        if (rows != null)
            rows.add(t.getValues().clone());
        return true;
    }

    /**
     * Reads the row with the given number (1 is the first) into the tuple. Only a scrollable table
     * can do this.
     *
     * @return true if the row exists
     */
    public boolean get(int index, Tuple t) throws SQLException
    {
        if (rows == null || index < 1)
            return false;
        // Rows are read forward until the asked-for row is held. Each read also overwrites t,
        // which the line below then replaces.
        while (rows.size() < index)
            if (!next(t))
                return false;
        // The tuple gets the kept array itself, so changing its values changes the stored row.
        t.setValues(rows.get(index - 1));
        return true;
    }

    /**
     * Reads all remaining rows and returns the number of the row after the last one.
     */
    public int afterLast(Tuple t) throws SQLException
    {
        while (next(t))
            ;
        // numRows counts every row read, including those read before this call. With 5 rows in all
        // it returns 6.
        return numRows + 1;
    }
}
