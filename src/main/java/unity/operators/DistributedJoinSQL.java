package unity.operators;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;
import unity.query.GQDatabaseRef;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.LQExprNode;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQTreeConstants;
import unity.query.Optimizer;

/**
 * Join operator that ships the first relation to the database of the result set scan and runs
 * the join there (join type 306, distributed push down data).
 * <p>
 * init writes the tuples of the first relation into a temporary table in the scan's database
 * (CREATE TABLE, then a batch of INSERTs whose values are parameters). The join predicate's table
 * reference of the first relation is renamed to the temporary table, and the scan's query tree
 * gets a join of the temporary table with its original child, with the first relation's columns
 * added to its projection, as DistributedJoinHDFS does for HDFS. The regenerated SQL is executed
 * by the scan, and its columns are put into the order of the output relation.
 * An empty first relation gives an empty join. close drops the temporary table.
 */
public class DistributedJoinSQL extends DistributedJoin
{
    private static final long serialVersionUID = 1L;

    private String temporaryTableName;
    /** Connection to the database of the scan (null until the temporary table exists). */
    private transient Connection con;
    /** Tuple read from the scan (null if the first relation is empty). */
    private Tuple scanTuple;
    /** Location in the scan's tuple of each output attribute. */
    private int[] map;

    /**
     * @param database the database of the join node (the temporary table goes to the
     *                 database of the scan's local query)
     */
    public DistributedJoinSQL(Operator[] in, JoinPredicate p, boolean swap, GlobalQuery gq,
                              GQDatabaseRef database)
    {
        super(in, p, swap, gq);
    }

    public void init() throws SQLException
    {
        input[0].init();
        // scanTuple stays null for an empty first relation, so next returns false. No temporary
        // table is created in that case.
        scanTuple = null;
        Tuple t = new Tuple(firstRelation);
        // The tuple read here is handed to writeTuples, which inserts it before reading the rest
        // of input[0].
        if (!input[0].next(t))
            return;
        ResultSetScan scan = (ResultSetScan) input[1];

        // Child 0 of the predicate node is the left side's field. With swap the first relation is
        // the right side, child 1.
        GQFieldRef fieldref = (GQFieldRef) pred.getQueryNode().getChild(swap ? 1 : 0).getContent();
        GQTableRef tableref = fieldref.getTable();
        // The name is built from the alias and the current time in milliseconds. For example,
        // alias o at time 1000 gives TEMP_TABLE_o1000.
        temporaryTableName = "TEMP_TABLE_" + tableref.getAliasName() + new Date().getTime();
        // The alias is changed on the table reference itself. The predicate node used below as the
        // join condition therefore refers to the temporary table.
        tableref.setAliasName(temporaryTableName);
        writeTuples(scan.query.getDatabaseName(), t);

        LQProjNode projNode = (LQProjNode) scan.getQueryNode();
        // Each first-relation column is added to the scan's projection, so the regenerated query
        // returns it.
        for (int i = 0; i < firstRelation.getNumAttributes(); i++)
        {
            LQExprNode pNode = new LQExprNode();
            pNode.setType(LQTreeConstants.IDENTIFIER);
            pNode.setContent(firstRelation.getAttribute(i).getReference());
            projNode.addNoDupExpression(pNode);
        }
        LQExprNode tableNode = new LQExprNode();
        tableNode.setType(LQTreeConstants.TABLE);
        tableNode.setContent(GQTableRef.createTemporaryTableRef(temporaryTableName, temporaryTableName));
        LQJoinNode joinNode = new LQJoinNode();
        joinNode.setCondition(pred.getQueryNode());
        // The scan's original child becomes the right side of the new join, with the temporary
        // table on the left.
        LQNode child = projNode.getChild();
        joinNode.addChild(tableNode);
        joinNode.addChild(child);
        projNode.setChild(0, joinNode);

        // The SQL is rebuilt from the changed tree and replaces the scan's earlier query.
        scan.sqlQueryString = Optimizer.buildSQL(projNode);
        scan.query.setSQLQueryString(scan.sqlQueryString);
        scan.delayedExecution = false;
        scan.query.execute(globalQuery.getConnection());
        // The scan's rows follow the new projection's layout, which differs from this operator's
        // output order. That difference is why map is needed.
        Relation r = projNode.buildOutputRelation(globalQuery);
        scan.setOutputRelation(r);
        scan.init();
        map = new int[outputRelation.getNumAttributes()];
        for (int i = 0; i < map.length; i++)
            map[i] = r.getAttributeIndex(outputRelation.getAttribute(i).getReference());
        scanTuple = new Tuple(r);
    }

    /**
     * Creates the temporary table in database dbName and inserts t and the rest of input[0].
     */
    private void writeTuples(String dbName, Tuple t) throws SQLException
    {
        con = globalQuery.getConnection().getConnection(dbName);
        int n = firstRelation.getNumAttributes();
        StringBuilder create = new StringBuilder("CREATE TABLE " + temporaryTableName + " (");
        StringBuilder insert = new StringBuilder("INSERT INTO " + temporaryTableName + " VALUES (");
        for (int i = 0; i < n; i++)
        {
            Attribute a = firstRelation.getAttribute(i);
            create.append((i > 0 ? ", " : "") + a.getName() + " " + Attribute.getTypeName(a.getType()));
            if (a.getType() == Types.VARCHAR || a.getType() == Types.CHAR)
                create.append("(" + Math.max(a.getLength(), 1) + ")");
            // One parameter per column: three columns give VALUES (?,?,?).
            insert.append(i > 0 ? ",?" : "?");
        }
        Statement stmt = con.createStatement();
        stmt.executeUpdate(create + ")");
        stmt.close();
        PreparedStatement ps = con.prepareStatement(insert + ")");
        // do-while is used because t already holds the first row read in init.
        do
        {
            for (int i = 0; i < n; i++)
            {
                Object v = t.getObject(i);
                // setNull needs the column's SQL type. Parameter indexes are 1-based, hence i + 1.
                if (v == null)
                    ps.setNull(i + 1, firstRelation.getAttributeType(i));
                else
                    ps.setObject(i + 1, v);
            }
            ps.addBatch();
        } while (input[0].next(t));
        // All rows are sent in one batch after the whole first relation has been read.
        ps.executeBatch();
        ps.close();
    }

    public boolean next(Tuple t) throws SQLException
    {
        if (scanTuple == null || !input[1].next(scanTuple))
            return false;
        Object[] vals = new Object[map.length];
        for (int i = 0; i < map.length; i++)
            vals[i] = scanTuple.getObject(map[i]);
        t.setValues(vals);
        incrementRowsOut();
        return true;
    }

    /**
     * Closes the inputs and drops the temporary table.
     */
    public void close() throws SQLException
    {
        super.close();
        // con is null when no temporary table was created, so there is nothing to drop.
        if (con == null)
            return;
        Statement stmt = con.createStatement();
        stmt.executeUpdate("DROP TABLE " + temporaryTableName);
        stmt.close();
        con = null;
    }

    public String getName()
    {
        return "DISTRIBUTED JOIN (SQL temp. table)";
    }
}
