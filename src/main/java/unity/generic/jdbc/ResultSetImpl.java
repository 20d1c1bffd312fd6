package unity.generic.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.LocalResultSet;

/**
 * Base of the result sets of the generic sources. A subclass sets the fields; each row is read
 * from the TableData into currentRow, and the getters of LocalResultSet read that row. A
 * scrollable result set (its TableData keeps the rows read) moves to any row by number.
 */
public class ResultSetImpl extends LocalResultSet
{
    protected static Locale locale = Locale.getDefault();
    protected static ResourceBundle resources = ResourceBundle.getBundle("resources/generic/ResultSetImpl", locale);

    protected Relation relation;
    protected ResultSetMetaDataImpl meta;
    /** The rows. LocalResultSet's list of rows stays empty. */
    protected TableData rows;
    protected String[] columnHeaders;
    protected Statement stmt;
    /** Number of the current row: 0 before the first row. */
    protected int cursor;
    protected Tuple currentRow;
    protected int _resultSetType;

    public ResultSetImpl()
    {
        // LocalResultSet gets an empty row list and no names or fields; this class keeps its own.
        super(new ArrayList<ArrayList<Object>>(), null, null);
    }

    public boolean next() throws SQLException
    {
        // Scrollable sets move through absolute; forward-only ones read the next row into
        // currentRow.
        if (_resultSetType != ResultSet.TYPE_FORWARD_ONLY)
            return absolute(cursor + 1);
        return setRow(rows.next(currentRow), cursor + 1);
    }

    private boolean setRow(boolean found, int r)
    {
        // Keeps LocalResultSet's rowNum and row in step with this cursor, so its getters and
        // getRow read currentRow.
        cursor = rowNum = r;
        row = found ? Arrays.asList(currentRow.getValues()) : null;
        return found;
    }

    /**
     * Moves to row r: 1 is the first row, -1 the last, 0 before the first row.
     */
    public boolean absolute(int r) throws SQLException
    {
        if (_resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException(resources.getString("forwardOnly"));
        // Counts from the end, clamped at 0 so a count past the first row lands before it.
        if (r < 0)
            r = Math.max(0, rows.afterLast(currentRow) + r);
        return setRow(rows.get(r, currentRow), r);
    }

    public boolean relative(int n) throws SQLException
    {
        // Clamped at 0 so absolute never reads a backward move as a count from the end.
        return absolute(Math.max(0, cursor + n));
    }

    public boolean previous() throws SQLException
    {
        return relative(-1);
    }

    public void afterLast() throws SQLException
    {
        absolute(rows.afterLast(currentRow));
    }

    public int findColumn(String columnLabel) throws SQLException
    {
        // The base class has no names, so the headers are passed on before each lookup.
        columnNames = columnHeaders;
        return super.findColumn(columnLabel);
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        return meta;
    }

    public Statement getStatement() throws SQLException
    {
        return stmt;
    }

    public int getType() throws SQLException
    {
        return _resultSetType;
    }

    /**
     * Unsupported: LocalResultSet's versions test its own row list, which stays empty here.
     */
    public boolean isBeforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isAfterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
