package unity.query;

import java.sql.SQLException;
import java.util.HashSet;

import unity.operators.Operator;

/**
 * Logical node for a DELETE command: the target table and an optional WHERE condition. The SQL
 * is sent to the target's source as a whole; the node builds no operator.
 */
public class LQDeleteNode extends LQNode
{
    private static final long serialVersionUID = 1L;
    private GQTableRef sourceTable;
    private LQCondNode condition;

    public LQDeleteNode()
    {
        type = DELETE;
    }

    public void setSourceTable(GQTableRef tref)
    {
        sourceTable = tref;
    }

    public void setCondition(LQCondNode cond)
    {
        condition = cond;
    }

    /**
     * Returns e.g. "DELETE FROM t WHERE t.a = 5".
     */
    public String generateSQL()
    {
        String sql = "DELETE FROM " + sourceTable.getLocalName();
        // Without a condition no WHERE is written, so every row of the table is deleted.
        if (condition != null)
            sql += " WHERE " + condition.generateSQL();
        return sql;
    }

    public String toString()
    {
        return generateSQL();
    }

    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException
    {
        return null;
    }

    /**
     * The command runs on the target table's source; the condition is bound to that database so
     * its SQL is written in its dialect.
     */
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
    {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(1);
        // This sets the node's database as a side effect. The result is always the one source of
        // the target table, whatever parentDB is.
        database = sourceTable.getParentDB();
        refs.add(database);
        if (condition != null)
            condition.setDatabase(database, localExecution);
        return refs;
    }

    public void computeCost()
    {
        super.setCost(0);
    }
}
