package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.operators.Operator;

/**
 * Logical node for an UPDATE command: the target table, the SET list (column, new value) and an
 * optional WHERE condition. A single-table UPDATE is sent to the target's source as one
 * statement. A multi-table UPDATE (UPDATE ... FROM over several sources) is staged: buildSQ
 * writes a SELECT of the target's primary key columns followed by the SET values, and each row
 * of its result updates the target row with that key.
 */
public class LQUpdateNode extends LQNode
{
    private static final long serialVersionUID = 1L;
    private GQTableRef table;
    private LQCondNode condition;
    private ArrayList<LQExprNode> setFields;
    private ArrayList<LQExprNode> setValues;
    private boolean multiTable;
    private String subqueryString;
    /** Primary key column names of the target (multi-table UPDATE). */
    private ArrayList<String> pkFields;

    public LQUpdateNode()
    {
        type = UPDATE;
        setFields = new ArrayList<LQExprNode>();
        setValues = new ArrayList<LQExprNode>();
    }

    public void setTable(GQTableRef tref)
    {
        table = tref;
    }

    public void setCondition(LQCondNode cond)
    {
        condition = cond;
    }

    /**
     * Adds "field = value" to the SET list.
     */
    public void addSet(LQExprNode field, LQExprNode value)
    {
        setFields.add(field);
        setValues.add(value);
    }

    public boolean isMultiTable()
    {
        return multiTable;
    }

    public void setMultiTable(boolean b)
    {
        multiTable = b;
    }

    /**
     * Returns the column name of SET item i.
     */
    public String getField(int i)
    {
        // The field node's content must be a GQFieldRef; any other content makes the cast fail.
        return ((GQFieldRef) setFields.get(i).getContent()).getName();
    }

    /**
     * Returns the number of primary key columns that lead each row of the staged query.
     */
    public int getPKFields()
    {
        // pkFields is set only by buildSQ; this and getPKField fail if buildSQ has not run.
        return pkFields.size();
    }

    /**
     * Returns the name of primary key column i of the target table.
     */
    public String getPKField(int i)
    {
        return pkFields.get(i);
    }

    /**
     * Returns the SELECT that buildSQ wrote.
     */
    public String getSubqueryString()
    {
        return subqueryString;
    }

    /**
     * Writes the staged query of a multi-table UPDATE: the target's primary key columns, then
     * the SET values, over all tables of the command and its WHERE condition, e.g. "SELECT t.id,
     * s.x FROM t, s WHERE t.id = s.tid".
     * @param gu the command, whose plan holds the table references
     * @throws SQLException if the target table has no primary key (SourceTable.getPrimaryKey(),
     *         the comma-separated key column names)
     */
    public void buildSQ(GlobalUpdate gu) throws SQLException
    {
        String key = table.getTable().getPrimaryKey();
        // A null or blank key string counts as no primary key.
        if (key == null || key.trim().isEmpty())
            throw new SQLException("UPDATE over several sources needs a primary key on table " + table.getName());
        // The key columns are qualified by the alias when the table has one, else by its name.
        String qualifier = table.getAliasName() != null ? table.getAliasName() : table.getName();
        pkFields = new ArrayList<String>();
        StringBuilder buf = new StringBuilder(200);
        buf.append("SELECT ");
        // The key is split on commas and trimmed: "id, code" gives pkFields [id, code] and "SELECT
        // t.id, t.code, ".
        for (String name : key.split(","))
        {
            String col = name.trim();
            pkFields.add(col);
            // Key columns come first so the leading getPKFields() values of a result row identify
            // the target row.
            buf.append(qualifier).append('.').append(col).append(", ");
        }
        // SET values follow in SET order, so value i of a row belongs to getField(i).
        for (int i = 0; i < setValues.size(); i++)
        {
            if (i > 0)
                buf.append(", ");
            buf.append(setValues.get(i).generateSQL());
        }
        String sep = " FROM ";
        // Every table of the plan is listed, by its local name, in the map's iteration order.
        for (GQTableRef tref : gu.getPlan().getTableRefs().values())
        {
            buf.append(sep).append(tref.getLocalName());
            sep = ", ";
        }
        if (condition != null)
            buf.append(" WHERE ").append(condition.generateSQL());
        subqueryString = buf.toString();
    }

    /**
     * Returns the statement up to the SET items, "UPDATE t SET ".
     */
    public String generateBaseSQL()
    {
        return "UPDATE " + table.getLocalName() + " SET ";
    }

    /**
     * Returns e.g. "UPDATE t SET a = 5, b = t.b + 1 WHERE t.id = 3".
     */
    public String generateSQL()
    {
        StringBuilder buf = new StringBuilder(200);
        buf.append(generateBaseSQL());
        for (int i = 0; i < setFields.size(); i++)
        {
            if (i > 0)
                buf.append(", ");
            // Column names are written unqualified.
            buf.append(getField(i)).append(" = ").append(setValues.get(i).generateSQL());
        }
        if (condition != null)
            buf.append(" WHERE ").append(condition.generateSQL());
        return buf.toString();
    }

    public String toString()
    {
        return generateSQL();
    }

    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException
    {
        // An UPDATE builds no operator; null is always returned.
        return null;
    }

    /**
     * The command runs on the target table's source; the values and the condition are bound to
     * that database so their SQL is written in its dialect.
     */
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
    {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(1);
        // The database is always taken from the target table, replacing whatever was bound before;
        // parentDB is not used.
        database = table.getParentDB();
        refs.add(database);
        for (LQExprNode en : setValues)
            en.setDatabase(database, localExecution);
        if (condition != null)
            condition.setDatabase(database, localExecution);
        return refs;
    }

    public void computeCost()
    {
        // A command is given no cost.
        super.setCost(0);
    }
}
