/*
 * Runs a global query or a global update command across the source databases reachable through a
 * UnityConnection. For a query, its local queries are executed, either directly on the calling
 * thread or one thread each, and the global query is then wrapped in a UnityResultSet. For an
 * update, executeUpdate dispatches on the command type and on whether a global subquery is
 * present. It either sends SQL straight to the single target database, or first evaluates
 * subqueries through the Optimizer and a nested Evaluator and then writes their rows or
 * substituted values to the target. An Evaluator holds either a query or an update, so execute and
 * cancel need the query constructor and executeUpdate needs the update constructor.
 */
package unity.query;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.annotation.SourceView;
import unity.engine.Attribute;
import unity.generic.jdbc.Parameter;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityPreparedStatement;
import unity.jdbc.UnityResultSet;
import unity.jdbc.UnityStatement;
import unity.util.StringFunc;

/**
 * The Evaluator executes a global query or a global update command.
 */
@SuppressWarnings("unchecked")
public class Evaluator {
    /**
     * Set only by the query constructor; stays null for an evaluator built from an update command.
     */
    protected GlobalQuery globalQuery;
    /**
     * Set only by the update constructor; stays null for an evaluator built from a query.
     */
    private GlobalUpdate globalUpdate;

    /** creates an evaluator from the given global query */
    public Evaluator(GlobalQuery gq) {
	globalQuery = gq;
    }

    /** creates an evaluator from the given global update command */
    public Evaluator(GlobalUpdate gu) {
	globalUpdate = gu;
    }
    
    /**
     * Prefers the query when both are set; otherwise returns the update, which is null if neither
     * was given.
     */
    public GlobalCommand getCommand() {
	if( globalQuery != null ) {
	    return globalQuery;
	}
	return globalUpdate;
    }

    /** 
     * Executes the query.
     *
     * @return the executed resultset
     */
    public UnityResultSet execute(UnityStatement stmt, UnityConnection con, 
				  int resultSetType, 
				  int resultSetConcurrency, 
				  int start, int count) 
	throws SQLException {
	// The local queries come from the global query, so this method needs the query constructor;
	// the start and count arguments are not consulted here.
	ArrayList<LocalQuery> localQueries = globalQuery.getLocalQueries();

	// execute the list of queries in parallel
	int numQueries = localQueries.size();
	// With several local queries, each starts in its own thread and this method does not wait for
	// them; with zero, nothing runs and a result set is still built over the global query.
	if( numQueries > 1 ) {
	    executeLocalQueries( localQueries, globalQuery );
	} else if (numQueries == 1 ) {
	    // A single local query runs synchronously on the caller's thread and is the only case that
	    // receives the requested result set type and concurrency.
	    LocalQuery lqry = localQueries.get(0);
	    lqry.setResultSetType(resultSetType);
	    lqry.setResultSetConcurrency(resultSetConcurrency);
       lqry.execute(con);
	}

	// return the result set
   UnityResultSet urs = new UnityResultSet(stmt, globalQuery,
					     resultSetType);
	// The result set is built from the global query and statement, not from a local result, so it
	// can be returned while threaded local queries are still running.
	return urs;
    }

    /**
     * Executes the local query within its own thread
     */
    public static Thread executeLocalQuery(LocalQuery lq, GlobalQuery gq) {
	// The thread is started before being returned, so the caller gets an already running thread.
	QueryThread qt = new QueryThread( lq, gq );
	Thread t = new Thread(qt);
	t.start();
	return t;
    }
    
    /**
     * Executes the list of local queries in parallel
     */
    public static void executeLocalQueries(ArrayList<LocalQuery> localQueries,
					   GlobalQuery gq) {
	// One slot per local query, filled in list order; the array is not kept after the method
	// returns.
	Thread[] threads = new Thread[localQueries.size()];
	int i=0;
	// creates and starts all the threads that'll be executing the 
	// queries
	for( LocalQuery q : localQueries ) {
	    threads[i] = executeLocalQuery(q, gq);
	    // Each started thread is recorded on its local query, so the query keeps a handle to the
	    // thread executing it.
	    q.setExecutionThread(threads[i++]);
	}
    }

    /**
     * Executes an update command.
     */
    public int executeUpdate(UnityConnection conn, UnityStatement stmt) 
      throws SQLException {
      // CREATE VIEW is handled before the subquery check, so a view definition always goes through
      // the view path.
      if( globalUpdate.getType() == LQTreeConstants.CREATE_VIEW ) {  // CREATE VIEW
        return executeCreateViewMultiDB(conn, stmt);
      }
      else if( !globalUpdate.hasGlobalSubQuery() ) {
        // Without a global subquery the command targets exactly one database, and a missing target
        // is reported as an unsupported update.
        if( globalUpdate.getDatabase() == null ) {
          throw new SQLException(UnityDriver.i18n.getString("Evaluator.NoUpdate") );
        }

        // Only prepared statements flagged as carrying large binary or character values take the
        // prepared path; all others send the SQL text unchanged.
        if( stmt instanceof UnityPreparedStatement &&
           ((UnityPreparedStatement) stmt).isHasBlob() ) {
          return executePreparedStatement(conn, stmt);
        }

        // create statement
        Connection con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
        Statement st = con.createStatement();

        String sql = globalUpdate.getSqlStmt();

        //Logging text to console for Debugging
        if (UnityDriver.DEBUG) {
          System.out.println( sql );
	      }
        // Zero means no generated keys are requested, and the statement is closed after the
        // update; the other branches read the generated keys from it instead.
        int autokeys = stmt.getAutoGeneratedKeysType();
        int rowsAffected = 0;
        if( autokeys == 0 ) {
          try {
            rowsAffected = st.executeUpdate( sql );
          }
          finally {
            st.close();
          }
        }
        else {
          if ( autokeys == Statement.RETURN_GENERATED_KEYS) {
            rowsAffected = st.executeUpdate( sql, Statement.RETURN_GENERATED_KEYS );
          }
          else if ( autokeys == 2 ) {
            // Values 2 and 3 select key retrieval by column indexes and by column names, both
            // taken from the caller's statement.
            rowsAffected = st.executeUpdate( sql, stmt.getColumnIndexes() );
          }
          else if ( autokeys == 3 ) {
            rowsAffected = st.executeUpdate( sql, stmt.getColumnNames() );
          }
          // The generated keys are handed to the caller's statement so that its getGeneratedKeys
          // can return them.
          stmt.setGeneratedKeys( st.getGeneratedKeys() );
        }
        return rowsAffected;
        
      }
      else {
        // With a global subquery, the node type selects the multi-database strategy; any other
        // type ends in an unsupported-command exception.
        if( globalUpdate.getType() == LQTreeConstants.INSERT ) {  // INSERT with subquery
          return executeInsertMultiDB( conn, stmt );
        }
        if( globalUpdate.getType() == LQTreeConstants.MULTI_INSERT ) {  // INSERT with VALUES rows
          return executeInsertMulti( conn, stmt );
        }
        if( globalUpdate.getType() == LQTreeConstants.DELETE ) {  // DELETE
          return executeDeleteMultiDB( conn, stmt);
        }
        if( globalUpdate.getType() == LQTreeConstants.UPDATE ) {  // UPDATE
          return executeUpdateMultiDB( conn, stmt);
        }
        throw new SQLException(UnityDriver.i18n.getString("Evaluator.NoSupport"));
      }
    }

    /**
     * Executes a CREATE VIEW statement, possibly spread across multiple databases
     */
    private int executeCreateViewMultiDB( UnityConnection conn, UnityStatement stmt ) throws SQLException {
		    // The defining query runs first so that its result set metadata can supply the column
		    // types. Any failure here becomes an SQLException.
		    GlobalQuery gq = globalUpdate.getSubQuery();
      
        ResultSet rs;
        try {
          gq.setConnection(conn);
          rs = new Evaluator(gq).execute(stmt, conn, ResultSet.TYPE_FORWARD_ONLY,
                                         ResultSet.CONCUR_READ_ONLY, 0, Integer.MAX_VALUE);
		    }
        catch( Exception e ) {
          throw new SQLException(UnityDriver.i18n.getString("Evaluator.CreateViewError") + e);
		    }

        // The view is registered in the global schema of the connection that ran the defining
        // query.
        GlobalSchema gs = conn.getGlobalSchema();
        // The "unity" database that holds views is created on first use and persisted to
        // unity.xml beside the sources file.
        AnnotatedSourceDatabase unitydb = gs.getDB("unity");
        if( unitydb == null ) {
          unitydb = new AnnotatedSourceDatabase( "unity", "unity", "UnityJDBC", unity.jdbc.UnityDriver.getVersion(), "", "", '"');
          unitydb.setSchemaFile("unity.xml");
          gs.addDatabase(unitydb);
        }

        // The plan root of a CREATE VIEW command is a create-view node, which supplies the view
        // name and the declared column names.
        LQCreateViewNode cvn = (LQCreateViewNode)globalUpdate.getPlan().getLogicalQueryTree().getRoot();
        String viewName = cvn.getViewName();
        // A duplicate view name is rejected before any schema change, and the already opened
        // defining result is closed first.
        if( unitydb.getTable( viewName ) != null ) {
          rs.close();
          throw new SQLException("ERROR: View already exists: " + viewName );
        }

        HashMap<String, SourceField> fields = new HashMap<String, SourceField>();

        // locate the AS keyword as a whole word, not inside an identifier
        Matcher asMatcher = Pattern.compile("\\bas\\b").matcher(globalUpdate.getStatement().toLowerCase());
        // The search runs on a lowercased copy, so "AS" and "As" match too, while "class" or
        // "alias" do not.
        int idx = asMatcher.find() ? asMatcher.start() : -1;
        // The view's stored query text starts two characters past the keyword; for "create view v
        // as select a from t" the match is at index 14 and the stored text is " select a from t".
        String querystr = globalUpdate.getStatement().substring( idx+2 );

        // Declared view column names are read by position, so column i of the result takes the
        // (i-1)th declared name.
        ArrayList<GQFieldRef> viewFields = cvn.getViewFields();

        SourceView view = new SourceView( null, "unity", viewName, "", fields, querystr );
        ResultSetMetaData rsmd = rs.getMetaData();
        // JDBC columns are numbered from 1, and field positions follow the same numbering.
        for( int i=1 ; i <= rsmd.getColumnCount() ; i++ ) {
          int nullValue = rsmd.isNullable(i);
          String nullableString = "NO";
          // JDBC nullability codes map columnNoNulls to "NO", columnNullable to "YES" and
          // columnNullableUnknown (2) to an empty string.
          if (nullValue == ResultSetMetaData.columnNullable) {
            nullableString = "YES";
          } else if (nullValue > ResultSetMetaData.columnNullable) {
            nullableString = "";
          }

          String name = viewFields.get(i-1).getName();
          AnnotatedSourceField sf = new AnnotatedSourceField( null, "unity", viewName, name, rsmd.getColumnType(i),
                                                   rsmd.getColumnTypeName(i),
                                                   rsmd.getColumnDisplaySize(i),
                                                   rsmd.getScale(i),
                                                   rsmd.getPrecision(i),
                                                   rsmd.isNullable(i),
                                                   "",
                                                   null,
                                                   0, i, nullableString );
          // The field is linked both ways, added to the view and given the view as its parent
          // table.
          view.addField( sf );
          sf.setParentTable(view);
        }
        // The defining result is needed only for metadata, so it is closed before the view is
        // registered.
        rs.close();
        // The view is attached to the "unity" database and its identifiers are added to the global
        // schema, so later queries can resolve the view by name.
        view.setParentDatabase(unitydb);
        unitydb.addTable(view);
        gs.addTableIdentifiers(view);
        // Without a sources file (a virtual connection) the view is kept in memory only. An export
        // failure fails the command, though the view stays registered in the in-memory schema.
        if( gs.getSourcesURL() != null ) {
          try {
            // unity.xml is written into the same directory as the sources file, and the sources
            // file is rewritten at its own path.
            File sources = new File( unity.jdbc.UnityDriver.getURLFilePath( gs.getSourcesURL() ) );
            unitydb.exportXML( new File( sources.getParentFile(), "unity.xml" ) );
            gs.exportSources( sources.getPath() );
          }
          catch( Exception e ) {
            throw new SQLException("ERROR: Failed to update schema containing view: " + e, e);
          }
        }
        // A view definition affects no rows, so zero is returned.
        return 0;
    }

    /**
     * Execute a prepared statement
     */
    private int executePreparedStatement(UnityConnection conn, UnityStatement stmt) throws SQLException {
      Connection con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
      String sql = globalUpdate.getSqlStmt();

      // Replace our placeholder with the real deal
      sql = sql.replaceAll("'!!BLOB!!'", "?");

      // The caller's statement is a prepared statement here, because executeUpdate routes only
      // such statements to this method.
      UnityPreparedStatement ustmt = (UnityPreparedStatement) stmt;
      PreparedStatement pstmt = con.prepareStatement( sql );
      ArrayList<UnityPreparedStatement.Parameter> params = ustmt.getParameters();
      // Markers are numbered only over stream-typed parameters, so the nth stream parameter fills
      // the nth marker; for parameters [INTEGER, BLOB, CLOB], the BLOB binds at 1 and the CLOB at
      // 2.
      int count = 0;
      for( int i=0 ; i < params.size() ; i++ ) {
        UnityPreparedStatement.Parameter p = params.get(i);
        int ptype = p.getType();
        // Non-stream parameters are skipped because only the placeholder positions were turned
        // into markers.
        if( Attribute.isStreamType(ptype) ) {
          count++;
          long len = p.getLength();
          if( ptype == Types.VARBINARY ) {
            // A zero length selects the setter without a length, which reads the stream to its
            // end; otherwise the given length is passed to the driver.
            if( len == 0 ) {
              pstmt.setBinaryStream( count, (java.io.InputStream) p.getObjValue() );
            }
            else {
              pstmt.setBinaryStream( count, (java.io.InputStream) p.getObjValue(), len );
            }
          }
          else if( ptype == Types.BLOB ) {
            if( len == 0 ) {
              pstmt.setBlob( count, (java.io.InputStream) p.getObjValue() );
            }
            else {
              pstmt.setBlob( count, (java.io.InputStream) p.getObjValue(), len );
            }
          }
          else if( ptype == Types.CLOB ) {
            if( len == 0 ) {
              pstmt.setClob( count, (java.io.Reader) p.getObjValue() );
            }
            else {
              pstmt.setClob( count, (java.io.Reader) p.getObjValue(), len );
            }
          }
          else if( ptype == Types.LONGVARCHAR ) {
            if( len == 0 ) {
              pstmt.setCharacterStream( count, (java.io.Reader) p.getObjValue() );
            }
            else {
              pstmt.setCharacterStream( count, (java.io.Reader) p.getObjValue(), len );
            }
          }
        }
      }

      try {
        return pstmt.executeUpdate();
      }
      finally {
        pstmt.close();
      }
    }

    /**
     * Execute an INSERT statement that spans multiple databases based on a subquery.
     * This also handles cases where there is an INSERT with a SELECT subquery.
     */
    private int executeInsertMultiDB(UnityConnection conn, UnityStatement stmt) throws SQLException {
	    // The subquery is optimized first, and its evaluation supplies the rows that are inserted.
	    GlobalQuery gq = globalUpdate.getSubQuery();
      Optimizer opt = new Optimizer( gq, false, stmt );
      gq = opt.optimize();

	    Evaluator eval = new Evaluator(gq);
	    
	    // set the connection that we want to use for the driver
	    gq.setConnection(conn);
	    
	    // The subquery is read forward-only and read-only, and the whole row range is requested.
	    UnityResultSet resultSet = eval.execute(stmt, conn, ResultSet.TYPE_FORWARD_ONLY, 
						ResultSet.CONCUR_READ_ONLY, 0, Integer.MAX_VALUE);
	    
	    ResultSetMetaData meta = resultSet.getMetaData();
	    int numCols = meta.getColumnCount();

	    Connection con = null;
	    PreparedStatement pstmt = null;
	    int rowsAffected = 0;
	    try {
        con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
		    // Autocommit is turned off so that all inserted rows are committed together or rolled
		    // back together.
		    con.setAutoCommit(false);
		    // One marker per result column is added; with 3 columns the statement ends in " VALUES
		    // (?, ?, ?)".
		    String sql = globalUpdate.generateBaseSQL() + " VALUES (?";
        StringBuffer buf = new StringBuffer(200);
        buf.append(sql);
        for( int j=2 ; j <= numCols ; j++ ) {
          buf.append(", ?");
        }
        buf.append(")");
        pstmt = con.prepareStatement( buf.toString() );

		    // When the prepared statement's class name contains this marker, a setStatus(int)
		    // method is called on it by reflection with 1; a failure there is printed and the
		    // insert continues.
		    if( pstmt.getClass().toString().contains("Heimdall") ) {
          Class cls = pstmt.getClass();
          try {
            Method method = cls.getMethod(
                 "setStatus", new Class[] {int.class});
            method.invoke( pstmt, 1 );
          }
          catch( Exception e ){
            System.out.println( e );
          }
        }

		    // Each result row becomes one executeUpdate call, and the affected counts are summed.
		    while( resultSet.next() ) {
		      for( int j=1 ; j <= numCols ; j++ ) {
		        int type = meta.getColumnType(j);
			      Object val = resultSet.getObject(j);
			      boolean success = false; 
            // Type code 90000 skips the typed setObject attempt and goes straight to the untyped
            // one.
            if( type != 90000 ) {
              try {
                pstmt.setObject( j, val, type );
                success = true;
              }
              catch( Exception e ) {
                System.out.println("First exception: " + e );
              }
            }
            // Binding falls back from typed setObject to untyped setObject and then to setString,
            // or to a VARCHAR null. Failures are only printed, so a column that fails all three
            // attempts keeps whatever value was bound before.
            if( !success ) {
              try {
                pstmt.setObject( j, val );
                success = true;
              }
              catch( Exception e ) {
                System.out.println("Second exception: " + e );
              }
            }
            if( !success ) {
              try {
                if( val != null ) {
                  pstmt.setString( j, val.toString() );
                }
                else {
                  pstmt.setNull( j, Types.VARCHAR );
                }
                success = true;
              }
              catch( Exception e ) {
                System.out.println("Third exception: " + e );
              }
            }
		      }
          rowsAffected += pstmt.executeUpdate();
        }
	      // The commit happens only after every row has been inserted; any SQLException rolls back
	      // and is rethrown with the original's text as its message.
	      con.commit();
      } catch( SQLException ex ) {
        if( con != null ) {
          con.rollback();
        }
        throw new SQLException( ex.toString() );
	    } finally {
        if( con != null ) {
          // Autocommit is set back to true whatever its earlier value, and the prepared statement
          // and subquery result are closed even on failure.
          con.setAutoCommit(true);
        }
        if( pstmt != null ) {
          pstmt.close();
        }
        resultSet.close();
	    }
	    return rowsAffected;
    }

    /**
     * Execute an INSERT statement that spans multiple databases based on multiple VALUES
     * clauses.
     */
    private int executeInsertMulti(UnityConnection conn, UnityStatement stmt) throws SQLException {
	    Connection con = null;
	    PreparedStatement pstmt = null;
	    int rowsAffected = 0;
	    try {
        con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
		    con.setAutoCommit(false);
		    String sql = globalUpdate.generateBaseSQL() + " VALUES (?";
        StringBuffer buf = new StringBuffer(200);
        buf.append(sql);
        // The plan root of a multi-row insert is an insert node, which holds the target column
        // list, the row values and the column types.
        LQInsertNode insNode = (LQInsertNode)globalUpdate.getPlan().getLogicalQueryTree().getRoot();
        // The marker count comes from the declared insert columns, so each VALUES row is read for
        // exactly that many entries.
        int numCols = insNode.getInsertFields().size();
        for( int j=2 ; j <= numCols ; j++ ) {
          buf.append(", ?");
        }
        buf.append(")");
        pstmt = con.prepareStatement( buf.toString() );

		    if( pstmt.getClass().toString().contains("Heimdall") ) {
          Class cls = pstmt.getClass();
          try {
            Method method = cls.getMethod(
                 "setStatus", new Class[] {int.class});
            method.invoke( pstmt, 1 );
          }
          catch( Exception e ){
            System.out.println( e );
          }
        }
        // Each VALUES row is bound and executed separately, all inside one transaction.
        ArrayList<ArrayList<Object>> insRows = insNode.getInsertRows();
        for( ArrayList<Object> r : insRows ) {
		      for( int j=1 ; j <= numCols ; j++ ) {
            LQExprNode en = (LQExprNode)r.get(j-1);
            // NULL binds SQL NULL and a '?' its bound value.
            Object val = en.getType() == LQTreeConstants.NULL ? null : Parameter.retrieveParameterValue(en.getContent());
            // A string value has its quotes removed and doubled quotes collapsed, so 'O''Brien'
            // binds as O'Brien.
            if( val != null && (val instanceof String) ) {
              val = StringFunc.removeQuotes(val.toString());
              val = val.toString().replaceAll("''", "'");
            }
System.out.println(val);
            int type = insNode.getFieldType(j-1);
			      boolean success = false; 
            // The column type recorded by the insert node drives the typed attempt; the fallback
            // order matches the subquery insert above.
            if( type != 90000 ) {
              try {
                pstmt.setObject( j, val, type );
                success = true;
              }
              catch( Exception e ) {
                System.out.println("First exception: " + e );
              }
            }
            if( !success ) {
              try {
                pstmt.setObject( j, val );
                success = true;
              }
              catch( Exception e ) {
                System.out.println("Second exception: " + e );
              }
            }
            if( !success ) {
              try {
                if( val != null ) {
                  pstmt.setString( j, val.toString() );
                }
                else {
                  pstmt.setNull( j, Types.VARCHAR );
                }
                success = true;
              }
              catch( Exception e ) {
                System.out.println("Third exception: " + e );
              }
            }
            // The last attempt handles only DECIMAL columns, binding the value parsed as a
            // BigDecimal from its text.
            if( !success ) {
              try {
                System.out.println( val.toString() );
                if( val != null && type==Types.DECIMAL ) {
                  pstmt.setBigDecimal( j, new BigDecimal(val.toString()) );
                }
                success = true;
              }
              catch( Exception e ) {
                System.out.println("Third exception: " + e );
              }
            }
		      }
          // Each VALUES row adds its own update count to the total.
          rowsAffected += pstmt.executeUpdate();
        }
	      con.commit();
      } catch( SQLException ex ) {
        if( con != null ) {
          con.rollback();
        }
        throw new SQLException( ex.toString() );
	    } finally {
        if( con != null ) {
          con.setAutoCommit(true);
        }
        if( pstmt != null ) {
          pstmt.close();
        }
	    }
	    return rowsAffected;
    }
    
    /**
     * Evaluates a subquery and renders the first column of its rows as a parenthesized SQL list
     * for substitution into an update or delete.
     */
    private String getSubqueryResults(GlobalQuery gq, UnityConnection conn, 
      UnityStatement stmt) throws SQLException {
	    Optimizer opt = new Optimizer( gq, false, stmt );
      gq = opt.optimize();
      
	    Evaluator eval = new Evaluator(gq);
	    
	    // set the connection that we want to use for the driver
	    gq.setConnection(conn);
	    
	    UnityResultSet resultSet = eval.execute(stmt, conn, 
        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 
        0, Integer.MAX_VALUE);

      // Now assemble the results into a comma-separated string
      StringBuffer buf = new StringBuffer(20000);
      buf.append("(");
      // The first value is written without a separator and each later one after ", ", so rows 1,
      // 2, 3 yield "(1, 2, 3)" and an empty result yields "()".
      if( resultSet.next() ) {
        Object obj = resultSet.getObject( 1 );
        buf.append(StringFunc.formatSQLValue( obj ));    
      }
      // Only column 1 of each row is read, and each value is formatted as a SQL literal by
      // StringFunc.formatSQLValue.
      while( resultSet.next() ) {
        buf.append(", ");
        Object obj = resultSet.getObject( 1 );
        buf.append(StringFunc.formatSQLValue( obj ));
      }
      buf.append(')');
      resultSet.close();
      return buf.toString();
    }

    /**
     * Executes a DELETE command running against multiple databases. Subquery results
     * are substituted into the command before it is run on the target database.
     */
    private int executeDeleteMultiDB(UnityConnection conn, UnityStatement stmt) throws SQLException {
      Connection con = null;
	    int rowsAffected = 0;
      try {
        // Every subquery is evaluated before the command is rewritten, and results[i] holds the
        // list text for subquery i.
        ArrayList<GlobalQuery> gqs = globalUpdate.getSubQueries();
        String[] results = new String[gqs.size()];
        for( int i=0 ; i < gqs.size() ; i++ ) {
          results[i] = getSubqueryResults( gqs.get(i), conn, stmt );
        }
        // The results must be substituted before generateSQL is called, since the generated text
        // is taken from the rewritten command.
        globalUpdate.substituteResults( results );
        
        // Run the rewritten command on the target database.
        String sql = globalUpdate.generateSQL();
        if( UnityDriver.DEBUG ) {
          System.out.println("Executing: " + sql );
        }
        // The rewritten DELETE runs once on the target database, and the statement is closed by
        // try-with-resources.
        con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
        try( Statement st = con.createStatement() ) {
          rowsAffected += st.executeUpdate(sql);
        }
        return rowsAffected;
      } catch( SQLException ex ) {
        // Failures are rethrown as a new SQLException carrying only the original's text.
        throw new SQLException( ex.toString() );
      }
      
    }
    
    /**
     * Executes an UPDATE command that involves multiple databases, but which needs to be
     * executed (at least in part) against the unityJDBC driver using subqueries.
     */
    private int executeUpdateMultiDB(UnityConnection conn, UnityStatement stmt) 
      throws SQLException {

      // The plan root of an UPDATE is an update node; a single-table update substitutes subquery
      // values into the SQL, while a multi-table update runs row by row.
      LQUpdateNode upn = (LQUpdateNode) 
        globalUpdate.getPlan().getLogicalQueryTree().getRoot();
      if( !upn.isMultiTable() ) {
        return executeUpdateMultiDBSingleTable( conn, stmt );
      }
      return executeUpdateMultiDBMultiTable( conn, stmt );
    }

    /**
     * Follows the same substitute-then-run order as the DELETE path against the single target
     * database.
     */
    private int executeUpdateMultiDBSingleTable( UnityConnection conn, UnityStatement stmt ) throws SQLException {
      Connection con = null;
	    int rowsAffected = 0;
      try {
        ArrayList<GlobalQuery> gqs = globalUpdate.getSubQueries();
        String[] results = new String[gqs.size()];
        for( int i=0 ; i < gqs.size() ; i++ ) {
          results[i] = this.getSubqueryResults( gqs.get(i), conn, stmt );
        }
        globalUpdate.substituteResults( results );
        
        // Run the rewritten command on the target database.
        String sql = globalUpdate.generateSQL();
        if( UnityDriver.DEBUG ) {
          System.out.println("Executing: " + sql );
        }
        con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
        try( Statement st = con.createStatement() ) {
          rowsAffected += st.executeUpdate(sql);
        }
        return rowsAffected;
      } catch( SQLException ex ) {
        // A rollback is attempted only when the target connection has autocommit off; otherwise
        // nothing is undone.
        if( con != null && !con.getAutoCommit() ) {
          con.rollback();
        }
        throw new SQLException( ex.toString() );
	    }
    }

    /**
     * Evaluates one subquery whose leading columns are primary-key values and whose remaining
     * columns are new field values, then updates the target one row at a time.
     */
    private int executeUpdateMultiDBMultiTable( UnityConnection conn, UnityStatement stmt )  throws SQLException {
        
      GlobalQuery gq = globalUpdate.getSubQuery();
      Optimizer opt = new Optimizer( gq, false, stmt );
      gq = opt.optimize();

	    Evaluator eval = new Evaluator(gq);
	    
	    // set the connection that we want to use for the driver
	    gq.setConnection(conn);
      gq.setQueryString( gq.getQueryString() );

	    UnityResultSet resultSet = eval.execute(stmt, conn, 
        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 
        0, Integer.MAX_VALUE);

	    ResultSetMetaData meta = resultSet.getMetaData();
	    // The column count decides how many columns become SET assignments after the primary-key
	    // columns.
	    int numCols = meta.getColumnCount();

      LQUpdateNode un = (LQUpdateNode)
        globalUpdate.getPlan().getLogicalQueryTree().getRoot();

	    Connection con = null;
	    PreparedStatement st = null;
	    int rowsAffected = 0;
	    try {
        con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
		    con.setAutoCommit(false);
		    String sql = globalUpdate.generateBaseSQL();
        // pkf is the number of leading key columns in each subquery row.
        int pkf = un.getPKFields();
        StringBuffer buf = new StringBuffer(200);
        buf.append(sql);
        // SET assignments come from the columns after the keys; with pkf=1 and 3 columns, fields 0
        // and 1 give "f0= ?, f1= ?".
        for( int j=pkf+1 ; j <= numCols ; j++ ) {
          if( j != pkf+1 ) {
            buf.append(", ");
          }
          buf.append(un.getField(j-1-pkf) + "= ?");
        }
        buf.append(" WHERE ");
        // The key columns form an AND-joined WHERE clause, so pkf=1 gives " WHERE k0= ?".
        for( int j=1 ; j <= pkf ; j++ ) {
          if( j != 1 ) {
            buf.append(" AND ");
          }
          buf.append(un.getPKField(j-1) + "= ?");
        }
        if( UnityDriver.DEBUG ) {
          System.out.println("Executing: " + buf.toString() );
        }
        st = con.prepareStatement( buf.toString() );
        // Each subquery row updates the target once, and the affected counts are summed.
        while( resultSet.next() ) {
          int fld = 1;
          for( int j=un.getPKFields()+1 ; j <= numCols ; j++ ) {
            Object obj = resultSet.getObject( j );
            st.setObject( fld++, obj );
          }
          // The key values are bound after the SET values so that they line up with the WHERE
          // markers; with pkf=1 and 3 columns, columns 2 and 3 bind markers 1 and 2 and column 1
          // binds marker 3.
          for( int j=1 ; j <= un.getPKFields() ; j++ ) {
            Object obj = resultSet.getObject( j );
            st.setObject( fld++, obj );
          }
          rowsAffected += st.executeUpdate();
        }
	      // All row updates commit together; any SQLException rolls back every one of them.
	      con.commit();
      } catch( SQLException ex ) {
        if( con != null ) {
          con.rollback();
        }
        throw new SQLException( ex.toString() );
	    } finally {
        if( con != null ) {
          con.setAutoCommit(true);
        }
        if( st != null ) {
          st.close();
        }
        // The subquery result is closed even when an update fails.
        resultSet.close();
	    }
	    return rowsAffected;            
    }

    /**
     * Cancels all local queries of the global query.
     */
    public void cancel() {
	  System.out.println("Canceling local queries");
	  // Requires the query constructor; each local query is asked to cancel in list order.
	  ArrayList<LocalQuery> localQueries = globalQuery.getLocalQueries();
	  for( LocalQuery q : localQueries ) {
	    q.cancel();
	  }
	  System.out.println("Queries cancelled");
    }
}
