package unity.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.generic.jdbc.ConnectionImpl;

/**
 * A connection to the databases of a global schema. The member connections are opened on
 * first use from the URL, driver class and connection properties of their SourceDatabase (or set
 * by the caller) and kept until the connection is closed.
 */
public class UnityConnection extends ConnectionImpl
{
    private GlobalSchema schema;
    private HashMap<String, Connection> connections = new HashMap<String, Connection>();

    /**
     * @param sources location of the sources file (URL or file path), or "virtual" for an empty
     *        schema the caller fills
     * @param properties connection properties (e.g. pushdownjoin)
     * @throws SQLException if the sources file cannot be read
     */
    public UnityConnection(String sources, Properties properties) throws SQLException
    {
        // This is the caller's Properties object itself, so later changes to it show in
        // getProperty().
        clientInfo = properties;
        schema = new GlobalSchema();
        // Any case of "virtual" skips loading. A null sources throws NullPointerException.
        if (!sources.equalsIgnoreCase("virtual"))
        {
            try
            {
                schema.loadSources(sources);
            }
            catch (Exception e)
            {
                throw new SQLException(UnityDriver.i18n.getString("UnityConnection.SourcesError") + sources + ": " + e, e);
            }
        }
    }

    public GlobalSchema getGlobalSchema()
    {
        return schema;
    }

    public void setGlobalSchema(GlobalSchema gs)
    {
        schema = gs;
    }

    /**
     * Returns the connection to a member database, opening it on first use.
     */
    public synchronized Connection getConnection(String dbName) throws SQLException
    {
        // Synchronized with the cache so each member database gets only one connection, which is
        // reused until close().
        Connection con = connections.get(dbName);
        if (con == null)
        {
            SourceDatabase db = schema.getDB(dbName);
            if (db == null)
                throw new SQLException(UnityDriver.i18n.getString("UnityConnection.NoDatabase") + dbName);
            String driver = db.getJavaDriverClassName();
            try
            {
                // The driver class is loaded through UnityDriver's class loader only when a name
                // is given. Otherwise DriverManager must already have a driver for the URL.
                if (driver != null && !driver.equals(""))
                    Class.forName(driver, true, UnityDriver.classLoader);
            }
            catch (ClassNotFoundException e)
            {
                throw new SQLException(UnityDriver.i18n.getString("UnityConnection.NoDriver") + driver, e);
            }
            UnityDriver.debug("Connecting to " + dbName + ": " + db.getURL());
            // A failed connect caches nothing, so the next call for this name tries again.
            con = DriverManager.getConnection(db.getURL(), db.getConnectionProperties());
            connections.put(dbName, con);
        }
        return con;
    }

    /**
     * Uses the given connection for the member database of that name.
     */
    public synchronized void setConnection(String dbName, Connection con)
    {
        // This replaces any cached connection for the name without closing it. From then on
        // close() closes only the given one.
        connections.put(dbName, con);
    }

    /**
     * Returns a connection property (given in the URL or the Properties), or null.
     */
    public String getProperty(String key)
    {
        return clientInfo.getProperty(key);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        // The holdability argument is not passed on.
        return new UnityStatement(this, resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return new UnityPreparedStatement(this, sql, resultSetType, resultSetConcurrency);
    }

    /**
     * Closes the member connections.
     */
    public synchronized void close() throws SQLException
    {
        // If a member close throws, the loop stops, the map is not cleared and closed stays false,
        // so a later close() tries every connection again.
        for (Connection con : connections.values())
            con.close();
        connections.clear();
        closed = true;
    }

    public boolean isReadOnly() throws SQLException
    {
        return false;
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public DatabaseMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
