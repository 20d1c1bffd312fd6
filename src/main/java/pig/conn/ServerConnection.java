package pig.conn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import pig.jdbc.PigResultSet;
import pig.jdbc.PigStatement;
import pig.query.PigBuilder;
import pig.query.PigQuery;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.CachedTableData;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityStatement;
import unity.parser.GlobalParser;
import unity.query.GlobalQuery;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQTree;
import unity.query.LQTreeConstants;
import unity.query.Optimizer;
import unity.util.Convert;

/**
 * Bridges a SQL query to Apache Pig. Queries that PigBuilder cannot translate fall back to the
 * Unity engine, and Pig results are read back line by line from the files in the query's output
 * directory.
 */
public class ServerConnection implements IServerConnection {

    private boolean resultSetComplete;
    private String userName;
    private Properties properties;
    private PigQuery pigQuery;
    private Relation relation;
    private UnityConnection uconn = null;

    private SourceDatabase database;
    private GlobalSchema schema;
    private String validation;
    private String schemaLocation;

    private FileSystem fileSystem;

    //Streams to result files
    private boolean dataComplete;
    /**
     * The current result file stream. It is null once every file has been consumed, which
     * getNextFile uses to detect the end of the data.
     */
    private FSDataInputStream is;
    private BufferedReader br;
    /**
     * Listing of the output directory for the last executed query. fileLoc is the index of the
     * next entry to examine.
     */
    private FileStatus[] files;
    private int fileLoc;

    public ServerConnection() {
    }

    /**
     * The property values are read as Strings. A non-String "schema" or "validation" value fails
     * the cast and surfaces as an SQLException.
     */
    public void connect(Properties properties) throws SQLException {
        try {
            this.properties = properties;
            schema = new GlobalSchema();

            //Rebuild the schema, if requested
            Object o = this.properties.get("rebuildschema");
            schemaLocation = (String) this.properties.get("schema");

            // A rebuild happens before validation is considered, so with "strict" an existing
            // schema is still loaded on top of the freshly built one.
            if (o != null && o.toString().equalsIgnoreCase("true")) {
                //Build the schema
                buildSchema();

                //Save the schema
                saveSchema(schemaLocation);
            }

            //Load the existing schema
            o = this.properties.get("validation");
            validation = (String) o;

            // With no validation property the schema is neither loaded nor built here. It is built
            // lazily by getDatabase or getSchema on first use.
            if (o != null) {
                if (o.toString().equalsIgnoreCase("strict")) {
                    //In strict validation, we have to have a schema, either loaded from the
                    //location or newly built.
                    if (!loadSchema(schemaLocation)) {
                        // A strict connection must end up with a schema, so a failed load always
                        // falls through to building one.
                        buildSchema();
                        saveSchema(schemaLocation);
                    }
                } else if (o.toString().equalsIgnoreCase("flex")) {
                    //Flexible does not require a schema, but tries to load a schema if possible.
                    loadSchema(schemaLocation);
                } else {
                    //No schema needed for NONE.
                }
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public void saveSchema(String schemaLoc) throws SQLException {
        //Saving the schema is not supported.
    }

    /**
     * Returns true only if the location yielded a database. This also replaces any database set by
     * an earlier build.
     */
    public boolean loadSchema(String schemaLoc) {
        database = schema.loadDatabaseIntoSchema(schemaLoc);
        if (database == null) {
            return false;
        }
        return true;
    }

    public ResultSet getMoreResults(int maxResults, Statement stmt) throws SQLException {
        return null;
    }

    /**
     * The Unity connection is created once and reused. The schema lookup from the connection
     * applies only on that first creation when no schema was passed.
     */
    private ResultSet processPigWithUnity(String query, GlobalSchema gs) throws SQLException {
        System.out.println("Processing query in UnityJDBC not handled by Apache Pig.");

        if (uconn == null) {
            //Process the query in the Unity Driver
            try {
                // Loading the class makes UnityDriver register itself, which DriverManager needs
                // before the virtual URL can be resolved.
                java.lang.Class.forName("unity.jdbc.UnityDriver");
            } catch (ClassNotFoundException c) {
                throw new SQLException(c);
            }

            Properties p = new Properties();
            uconn = (UnityConnection) DriverManager.getConnection("jdbc:unity://virtual", p);
            if (gs == null) {
                gs = uconn.getGlobalSchema();
            }
        }
        uconn.setGlobalSchema(gs);
        UnityStatement stmt = (UnityStatement) uconn.createStatement();

        //Run the query
        return stmt.executeQuery(query);
    }

    public synchronized ResultSet executeQuery(String queryStr, int cursorType, PigStatement stmt)
            throws SQLException {

        // Any failure below, including ones from Pig execution, is logged and rethrown wrapped as
        // an SQLException.
        try {
            //Answer "SELECT 1" test queries directly with a single row.
            if (queryStr.equals("SELECT 1")) {
                // The test query "SELECT 1" gets a fixed one-row, one-column INT result and never
                // reaches the parser.
                ArrayList numRow = new ArrayList(1);
                numRow.add(Integer.valueOf(1));
                ArrayList rows = new ArrayList();
                rows.add(numRow);
                ArrayList fields = new ArrayList(1);
                fields.add(new SourceField(null, null, null, "Field1", Types.INTEGER,
                        "INT", 4,
                        0, 0, 0, "", null, 0, 1, "YES"));
                return new LocalResultSet(rows, new String[]{"Field1"}, fields);
            }

            System.out.println("QUERY: " + queryStr);
            // The trailing semicolon is appended before parsing, and the fallback path receives
            // this terminated form.
            String query = queryStr + ";";
            GlobalParser parser = new GlobalParser(false, true);
            GlobalQuery gq = parser.parse(query, schema);

            System.out.println("Logical query tree: \n");

            LQTree tree = gq.getLogicalQueryTree();
            // Pig sorts before the projections, which may drop the columns of the ORDER BY.
            LQNode order = tree.getRoot().findNodeType(LQTreeConstants.ORDERBY);
            if (order != null) {
                new Optimizer(gq, false, null).pushDownOrder((LQOrderByNode) order, order.getChild(0), tree);
            }
            tree.print();

            PigBuilder builder = new PigBuilder(tree.getRoot());
            pigQuery = null;
            try {
                // A query the builder cannot express for Pig is run by Unity instead of failing,
                // so execution is never attempted on a null pigQuery.
                pigQuery = builder.buildQuery();
            } catch (Exception e) {
                System.out.println(e);
                //Run the query in regular Unity
                return processPigWithUnity(query, schema);
            }
            pigQuery.setProperties(properties);
            stmt.setQuery(pigQuery);

            System.out.println(pigQuery.toString());

            System.out.println("Executing query...");
            pigQuery.execute();

            //Clear the result information
            fileLoc = 0;
            dataComplete = false;

            //Get the streams for this query
            try {
                // The result is read from the file system Pig wrote it to.
                Configuration conf = new Configuration();
                for (String key : properties.stringPropertyNames()) {
                    conf.set(key, properties.getProperty(key));
                }
                fileSystem = FileSystem.get(conf);
                Path p = new Path(pigQuery.getOutputPath());
                files = fileSystem.listStatus(p);
                // This opens the first data file, or marks the data complete if the directory
                // holds none.
                getNextFile();
            } catch (IOException ex) {
                throw new SQLException(ex);
            }

            //Use the output relation of the logical tree's root
            relation = tree.getRoot().getOutputRelation();

            //Read the result, so that the next query on this connection does not disturb it
            ArrayList<Tuple> rows = new ArrayList<Tuple>();
            Tuple tup = new Tuple(relation);
            while (readRow(tup)) {
                rows.add(tup);
                tup = new Tuple(relation);
            }
            TableData data = new CachedTableData(rows);

            return new PigResultSet(data,
                    relation,
                    cursorType,
                    stmt);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        }
    }

    /**
     * rowId is ignored because rows are read sequentially from the output files. Scrolling back is
     * not supported by this source.
     */
    public boolean next(long rowId, Tuple tup) throws SQLException {
        if (resultSetComplete) {
            return false;
        }

        try {
            return readRow(tup);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public boolean get(int bufId, int rowId, Tuple tup) throws SQLException {
        return false;
    }

    public int getLast(int rowId) throws SQLException {
        return 0;
    }

    public void setFetchSize(int rowFetch, int rowId) {
    }

    public void close() throws SQLException {
        try {
            if (br != null) {
                br.close();
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        if (uconn != null) {
            uconn.close();
        }
        // No Pig query was built after a "SELECT 1" or a Unity fallback.
        if (pigQuery != null) {
            pigQuery.close();
        }
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Both accessors build the schema on demand when nothing has been loaded.
     */
    public SourceDatabase getDatabase() {
        if (database == null) {
            buildSchema();
        }
        return database;
    }

    public GlobalSchema getSchema() {
        if (database == null) {
            buildSchema();
        }
        return schema;
    }

    public void buildSchema() {
        //Build this source database and add to server
        System.out.println("Building schema");
        database = buildSourceDatabase();
        schema.addDatabase(database);

        // For flex validation, every build attempts a save. Errors are swallowed so a failed save
        // never stops the connection.
        if (validation != null && validation.equalsIgnoreCase("flex")) {
            //If flexible, always store the built schema.
            try {
                saveSchema(schemaLocation);
            } catch (Exception e) {
                //Suppress error
            }
        }
    }

    public SourceDatabase buildSourceDatabase() {
        return null;
    }

    /**
     * Skips directories and the _SUCCESS marker Hadoop writes into job output folders. Only part
     * files are treated as result data.
     */
    private void getNextFile() throws IOException {
        if (br != null) {
            br.close();
        }
        is = null;
        while (files != null && fileLoc < files.length) {
            FileStatus f = files[fileLoc++];
            if (!f.isDir() && !f.getPath().toString().contains("_SUCCESS")) {
                //The next stream is for this file
                is = fileSystem.open(f.getPath());
                br = new BufferedReader(new InputStreamReader(is));
                return;
            }
        }

        //If there is no stream next, then the results are complete
        if (is == null) {
            dataComplete = true;
        }
    }

    private boolean readRow(Tuple tup) throws Exception {
        // Loops over empty or exhausted files until a line is found or no file remains. A row is
        // therefore never lost at a file boundary.
        while (!dataComplete) {
            String line = br.readLine();
            if (line == null) {
                //Move on to the next file
                getNextFile();
                if (is == null) {
                    dataComplete = true;
                }
                //We could have just hit the end of the stream, logically now we have finished.
                continue;
            } else {
                //Read value from file
                String[] tokens = line.split("\t", -1);
                //Convert the values to Objects, so they can used by the UnityJDBC Tuple
                Object[] values = new Object[relation.getNumAttributes()];
                // Only the first getNumAttributes tokens are used, so extra fields on a line are
                // ignored. An empty field is NULL.
                for (int i = 0; i < relation.getNumAttributes(); i++) {
                    values[i] = Convert.convertStringToObject(tokens[i].isEmpty() ? null : tokens[i],
                            relation.getAttributeType(i),
                            "yyyy-MM-dd",
                            "HH:mm:ss",
                            "yyyy-MM-dd HH:mm:ss");
                }

                //Set the values in the Tuple and return
                tup.setValues(values);
                return true;
            }
        }

        //No more rows
        return false;
    }

    /**
     * Returns an empty string rather than null when no Pig query has been built.
     */
    public String getOutputPath() {
        if (pigQuery != null) {
            return pigQuery.getOutputPath();
        }
        return "";
    }
}
