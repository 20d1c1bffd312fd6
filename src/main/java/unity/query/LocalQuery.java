package unity.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.operators.ResultSetScan;

/**
 * One SQL statement sent to one source database. execute runs it on the member connection and
 * keeps the ResultSet. When it runs in its own thread, getResultSet waits for that thread and
 * throws the SQLException the thread met.
 */
public class LocalQuery
{
    private AnnotatedSourceDatabase database;
    private String sqlQueryString;
    private int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    private int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    private ResultSetScan scanOp;
    private Statement statement;
    private ResultSet resultSet;
    private Thread executionThread;
    private SQLException exception;

    public LocalQuery(GQDatabaseRef dbref, GlobalQuery gq)
    {
        database = dbref.getDatabase();
    }

    public LocalQuery(AnnotatedSourceDatabase db)
    {
        database = db;
    }

    public String getDatabaseName()
    {
        return database.getDatabaseName();
    }

    public String getSQLQueryString()
    {
        return sqlQueryString;
    }

    public void setSQLQueryString(String sql)
    {
        sqlQueryString = sql;
    }

    public void setResultSetType(int type)
    {
        resultSetType = type;
    }

    public void setResultSetConcurrency(int concurrency)
    {
        resultSetConcurrency = concurrency;
    }

    /** Sets the scan operator that reads the result of this query. */
    public void setResultSetScanOp(ResultSetScan op)
    {
        scanOp = op;
    }

    public void setExecutionThread(Thread t)
    {
        executionThread = t;
    }

    /** Keeps the exception met by the thread running this query for the consumer. */
    void setException(SQLException e)
    {
        exception = e;
    }

    /**
     * Runs the query on the member connection of its database. A query whose scan is set for
     * delayed execution is not run here: its scan runs it once the outer values are in its SQL.
     */
    public void execute(UnityConnection conn) throws SQLException
    {
        // A delayed query creates no statement here, so resultSet stays null until its scan runs
        // it.
        if (scanOp != null && scanOp.isDelayedExecution())
            return;
        Connection con = conn.getConnection(getDatabaseName());
        // The statement is kept so cancel can reach it while the query runs.
        statement = con.createStatement(resultSetType, resultSetConcurrency);
        UnityDriver.debug("Executing on " + getDatabaseName() + ": " + sqlQueryString);
        resultSet = statement.executeQuery(sqlQueryString);
    }

    /**
     * Returns the result of the query, after waiting for the thread running it, if any.
     */
    public ResultSet getResultSet() throws SQLException
    {
        if (executionThread != null)
        {
            try
            {
                // Joining first also makes the thread's writes of resultSet and exception visible
                // to this thread.
                executionThread.join();
            }
            catch (InterruptedException e)
            {
                throw new SQLException(e);
            }
            // Cleared so later calls do not wait again.
            executionThread = null;
        }
        // A stored exception is thrown on every call, not just the first.
        if (exception != null)
            throw exception;
        return resultSet;
    }

    /** Cancels the running statement. Failures are ignored. */
    public void cancel()
    {
        try
        {
            // The statement is null before execute and for a delayed query; then nothing is
            // cancelled.
            if (statement != null)
                statement.cancel();
        }
        catch (SQLException e)
        {
            // the source does not support cancelling
        }
    }
}
