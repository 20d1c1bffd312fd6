/*
 * Runs a prepared query by text substitution. Set calls store each value in a Parameter at its
 * 1-based position, and at execution bindParameters rewrites the SQL so that every '?' outside
 * quotes is replaced by that Parameter's literal. The rewritten text goes to a new statement
 * created on the inherited connection, and its result set is kept in _results. Nothing is sent
 * before execution, so values may be set in any order and changed between runs. Only queries and
 * the basic scalar, string and date-time setters are handled; the other operations throw
 * SQLFeatureNotSupportedException.
 */
package unity.generic.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import unity.engine.IServerConnection;

/**
 * A prepared statement of a generic source. The values bound to the '?' parameters are written
 * into the SQL as literals, and the statement is run by a statement of the connection.
 */
public class PreparedStatementImpl extends StatementImpl implements PreparedStatement
{
    /**
     * The SQL as given, placeholders included. It is never rewritten in place, so each execution
     * binds the current values afresh and the statement can run again with new ones.
     */
    protected String sql;
    /**
     * Entry i holds parameter i+1. A null entry is a slot that setObject padded but never set, and
     * bindParameters rejects it. A parameter set to SQL NULL is a Parameter holding null, not a
     * null entry.
     */
    protected ArrayList<Parameter> parameters = new ArrayList<Parameter>();

    /**
     * The SQL is only stored here, not parsed or checked, so a placeholder without a value shows
     * up only when the statement runs.
     */
    public PreparedStatementImpl(Connection cnt, IServerConnection con, int resultSetType, int resultSetConcurrency, String sql)
    {
        super(cnt, con, resultSetType, resultSetConcurrency);
        this.sql = sql;
    }

    /**
     * Returns the SQL with each '?' outside a string literal replaced by the SQL literal of the
     * value bound to it.
     */
    protected String bindParameters() throws SQLException
    {
        StringBuilder buf = new StringBuilder(sql.length());
        // Each single quote flips inString, so a '?' inside a quoted literal is copied as text. A
        // doubled quote inside a literal flips it twice and leaves the state as it was.
        boolean inString = false;
        // n counts the placeholders substituted so far, so the k-th '?' outside quotes takes
        // parameter k (list index k-1), wherever it stands in the text.
        int n = 0;
        for (char c : sql.toCharArray())
        {
            if (c == '\'')
                inString = !inString;
            // Example: with "a = ? AND b = '?'" and parameter 1 set, the first '?' becomes the
            // literal of parameter 1 and the quoted one is kept. Parameters set beyond the number
            // of placeholders found are ignored.
            if (c != '?' || inString)
                buf.append(c);
            else if (n < parameters.size() && parameters.get(n) != null)
                buf.append(parameters.get(n++).toSQLString());
            else
                throw new SQLException(resources.getString("parameterNotSet") + (n + 1));
        }
        // This is reached only when every placeholder outside quotes had a set parameter.
        // Otherwise the loop threw parameterNotSet with the 1-based number of the first missing
        // one; for example, two placeholders with only parameter 1 set fail with 2.
        return buf.toString();
    }

    public ResultSet executeQuery() throws SQLException
    {
        // The statement is created with this statement's result set type and concurrency. Its
        // result is stored in _results and also returned.
        _results = _conn.createStatement(_resultSetType, _resultSetConcurrency).executeQuery(bindParameters());
        return _results;
    }

    public boolean execute() throws SQLException
    {
        // Always reports a result set, because every execution here goes through executeQuery. A
        // failure comes out as an exception instead of a false result.
        executeQuery();
        return true;
    }

    /**
     * index is 1-based. The list is padded with null up to index, so setting parameter 3 first
     * leaves slots 1 and 2 unset until they are filled. Setting an index again replaces its
     * Parameter.
     */
    public void setObject(int index, Object x) throws SQLException
    {
        while (parameters.size() < index)
            parameters.add(null);
        Parameter p = new Parameter();
        // The type code 0 is passed because Parameter.setValue discards the type; the literal
        // follows the value's own class.
        p.setValue(x, 0);
        parameters.set(index - 1, p);
    }

    public void clearParameters() throws SQLException
    {
        // Empties every slot, so the next execution fails on the first placeholder until values
        // are set again.
        parameters.clear();
    }

    public void setNull(int index, int sqlType) throws SQLException
    {
        // The SQL type is dropped. The slot gets a Parameter whose value is null, and that counts
        // as set, unlike an untouched slot.
        setObject(index, null);
    }

    public void setBoolean(int index, boolean x) throws SQLException
    {
        // The primitive is boxed, here to Boolean, and stored like any object. The other primitive
        // setters below do the same with their own wrapper class.
        setObject(index, x);
    }

    public void setShort(int index, short x) throws SQLException
    {
        setObject(index, x);
    }

    public void setInt(int index, int x) throws SQLException
    {
        setObject(index, x);
    }

    public void setLong(int index, long x) throws SQLException
    {
        setObject(index, x);
    }

    public void setFloat(int index, float x) throws SQLException
    {
        setObject(index, x);
    }

    public void setDouble(int index, double x) throws SQLException
    {
        setObject(index, x);
    }

    public void setBigDecimal(int index, BigDecimal x) throws SQLException
    {
        setObject(index, x);
    }

    public void setString(int index, String x) throws SQLException
    {
        setObject(index, x);
    }

    /**
     * Dates, times and timestamps are stored as given; their text in the SQL comes from
     * Parameter.toSQLString.
     */
    public void setDate(int index, Date x) throws SQLException
    {
        setObject(index, x);
    }

    public void setTime(int index, Time x) throws SQLException
    {
        setObject(index, x);
    }

    public void setTimestamp(int index, Timestamp x) throws SQLException
    {
        setObject(index, x);
    }

    /**
     * Updates, batches, metadata and the remaining setters are not supported. Each throws
     * SQLFeatureNotSupportedException with the localized featureError message.
     */
    public int executeUpdate() throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void addBatch() throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    /**
     * byte and byte[] values are refused here, although setShort and the other numeric setters
     * work.
     */
    public void setByte(int index, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setBytes(int index, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setNull(int index, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    /**
     * The forms with a target SQL type or scale are refused, while setObject(int, Object) accepts
     * the value without a type.
     */
    public void setObject(int index, Object x, int targetSqlType) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setObject(int index, Object x, int targetSqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    /**
     * The Calendar forms are refused; the two-argument date and time setters are the ones that
     * work.
     */
    public void setDate(int index, Date x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setTime(int index, Time x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    /**
     * No stream, reader, LOB, array, URL, row id or XML value can be bound; each of these setters
     * throws.
     */
    public void setAsciiStream(int index, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setAsciiStream(int index, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setAsciiStream(int index, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setBinaryStream(int index, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setBinaryStream(int index, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setBinaryStream(int index, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setCharacterStream(int index, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setCharacterStream(int index, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setCharacterStream(int index, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setNCharacterStream(int index, Reader value, long length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setNCharacterStream(int index, Reader value) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setNString(int index, String value) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setRef(int index, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setBlob(int index, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setBlob(int index, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setBlob(int index, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setClob(int index, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setClob(int index, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setClob(int index, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setNClob(int index, NClob value) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setNClob(int index, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setNClob(int index, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setArray(int index, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setURL(int index, URL x) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setRowId(int index, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
    public void setSQLXML(int index, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(resources.getString("featureError")); }
}
