package unity.engine;

import java.sql.SQLException;
import java.util.Properties;

import unity.query.GlobalCommand;

/**
 * The connection of a generic JDBC driver (unity.generic.jdbc) to the source it queries. The
 * driver's statements, result sets and metadata reach the source only through it; statements are
 * identified by their statement id.
 */
public interface IServerConnection
{
    void connect(Properties properties) throws SQLException;

    void close() throws SQLException;

    /**
     * Reads the next result row of the statement into the tuple.
     *
     * @return false if there are no more rows
     */
    boolean next(long stmtId, Tuple t) throws SQLException;

    void setFetchSize(int fetchSize, int resultSetType);

    /**
     * Releases what the source holds for the statement. Sources that hold nothing per statement
     * need not implement it.
     */
    default void closeStatement(long stmtId) throws SQLException
    {
    }

    /**
     * Returns the command the statement last executed, or null if the source keeps none.
     */
    default GlobalCommand getCommand(long stmtId) throws SQLException
    {
        // With this default, a source that does not track commands reports none.
        return null;
    }
}
