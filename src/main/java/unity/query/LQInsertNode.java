package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.SourceField;
import unity.operators.Operator;
import unity.util.StringFunc;

/**
 * Logical node for an INSERT command: the target table, its column list and either one row of
 * values, several rows (multi-row VALUES, command type 26) or a nested SELECT. The SQL is sent
 * to the target's source as a whole; the node builds no operator.
 */
public class LQInsertNode extends LQNode
{
    private static final long serialVersionUID = 1L;
    protected GQTableRef sourceTable;
    /** GQFieldRef of each insert column. */
    protected ArrayList<Object> insertFields;
    /** LQExprNode of each value of the row being added. */
    protected ArrayList<Object> insertValues;
    private ArrayList<ArrayList<Object>> insertRows;
    private GlobalQuery nestedQuery;

    public LQInsertNode()
    {
        type = INSERT;
        insertFields = new ArrayList<Object>();
        insertValues = new ArrayList<Object>();
        insertRows = new ArrayList<ArrayList<Object>>();
        // insertValues is always the last list in insertRows, so addValue fills the row last
        // started. This first list is the only row of a single-row insert.
        insertRows.add(insertValues);
    }

    public void addField(GQFieldRef fref)
    {
        insertFields.add(fref);
    }

    /**
     * Adds the field references of every column of the table, in the table's column order.
     * @param frefs the field references of the query, keyed by table reference name and column name
     */
    public void addFields(GQTableRef tref, HashMap<String, GQFieldRef> frefs)
    {
        Iterator<SourceField> it = tref.getTable().fieldIterator();
        while (it.hasNext())
        {
            // Fields are looked up by the table reference name and the column name together.
            GQFieldRef fref = frefs.get(StringFunc.idHashKey(tref.getName(), it.next().getColumnName()));
            // Columns with no field reference in the query are skipped, so the list can be shorter
            // than the table.
            if (fref != null)
                insertFields.add(fref);
        }
    }

    public ArrayList<Object> getInsertFields()
    {
        return insertFields;
    }

    /**
     * Returns the java.sql.Types code of insert column i, or 90000 when it is not known.
     */
    public int getFieldType(int i)
    {
        AnnotatedSourceField sf = ((GQFieldRef) insertFields.get(i)).getField();
        return sf == null ? 90000 : sf.getDataType();
    }

    public void setSourceTable(GQTableRef tref)
    {
        sourceTable = tref;
    }

    public GQTableRef getSourceTable()
    {
        return sourceTable;
    }

    /**
     * Adds a value to the current row.
     */
    public void addValue(LQExprNode en)
    {
        insertValues.add(en);
    }

    /**
     * Starts a new row after the first of a multi-row VALUES list; the following addValue calls
     * fill it.
     */
    public void addRow()
    {
        // The old row stays in insertRows; only the reference used by addValue moves on.
        insertValues = new ArrayList<Object>();
        insertRows.add(insertValues);
    }

    /**
     * Returns the rows of the VALUES list, each a list of LQExprNode.
     */
    public ArrayList<ArrayList<Object>> getInsertRows()
    {
        return insertRows;
    }

    public void setNestedQuery(GlobalQuery gq)
    {
        nestedQuery = gq;
    }

    /**
     * Returns the SQL of the nested SELECT, or "" when the values are given.
     */
    public String generateSubQuerySQL()
    {
        if (nestedQuery == null)
            return "";
        return Optimizer.buildSQL(nestedQuery.getLogicalQueryTree().getRoot());
    }

    /**
     * Returns the statement up to its values, e.g. "INSERT INTO t (a, b)".
     */
    public String generateBaseSQL()
    {
        StringBuilder buf = new StringBuilder(100);
        buf.append("INSERT INTO ").append(sourceTable.getLocalName());
        for (int i = 0; i < insertFields.size(); i++)
        {
            buf.append(i == 0 ? " (" : ", ");
            buf.append(((GQFieldRef) insertFields.get(i)).getName());
        }
        // With no columns the parentheses are left out, giving "INSERT INTO t".
        if (insertFields.size() > 0)
            buf.append(')');
        return buf.toString();
    }

    /**
     * Returns the whole INSERT statement for the target's source, with VALUES (...) or the
     * nested SELECT.
     */
    public String generateSQL()
    {
        StringBuilder buf = new StringBuilder(200);
        buf.append(generateBaseSQL());
        if (nestedQuery != null)
            buf.append(' ').append(generateSubQuerySQL());
        else
        {
            buf.append(" VALUES (");
            // The values written are those of insertValues, the row addValue currently fills.
            for (int i = 0; i < insertValues.size(); i++)
            {
                if (i > 0)
                    buf.append(", ");
                buf.append(((LQExprNode) insertValues.get(i)).generateSQL());
            }
            buf.append(')');
        }
        return buf.toString();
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
     * The command runs on the target table's source; the values are bound to that database so
     * their SQL is written in its dialect.
     */
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
    {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(1);
        // This sets the node's database to the target's source. The values of every row, not just
        // the current one, are bound to it.
        database = sourceTable.getParentDB();
        refs.add(database);
        for (ArrayList<Object> row : insertRows)
            for (Object en : row)
                ((LQExprNode) en).setDatabase(database, localExecution);
        return refs;
    }

    public void computeCost()
    {
        super.setCost(0);
    }
}
