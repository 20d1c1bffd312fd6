/*
 * Opens a session by storing the URL and properties, creating a ServerConnection that points back
 * to this object, and connecting it with the properties. It then creates statements, prepared
 * statements and metadata objects, and all of them share that one server connection. The fields
 * url, clientInfo, connection and resources are inherited from ConnectionImpl.
 */
package ralnozo.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import ralnozo.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;
import unity.jdbc.UnityDriver;

/**
 * 
 * Ralnozo JDBC Connection
 * 
 * <p>
 * Maintains a connection to database system to handle transactions The
 * connection is obtained in the following way:
 * 
 * Connection con = DriverManager.getConnection(url, properties);
 * </p>
 * 
 */
public class RalnozoConnection extends ConnectionImpl {

    /**
     * Constructs a new Ralnozo JDBC connection
     */
    public RalnozoConnection(String url, Properties info) throws SQLException {

        this.url = url;
        this.clientInfo = info;

        // A null info argument is replaced here, so both the clientInfo field and connect always
        // get a Properties object.
        if (clientInfo == null) {
            clientInfo = new Properties();
        }

        if (UnityDriver.DEBUG) {
            System.out.println("Data set to connect to:.  URL:  " + url);
        }

        // The URL must already be stored, because ServerConnection is built from this.url and is
        // given this connection as its owner.
        this.connection = new ServerConnection(this.url, this);

        // An SQLException from connect leaves the constructor, so the caller never receives a
        // connection object.
        connection.connect(clientInfo);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        // Scroll-sensitive is tested first, so a request that is also updatable reports the scroll
        // error. Holdability is accepted but not passed on.
        if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
            throw new SQLException(
                    resources.getString("nosupportScrollSensitive"));
        } else if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
            throw new SQLException(resources.getString("nosupportConcurUpdatable"));
        }
        return new RalnozoStatement(this, connection, resultSetType,
                resultSetConcurrency);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Each call builds a new metadata object over the shared server connection.
        return new RalnozoDatabaseMetaData(this, connection);

    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        return new RalnozoPreparedStatement(this, connection, resultSetType,
                resultSetConcurrency, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {

        // Holdability is dropped; the result is the same as the three-argument overload.
        return new RalnozoPreparedStatement(this, connection, resultSetType,
                resultSetConcurrency, sql);
    }

}
