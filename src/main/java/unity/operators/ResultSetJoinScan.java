package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityDriver;
import unity.query.GQFieldRef;
import unity.query.GlobalQuery;
import unity.query.LQCondNode;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQSubQueryNode;
import unity.query.LQTreeConstants;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.util.StringFunc;

/**
 * ResultSetJoinScan implements the join operator for the unity project.
 * Rather than do the join locally, it pushes the join down to the remote databases.
 * Writes every row of the smaller relation into a UNION ALL subquery in the FROM
 * clause of the larger relation's query, so that the remote database does the join
 * (inner or outer). It should be faster than doing the join locally if the smaller
 * relation is much smaller than the larger one.
 * <p>
 * Use this class rather than a locally-executing join operator if the optimizer
 * determines that one relation is much smaller, and the selective factor is small.
 * This should push the join filtering effect down to the remote
 * database or system.
 */

public class ResultSetJoinScan extends ResultSetScan {

  private static final long serialVersionUID = 1;

  /**
   * The original global query.
   */
  protected GlobalQuery globalQuery;

  /**
   * The join node to which this scan operator corresponds.
   */
  protected LQJoinNode joinNode;

  /**
   * The root node of the left side of the join.
   * This node is part of the globalQuery's hierarchy, but it is
   * needed in addition to the join node so that the query's operator tree can be built.
   * Not all of the successor nodes may be included in the scan.
   */
  protected LQNode originalLeftProjNode;

  protected Relation leftRelation;

  protected Relation rightRelation;

  /**
   * Count of values in the IN clause in the modified SQL query.
   */
  protected int numValues;

  /**
   * Constructor
   *
   * @param globalQuery the original global query.
   * @param lq          the local query to execute.
   * @param queryNode   the lqnode at which the query should be executed.
   * @param children    an array of operations that the query tree rooted
   *                    at node depends on.  The children must have the correct output
   *                    schema.  They appear in order (left-to-right) in the array.
   * @throws SQLException if there was a problem building the output schema
   */
  public ResultSetJoinScan(GlobalQuery globalQuery, LocalQuery lq, LQNode queryNode,
                           Operator[] children)
      throws SQLException {
    super(lq, queryNode);
    input = children; /* in case the optimizer needs to remove these children */
    // The SQL query cannot run until init has substituted the values from the smaller relation;
    // init clears this flag just before executing.
    delayedExecution = true;
    this.globalQuery = globalQuery;

    // Determine the first join that is in this local query.

    boolean outputRelationBuilt = false;
    LQNode leftProjNode;
    LQNode rightProjNode;
    if (queryNode instanceof LQProjNode) {
      // Set the output relation for the projection node; it should equal
      // the output relation of the new table that will be created.
      outputRelation = ((LQProjNode) queryNode).buildOutputRelation(globalQuery);
      outputRelationBuilt = true;
      // Only the first join below the projection is pushed down.
      ArrayList<LQNode> joinNodes = queryNode.getJoinNodes();
      if (joinNodes != null)
        joinNode = (LQJoinNode) joinNodes.get(0);

    } else if (queryNode instanceof LQJoinNode) {
      joinNode = (LQJoinNode) queryNode;
    }

    /* Find the left proj node. Could be proj, subquery node, reference node, etc. */
    leftProjNode = joinNode.getChild(0);
    // Descends through first children until a projection or subquery node is found; any other node
    // types in between are passed over.
    while (leftProjNode != null && !(leftProjNode instanceof LQProjNode)
           && !(leftProjNode instanceof LQSubQueryNode)) {
      leftProjNode = leftProjNode.getChild(0);
    }

    if (leftProjNode != null) {
      if (leftProjNode instanceof LQProjNode) {
        leftRelation = ((LQProjNode) leftProjNode).buildOutputRelation(globalQuery);

      } else {

        // For a subquery node, the referenced node supplies the relation and becomes the root of
        // the left operator tree.
        leftProjNode = (LQNode) leftProjNode.getReference();
        if (leftProjNode instanceof LQProjNode) {
          leftRelation = ((LQProjNode) leftProjNode).buildOutputRelation(globalQuery);
        } else {
          leftRelation =
              ((LQSubQueryNode) leftProjNode).buildOutputRelation(globalQuery, null);
        }
      }
      // init builds and runs the left operator tree from this node.
      originalLeftProjNode = leftProjNode;
    }

    /* Find the right proj node */
    rightProjNode = joinNode.getChild(1);
    // The right side is found by the same walk, but a subquery node here supplies its relation
    // directly, without following its reference.
    while (rightProjNode != null && !(rightProjNode instanceof LQProjNode)
           && !(rightProjNode instanceof LQSubQueryNode)) {
      rightProjNode = rightProjNode.getChild(0);
    }

    if (rightProjNode != null) {
      if (rightProjNode instanceof LQProjNode) {
        rightRelation = ((LQProjNode) rightProjNode).buildOutputRelation(globalQuery);
      } else
        rightRelation =
            ((LQSubQueryNode) rightProjNode).buildOutputRelation(globalQuery, null);
    }
    // When the relation is built here, the output columns are the right relation's followed by the
    // left relation's.
    if (!outputRelationBuilt) {
      outputRelation = new Relation();
      outputRelation.mergeRelation(rightRelation);
      outputRelation.mergeRelation(leftRelation);
    }
  }

  /**
   * Executes the query.
   */
  public void init() throws SQLException {
    Operator op;

    // Build an operator tree rooted at the leftProjNode and prepare it.
    // The operator tree may just be the ProjNode operator, but it could
    // be a more complicated set of operators.

    ArrayList<LQNode> localQueryRootNodes = new ArrayList<LQNode>(1);
    localQueryRootNodes.add(originalLeftProjNode);
    // Only the left side is executed locally; its rows become the value list for the remote query.
    op = Optimizer.buildExecTree(originalLeftProjNode,
        globalQuery.getLocalQueries(),
        localQueryRootNodes, globalQuery, subquery);

    // A plain result set scan is executed here and handed its result set, so that op.init can read
    // it.
    if (op instanceof unity.operators.ResultSetScan) {
      // Execute the query by for the left branch of the tree and
      // get the result set
      LocalQuery lq = ((ResultSetScan) op).getQuery();
      lq.execute(globalQuery.getConnection());
      ((ResultSetScan) op).setResultSet(lq.getResultSet());
    }

    op.init();

    /* Loop through the records and create a value list. Compose new SQL sql statement */
    String valueString;
    numValues = 0;
    // Join type 302 uses an IN value list; other join types use a FROM value list
    if (joinNode.getJoinType() == LQTreeConstants.DISTRIBUTEDJOIN)
      valueString = buildValueString(op);
    else
      valueString = buildFromValueString(op);
    // Keeps the debug output to at most 1000 characters of the value list.
    int maxLength = valueString.length() < 1000 ? valueString.length() : 1000;
    UnityDriver.debug("Values retrieved from smaller relation in distributed join: "
                      + valueString.substring(0, maxLength));

    // No left rows leave the IN list empty, so an empty result is returned and no remote query is
    // sent.
    if (numValues == 0 && joinNode.getJoinType() == LQTreeConstants.DISTRIBUTEDJOIN) {
      ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>();

      rs = new LocalResultSet(data, null, null);
    } else {
      // Execute the query
      query.setSQLQueryString(sqlQueryString);
      // Cleared before executing so the query runs now, with the substituted SQL.
      delayedExecution = false;
      query.execute(globalQuery.getConnection());

      // Get the resultset for rs in the superclass (ResultSetScan)
      rs = query.getResultSet();

      // Get the result set metadata
      try {
        metadata = rs.getMetaData();
        numCols = metadata.getColumnCount();
      } catch (Exception e) {
        throw new SQLException(UnityDriver.i18n.getString("ResultSetScan.ErrorInit") + e);
      }
    }
  }

  /**
   * Builds the values of the smaller relation as a FROM clause for the SQL query
   * for a sideways evaluation.  The values are combined as SELECT statements joined
   * by UNION ALL.
   *
   * @param input data from the smaller relation that has been retrieved and must be included
   *              in the from clause for evaluation.
   * @return the value string inserted into the query
   */
  protected String buildFromValueString(Operator input)
      throws SQLException {
    Tuple t;  // used as a place holder for input
    String valuesList;

    // Hashtable that maps from join field value to the original tuple.
    // This hashtable eliminates duplicate join field values. The same
    // tuple could appear for more than one join field value.
    // The data is the original tuple.
    HashMap<Object, ArrayList<Tuple>> buffer = new HashMap<Object, ArrayList<Tuple>>();
    ArrayList<Tuple> tuples;

    /* Determine the left vs. right vars */
    ArrayList<GQFieldRef> leftFields = new ArrayList<GQFieldRef>(1),
        rightFields = new ArrayList<GQFieldRef>(1);

    /* Initialize and get the join attributes to use for the IN clause in the query */
    numValues = 0;
    LQCondNode.getJoinFields(joinNode.getCondition(),
        leftFields, rightFields,
        leftRelation, rightRelation);

    Tuple t2;

    // Build the tuple used to read the input
    Relation r = input.getOutputRelation();
    t = new Tuple(r);

    StringBuilder buf = new StringBuilder();
    int idx;
    // With this flag set, the values are emitted as SELECT lists joined by UNION ALL rather than
    // as a VALUES list.
    boolean mysql = true;
    if (!mysql) {
      buf.append("* FROM (VALUES( ");

      GQFieldRef leftJoinFieldRef;
      Object obj;

      boolean first = true;

      // Loop through the left result set and extract the join field and the
      // tuple and add to the hashtable.
      leftJoinFieldRef = leftFields.get(0);
      idx = leftRelation.getAttributeIndex(leftJoinFieldRef);
      while (input.next(t)) {
        // Get the join field value
        obj = t.getObject(idx);

        // See if the join field value is already in the hash table.
        // If so, get the list
        // If not, create a new list.
        tuples = buffer.get(obj);
        if (tuples == null) {
          tuples = new ArrayList<Tuple>(1);
          if (!first)
            buf.append(", ");
          buf.append(t.toSQLString());
          first = false;
        }

        // Get a copy of the tuple and add it to the list.
        t2 = new Tuple();
        t2.copy(t);
        tuples.add(t2);

        // Add the list back to the hash table.
        buffer.put(obj, tuples);
      }

      buf.append(")");
    } else {
      boolean first = true;

      // Loop through the left result set and extract the join field and the
      // tuple and add to the hashtable.
      Object obj;
      GQFieldRef leftJoinFieldRef = leftFields.get(0);
      idx = leftRelation.getAttributeIndex(leftJoinFieldRef);
      // Every tuple is written into the SQL, so a join value may appear in more than one row.
      while (input.next(t)) {
        // Get the join field value
        obj = t.getObject(idx);

        // See if the join field value is already in the hash table.
        // If so, get the list
        // If not, create a new list.
        tuples = buffer.get(obj);
        if (tuples == null)
          tuples = new ArrayList<Tuple>(1);

        // Need to put union between select statements
        if (! first)
          buf.append(" UNION ALL SELECT ");
        // The first row names its columns with "as"; later rows rely on UNION ALL matching
        // columns by position. Two distinct rows over columns id and name give: v1 as id, w1 as
        // name UNION ALL SELECT v2, w2.
        if (first) {
          for (int i = 0; i < t.getNumFields(); i++) {
            if (i > 0)
              buf.append(", ");
            buf.append(StringFunc.formatSQLValue(t.getObject(i)));
            buf.append(" as " + r.getAttribute(i).getName());
          }
        } else {
          // Build the values during later passes, not select
          for (int i = 0; i < t.getNumFields(); i++) {
            if (i > 0)
              buf.append(", ");
            buf.append(StringFunc.formatSQLValue(t.getObject(i)));
          }
        }
        first = false;

        // Get a copy of the tuple and add it to the list.
        t2 = new Tuple();
        t2.copy(t);
        tuples.add(t2);

        // Add the list back to the hash table.
        buffer.put(obj, tuples);
      }
      // Without rows, an empty table, so that the query still gives the larger side's rows an
      // outer join keeps and the one row of an aggregate.
      if (first) {
        for (int i = 0; i < r.getNumAttributes(); i++)
          buf.append((i > 0 ? ", " : "") + "NULL as " + r.getAttribute(i).getName());
        buf.append(" WHERE 1 = 0");
      }
    }


    // Replace the join placeholder by the value list
    String query = "?" + joinNode.generateSQL() + "?";
    idx = sqlQueryString.indexOf(query);

    // numValues counts distinct join values, not input rows.
    numValues = buffer.size();
    valuesList = buf.toString();
    if (mysql) {
      // cut out the attribute name information
      int attrIdx = sqlQueryString.indexOf( '(', idx + query.length() );
      int endAttrIdx = sqlQueryString.indexOf( ')', attrIdx );
      sqlQueryString = sqlQueryString.substring(0, attrIdx) + sqlQueryString.substring(endAttrIdx+1);
    }
    // Every occurrence of the placeholder receives the value list.
    sqlQueryString = sqlQueryString.replace(query, valuesList);

    return buf.toString();
  }

  /**
   * Builds an IN clause and values for the SQL query for a sideways INNER evaluation.
   *
   * @param input data from the smaller relation that has been retrieved and must be included
   *              in the IN clause for evaluation.
   * @return the value string inserted into the query
   */
  protected String buildValueString(Operator input)
      throws SQLException {
    Tuple t;  // used as a place holder for input
    String valuesList;

    // Hashtable that maps from join field value to the original tuple.
    // This hashtable eliminates duplicate join field values. The same
    // tuple could appear for more than one join field value.
    // The data is the original tuple.
    HashMap<Object, ArrayList<Tuple>> buffer = new HashMap<Object, ArrayList<Tuple>>();
    ArrayList<Tuple> tuples;

    /* Determine the left vs. right vars */
    ArrayList<GQFieldRef> leftFields = new ArrayList<GQFieldRef>(1),
        rightFields = new ArrayList<GQFieldRef>(1);

    /* Initialize and get the join attributes to use for the IN clause in the query */
    LQCondNode.getJoinFields(joinNode.getCondition(),
        leftFields, rightFields,
        leftRelation, rightRelation);

    Tuple t2;

    // Build the tuple used to read the input
    Relation r = input.getOutputRelation();
    t = new Tuple(r);

    StringBuilder buf = new StringBuilder();
    buf.append("(");

    Object obj;
    GQFieldRef leftJoinFieldRef;
    int idx;

    boolean first = true;

    // Loop through the left result set and extract the join field and the
    // tuple and add to the hashtable.
    leftJoinFieldRef = leftFields.get(0);
    idx = leftRelation.getAttributeIndex(leftJoinFieldRef);
    // Builds (v1,v2,...) with one entry per distinct join value.
    while (input.next(t)) {
      // Get the join field value
      obj = t.getObject(idx);

      // See if the join field value is already in the hash table.
      // If so, get the list
      // If not, create a new list.
      tuples = buffer.get(obj);
      if (tuples == null) {
        tuples = new ArrayList<Tuple>(1);
        if (!first)
          buf.append(",");
        buf.append(StringFunc.formatSQLValue(obj));
        first = false;
      }

      // Get a copy of the tuple and add it to the list.
      t2 = new Tuple();
      t2.copy(t);
      tuples.add(t2);

      // Add the list back to the hash table.
      buffer.put(obj, tuples);
    }
    buf.append(")");


    // Replace the question mark by the value list
    numValues = buffer.size();
    valuesList = buf.toString();
    // Every '?' outside a string literal receives the same parenthesized list.
    sqlQueryString = sqlQueryString.replaceAll(StringFunc.PLACEHOLDER, Matcher.quoteReplacement(valuesList));
    return buf.toString();

  }

  /**
   * <p>Gets the name associated with this operator.</p>
   *
   * @return the name associated with this operator (e.g., "RESULTSETJOIN SCAN").
   */
  public String getName() {
    return "RESULTSETJOIN SCAN";
  }

  /**
   * Gets a description of this operator.
   * The description should fit on one line.
   * The description includes the name of the database where the operator is
   * executing and the SQL query.
   *
   * @return the description
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(250);

    sb.append(getName());
    sb.append(": Database=");
    if (query == null)
      sb.append("unknown");
    else
      sb.append(query.getDatabaseName());


    // Append the SQL string
    if (sqlQueryString != null) {
      // At most the first 1000 characters of the SQL are shown, kept on one line.
      final int maxSQLlen = 1000;
      if (sqlQueryString.length() > maxSQLlen)
        sb.append(" ; Query: " + StringFunc.oneLineSQL(sqlQueryString.substring(0, maxSQLlen)));
      else
        sb.append(" ; Query: " + StringFunc.oneLineSQL(sqlQueryString));
    }
    return sb.toString();
  }

}
