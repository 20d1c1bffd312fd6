package unity.query;

import java.util.ArrayList;

import unity.annotation.SourceTable;
import unity.jdbc.UnityConnection;
import unity.operators.Operator;

/**
 * A SELECT statement over the global schema. It holds the query blocks (SubQuery), the logical
 * query tree over all of them, and after optimization the local queries sent to the sources and
 * the execution tree that combines their results.
 */
public class GlobalQuery extends GlobalCommand
{
    private ArrayList<SubQuery> subQueries = new ArrayList<SubQuery>();
    private LQTree logicalQueryTree;
    private ArrayList<LocalQuery> localQueries = new ArrayList<LocalQuery>();
    private boolean localProcessing;
    private Operator executionTree;
    private UnityConnection connection;
    /**
     * Starts at 0 and is only ever increased, so numbers are never reused within one query.
     */
    private int exprNum;

    public ArrayList<SubQuery> getSubQueries()
    {
        return subQueries;
    }

    public void addSubQuery(SubQuery sq)
    {
        subQueries.add(sq);
    }

    public LQTree getLogicalQueryTree()
    {
        return logicalQueryTree;
    }

    public void setLogicalQueryTree(LQTree lqt)
    {
        logicalQueryTree = lqt;
    }

    /** Returns the next number of a query-wide counter, used to name generated columns. */
    public int getUniqueExprNum()
    {
        // Pre-increment: the first call returns 1, so the first generated name is Expr1.
        return ++exprNum;
    }

    public ArrayList<LocalQuery> getLocalQueries()
    {
        return localQueries;
    }

    public void setLocalQueries(ArrayList<LocalQuery> lqs)
    {
        localQueries = lqs;
    }

    public void addLocalQuery(LocalQuery lq)
    {
        localQueries.add(lq);
    }

    /** Returns the roots of the local queries of all query blocks. */
    public ArrayList<LQNode> getLocalQueryRootNodes()
    {
        ArrayList<LQNode> roots = new ArrayList<LQNode>();
        for (SubQuery sq : subQueries)
        {
            // A query block without local queries (null) adds nothing.
            if (sq.getLocalQueryNodes() != null)
                roots.addAll(sq.getLocalQueryNodes());
        }
        return roots;
    }

    /** Returns true when the engine combines the results of several local queries. */
    public boolean getLocalProcessing()
    {
        return localProcessing;
    }

    public void setLocalProcessing(boolean localProcessing)
    {
        this.localProcessing = localProcessing;
    }

    /** Returns the root operator of the execution tree. */
    public Operator getExecutionTree()
    {
        return executionTree;
    }

    public void setExecutionTree(Operator op)
    {
        executionTree = op;
    }

    /** Returns the connection whose member connections run the local queries. */
    public UnityConnection getConnection()
    {
        return connection;
    }

    public void setConnection(UnityConnection con)
    {
        connection = con;
    }

    /** Returns true when the query reads the given table, also in derived tables and subqueries. */
    public boolean usesTable(SourceTable t)
    {
        // Before the logical tree is set, no table counts as used.
        return logicalQueryTree != null && usesTable(logicalQueryTree.getRoot(), t);
    }

    private static boolean usesTable(LQNode node, SourceTable t)
    {
        if (node == null)
            return false;
        Object c = node.getContent();
        if (c instanceof GQTableRef && t.equals(((GQTableRef) c).getTable()))
            return true;
        // A derived table is searched in its own logical tree, not through the node's children.
        if (c instanceof SubQuery && usesTable(((SubQuery) c).getLogicalQueryTree().getRoot(), t))
            return true;
        // A selection's condition is not a child, so a subquery in WHERE is reached only through
        // this check.
        if (node instanceof LQSelNode && usesTable(((LQSelNode) node).getCondition(), t))
            return true;
        // Select list and ORDER BY expressions are no children; they may hold subqueries.
        ArrayList<LQExprNode> exprs = node instanceof LQProjNode ? ((LQProjNode) node).getExpressions()
                : node instanceof LQOrderByNode ? ((LQOrderByNode) node).getExprList() : new ArrayList<LQExprNode>();
        for (LQExprNode e : exprs)
        {
            if (usesTable(e, t))
                return true;
        }
        // Children are searched last, after the node's own content, condition and expression
        // lists.
        for (int i = 0; i < node.getNumChildren(); i++)
        {
            if (usesTable(node.getChild(i), t))
                return true;
        }
        return false;
    }
}
