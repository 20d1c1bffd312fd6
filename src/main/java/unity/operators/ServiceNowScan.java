/*
 * Reads a ServiceNow table as rows by splitting the requested row range into batches of batchSize
 * rows, each fetched by its own ServiceNowRetrieveDataThread. init starts numThreads batches and
 * blocks on the first one. next hands out that batch's rows; when they run out, it tops up the
 * pending threads and blocks on the next batch in creation order, so rows come out in batch order.
 * createThread and getThreadResults share firstrow, moreThreads, done and the threads list, and
 * init must run before next.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import snow.conn.ServerConnection;
import snow.conn.ServiceNowRetrieveDataThread;
import snow.query.SNowQuery;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Scans a ServiceNow table, retrieving the rows in batches using several
 * retrieval threads.
 */
public class ServiceNowScan extends Operator
{
   private static final long serialVersionUID = 1L;

   /**
    * Rows of the batch now being returned, taken from one finished thread.
    */
   protected ArrayList<Tuple> rows;                // rows read
   /**
    * Index into rows of the next row to return; reset to 0 for each new batch.
    */
   protected int pos;                              // position
   protected Relation relation;                    // Result relation
   protected String url;
   protected String tableName;
   protected HashMap<String, Object> parameters;
   protected Properties properties;
   /**
    * The caller's parameters without __limit and __last_row; each batch copies it and adds its own
    * row range.
    */
   private HashMap<String, Object> basicParams;
   private int batchSize;
   private int limit;
   /**
    * First row of the next batch to create, advanced by batchSize each time a thread is created.
    */
   private int firstrow;
   /**
    * Upper bound for every batch's __last_row; no batch is created once firstrow reaches it.
    */
   private int savedLimit;
   private int lastrow;
   /**
    * Set once a batch reports no rows, after which next returns false at once.
    */
   private volatile boolean done;
   /**
    * Cleared when the row range is used up, or when a pending batch reports NO_RESULTS or ERROR.
    */
   private volatile boolean moreThreads;
   private int numThreads;
   private ExecutorService executor;
   /**
    * Every created batch thread in creation order; a slot is nulled once consumed, so list indexes
    * stay equal to batch numbers.
    */
   private List<ServiceNowRetrieveDataThread> threads;
   /**
    * Index in threads of the batch whose rows are in rows.
    */
   private int threadPos;
   public ServiceNowScan(String url, String tableName, HashMap<String, Object> parameters, Relation relation, Properties prop)
   {
      this.url = url;
      this.tableName = tableName;
      this.parameters = parameters;
      this.relation = relation;
      properties = prop;
      this.setOutputRelation(relation);
      
      basicParams = new HashMap<String, Object>();
      basicParams.putAll(parameters);
      basicParams.remove("__limit");
      basicParams.remove("__last_row");
      
      batchSize = SNowQuery.getBatchSize(properties);
      limit = SNowQuery.getLimit(parameters);
      firstrow = SNowQuery.getOffset(parameters);
      savedLimit = limit;
      // Each batch spans batchSize rows from firstrow, e.g. batchSize 100 and offset 0 request
      // rows 0 to 100, then 100 to 200; the last batch ends at the limit.
      lastrow = batchSize;
      done = false;
      moreThreads = true;
      numThreads =  ServerConnection.getThreads(prop);
      executor = Executors.newFixedThreadPool(numThreads);
      threads = Collections.synchronizedList(new ArrayList<ServiceNowRetrieveDataThread>());
      threadPos=0;
   }

   /**
    * Synchronized so two callers never claim the same firstrow. With batchSize 100 and savedLimit
    * 250, three calls request rows 0 to 100, 100 to 200 and 200 to 250. After the third call
    * firstrow is 300, which clears moreThreads.
    */
   private synchronized ServiceNowRetrieveDataThread createThread() throws SQLException {
	   if(moreThreads==false && done==false) {return null;}
	   HashMap<String, Object> params = new HashMap<>();
	   params.putAll(basicParams);
	   params.put("__first_row", "" + firstrow);
	   params.put("__last_row", "" + Math.min(lastrow + firstrow, savedLimit));
	   firstrow += batchSize;
	 
	   if(firstrow>=savedLimit) {
		   moreThreads=false;
	   }

	   ServiceNowRetrieveDataThread t = new ServiceNowRetrieveDataThread(url,
			   tableName, params, relation, properties, (url + " Parameters: " + params));
	   // Added before starting, so the thread's list index matches its batch order.
	   threads.add(t);
	   t.start();
	   return t;
   }
   /**
    * Blocks until thread num ends and returns its rows. It returns null when num is past the
    * created threads, or when the thread finished without rows; NO_RESULTS, and a completed thread
    * with no results, also set done. ERROR and interruption become SQLExceptions.
    */
   private ArrayList<Tuple> getThreadResults(int num) throws SQLException{
	 
	   if(num>=threads.size()) {
		   return null;
	   }
	   ServiceNowRetrieveDataThread t = threads.get(num);
	   try {
		t.join();
	   } catch (InterruptedException e) {
		   // Restores the interrupt flag before wrapping the interruption.
		   Thread.currentThread().interrupt();
		   throw new SQLException(e);
	   }
	   // Drops the reference to the consumed thread while keeping later indexes in place.
	   threads.set(num, null);
	   
	   if (t.getStatus() == ServiceNowRetrieveDataThread.Status.COMPLETE || t.getStatus() == ServiceNowRetrieveDataThread.Status.RESULTS_READY) {
		   ArrayList<Tuple> res = t.getResults();
		   if (res != null) {
			   // Detaches the rows from the thread so only this scan holds them.
			   t.setResults(null);
			   return res;
		   }
		   done = true;
		   return null;
	   }

	   if (t.getStatus() == ServiceNowRetrieveDataThread.Status.NO_RESULTS)
		   done = true;

	   if (t.getStatus() == ServiceNowRetrieveDataThread.Status.ERROR)
		   throw new SQLException(t.getError());
	   
	   return null;
   }
   
	
   /**
    * @see unity.operators.Operator#init()
    */
   public void init() throws SQLException
   {
	   // createThread returns null without adding a thread once the range is used up, so a short
	   // range starts fewer than numThreads batches.
	   for(int i = 0; i < numThreads; i++)
		   createThread();
	   rows = this.getThreadResults(0);
	   pos = 0;
   }

   /**
    * @see unity.operators.Operator#next(unity.engine.Tuple)
    */
   public boolean next(Tuple t) throws SQLException
   {
	   if (done)
		   return false;
		  
	   if (pos >= rows.size()) {
		   // Stop creating threads once a pending batch reported no results or an error
		   for(int i = threadPos; i < threads.size(); i++)
			   if(threads.get(i) != null && 
					   (threads.get(i).getStatus() == ServiceNowRetrieveDataThread.Status.NO_RESULTS ||
					   threads.get(i).getStatus() == ServiceNowRetrieveDataThread.Status.ERROR))
				   moreThreads = false;

		   // Keeps numThreads batches from the next one onward. With numThreads 4, four threads
		   // and threadPos 0, four are pending, so one more is created.
		   for(int i = 0; i <= numThreads - (threads.size() - threadPos); i++)
			   createThread();
		   threadPos++;
		   rows = this.getThreadResults(threadPos);
		   pos = 0;
		   // Marks done so later calls stop at the first check.
		   if (done || rows == null) {
			   done = true;
			   return false;
		   }
	   }

      t.setValues(rows.get(pos).getValues());
      pos++;

      // Counts the row in the operator's output statistics.
      incrementRowsOut();
      return true;
   }

   /**
    * @see unity.operators.Operator#close()
    */
   public void close() throws SQLException
   {
   }

   /**
    * @see unity.operators.Operator#toString()
    */
   public String toString()
   {
      StringBuilder sb = new StringBuilder(250);
      sb.append("SERVICENOW SCAN: ");
      return sb.toString();
   }

   /**
    * @see unity.operators.Operator#getName()
    */
   public String getName()
   {
      return "SERVICENOW SCAN";
   }

   /**
    * @see unity.operators.Operator#getDescription()
    */
   public String getDescription()
   {
      return "SERVICENOW SCAN";
   }
   private class RetrieveThread extends Thread {

	
	   
	   public void run() {
		   int submittedThreads = 0;
		   int maxSubmittedThreads = numThreads;
		   while(!done) {

			   if(moreThreads==true && (threads.size() - threadPos) < maxSubmittedThreads) {
				   
				   ServiceNowRetrieveDataThread t = null;
				try {
					t = createThread();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				   executor.execute(t);
				   submittedThreads++;
			   }

			   Thread.yield();
		   }
		   System.out.println("Before done");
		   executor.shutdown(); 
           while(!executor.isTerminated());  
           System.out.println("Done");
	   }

   }
}
