/*
 * Connects JDBC calls to a Splunk server through the Splunk SDK and gets a GlobalSchema, either
 * loaded from an XML file or built from saved searches and indexes. executeQuery and
 * executePreparedQuery hand each statement to its own SplunkExecutor, kept in a map keyed by
 * statement id. When the executor fails with an error that is not a TranslateException and does
 * not come from a promoted statement, the query is run again through a virtual UnityJDBC
 * connection. getRecords is the data path: getSearchQuery turns a table name and its pushed-down
 * parameters into a Splunk search, which runs as a streamed JSON export, an in-memory export or a
 * blocking CSV job. connect must run before any query or schema call, because it sets service and
 * properties.
 */
package splunk.conn;

import com.splunk.Event;
import com.splunk.HttpService;
import com.splunk.Index;
import com.splunk.IndexCollection;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.JobExportArgs;
import com.splunk.JobResultsArgs;
import com.splunk.MultiResultsReaderJson;
import com.splunk.ResultsReaderCsv;
import com.splunk.SSLSecurityProtocol;
import com.splunk.SavedSearch;
import com.splunk.SavedSearchCollection;
import com.splunk.SearchResults;
import com.splunk.Service;
import com.splunk.ServiceArgs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import splunk.jdbc.SplunkPreparedStatement;
import splunk.jdbc.SplunkStatement;
import splunk.query.SplunkBuilder;
import splunk.query.SplunkQuery;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.engine.TypeValue;
import unity.generic.jdbc.StatementImpl;
import unity.generic.query.TranslateException;
import unity.io.FileManager;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.operators.ArrayListScan;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.operators.SplunkScan;
import unity.parser.GlobalParser;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQTree;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.util.StringFunc;

/**
 * Implements the Unity server-connection contract for one Splunk login; one instance holds the SDK
 * service, the cached schema and the executors of all its statements.
 */
public class ServerConnection implements IServerConnection {
  private String url;
  private Properties properties;
  /**
   * Virtual UnityJDBC connection, created on first need by the fallback and explain paths and
   * reused after that.
   */
  private UnityConnection uconn;
  /**
   * Source database describing the Splunk tables; while it is null, getDatabase and getSchema
   * build the schema from the server.
   */
  private SourceDatabase database;
  private GlobalSchema schema;
  /**
   * Taken from the "schema" property; when it is null, connect skips loading and saveSchema writes
   * nothing.
   */
  private String schemaLocation;
  private Connection connection;
  /**
   * Holds at most one executor per statement id; every read or change of this map is synchronized
   * on this object.
   */
  private HashMap<Long, SplunkExecutor> executors;

  /**
   * Authenticated SDK service set by connect; getRecords, getSearchQuery and buildSourceDatabase
   * all send their requests through it.
   */
  private Service service;

  public ServerConnection(String url, Connection connection) {
    this.url = url;
    uconn = null;
    this.connection = connection;
    executors = new HashMap<Long, SplunkExecutor>();
  }

  /**
   * A missing user or password is filled with a default and written back into the same Properties
   * object, so getUserName later returns the filled value.
   */
  public void connect(Properties info) throws SQLException {
    try {
      properties = info;
      String userid = info.getProperty("user");
      if (userid == null) {
                    userid = "admin";
                    properties.setProperty("user", userid);
      }
      String password = info.getProperty("password");
      if (password == null) {
                    password = "changeme";
                    properties.setProperty("password", password);
      }
      // Row cutoff for CSV jobs defaults to 0
      if (!properties.containsKey("maxcsvrows")) {
        // With the cutoff at 0, getRecords picks the CSV job only when the count or head limit is
        // 0 or less, or when a countStar parameter is set.
        properties.setProperty("maxcsvrows", "0");
      }
      // Create a map of arguments and add login parameters
      HttpService.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
      // The static HttpService protocol set just above is a JVM-wide setting, and it is in place
      // before this login is made.
      ServiceArgs loginArgs = new ServiceArgs();
      loginArgs.setUsername(userid);
      loginArgs.setPassword(password);
      loginArgs.setHost(info.getProperty("url"));
      // A missing or non-numeric "port" throws NumberFormatException; the outer catch wraps it
      // into an SQLException.
      loginArgs.setPort(Integer.parseInt(info.getProperty("port")));
      service = Service.connect(loginArgs);

      // rebuildschema=true forces a fresh build even when a schema file exists; otherwise a file
      // at schemaLocation is tried first.
      Object rebuild = properties.get("rebuildschema");
      schemaLocation = (String) properties.get("schema");
      if (rebuild != null && rebuild.toString().equalsIgnoreCase("true")) {
        //redo schema
        buildSchema();
      }
      else if (schemaLocation != null) {
        schema = new GlobalSchema();
        // loadSchema returns false on any failure; setting schema back to null makes the check
        // below build it from the server.
        if (!loadSchema(schemaLocation)) {
          schema = null;
        }
      }

      // Also reached when neither rebuild nor a location is given, so every connect that succeeds
      // ends with a schema.
      if (schema == null) {
        buildSchema();
      }
    }
    catch (Exception e) {
               throw new SQLException(e);
    }
}

  public ResultSet getMoreResults(int resultSetType, SplunkStatement stmt) throws
      SQLException {
    return null;
  }

  /**
   * Allows Unity to take over execution of this query.
   * @param sql String
   * @return ResultSet
   */
  private ResultSet processQueryWithUnity(String sql, GlobalSchema gs,
                                          GlobalQuery gq) throws SQLException {
               if (UnityDriver.DEBUG) {
           System.out.println(
               "Processing query in UnityJDBC not handled by Splunk.");
    }
    // The virtual connection is created only once; later calls only set the schema and connection
    // again on it.
    if (uconn == null) {
      try {
        // Loading the class lets the Unity driver register with DriverManager before the virtual
        // URL is requested.
        Class.forName("unity.jdbc.UnityDriver");
      }
      catch (ClassNotFoundException ex1) {
        throw new SQLException(ex1);
      }
      Properties info = new Properties();
      uconn = (UnityConnection) DriverManager.getConnection(
          "jdbc:unity://virtual", info);
    }
    uconn.setGlobalSchema(gs);
    // The name "splunk" matches the database name given in buildSourceDatabase, so the Unity plan
    // reaches this JDBC connection.
    uconn.setConnection("splunk", this.connection);
    UnityStatement stmt = (UnityStatement) uconn.createStatement();
    // The gq passed in is replaced by a fresh parse of sql. That parse is optimized and its query
    // string is set before execution.
    gq = stmt.parseQuery(sql, true);
    Optimizer opt = new Optimizer(gq, false, stmt);
    gq = opt.optimize();
    gq.setQueryString(sql);
    return stmt.executeQuery(gq);

  }

  /**
   * Synchronized so a concurrent next or closeStatement never sees an entry that is only half
   * replaced. An executor already held for the id is closed first, so executing a statement again
   * releases its earlier results.
   */
  protected synchronized SplunkExecutor createExecutor(long stmtId) throws
      SQLException {
    SplunkExecutor exec = executors.get(stmtId);
    if (exec != null) {
      exec.close();
      executors.remove(stmtId);
    }
    exec = new SplunkExecutor(url, stmtId);
    executors.put(stmtId, exec);
    return exec;
  }

  /**
   * Method to process a user's query.
   * @param sql The query string.
   * @param resultSetType The JDBC constant for a result set type.
   * @param stmt Statement that will be used to execute query.
   * @return The result set representing the result of the query.
   * @throws SQLException
   */
  public ResultSet executeQuery(String sql, int resultSetType,
                                SplunkStatement stmt) throws SQLException {
    try {

      // The test query "SELECT 1" short-circuits to a one-row, one-column result holding 1
      // without contacting the server.
      if (sql.equals("SELECT 1")) {
        ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>();
        ArrayList<Object> row = new ArrayList<Object>(1);
        row.add(Integer.valueOf(1));
        data.add(row);

        ArrayList<SourceField> metadata = new ArrayList<SourceField>(1);
        // The column metadata describes one SQL INTEGER column named Field1, matching the column
        // name passed to LocalResultSet.
        metadata.add(new SourceField(null, null, null, "Field1", Types.INTEGER,
            "INT", 4, 0, 0, 0, "", null, 0, 1, "YES"));
        return new LocalResultSet(data, new String[] {"Field1"}, metadata);

      }
      // A new executor replaces any earlier one for this statement; its parsed global query is
      // what the Unity fallback receives.
      SplunkExecutor exec = createExecutor(stmt.getStatementId());

      try {
        return exec.execute(sql, resultSetType, stmt, schema, this);
      }
      catch (SQLException e) {
        // Errors from a query already promoted to Unity, or from translation such as an unknown
        // table name, are rethrown. Any other SQLException gets a second try through Unity.
        if (stmt.getStatus() == StatementImpl.UNITY_PROMOTED_QUERY ||
            e instanceof TranslateException) {
          throw e;
        }
        return processQueryWithUnity(sql, schema, exec.getGlobalQuery());
      }
    }
    catch (Exception e) {
      // Every failure, the rethrown ones included, reaches the caller as a new SQLException
      // holding only the message text, not the original exception type.
      throw new SQLException(e.getMessage());
    }
  }

  /**
   * Method converts query to one usable by Unity and then passes on to
   * StatementImpl.executeExplain.
   * @param sql String
   * @param stmt SplunkStatement
   * @return ResultSet
   * @throws SQLException
   */
  public ResultSet executeExplain(String sql, SplunkStatement stmt) throws
      SQLException {

    try {
      // Drops the first eight characters, the length of "EXPLAIN " with its space. For example
      // "EXPLAIN SELECT a FROM t" becomes "SELECT a FROM t;". A shorter string throws, and the
      // catch below takes over.
      String sqlExplain = sql.substring(8) + ";";

      // First try parsing with the second parser flag enabled
      GlobalQuery gq = null;
      // Errors from the first parser are swallowed so the second gets a chance; an error from the
      // second goes to the Unity fallback below.
      try {
        GlobalParser kingParser = new GlobalParser(false, true);
        gq = kingParser.parse(sqlExplain, schema);
      }
      catch (Exception e) {}

      // Next try parsing with both parser flags disabled
      if (gq == null) {
        GlobalParser kingParser = new GlobalParser(false, false);
        gq = kingParser.parse(sqlExplain, schema);
      }

      // Apply basic optimizations
      Optimizer.basicOptimization(gq);

      // Create query tree
      LQTree lqtree = gq.getLogicalQueryTree();

      // The Splunk search built from the logical tree becomes the SQL text of a LocalQuery, so the
      // explain output shows the generated Splunk search.
      SplunkBuilder builder = new SplunkBuilder(this.url, this.getUserName(),
                                               lqtree.getRoot());
      SplunkQuery q = null;

      q = builder.toQuery();

      // The cast holds for databases made by buildSourceDatabase, which always creates an
      // AnnotatedSourceDatabase.
      LocalQuery lq = new LocalQuery( (AnnotatedSourceDatabase)
                                     database);
      lq.setSQLQueryString(q.toString());
      LQNode node = lqtree.getRoot();
      // A projection root builds its output relation from gq before the scan copies it; other root
      // types are used as they are.
      if (node instanceof LQProjNode) {
        ( (LQProjNode) node).buildOutputRelation(gq);
      }
      ResultSetScan op = new ResultSetScan(lq, node);
      op.setOutputRelation(node.getOutputRelation());
      gq.setExecutionTree(op);

      return StatementImpl.executeExplain(gq);

    }
    catch (Exception e) {
      // Fall back to explaining the query through a Unity connection.
      GlobalSchema gs;
      // Any failure in the direct path lands here, and the full sql, EXPLAIN prefix included, is
      // explained through Unity instead.
      gs = this.schema;

      if (uconn == null) {
                       Properties info = new Properties();
        uconn = (UnityConnection) DriverManager.getConnection(
            "jdbc:unity://virtual", info);
      }
      if (gs == null) {
        throw new SQLException("No schema defined.");
      }
      uconn.setGlobalSchema(gs);

      SourceDatabase db = this.database;
      if (db == null) {
        throw new SQLException("ERROR: No database defined.");
      }

      // Set database not to use catalog or schema
      db.setProperty("usecatalog", "false");
      // Both settings are made on this.database itself, so they stay in effect for later queries
      // on this connection.
      db.setProperty("useschema", "false");

      // The connection is registered under the database's own name so the Unity plan can reach it.
      uconn.setConnection(db.getDatabaseName(), this.connection);
      UnityStatement st = (UnityStatement) uconn.createStatement();
      return st.executeExplain(sql);
    }
  }

  public GlobalQuery parseQuery(String query) throws SQLException {
               // Null or empty input returns null instead of throwing.
               if (query == null || query.equals(""))
      return null;
    String sql = StringFunc.verifyTerminator(query);

    // Parse the user's query.
    GlobalSchema schema = getSchema();
    GlobalParser kingParser = new GlobalParser(false, true);
    // Only the parser with the second flag on is used here, and only basic optimizations are
    // applied.
    GlobalQuery gq = kingParser.parse(sql, schema);
    gq.setQueryString(sql);
    Optimizer.basicOptimization(gq);
    return gq;

  }

  /**
   * Follows the same fallback rules as executeQuery, but Unity receives fullSQLwithParam, the
   * statement text with its parameters filled in. Exceptions that are not SQLExceptions are
   * wrapped with their cause kept.
   */
  public ResultSet executePreparedQuery(GlobalQuery gq, int resultSetType,
                                        SplunkPreparedStatement stmt,
                                        String fullSQLwithParam) throws
      SQLException {
    try {

      //Execute the users query.
      SplunkExecutor exec = createExecutor(stmt.getStatementId());
      return exec.execute(gq, resultSetType, stmt, schema, this);
    }
    catch (SQLException e) {
      if (stmt.getStatus() == StatementImpl.UNITY_PROMOTED_QUERY ||
          e instanceof TranslateException) {
        throw e;
      }

      return processQueryWithUnity(fullSQLwithParam, schema, gq);
    }
    catch (Exception e) {
      throw new SQLException(e);
    }
  }

  public boolean next(long stmtId, Tuple t) throws
      SQLException {
    SplunkExecutor exec;
    // Only the map lookup holds the lock; reading rows runs outside it, so fetching from one
    // statement does not block others.
    synchronized (this) {
      exec = executors.get(stmtId);
    }
    // An unknown statement id reads as having no more rows.
    if (exec == null)
      return false;
    return exec.next(t);
  }

  public boolean get(long stmtId, int index, Tuple t) throws SQLException {
    return false;
  }

  public int getLast(long stmtId) throws SQLException {
    return 0;
  }

  public void close() throws
      SQLException {
  }

  /**
   * Closes and drops the statement's executor; an unknown id does nothing.
   */
  public synchronized void closeStatement(long stmtId) throws SQLException {
    SplunkExecutor exec = executors.get(stmtId);
    if (exec != null) {
      exec.close();
      executors.remove(stmtId);
    }
  }

  public String getUserName() {
    // properties is null until connect runs, so calling this earlier throws NullPointerException.
    return properties.getProperty("user");
  }

  public SourceDatabase getDatabase() {
    // Builds the schema on demand; a failed build returns null instead of throwing.
    if (database == null){
      try {
        buildSchema();
      } catch (Exception e) {
        return null;
      }
    }

    return database;
  }

  /**
   * Returns the global schema, building it first if needed.
   * @throws SQLException
   * @return GlobalSchema
   */
  public GlobalSchema getSchema() throws SQLException {
    // The trigger is a null database. Once one exists, the cached schema is returned without
    // contacting the server.
    if (database == null) {
      buildSchema();
    }
    return schema;
  }

  public void buildSchema() throws SQLException {
               if (UnityDriver.DEBUG) {
      System.out.println("Building schema");
    }
    // The "tables" property is a comma list of regular expressions. Without it the list is empty,
    // so no saved search or index matches and only DynamicSearch is added.
    String tableList = properties.getProperty("tables");
    List<String> tableNames;
    if (tableList == null) {
      tableNames = new ArrayList<String>(1);
    }
    else {
      // Whitespace around commas is removed, so "idx_.* , sales" gives the patterns "idx_.*" and
      // "sales".
      tableNames = Arrays.<String> asList(tableList.split("\\s*,\\s*"));
    }
    database = buildSourceDatabase(tableNames);
    if (schema == null) {
      // An existing schema object is kept, and the new database is added to it.
      schema = new GlobalSchema();
    }
    schema.addDatabase(database);
    schema.linkForeignKeysAndJoinsAll();
    // Writes the database to schemaLocation when one is set and does nothing otherwise.
    saveSchema(schemaLocation);
  }

  // Get meta data from source
  public SourceDatabase buildSourceDatabase(List<String> tables) throws
      SQLException {

    long currentTime = System.currentTimeMillis();

    String dbName = "splunk";
    SourceDatabase ret = new AnnotatedSourceDatabase(dbName, dbName, "splunk", "", "jdbc:splunk://"+url, "splunk.jdbc.SplunkDriver", '"');
    ret.setJavaDriverClassName("splunk.jdbc.SplunkDriver");
    ret.setDatabaseId(84060000);

    int numThreads = 2;
    // Two worker threads fetch table metadata at once. Each SplunkRequestThread gets ret, a table
    // name, this connection and a CSV flag.
    ExecutorService executor = Executors.newFixedThreadPool(numThreads);

    List<Pattern> tableIncludePatterns = new ArrayList<Pattern>(tables.size());
    for (String tableNamePattern:tables) {
      try {
        // A pattern that fails to compile is skipped without an error, so it matches nothing.
        tableIncludePatterns.add(Pattern.compile(tableNamePattern));
      } catch (Exception e) {
      }
    }

    SavedSearchCollection searches = service.getSavedSearches();
    for (SavedSearch search: searches.values()) {
      String tableName = search.getName();
      boolean match = false;
      // matches() requires the whole name to match, tried as is and then in upper case. For
      // example "SALES.*" matches the saved search "sales_daily" on the second try.
      for (Pattern tableNamePattern:tableIncludePatterns) {
        Matcher m = tableNamePattern.matcher(tableName);
        if (m.matches()) {
          match = true;
          break;
        }
        m = tableNamePattern.matcher(tableName.toUpperCase());
        if (m.matches()) {
          match = true;
          break;
        }
      }
      if (match) {
        SplunkRequestThread thread = new SplunkRequestThread(ret,tableName, this, false);
        executor.execute(thread);
      }
    }
    // DynamicSearch is requested whatever the patterns say; getSearchQuery treats it as a
    // free-form search.
    SplunkRequestThread thread = new SplunkRequestThread(ret,"DynamicSearch", this, false);
    executor.execute(thread);

    IndexCollection indexes = service.getIndexes();
    for (Index i:indexes.values()) {
      boolean usecsv = false;
      if (i.getName().equals("_introspection")) {
        usecsv = false;
      }
      // Index tables get an "idx_" prefix, so index "main" becomes "idx_main"; getSearchQuery
      // strips the prefix to form "search index=main".
      String tableName = "idx_" + i.getName();
      boolean match = false;
      for (Pattern tableNamePattern:tableIncludePatterns) {
        Matcher m = tableNamePattern.matcher(tableName);
        if (m.matches()) {
          match = true;
          break;
        }
        m = tableNamePattern.matcher(tableName.toUpperCase());
        if (m.matches()) {
          match = true;
          break;
        }
      }
      if (match) {
        thread = new SplunkRequestThread(ret,tableName, this, usecsv);
        executor.execute(thread);
      }
    }
    // shutdown stops new tasks, and the loop below waits until every submitted metadata request
    // has finished before ret is returned.
    executor.shutdown();
               while (!executor.isTerminated()) {
    }
    if (UnityDriver.DEBUG)
      System.out.println("Schema extraction time: " + (System.currentTimeMillis() - currentTime));
    return ret;
  }

  public void setFetchSize(int fetchSize, int resultSetType) {
  }

  public void saveSchema(String location) throws SQLException {
    // With no location nothing is written; only this connection's database is exported, not the
    // whole schema.
    if (location == null) {
      return;
    }
    try {
      File f = new File(location);
      database.exportXML(f);
    } catch (IOException e) {
                   throw new SQLException("Error while saving schema to file: " +
                                          e);
    }
  }

  public boolean loadSchema(String location) throws SQLException {

    // Needs schema to be non-null, as connect makes it. A missing file, bad XML or any other
    // exception returns false, and try-with-resources closes the stream.
    try (InputStream is = FileManager.openInputFile(location)) {
      database = schema.importSchema(is);
      schema.addDatabase(database);
      schema.linkForeignKeysAndJoinsAll();
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  public String getParam(HashMap<String, Object> parameters, String key) {
    // Returns null both for an absent key and for a null value; other values come back through
    // toString.
    Object val = parameters.get(key);
    if (val == null)
      return null;
    return val.toString();
  }

  /**
   * Get records for a request.  Chooses an export job with JSON output or a regular job with CSV output.
   * @param url String
   * @param tableName String
   * @param parameters HashMap
   * @param relation Relation
   * @param prop Properties
   * @param query SplunkQuery
   * @throws SQLException
   * @return Operator
   */
  public Operator getRecords(String url, String tableName,
                             HashMap < String, Object > parameters,
                             Relation relation, Properties prop,
                             SplunkQuery query) throws SQLException {
    // Count defaults to Integer.MAX_VALUE, so a query without a count does not force the CSV path
    // alone. A non-numeric count throws NumberFormatException out of this method.
    int count = Integer.MAX_VALUE;
    if (parameters.containsKey("count")) {
      count = Integer.parseInt(getParam(parameters, "count"));
    }

    // Use the row limit of a head command in the search, if any
    String searchString = (String) query.getParameter("search");
    int headLimit = Integer.MAX_VALUE;
    if (searchString != null && searchString.contains("head")) {
      try {
        // Reads the text after the last "head" and one more character. "search x | head 50" gives
        // 50, while "head 50 | fields a" fails to parse and leaves the limit at MAX_VALUE.
        int pos = searchString.lastIndexOf("head");
        headLimit = Integer.parseInt(searchString.substring(pos + 5));
      }
      catch (Exception e) {
      }
    }

    // connect always sets maxcsvrows, so the value exists once connected.
    int csvRowCutoff = Integer.valueOf(properties.getProperty(
        "maxcsvrows"));
               UnityDriver.debug("Maximum rows used for CSV jobs: " + csvRowCutoff);
    // With maxcsvrows 1000, a count of 500 picks CSV; no count and no head picks the JSON export;
    // a countStar parameter always picks CSV.
    if (count > csvRowCutoff &&
                               headLimit > csvRowCutoff && query.getParameter("countStar") ==
                       null) {
               // Any value of the inmemory property, even "false", selects the in-memory export.
               if (properties.getProperty("inmemory") != null) {
        UnityDriver.debug("Using export job with JSON output and in-memory mode.");
        return getRecordsExportMemory(url, tableName, parameters, relation, prop,
                                      query);
      }
      UnityDriver.debug("Using export job with JSON output.");
      return getRecordsExport(url, tableName, parameters, relation, prop, query);
    }
    UnityDriver.debug("Using regular job with CSV output.");
    return getRecordsCSV(url, tableName, parameters, relation, prop, query);
  }

  public Operator getRecordsExportMemory(String url, String tableName,
                                   HashMap < String, Object > parameters,
                                   Relation relation, Properties prop,
                                   SplunkQuery query) throws SQLException {
    InputStream exportSearch = null;
    try {
      JobArgs jobargs = new JobArgs();
      jobargs.setExecutionMode(JobArgs.ExecutionMode.BLOCKING);
      JobExportArgs exportArgs = new JobExportArgs();
      if (parameters.containsKey("count")) {
        exportArgs.put("count", parameters.get("count"));
      }
      else{
        // With no count parameter the export count is 0.
        exportArgs.put("count", 0);
      }
      exportArgs.setSearchMode(JobExportArgs.SearchMode.NORMAL);
      exportArgs.setOutputMode(JobExportArgs.OutputMode.JSON);
      String searchQuery = getSearchQuery(tableName, query, parameters);
      exportSearch = service.export(searchQuery, exportArgs);
      MultiResultsReaderJson multiResultsReader =
                      new MultiResultsReaderJson(exportSearch);
      int numAttr = 0;
      Attribute[] attr = null;
      ArrayList<Tuple> rows = new ArrayList<Tuple >();
      // The scan wraps the rows list, which is filled later, so the same operator returns all the
      // tuples added below.
      Operator op = new ArrayListScan(rows, relation);

      TreeSet<String> flds = new TreeSet<String>(); // Fields in result set.
      ArrayList<Event> events = new ArrayList<Event>();
      // Only need to calculate the list of fields once and then create relation
      for (SearchResults searchResults : multiResultsReader) {
        for (Event event : searchResults) {
          events.add(event);
          flds.addAll(event.keySet());
        }
      }
      // With no fields at all the relation is left untouched and an empty scan is returned.
      numAttr = flds.size();
      if (numAttr == 0) {
        multiResultsReader.close();
        return op; // Return now if nothing came back in the query.
      }
      // The relation's attributes are replaced by the union of field names over all events, in
      // sorted order because flds is a TreeSet.
      Relation.createRelationNoTypes(relation, flds);
      TypeValue tv = new TypeValue();
      attr = relation.getAttributes();
      // numAttr is reset from the relation, so tuples are sized to its actual attributes.
      numAttr = attr.length;
      for (int i = 0; i < events.size(); i++) {
        Event event = events.get(i);
        rows.add(buildTuple(relation, relation.getAttributes(), numAttr, event, tv));
      }
      multiResultsReader.close();
      return op;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      closeOnError(exportSearch);
      // TranslateException keeps its type, so callers can tell an unknown table from a failed
      // request.
      if (ex instanceof TranslateException) {
        throw (SQLException) ex;
      }
      throw new SQLException("Error with request.  Request URL: " + url +
                             " Error: " + ex);

    }
  }

  public Operator getRecordsExport(String url, String tableName,
                                   HashMap < String, Object > parameters,
                                   Relation relation, Properties prop,
                                   SplunkQuery query) throws SQLException {
    InputStream exportSearch = null;
    try {

      JobExportArgs exportArgs = new JobExportArgs();
      if (parameters.containsKey("count")) {
        exportArgs.put("count", parameters.get("count"));
      }
      else{
        exportArgs.put("count", 0);
      }
      exportArgs.setSearchMode(JobExportArgs.SearchMode.NORMAL);
      exportArgs.setOutputMode(JobExportArgs.OutputMode.JSON);
      // Both limits are 0, which in the Splunk search API means no event-count or time cutoff for
      // the export.
      exportArgs.setAutoFinalizeEventCount(0);
      exportArgs.setMaximumTime(0);
      String searchQuery = getSearchQuery(tableName, query, parameters);

      exportSearch = service.export(searchQuery, exportArgs);
      MultiResultsReaderJson multiResultsReader =
                      new MultiResultsReaderJson(
                              exportSearch);
      // Rows are read from the stream as the scan runs. On success the stream stays open inside
      // the reader; only the error path closes it here.
      Operator op = new SplunkScan(multiResultsReader,relation);
      op.init();
      return op;
    }
    catch (Exception ex) {
      closeOnError(exportSearch);
      if (ex instanceof TranslateException){
        throw (SQLException)ex;
      }
      throw new SQLException("Error with request.  Request URL: " + url +
                             " Error: " + ex);

    }
  }

  public static Tuple buildTuple(Relation relation, Attribute[] attr, int numAttr,
                                 Event event, TypeValue tv) throws SQLException {
    // The value array holds numAttr slots and is filled by the other overload.
    Tuple t = new Tuple(relation);
    Object[] vals = new Object[numAttr];
    t.setValues(vals);
    return buildTuple(t, attr, numAttr, event, tv);
  }

  public static Tuple buildTuple(Tuple t, Attribute[] attr, int numAttr,
                                 Event event, TypeValue tv) throws
      SQLException {
    Object[] vals = t.getValues();
    // Each value is looked up in the event by attribute name. For non-VARCHAR attributes the
    // string is parsed into tv, and the attribute takes the detected type, so types follow the
    // data row by row.
    for (int i = 0; i < numAttr; i++) {
      vals[i] = event.get(attr[i].getName());
      if (attr[i].getType() != Types.VARCHAR) {
        Attribute.getTypeByString( (String) vals[i], tv);
        vals[i] = tv.value;
        attr[i].setTypeNewType(tv.type, 10000000);
      }
    }
    t.setValues(vals);
    return t;
  }

  public Operator getRecordsCSV(String url, String tableName,
                                HashMap < String, Object > parameters,
                                Relation relation, Properties prop,
                                SplunkQuery query) throws SQLException {
    InputStream results = null;
    try {
      ArrayList<Tuple> rows = new ArrayList<Tuple >();
      Operator op = new ArrayListScan(rows, relation);
      Attribute[] attr = null;
               Job job = null;
      JobResultsArgs resultsArgs = new JobResultsArgs();
      JobArgs jobargs = new JobArgs();
      // Blocking mode makes create return only after the job has finished, so the event count
      // checked below is final.
      jobargs.setExecutionMode(JobArgs.ExecutionMode.BLOCKING);
      if (parameters.containsKey("count")) {
        resultsArgs.put("count", parameters.get("count"));
      }
      else{
        // With no count parameter the results count is 0.
        resultsArgs.put("count", 0);
      }
      resultsArgs.setOutputMode(JobResultsArgs.OutputMode.CSV);

      String searchQuery = getSearchQuery(tableName, query, parameters);
      job = service.getJobs().create(searchQuery, jobargs);
      if (job.getEventCount() == 0){
        // A relation without columns gets one VARCHAR placeholder column, so an empty result still
        // has a column to show.
        if (relation.getNumAttributes() == 0) {
          attr = new Attribute[1];
          attr[0] = new Attribute("No_Search_Results_Returned", Types.VARCHAR, 100);
          relation.setAttributes(attr);
        }
        return op;
      }
      results = job.getResults(resultsArgs);
      ResultsReaderCsv reader = new ResultsReaderCsv(results);
      // Field names come from the CSV header and set the column order of the relation.
      Collection<String> fields = reader.getFields();

      Relation.createRelationNoTypes(relation, fields);

      int numAttr = relation.getNumAttributes();
      attr = relation.getAttributes();
      TypeValue tv = new TypeValue();
      Event event;
      while ((event = reader.getNextEvent()) != null) {
        rows.add(buildTuple(relation,attr, numAttr, event, tv));
      }
      // Verify column types are proper
      Relation.verifyAttributeTypes(relation, 10000000);
      // The stream is closed only after every row has been read.
      results.close();
      return op;
    }
    catch (Exception ex) {
      closeOnError(results);
      if (UnityDriver.DEBUG) {
        System.out.println(ex);
        ex.printStackTrace();
      }

      // Here even a TranslateException from getSearchQuery is wrapped into a plain SQLException.
      throw new SQLException("Error with request.  Request URL: " + url +
                             " Error: " + ex);

    }
  }


  /** Closes the stream of a failed request, keeping the request's own error. */
  private static void closeOnError(InputStream in) {
    try {
      if (in != null) {
        in.close();
      }
    }
    catch (IOException e) {
    }
  }

  private String getSearchQuery(String tableName, SplunkQuery query,
                                HashMap < String, Object > parameters) throws
      SQLException {
    // Builds the search in this order: base search, filters, then stats, countStar or fields, then
    // sort, having and head. For example, table "idx_main" with fields "host,status" and count 10
    // gives "search index=main | fields host,status | fields - _* | head 10".
    StringBuilder searchQuery = new StringBuilder();
    if (tableName.equalsIgnoreCase("DynamicSearch")) {
      String searchq = (String)query.getParameter("search");
      if (searchq == null)
        searchQuery.append("search *");
      else {
        searchQuery.append(searchq);
      }
    } else if (tableName.startsWith("idx_")) {
      searchQuery.append("search index=" + tableName.substring(4));
    } else {
      SavedSearch savedSearch = service.getSavedSearches().get(tableName);
      if (savedSearch == null) {
        // A name that is neither DynamicSearch, an idx_ table nor a saved search stops
        // translation.
        throw new TranslateException("Table referenced: " + tableName +
                                     " is not a Splunk saved search or index name.");
      }
      searchQuery.append("search " + savedSearch.getSearch());
    }

    Object filter = parameters.get("filter");
    if (filter != null) {
      String querystr = searchQuery.toString();
      // A "stats" anywhere in the base search stops plain filters from going before the first
      // pipe.
      boolean canPushFilter = !querystr.contains("stats");
      if (filter instanceof String)
      {
        if (canPushFilter) {
           // Inserting at loc-1 puts the filter before the space that precedes the first pipe, so
           // "search a=1 | top b" with filter "c=2" becomes "search a=1 c=2 | top b".
           int loc = searchQuery.indexOf("|");
           if (loc > 0) {
              searchQuery.insert(loc-1," "+ filter);
           }
           else {
              searchQuery.append(" "+filter);
           }
        }
        else {
          searchQuery.append(" "+filter);
        }
      }
      else if (filter instanceof ArrayList) {
        ArrayList<String> filters = (ArrayList<String>) filter;
         for (String f: filters) {
           int loc = searchQuery.indexOf("|");
           // In the list form, earliest and latest time filters always go before the first pipe,
           // even when canPushFilter is false; other filters are then added at the end.
           if (!(f.contains("earliest") || f.contains("latest")) && !canPushFilter) {
             searchQuery.append(" "+f);
           }
           else {
           if (loc > 0) {
              searchQuery.insert(loc-1," "+ f);
           }
           else {
              searchQuery.append(" "+f);
           }
          }
        }
      }
    }
    String countStar = (String)query.getParameter("countStar");
    String stats = (String)query.getParameter("stats");
    // stats takes priority over countStar, and either one replaces the fields clause.
    if (stats != null) {
      searchQuery.append(" | ");
      searchQuery.append(stats);
    }

   else if (countStar != null) {
      searchQuery.append(" | stats count as " + countStar);
    }
    else {
      String fieldExpr;
      String fields = getParam(parameters, "fields");
      if (fields == null || fields.equals("*")) {
        fieldExpr = " | fields *";
      }
      else {
        // When no listed name has an underscore, internal underscore fields are dropped with
        // "fields - _*". If any name contains "_", only the plain fields clause is added.
        if (!fields.contains("_")) {
          fieldExpr = " | fields " + fields + " | fields - _*";
        }
        else {
          fieldExpr = " | fields " + fields;
        }
      }
      searchQuery.append(fieldExpr);
    }
    if (parameters.containsKey("sort")) {
      searchQuery.append(" | ");
      searchQuery.append(parameters.get("sort"));
    }
    String having = getParam(parameters, "having");
    if (having != null) {
      // having filters the aggregated rows as a trailing search command.
      searchQuery.append(" | search " + having);
    }

    if (parameters.containsKey("count")) {
      searchQuery.append(" | head " + parameters.get("count"));
    }
    // The final search text is stored on query under "full_search".
    query.setParameter("full_search", searchQuery.toString());
    if (UnityDriver.DEBUG)
      System.out.println("Splunk search query: " + searchQuery.toString());

    return searchQuery.toString();
  }

  public Properties getProperties() {
    return properties;
  }

  public synchronized GlobalCommand getCommand(long stmtId) throws SQLException {
    // Returns the parsed global query of the statement's executor, or null when that statement has
    // no executor.
    SplunkExecutor exec = executors.get(stmtId);
    if (exec == null)
      return null;
    return exec.getGlobalQuery();
  }

}
