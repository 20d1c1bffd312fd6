/*
 * Serves a list of in-memory rows through the JDBC ResultSet interface, read-only. The cursor is
 * the pair rowNum and row: every move goes through moveTo, which clamps the position between
 * before-first and after-last and sets row to the matching list or to null. Getters by index go
 * through getValue, which checks the cursor and the column and records wasNull, and then convert
 * the value to the type asked for, mostly through Convert. Getters by label first resolve the
 * label with findColumn. Scrolling moves are refused only when type is TYPE_FORWARD_ONLY, and
 * metadata is built on first request from fields or from the first row.
 */
package unity.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.util.Convert;

/**
 * A read-only, scrollable result set over rows held in memory. It also holds the cursor and the
 * getters of UnityResultSet: getters read the current row and convert its values to the type
 * asked for.
 */
public class LocalResultSet implements ResultSet
{
    /**
     * Each inner list is one row, its values in column order. The constructor keeps the caller's
     * list itself, so rows added or removed later are seen by the cursor.
     */
    protected ArrayList<ArrayList<Object>> rows;
    /**
     * Entry i names column i+1. Both findColumn and getMetaData read this array, so its length
     * sets the column count in the metadata.
     */
    protected String[] columnNames;
    /**
     * May be null. When present, entry i describes column i+1 and must line up with columnNames,
     * because getMetaData reads both by the same index.
     */
    private ArrayList<SourceField> fields;
    /**
     * Null until getMetaData first builds it, and then reused for every later call.
     */
    protected ResultSetMetaData metaData;
    protected Statement statement;
    /**
     * Only TYPE_FORWARD_ONLY changes behaviour: checkScrollable then refuses the backward and jump
     * moves, while next still works.
     */
    protected int type = ResultSet.TYPE_SCROLL_INSENSITIVE;

    /** The current row, null when the cursor is not on a row. */
    protected List<Object> row;
    /** Position of the cursor: 0 before the first row, rows.size()+1 after the last. */
    protected int rowNum = 0;
    /**
     * Holds the result of the last getValue: true when the value read was null, even if the getter
     * returned 0 or false for it.
     */
    private boolean wasNull = false;
    /**
     * Set by close and reported by isClosed.
     */
    private boolean closed = false;

    /**
     * @param rows the rows, each a list of column values
     * @param columnNames the column names; if null, those of the fields
     * @param fields describes the columns (type, display size); may be null
     */
    public LocalResultSet(ArrayList<ArrayList<Object>> rows, String[] columnNames, ArrayList<SourceField> fields)
    {
        this.rows = rows;
        this.fields = fields;
        // Without names, they are taken from the fields. With neither, there are no names, so
        // findColumn never matches and getMetaData reports no columns.
        if (columnNames == null)
        {
            columnNames = new String[fields == null ? 0 : fields.size()];
            for (int i = 0; i < columnNames.length; i++)
                columnNames[i] = fields.get(i).getColumnName();
        }
        this.columnNames = columnNames;
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        // Built once and cached, so later changes to rows do not change the types it reports.
        if (metaData == null)
        {
            Attribute[] attrs = new Attribute[columnNames.length];
            for (int i = 0; i < attrs.length; i++)
            {
                // With fields, each column's type and display size come from them. Without fields,
                // the type is taken from the column's value in the first row, or VARCHAR when
                // there are no rows, and the display size is 0.
                if (fields != null)
                    attrs[i] = new Attribute(columnNames[i], fields.get(i).getDataType(), fields.get(i).getColumnDisplaySize());
                else
                    attrs[i] = new Attribute(columnNames[i], rows.isEmpty() ? Types.VARCHAR : Attribute.getType(rows.get(0).get(i)), 0);
            }
            metaData = new UnityResultSetMetaData(new Relation(attrs));
        }
        return metaData;
    }

    public int findColumn(String columnLabel) throws SQLException
    {
        // A linear, case-insensitive search that returns the 1-based index of the first match, so
        // the leftmost of duplicate names wins. Example: names {"ID", "Name"} and label "name"
        // give 2. An unknown label throws ResultSet.NoColumn with the label appended.
        for (int i = 0; i < columnNames.length; i++)
        {
            if (columnNames[i].equalsIgnoreCase(columnLabel))
                return i + 1;
        }
        throw new SQLException(UnityDriver.i18n.getString("ResultSet.NoColumn") + columnLabel);
    }

    /**
     * Returns the value of a column of the current row (null for SQL NULL).
     */
    protected Object getValue(int columnIndex) throws SQLException
    {
        // There is no current row before the first row, after the last row, or after close.
        if (row == null)
            throw new SQLException(UnityDriver.i18n.getString("ResultSet.NoRow"));
        // The index is checked against the current row's size. Index 0, or one past the row's last
        // value, throws ResultSet.InvalidColumn with the index appended.
        if (columnIndex < 1 || columnIndex > row.size())
            throw new SQLException(UnityDriver.i18n.getString("ResultSet.InvalidColumn") + columnIndex);
        Object o = row.get(columnIndex - 1);
        // Recorded before any conversion, so wasNull() answers for this read even when the getter
        // maps null to 0.
        wasNull = o == null;
        return o;
    }

    private Number getNumber(int columnIndex, int sqlType) throws SQLException
    {
        Object o = getValue(columnIndex);
        // Booleans become 1 or 0 first, so getInt on true gives 1 and Convert is never handed a
        // Boolean.
        if (o instanceof Boolean)
            o = ((Boolean) o) ? 1 : 0;
        // The callers map a null result to 0, except getBigDecimal, which returns it as it is.
        return (Number) Convert.convertObject(o, sqlType);
    }

    public boolean wasNull() throws SQLException
    {
        return wasNull;
    }

    public Object getObject(int columnIndex) throws SQLException
    {
        return getValue(columnIndex);
    }

    public String getString(int columnIndex) throws SQLException
    {
        Object o = getValue(columnIndex);
        // Byte arrays are decoded with the platform default charset; any other non-null value
        // gives its toString.
        if (o instanceof byte[])
            return new String((byte[]) o);
        return o == null ? null : o.toString();
    }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
        Object o = getValue(columnIndex);
        // Any nonzero number is true, fractions included: 0.5 gives true, while 0 and 0.0 give
        // false.
        if (o instanceof Number)
            return ((Number) o).doubleValue() != 0;
        // Text counts as true only when, after trimming, it is "true" in any case or "1". So "
        // TRUE " is true, while "yes" and null are false.
        return o != null && (o.toString().trim().equalsIgnoreCase("true") || o.toString().trim().equals("1"));
    }

    public byte getByte(int columnIndex) throws SQLException
    {
        // The value is read as INTEGER and then narrowed with byteValue, which keeps the low 8
        // bits: 300 becomes 44. getShort narrows to 16 bits in the same way.
        Number n = getNumber(columnIndex, Types.INTEGER);
        return n == null ? 0 : n.byteValue();
    }

    public short getShort(int columnIndex) throws SQLException
    {
        Number n = getNumber(columnIndex, Types.INTEGER);
        return n == null ? 0 : n.shortValue();
    }

    public int getInt(int columnIndex) throws SQLException
    {
        Number n = getNumber(columnIndex, Types.INTEGER);
        // SQL NULL reads as 0; wasNull tells it apart from a stored zero.
        return n == null ? 0 : n.intValue();
    }

    public long getLong(int columnIndex) throws SQLException
    {
        // Read as BIGINT. getFloat reads as REAL and getDouble as DOUBLE, each then taking the
        // matching primitive.
        Number n = getNumber(columnIndex, Types.BIGINT);
        return n == null ? 0 : n.longValue();
    }

    public float getFloat(int columnIndex) throws SQLException
    {
        Number n = getNumber(columnIndex, Types.REAL);
        return n == null ? 0 : n.floatValue();
    }

    public double getDouble(int columnIndex) throws SQLException
    {
        Number n = getNumber(columnIndex, Types.DOUBLE);
        return n == null ? 0 : n.doubleValue();
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        // Unlike the primitive getters, this returns SQL NULL as null instead of 0.
        return (BigDecimal) getNumber(columnIndex, Types.DECIMAL);
    }

    public byte[] getBytes(int columnIndex) throws SQLException
    {
        Object o = getValue(columnIndex);
        // Null and byte arrays pass through as they are. Anything else becomes the bytes of its
        // text in the default charset; for example, the Integer 12 gives the bytes of "12".
        if (o == null || o instanceof byte[])
            return (byte[]) o;
        return o.toString().getBytes();
    }

    public Blob getBlob(int columnIndex) throws SQLException
    {
        byte[] b = getBytes(columnIndex);
        // Built from getBytes, so a text value becomes a blob of its encoded bytes; SQL NULL gives
        // null.
        return b == null ? null : new SerialBlob(b);
    }

    public Clob getClob(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        // Built from getString, so a byte value is first decoded with the default charset.
        return s == null ? null : new SerialClob(s.toCharArray());
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        byte[] b = getBytes(columnIndex);
        // The stream reads the value taken at call time, which is held whole in memory.
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return s == null ? null : new StringReader(s);
    }

    public Date getDate(int columnIndex) throws SQLException
    {
        // The value is handed to Convert as DATE and the result is cast. getTime and getTimestamp
        // do the same with TIME and TIMESTAMP.
        return (Date) Convert.convertObject(getValue(columnIndex), Types.DATE);
    }

    public Time getTime(int columnIndex) throws SQLException
    {
        return (Time) Convert.convertObject(getValue(columnIndex), Types.TIME);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return (Timestamp) Convert.convertObject(getValue(columnIndex), Types.TIMESTAMP);
    }

    public Object getObject(String columnLabel) throws SQLException
    {
        // Each label getter resolves the label with findColumn first, so an unknown label throws
        // before the cursor or the value is checked.
        return getObject(findColumn(columnLabel));
    }

    public String getString(String columnLabel) throws SQLException
    {
        return getString(findColumn(columnLabel));
    }

    public boolean getBoolean(String columnLabel) throws SQLException
    {
        return getBoolean(findColumn(columnLabel));
    }

    public byte getByte(String columnLabel) throws SQLException
    {
        return getByte(findColumn(columnLabel));
    }

    public short getShort(String columnLabel) throws SQLException
    {
        return getShort(findColumn(columnLabel));
    }

    public int getInt(String columnLabel) throws SQLException
    {
        return getInt(findColumn(columnLabel));
    }

    public long getLong(String columnLabel) throws SQLException
    {
        return getLong(findColumn(columnLabel));
    }

    public float getFloat(String columnLabel) throws SQLException
    {
        return getFloat(findColumn(columnLabel));
    }

    public double getDouble(String columnLabel) throws SQLException
    {
        return getDouble(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel));
    }

    public byte[] getBytes(String columnLabel) throws SQLException
    {
        return getBytes(findColumn(columnLabel));
    }

    public Blob getBlob(String columnLabel) throws SQLException
    {
        return getBlob(findColumn(columnLabel));
    }

    public Clob getClob(String columnLabel) throws SQLException
    {
        return getClob(findColumn(columnLabel));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException
    {
        return getBinaryStream(findColumn(columnLabel));
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException
    {
        return getCharacterStream(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel) throws SQLException
    {
        return getDate(findColumn(columnLabel));
    }

    public Time getTime(String columnLabel) throws SQLException
    {
        return getTime(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel));
    }

    /**
     * Puts the cursor on row r (1-based), or before the first / after the last row when r is out
     * of range.
     */
    private boolean moveTo(int r)
    {
        // Clamps to 0..rows.size()+1. Example with 3 rows: r=7 gives 4 (after last) and r=-2 gives
        // 0 (before first), both leaving row null and returning false, while r=2 selects the
        // second row.
        rowNum = Math.max(0, Math.min(r, rows.size() + 1));
        // Only positions 1..size select a row. The two ends leave row null, so getValue throws
        // NoRow there.
        row = rowNum >= 1 && rowNum <= rows.size() ? rows.get(rowNum - 1) : null;
        return row != null;
    }

    /**
     * Throws when the result set only moves forward.
     */
    protected void checkScrollable() throws SQLException
    {
        // Called by every move except next, and by the position tests isBeforeFirst, isAfterLast
        // and isLast. isFirst and getRow skip it.
        if (type == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException(UnityDriver.i18n.getString("ResultSet.ForwardOnly"));
    }

    public boolean next() throws SQLException
    {
        // Allowed for every type. At after-last the cursor stays put: with 3 rows, rowNum 4 asks
        // for 5, which clamps back to 4, and the call returns false.
        return moveTo(rowNum + 1);
    }

    public boolean previous() throws SQLException
    {
        checkScrollable();
        // From the first row this moves to before-first and returns false.
        return moveTo(rowNum - 1);
    }

    public boolean absolute(int r) throws SQLException
    {
        checkScrollable();
        // A negative r counts from the end: with 3 rows, -1 gives 3 (the last row) and -3 gives 1,
        // while -5 gives -1, which moveTo clamps to 0. r=0 means before-first.
        return moveTo(r >= 0 ? r : rows.size() + 1 + r);
    }

    public boolean relative(int n) throws SQLException
    {
        checkScrollable();
        // The move is counted from rowNum even when it is 0 or past the end, so on 3 rows
        // relative(-1) from after-last lands on row 3.
        return moveTo(rowNum + n);
    }

    public boolean first() throws SQLException
    {
        // first, last and beforeFirst all go through absolute, so a forward-only result set
        // refuses them as well.
        return absolute(1);
    }

    public boolean last() throws SQLException
    {
        return absolute(-1);
    }

    public void beforeFirst() throws SQLException
    {
        absolute(0);
    }

    public void afterLast() throws SQLException
    {
        checkScrollable();
        moveTo(rows.size() + 1);
    }

    public boolean isBeforeFirst() throws SQLException
    {
        checkScrollable();
        // Returns false on empty rows even at position 0; isAfterLast below does the same.
        return rowNum == 0 && !rows.isEmpty();
    }

    public boolean isAfterLast() throws SQLException
    {
        checkScrollable();
        return rowNum > rows.size() && !rows.isEmpty();
    }

    public boolean isFirst() throws SQLException
    {
        // Needs no scrolling check, so it also works on a forward-only result set.
        return row != null && rowNum == 1;
    }

    public boolean isLast() throws SQLException
    {
        checkScrollable();
        return row != null && rowNum == rows.size();
    }

    public int getRow() throws SQLException
    {
        // Returns 0 whenever there is no current row, so before-first and after-last both read 0.
        return row == null ? 0 : rowNum;
    }

    public void close() throws SQLException
    {
        // Clearing row makes the getters throw NoRow until the cursor moves again.
        closed = true;
        row = null;
    }

    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    public Statement getStatement() throws SQLException
    {
        return statement;
    }

    public int getType() throws SQLException
    {
        return type;
    }

    public int getConcurrency() throws SQLException
    {
        // Always read-only; every update method below throws.
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getFetchSize() throws SQLException
    {
        // 0 gives no fetch size hint; all rows are already in memory.
        return 0;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        // No warning is ever recorded, so this is always null and clearWarnings has nothing to
        // clear.
        return null;
    }

    public void clearWarnings() throws SQLException
    {
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True when this object is an instance of iface; unwrap then returns this same object cast
        // to it.
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        try
        {
            return iface.cast(this);
        }
        catch (ClassCastException e)
        {
            // A failed cast becomes an SQLException that names the interface.
            throw new SQLException("ERROR: Failed to wrap to " + iface.toString());
        }
    }

    /**
     * The scaled BigDecimal getter and the ASCII and Unicode stream getters are not supported.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getAsciiStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Every update, insert, delete and row-refresh method throws SQLFeatureNotSupportedException,
     * which matches the read-only concurrency.
     */
    public void updateNull(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateLong(int columnIndex, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(int columnIndex, Object x, int y) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNull(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateLong(String columnLabel, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDate(String columnLabel, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(String columnLabel, Object x, int y) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The type-map forms of getObject throw; the plain getObject returns the stored value.
     */
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Ref getRef(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array getArray(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Ref getRef(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array getArray(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The Calendar forms throw; the plain date and time getters convert without a calendar.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public URL getURL(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public URL getURL(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Row ids, national-character LOBs and SQLXML are not supported, either for reading or for
     * writing.
     */
    public RowId getRowId(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowId getRowId(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * National-character text is read with getString; getNString and getNCharacterStream throw.
     */
    public String getNString(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getNString(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The typed getObject forms throw; the value is read with getObject or a typed getter instead.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Holdability and fetch direction are not supported.
     */
    public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setFetchDirection(int direction) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * setFetchSize throws, even though getFetchSize answers 0.
     */
    public void setFetchSize(int rows) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
