package unity.query;

import java.util.ArrayList;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.util.StringFunc;

/**
 * A statement other than SELECT (INSERT, UPDATE, DELETE, UPSERT, CREATE, DROP), run on one
 * target database. The plan is a SubQuery whose tree root is the node of the command, and the
 * command's SQL is that node's SQL. Queries whose results the command needs from other
 * databases (WHERE subqueries, the SELECT of INSERT ... SELECT, the view query, the staged
 * query of a multi-table UPDATE) are global subqueries, run first by the Evaluator.
 */
public class GlobalUpdate extends GlobalCommand
{
    private int type;
    private SubQuery plan;
    private AnnotatedSourceDatabase database;
    private GlobalSchema schema;
    private boolean hasGlobalSubQuery;
    private ArrayList<GlobalQuery> subQueries = new ArrayList<GlobalQuery>();
    /**
     * Null until substituteResults is called; generateSQL then returns the command SQL unchanged.
     */
    private String[] results;

    /** Returns the command type: the type code of the command node (26 for multi-row INSERT). */
    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public SubQuery getPlan()
    {
        return plan;
    }

    public void setPlan(SubQuery plan)
    {
        this.plan = plan;
    }

    /**
     * Returns the target database. When it was not set (CREATE INDEX, DROP), it is the database
     * of the one schema table of that name, if there is exactly one, and CREATE INDEX and DROP
     * TABLE then name that table by its SQL name.
     */
    public AnnotatedSourceDatabase getDatabase()
    {
        // This runs only while database is null. Once a table is found, the field is set and later
        // calls return it directly. It stays null when the name matches no table or more than one.
        if (database == null && plan != null && schema != null)
        {
            LQNode root = plan.getLogicalQueryTree().getRoot();
            String tableName = null;
            if (root instanceof LQCreateIndexNode)
                tableName = ((LQCreateIndexNode) root).getTableName();
            else if (root instanceof LQDropNode)
                tableName = ((LQDropNode) root).getName();
            else if (root instanceof LQDropIndexNode)
                tableName = ((LQDropIndexNode) root).getTableName();
            if (tableName != null)
            {
                ArrayList<AnnotatedSourceTable> matches = schema.findTable(StringFunc.divideId(tableName));
                if (matches != null && matches.size() == 1)
                {
                    database = (AnnotatedSourceDatabase) matches.get(0).getParentDatabase();
                    // The table's full SQL name replaces the name as written, so the generated
                    // command names it as the source database does.
                    tableName = matches.get(0).getFullSQLTableName();
                    if (root instanceof LQCreateIndexNode)
                        ((LQCreateIndexNode) root).setTableName(tableName);
                    else if (root instanceof LQDropNode)
                        ((LQDropNode) root).setName(tableName);
                }
            }
        }
        return database;
    }

    public void setDatabase(AnnotatedSourceDatabase database)
    {
        this.database = database;
    }

    /** Sets the schema the command was validated against, used to find its target database. */
    public void setSchema(GlobalSchema schema)
    {
        this.schema = schema;
    }

    public boolean hasGlobalSubQuery()
    {
        return hasGlobalSubQuery;
    }

    public void setHasGlobalSubQuery(boolean b)
    {
        hasGlobalSubQuery = b;
    }

    public void addSubQuery(GlobalQuery gq)
    {
        subQueries.add(gq);
    }

    public ArrayList<GlobalQuery> getSubQueries()
    {
        return subQueries;
    }

    /**
     * Returns the query the command is built on: the view query, the SELECT of an INSERT, or the
     * staged query of a multi-table UPDATE, which is added after any WHERE subqueries.
     */
    public GlobalQuery getSubQuery()
    {
        // The last subquery added, because the staged or SELECT query is added after the WHERE
        // subqueries. Returns null when there are none.
        return subQueries.isEmpty() ? null : subQueries.get(subQueries.size() - 1);
    }

    /**
     * Decides for INSERT ... SELECT whether the SELECT must run as a global query: it does unless
     * it runs entirely in the target database.
     */
    public void checkGlobalQuery()
    {
        // This needs a subquery; with none, getSubQuery returns null and this line throws
        // NullPointerException.
        GQDatabaseRef ref = getSubQuery().getLogicalQueryTree().getRoot().setDatabase(null, false);
        // A null database ref also makes the SELECT global. The target is compared by reference,
        // and getDatabase may resolve it here first.
        hasGlobalSubQuery = ref == null || ref.getDatabase() != getDatabase();
    }

    /** Returns the original statement text. */
    public String getStatement()
    {
        return queryString;
    }

    /** Returns the SQL of the command for the target database. */
    public String getSqlStmt()
    {
        return plan.getLogicalQueryTree().getRoot().generateSQL();
    }

    /**
     * Sets the results of the global subqueries, each a value list such as "(1, 2)", in the
     * order of getSubQueries().
     */
    public void substituteResults(String[] results)
    {
        this.results = results;
    }

    /** Returns the SQL of the command with each global subquery replaced by its result. */
    public String generateSQL()
    {
        String sql = getSqlStmt();
        // results[i] belongs to subQueries.get(i). More results than subqueries throws
        // IndexOutOfBoundsException.
        for (int i = 0; results != null && i < results.length; i++)
        {
            LQNode root = subQueries.get(i).getLogicalQueryTree().getRoot();
            // The subquery is found by its one-line SQL in parentheses, and every occurrence is
            // replaced. Example: "(SELECT id FROM t)" becomes "(1, 2)". If the text does not match
            // exactly, nothing is replaced.
            sql = sql.replace("(" + StringFunc.oneLineSQL(Optimizer.buildSQL(root)) + ')', results[i]);
        }
        return sql;
    }

    /**
     * Returns the start of a parameterized command on the target table: "INSERT INTO t (a, b)"
     * for INSERT, to be followed by VALUES, and "UPDATE t SET " for UPDATE.
     */
    public String generateBaseSQL()
    {
        LQNode root = plan.getLogicalQueryTree().getRoot();
        if (root instanceof LQUpdateNode)
            return ((LQUpdateNode) root).generateBaseSQL();
        // Any root that is not an UPDATE is cast to INSERT. Other commands throw
        // ClassCastException here.
        return ((LQInsertNode) root).generateBaseSQL();
    }
}
