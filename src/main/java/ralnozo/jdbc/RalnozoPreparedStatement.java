/*
 * Parses SELECT text into a GlobalCommand once, at construction. Setters bind values into that
 * command. Execution rebuilds SQL from the command's logical tree and hands both the command and
 * that SQL to ServerConnection. For any other text the command stays null: setters then bind
 * nothing and execute returns false without running anything. Null values for object-typed setters
 * go through setNull with a matching type. Many overloads throw a not-supported SQLException,
 * including long-length streams, readers, LOBs, arrays, refs, row ids, XML and NString.
 */
package ralnozo.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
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
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import ralnozo.conn.ServerConnection;

import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.Optimizer;
import unity.util.Convert;
import unity.util.StringFunc;

public class RalnozoPreparedStatement extends RalnozoStatement
        implements PreparedStatement {

    /**
     * Kept so that combineString can return the caller's text when there is no parsed query.
     */
    protected String originalQueryString;

    /**
     * Null unless the statement text began with SELECT. Every setter and clearParameters checks
     * for null before using it.
     */
    protected GlobalCommand command;

    public RalnozoPreparedStatement(RalnozoConnection cnt, IServerConnection con,
            int resultSetType, int resultSetConcurrency, String orgQuerySt)
            throws SQLException {

        super(cnt, con, resultSetType, resultSetConcurrency);

        this.originalQueryString = orgQuerySt;

        // Lowercasing and trimming let mixed-case SELECT with leading spaces count, for example "
        // Select a FROM t" becomes "select a from t". Text that starts with other keywords is
        // never parsed.
        String lowerquery = orgQuerySt.toLowerCase().trim();

        if (lowerquery.startsWith("select")) {
            // only SELECT statements are parsed into a command
            this.command = ((ServerConnection)con).parseQuery(orgQuerySt);
        }
    }

    @Override
    public void addBatch() throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void clearParameters() throws SQLException {
        // Does nothing when no command was parsed.
        if (command != null)
            command.clearParameters();
    }

    /**
     * For a GlobalQuery the SQL is rebuilt by Optimizer.buildSQL from the root of its logical
     * query tree, not taken from originalQueryString. In every other case the original text is
     * returned.
     */
    private String combineString() {

        if (command != null && command instanceof GlobalQuery) {
            // combine global SQL from command
            return Optimizer.buildSQL(
                    ((GlobalQuery) command).getLogicalQueryTree().getRoot());
        } else
            // simple SQL
            return originalQueryString;
    }

    @Override
    public boolean execute() throws SQLException {

        // A GlobalQuery runs through executeQuery and returns true. Any other command goes to
        // executeUpdate and returns false. A null command returns false without contacting the
        // server.
        if (command != null) {
            if (command instanceof GlobalQuery) {
                executeQuery();
                return true;
            } else {
                executeUpdate();
                return false;
            }
        } else
            return false;

    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // The cast expects command to be a GlobalQuery, which means the text must have been a
        // SELECT that parsed into one. The result is stored in _results and returned.
        _results = ((ServerConnection)con).executePreparedQuery(
                (GlobalQuery) command, this._resultSetType, this,
                combineString());
        
        return _results;
    }

    @Override
    public int executeUpdate() throws SQLException {
        // Reports -1 and sends nothing to the server.
        return -1;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
    	// Runs the full query on every call just to read its metadata, and replaces _results with
    	// the new result set.
    	ResultSet rst = executeQuery();
    	return rst.getMetaData();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Always returns null; no parameter metadata is built.
        return null;
    }

    /**
     * Exposes the same SQL that executeQuery sends, built by combineString.
     */
    public String getSQLStatement() throws SQLException {
        return combineString();
    }

    @Override
    public void setArray(int index, Array x) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    /**
     * The int length argument is not used. ASCII data is bound as VARBINARY, the same as binary
     * streams.
     */
    @Override
    public void setAsciiStream(int index, InputStream stream, int arg2)
            throws SQLException {

        if (stream == null) {
            setNull(index, Types.VARBINARY);
            return;
        }

        if (command != null)
            command.setParameter(index, stream, Types.VARBINARY);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        // Unlike the stream and date setters, a null BigDecimal is not routed to setNull; it is
        // passed to setParameter as given.
        if (command != null)
            command.setParameter(index, x, Types.DECIMAL);
    }

    @Override
    public void setBinaryStream(int index, InputStream stream)
            throws SQLException {

        if (stream == null) {
            setNull(index, Types.VARBINARY);
            return;
        }

        if (command != null)
            command.setParameter(index, stream, Types.VARBINARY);
    }

    @Override
    public void setBinaryStream(int index, InputStream stream, int arg2)
            throws SQLException {

        if (stream == null) {
            setNull(index, Types.VARBINARY);
            return;
        }

        if (command != null)
            command.setParameter(index, stream, Types.VARBINARY);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setBlob(int index, Blob value) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream,
            long length) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setBoolean(int index, boolean x) throws SQLException {

        if (command != null)
            command.setParameter(index, x, Types.BOOLEAN);

    }

    @Override
    public void setByte(int index, byte x) throws SQLException {
        // Binds with the numeric code 1002 as written, not a java.sql.Types constant.
        if (command != null)
            command.setParameter(index, x, 1002);
    }

    @Override
    public void setBytes(int index, byte[] x) throws SQLException {

        // A null array becomes a BINARY null before the command check.
        if (x == null) {
            setNull(index, Types.BINARY);
            return;
        }

        if (command != null)
            command.setParameter(index, x, Types.BINARY);

    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    /**
     * Throws not-supported even though the other int-length stream setters accept their data.
     */
    @Override
    public void setCharacterStream(int index, Reader value, int offset)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader,
            long length) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setClob(int index, Clob value) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setDate(int index, Date x) throws SQLException {
        // A null date is bound as a DATE null; a non-null date is stored with type DATE.
        if (x == null) {
            setNull(index, Types.DATE);
            return;
        }
        if (command != null)
            command.setParameter(index, x, Types.DATE);
    }

    @Override
    public void setDate(int index, Date x, Calendar cal) throws SQLException {
        // The Calendar is ignored, so the date is bound exactly as in the two-argument form.
        setDate(index, x);
    }

    @Override
    public void setDouble(int index, double x) throws SQLException {
        if (command != null)
            command.setParameter(index, x, Types.DOUBLE);
    }

    @Override
    public void setFloat(int index, float x) throws SQLException {
        if (command != null)
            command.setParameter(index, x, Types.FLOAT);
    }

    @Override
    public void setInt(int index, int x) throws SQLException {
        if (command != null)
            command.setParameter(index, x, Types.INTEGER);
    }

    @Override
    public void setLong(int index, long x) throws SQLException {
        if (command != null)
            command.setParameter(index, x, Types.BIGINT);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value,
            long length) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setNString(int parameterIndex, String value)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setNull(int index, int sqlType) throws SQLException {
        // Null binding goes through setParameterNull, so the SQL type reaches the command even
        // though there is no value.
        if (command != null)
            command.setParameterNull(index, sqlType);
    }

    @Override
    public void setNull(int index, int sqlType, String typeName)
            throws SQLException {
        // typeName is ignored, just call setNull() with sqlType
        setNull(index, sqlType);
    }

    @Override
    public void setObject(int index, Object obj) throws SQLException {
        // A null object becomes a null of Types.OTHER. The order of the branches matters.
        // java.sql.Date, Time and Timestamp extend java.util.Date, so they must be tested before
        // the java.util.Date branch; otherwise new Timestamp(0) would be bound as a DATE. Boxed
        // numbers, String and BigDecimal are Serializable, so the Serializable branch has to come
        // last, and it always throws. An object that matches no branch binds nothing and raises no
        // error.
        if (obj == null) {
            setNull(index, Types.OTHER);
            return;
        }
        if (obj instanceof Boolean)
            setBoolean(index, ((Boolean) obj).booleanValue());
        else if (obj instanceof Byte)
            setByte(index, ((Byte) obj).byteValue());
        else if (obj instanceof Short)
            setShort(index, ((Short) obj).shortValue());
        else if (obj instanceof Integer)
            setInt(index, ((Integer) obj).intValue());
        else if (obj instanceof Long)
            setLong(index, ((Long) obj).longValue());
        else if (obj instanceof Float)
            setFloat(index, ((Float) obj).floatValue());
        else if (obj instanceof Double)
            setDouble(index, ((Double) obj).doubleValue());
        else if (obj instanceof BigDecimal)
            setBigDecimal(index, (BigDecimal) obj);
        else if (obj instanceof String)
            setString(index, (String) obj);
        else if (obj instanceof byte[])
            setBytes(index, (byte[]) obj);
        else if (obj instanceof Date)
            setDate(index, (Date) obj);
        else if (obj instanceof Time)
            setTime(index, (Time) obj);
        else if (obj instanceof Timestamp)
            setTimestamp(index, (Timestamp) obj);
        else if (obj instanceof java.util.Date)
            setDate(index, new Date(((java.util.Date)obj).getTime()));
        else if( obj instanceof Serializable )
            setSerializableObject(index, obj);
    }

    /**
     * When Attribute.getType of the object already equals targetSqlType, the object is bound
     * through setObject as it is. Otherwise Convert.convertObject produces a new object, which is
     * then dispatched by its Java class. The final binding type therefore comes from the converted
     * object's class, not directly from targetSqlType. Any conversion exception is wrapped in an
     * SQLException whose message includes it.
     */
    @Override
    public void setObject(int index, Object obj, int targetSqlType)
            throws SQLException {
        
        if (obj == null) {
            setNull(index, targetSqlType);
            return;
        }
        // need to convert object according to sql type
        int type = Attribute.getType(obj);
        if (type == targetSqlType)
            setObject(index, obj);
        else {
            try {
                // convert object
                Object newObj = Convert.convertObject(obj, targetSqlType);
                setObject(index, newObj);
            } catch (Exception e) {
                throw new SQLException(
                        resources.getString("objectConvertError") + " Exception: " + e);
            }
        }
    }

    @Override
    public void setObject(int index, Object obj, int targetSqlType,
            int scaleOrLength) throws SQLException {
       // scaleOrLength is ignored
        setObject(index, obj, targetSqlType);
    }

    @Override
    public void setRef(int index, Ref value) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    /**
     * Always throws; no Serializable value is ever bound.
     */
    private void setSerializableObject(int index, Object obj) throws SQLException {
        throw new SQLException(resources.getString("serializationError"));
    }

    @Override
    public void setShort(int index, short x) throws SQLException {
        if (command != null)
            command.setParameter(index, x, Types.SMALLINT);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject)
            throws SQLException {
        throw new SQLException(resources.getString("notsupportedError"));
    }

    @Override
    public void setString(int index, String x) throws SQLException {
        if (x == null) {
            setNull(index, Types.VARCHAR);
            return;
        }
        // Quotes and special characters are escaped by StringFunc.escapeSQLString before binding
        // as VARCHAR.
        String escapedString = StringFunc.escapeSQLString(x);
        if (command != null)
            command.setParameter(index, escapedString, Types.VARCHAR);
    }

    /**
     * Unlike setString, this binds the raw text without escaping, with code 1001 as written, and
     * does not route null to setNull.
     */
    public void setStringNQ(int index, String x) throws SQLException {
        if (command != null)
            command.setParameter(index, x, 1001);
    }

    @Override
    public void setTime(int index, Time x) throws SQLException {
        if (x == null) {
            setNull(index, Types.TIME);
            return;
        }
        if (command != null)
            command.setParameter(index, x, Types.TIME);
    }

    /**
     * The Calendar is ignored; this delegates to the two-argument setTime.
     */
    @Override
    public void setTime(int index, Time x, Calendar cal) throws SQLException {
        setTime(index, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException {
        if (x == null) {
            setNull(index, Types.TIMESTAMP);
            return;
        }
        if (command != null)
            command.setParameter(index, x, Types.TIMESTAMP);
    }

    /**
     * The Calendar is ignored; this delegates to the two-argument setTimestamp.
     */
    @Override
    public void setTimestamp(int index, Timestamp x, Calendar cal)
            throws SQLException {
        setTimestamp(index, x);
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int index, InputStream stream, int arg2)
            throws SQLException {
        // Unicode data is bound as VARBINARY, the same as the binary stream setters, and the
        // length argument is not used.
        if (stream == null) {
            setNull(index, Types.VARBINARY);
            return;
        }
        if (command != null)
            command.setParameter(index, stream, Types.VARBINARY);
    }

    @Override
    public void setURL(int index, URL x) throws SQLException {
        // Requires a non-null URL, because toString is called before setString. The text is then
        // escaped and bound as VARCHAR.
        setString(index, x.toString());
    }

}
