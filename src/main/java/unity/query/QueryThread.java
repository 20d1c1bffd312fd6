package unity.query;

import java.sql.SQLException;

/**
 * Runs one local query in its own thread on the connection of the global query. An exception
 * is kept in the local query and thrown to the caller of LocalQuery.getResultSet.
 */
public class QueryThread implements Runnable
{
    private LocalQuery localQuery;
    private GlobalQuery globalQuery;

    public QueryThread(LocalQuery lq, GlobalQuery gq)
    {
        localQuery = lq;
        globalQuery = gq;
    }

    public void run()
    {
        try
        {
            localQuery.execute(globalQuery.getConnection());
        }
        catch (SQLException e)
        {
            localQuery.setException(e);
        }
        catch (RuntimeException e)
        {
            // A runtime failure is wrapped so the caller of getResultSet gets it as an
            // SQLException, instead of the thread ending with nothing recorded.
            localQuery.setException(new SQLException(e));
        }
    }
}
