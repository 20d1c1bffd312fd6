package snow.conn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

/**
 * Thread to retrieve the data for a ServiceNow query
 */
public class ServiceNowRetrieveDataThread extends Thread {

    /**
     * The constructor only stores its arguments; nothing is fetched until run() is called on the
     * new thread.
     */
    private String url;
    private String tableName;
    private HashMap<String, Object> parameters;
    private Relation tableRelation;
    private Properties properties;
    private String queryString;
    private ArrayList<Tuple> results;

    //error message from retrieval
    private String error;

    // Status variable to indicate the status of "this" thread
    private Status status;

    // Possible status states for this thread
    public static enum Status {
        RUNNING,
        NO_RESULTS,
        RESULTS_READY,
        ERROR,
        COMPLETE
    }

    /**
     * Constructor
     *
     * @param url           the server URL
     * @param tableName     the table to retrieve records from
     * @param parameters    the request parameters
     * @param tableRelation the relation of the table
     * @param prop          the driver properties
     * @param queryString   the query text, used for messages
     */
    public ServiceNowRetrieveDataThread(String url, String tableName, HashMap<String, Object> parameters,
                                        Relation tableRelation, Properties prop, String queryString) {
        this.url = url;
        this.tableName = tableName;
        this.parameters = parameters;
        this.tableRelation = tableRelation;
        this.properties = prop;
        this.queryString = queryString;
    }

    /**
     * Executes this thread
     */
    @Override
    public void run() {
        if (UnityDriver.DEBUG) {
            System.out.println("ServiceNow query executed: " + queryString);
        }

        try {
            long currentTime = System.currentTimeMillis();

            // The status is reset before each fetch, so a caller that polls getStatus() sees
            // RUNNING until getRecords returns or throws.
            status = Status.RUNNING;
            results = null;
            results = ServerConnection.getRecords(url, tableName, parameters, tableRelation, properties);
            // A null list and an empty list both count as NO_RESULTS, so callers should check the
            // status before reading getResults().
            if (results == null || results.size() == 0) {
                status = Status.NO_RESULTS;
            }
            else{
                status = Status.RESULTS_READY;
            }


            if (UnityDriver.DEBUG) {
                System.out.println("Query execution complete: " + queryString + " Execution time: " +
                        (System.currentTimeMillis() - currentTime));
            }
        } catch (Exception e) {
            // On an exception the status is ERROR and results stays null because it was cleared
            // before the call; getError() then holds the query text and the exception.
            status = Status.ERROR;

            //get the exception message
            error = "Error retrieving results for query: " + queryString + " Error: " + e;
            if (UnityDriver.DEBUG) {
                System.out.println(error);
            }
        }

    }

    // getters and setters

    public ArrayList<Tuple> getResults() {
        return results;
    }

    public void setResults(ArrayList<Tuple> results) {
        this.results = results;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The caller can overwrite the status, for example setting it to COMPLETE, which run() itself
     * never assigns.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }
}
