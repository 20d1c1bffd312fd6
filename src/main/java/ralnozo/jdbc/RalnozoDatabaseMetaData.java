/*
 * Gives generic database metadata fixed product and driver names and the URL of the server
 * connection's database, with the catalog cleared.
 */
package ralnozo.jdbc;

import java.sql.SQLException;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

public class RalnozoDatabaseMetaData extends DatabaseMetaDataImpl {

    public RalnozoDatabaseMetaData(RalnozoConnection c,
                                 IServerConnection serverConnection) {
        super(c, serverConnection, new RalnozoDriver());
        // Set after the super constructor, so null replaces any catalog the base class assigned.
        CATALOG = null;
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return "Ralnozo";
    }

    @Override
    public String getDriverName() throws SQLException {
        return "Ralnozo JDBC";
    }

    @Override
    public String getURL() throws SQLException {
        // The URL is read from the server connection's database, not from the text passed to
        // RalnozoConnection.
        return serverConnection.getDatabase().getURL();
    }

}
