package unity.parser;

import java.sql.SQLException;

import unity.annotation.GlobalSchema;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;

/**
 * Parses an SQL statement over a global schema and validates it with PTreeBuilderValidater. The
 * result is not optimized: a GlobalQuery with its logical query tree for a query (SELECT, set
 * operations, #NP), or a GlobalUpdate for INSERT, UPSERT, UPDATE, DELETE, CREATE and DROP.
 */
public class GlobalParser
{
    private boolean localExecution;
    private boolean schemaValidation;

    /**
     * @param localExecution True if the query is to be executed in the engine.
     * @param schemaValidation True if tables and fields must exist in the schema.
     */
    public GlobalParser(boolean localExecution, boolean schemaValidation)
    {
        this.localExecution = localExecution;
        this.schemaValidation = schemaValidation;
    }

    /**
     * Parses a query.
     *
     * @throws SQLException if the statement is not valid or is not a query
     */
    public GlobalQuery parse(String sql, GlobalSchema gs) throws SQLException
    {
        GlobalCommand gc = parseCommand(sql, gs);
        // parseCommand also succeeds for updates, so a statement that is not a query is rejected
        // here.
        if (!(gc instanceof GlobalQuery))
            throw new SQLException("Statement is not a query: " + sql);
        return (GlobalQuery) gc;
    }

    /**
     * Parses any statement into a GlobalQuery or a GlobalUpdate. A syntax error is an
     * SQLException that names the statement.
     */
    public GlobalCommand parseCommand(String sql, GlobalSchema gs) throws SQLException
    {
        PTreeBuilderValidater ptbv = new PTreeBuilderValidater(gs, schemaValidation);
        SimpleNode root = ptbv.buildPTree(sql);
        // The kind of statement is decided by the first child of the parse root alone.
        Node stmt = root.jjtGetChild(0);
        GlobalCommand gc;
        // Only a Select or NP first child gets a logical query tree; everything else is validated
        // as an update.
        if (stmt instanceof ASTSelect || stmt instanceof ASTNP)
            gc = ptbv.buildLQTree(root, localExecution);
        else
        {
            GlobalUpdate gu = ptbv.validateUpdate(root);
            // The update keeps the schema it was validated against.
            gu.setSchema(gs);
            gc = gu;
        }
        // Set for both kinds after building, so the command holds the exact text it was parsed
        // from.
        gc.setQueryString(sql);
        return gc;
    }
}
