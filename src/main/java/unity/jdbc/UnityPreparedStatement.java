/*
 * Keeps the values given to the setters in a list, one entry per '?', and on each run binds them
 * into a parsed GlobalCommand, then hands that command to the execute inherited from
 * UnityStatement. The command parsed by the constructor is used by the first run only; each later
 * run parses the SQL again. Values stay in the list across runs until clearParameters, so a
 * statement can run repeatedly with only changed values set again. Stream values are never bound
 * directly: bind puts the marker in their place and sets hasBlob, which the caller reads after
 * binding.
 */
package unity.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import unity.engine.Attribute;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.util.Convert;

/**
 * A statement parsed once, with '?' parameters. The values set are kept and bound to the
 * parameters of the command each time it runs; the command is parsed again for every run after
 * the first, since optimizing changes it. A stream (BLOB, CLOB, binary or character stream) is
 * put into the command as the marker '!!BLOB!!', and the Evaluator binds the stream in its place
 * when it runs the command on the member database.
 */
public class UnityPreparedStatement extends UnityStatement implements PreparedStatement
{
    /**
     * Bound with Types.VARCHAR, so the marker goes into the command as ordinary text.
     */
    private static final String BLOB_MARKER = "!!BLOB!!";

    /**
     * Kept so bind can parse again and so error messages can quote the statement.
     */
    private String sql;
    /**
     * The parsed command waiting for the next run; null once bind has taken it.
     */
    private GlobalCommand command;
    /**
     * Entry i holds parameter i + 1; gaps left by setting a higher index first hold Types.NULL
     * entries.
     */
    private ArrayList<Parameter> parameters = new ArrayList<Parameter>();
    /**
     * Only meaningful after bind, which resets it at the start of each run.
     */
    private boolean hasBlob = false;

    /**
     * A value set for a parameter: its java.sql.Types code, the value (a stream for the stream
     * types) and the length of a stream (0 if not given).
     */
    public static class Parameter
    {
        /**
         * A java.sql.Types code; bind checks it with Attribute.isStreamType to choose between the
         * marker and the value.
         */
        private int type;
        private Object objValue;
        private long length;

        public Parameter(int type, Object objValue, long length)
        {
            this.type = type;
            this.objValue = objValue;
            this.length = length;
        }

        public int getType()
        {
            return type;
        }

        public Object getObjValue()
        {
            return objValue;
        }

        public long getLength()
        {
            return length;
        }
    }

    /**
     * Parsing here lets the first run skip parsing, since bind takes this command as it is.
     */
    public UnityPreparedStatement(UnityConnection conn, String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        super(conn, resultSetType, resultSetConcurrency);
        this.sql = sql;
        command = parse(sql, true);
    }

    /**
     * The parameters in the order of the '?' in the statement (parameters not set are NULL).
     */
    public ArrayList<Parameter> getParameters()
    {
        // The live list is returned, so later setter calls show up in it.
        return parameters;
    }

    /** True if a stream is bound to a parameter of the command that runs. */
    public boolean isHasBlob()
    {
        return hasBlob;
    }

    /**
     * Returns the command to run with the parameter values bound.
     */
    private GlobalCommand bind() throws SQLException
    {
        // The command is taken and the field cleared at once, so no command object is bound and
        // run twice.
        GlobalCommand cmd = command != null ? command : parse(sql, true);
        command = null;
        // Reset before the loop, so the flag reflects only the streams among the values bound in
        // this run.
        hasBlob = false;
        try
        {
            // JDBC numbers parameters from 1, hence i + 1. For example, with three values whose
            // third is a Reader, the third call is setParameter(3, BLOB_MARKER, VARCHAR).
            for (int i = 0; i < parameters.size(); i++)
            {
                Parameter p = parameters.get(i);
                if (Attribute.isStreamType(p.getType()))
                {
                    cmd.setParameter(i + 1, BLOB_MARKER, Types.VARCHAR);
                    hasBlob = true;
                }
                else if (p.getObjValue() == null)
                    cmd.setParameterNull(i + 1, p.getType());
                else
                    cmd.setParameter(i + 1, p.getObjValue(), p.getType());
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // Binding outside the command's parameters surfaces as IndexOutOfBoundsException; it
            // is rethrown as an SQLException carrying its message.
            throw new SQLException(UnityDriver.i18n.getString("UnityPreparedStatement.InvalidParameter") + e.getMessage());
        }
        return cmd;
    }

    private void set(int parameterIndex, Object value, int type, long length) throws SQLException
    {
        // Only indexes below 1 are rejected here; an index past the last '?' is caught when bind
        // runs.
        if (parameterIndex < 1)
            throw new SQLException(UnityDriver.i18n.getString("UnityPreparedStatement.InvalidParameter") + parameterIndex);
        // For example, set(3, ...) on an empty list adds three NULL entries and then replaces the
        // third, so parameters 1 and 2 are bound as NULL unless set later.
        while (parameters.size() < parameterIndex)
            parameters.add(new Parameter(Types.NULL, null, 0));
        parameters.set(parameterIndex - 1, new Parameter(type, value, length));
    }

    /**
     * A length of 0 marks a stream whose length was not given.
     */
    private void set(int parameterIndex, Object value, int type) throws SQLException
    {
        set(parameterIndex, value, type, 0);
    }

    public boolean execute() throws SQLException
    {
        // Unlike executeQuery and executeUpdate, any kind of command is accepted.
        return execute(bind());
    }

    public ResultSet executeQuery() throws SQLException
    {
        GlobalCommand cmd = bind();
        // The kind is checked after binding but before running, so a wrong call runs nothing.
        if (!(cmd instanceof GlobalQuery))
            throw new SQLException(UnityDriver.i18n.getString("UnityStatement.NotQuery") + sql);
        execute(cmd);
        // The inherited execute leaves the query's result set in _results.
        return _results;
    }

    public int executeUpdate() throws SQLException
    {
        GlobalCommand cmd = bind();
        if (cmd instanceof GlobalQuery)
            throw new SQLException(UnityDriver.i18n.getString("UnityStatement.NotUpdate") + sql);
        execute(cmd);
        // The update count is narrowed to int, as this JDBC method returns int.
        return (int) _updateCount;
    }

    public void clearParameters() throws SQLException
    {
        // Later setters start a new list, again padded with NULL entries up to the highest index
        // set.
        parameters.clear();
    }

    /**
     * A null value makes bind call setParameterNull with sqlType.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        set(parameterIndex, null, sqlType);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        set(parameterIndex, x, Types.BOOLEAN);
    }

    /**
     * byte and short are stored widened to int, but keep the TINYINT and SMALLINT codes.
     */
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        set(parameterIndex, (int) x, Types.TINYINT);
    }

    public void setShort(int parameterIndex, short x) throws SQLException
    {
        set(parameterIndex, (int) x, Types.SMALLINT);
    }

    public void setInt(int parameterIndex, int x) throws SQLException
    {
        set(parameterIndex, x, Types.INTEGER);
    }

    public void setLong(int parameterIndex, long x) throws SQLException
    {
        set(parameterIndex, x, Types.BIGINT);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        set(parameterIndex, x, Types.REAL);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        set(parameterIndex, x, Types.DOUBLE);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        set(parameterIndex, x, Types.DECIMAL);
    }

    public void setString(int parameterIndex, String x) throws SQLException
    {
        set(parameterIndex, x, Types.VARCHAR);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        set(parameterIndex, x, Types.BINARY);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        set(parameterIndex, x, Types.DATE);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        set(parameterIndex, x, Types.TIME);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        set(parameterIndex, x, Types.TIMESTAMP);
    }

    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        // A byte[] is routed to setBytes so it gets Types.BINARY; null gets Types.NULL, and any
        // other value gets the code Attribute.getType derives from it.
        if (x instanceof byte[])
            setBytes(parameterIndex, (byte[]) x);
        else
            set(parameterIndex, x, x == null ? Types.NULL : Attribute.getType(x));
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        // A null skips conversion; otherwise the converted value's type is derived again from the
        // value itself, not taken from targetSqlType.
        if (x == null)
            setNull(parameterIndex, targetSqlType);
        else
            setObject(parameterIndex, Convert.convertObject(x, targetSqlType));
    }

    /**
     * The stream is stored unread; only its reference and the length are kept until the command
     * runs.
     */
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        set(parameterIndex, x, Types.VARBINARY, 0);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        set(parameterIndex, x, Types.VARBINARY, length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        set(parameterIndex, x, Types.VARBINARY, length);
    }

    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException
    {
        set(parameterIndex, x, Types.LONGVARCHAR, 0);
    }

    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException
    {
        set(parameterIndex, x, Types.LONGVARCHAR, length);
    }

    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
    {
        set(parameterIndex, x, Types.LONGVARCHAR, length);
    }

    public void setBlob(int parameterIndex, InputStream x) throws SQLException
    {
        set(parameterIndex, x, Types.BLOB, 0);
    }

    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException
    {
        set(parameterIndex, x, Types.BLOB, length);
    }

    /**
     * x is dereferenced at once, so a null Blob throws NullPointerException; its stream and length
     * are taken when the value is set.
     */
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        set(parameterIndex, x.getBinaryStream(), Types.BLOB, x.length());
    }

    public void setClob(int parameterIndex, Reader x) throws SQLException
    {
        set(parameterIndex, x, Types.CLOB, 0);
    }

    public void setClob(int parameterIndex, Reader x, long length) throws SQLException
    {
        set(parameterIndex, x, Types.CLOB, length);
    }

    /**
     * As with setBlob, the Clob is read through its character stream and length at set time.
     */
    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        set(parameterIndex, x.getCharacterStream(), Types.CLOB, x.length());
    }

    /**
     * From here on each method throws SQLFeatureNotSupportedException, including batching,
     * metadata, the Calendar and N-type setters, and setObject with a scale or length.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void addBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRef(int parameterIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setArray(int parameterIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setURL(int parameterIndex, URL x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRowId(int parameterIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNString(int parameterIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int parameterIndex, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int parameterIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
