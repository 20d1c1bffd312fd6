/*
 * Plans SQL over a shared GlobalSchema loaded once from a fixture, then checks the SQL each source
 * receives and the operator tree run above it. plan feeds GlobalParser output to the Optimizer,
 * localSQL normalises the local queries into a sorted list, and tree renders operators as
 * NAME[child, ...]. The tests cover cross-source joins, filters above outer joins, sorting and
 * limits after UNION, and table lookup inside subqueries.
 */
package unity.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unity.SourcesFixture;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceTable;
import unity.operators.Operator;
import unity.parser.GlobalParser;

/**
 * SQL through GlobalParser and the Optimizer over two sources (crm.customer, sales.orders): the
 * SQL sent to each source and the operator tree UnityJDBC runs above it.
 */
class OptimizerTest
{
    static GlobalSchema gs = new GlobalSchema();

    @BeforeAll
    static void schema() throws Exception
    {
        gs.loadSources(SourcesFixture.create("optimizer").substring("jdbc:unity://".length()));
    }

    static GlobalQuery plan(String sql) throws SQLException
    {
        // Each call parses afresh and returns the optimized plan for that one statement.
        return new Optimizer(new GlobalParser(false, true).parse(sql, gs), false, null).optimize();
    }

    /** "database: SQL" of each local query, sorted. */
    static List<String> localSQL(GlobalQuery gq)
    {
        // The TreeSet sorts entries and drops duplicates, and whitespace is collapsed, so neither
        // query order nor SQL formatting affects the comparison.
        TreeSet<String> sql = new TreeSet<String>();
        for (LocalQuery lq : gq.getLocalQueries())
            sql.add(lq.getDatabaseName() + ": " + lq.getSQLQueryString().replaceAll("\\s+", " "));
        return List.copyOf(sql);
    }

    /** The operator tree as NAME[child, ...]. */
    static String tree(Operator op)
    {
        String s = op.getName();
        for (int i = 0; i < op.numChildren(); i++)
            s += (i == 0 ? "[" : ", ") + tree(op.getChild(i)) + (i == op.numChildren() - 1 ? "]" : "");
        return s;
    }

    @Test
    void joinAcrossSources() throws SQLException
    {
        GlobalQuery gq = plan("SELECT c.name, o.amount FROM crm.customer c, sales.orders o"
                + " WHERE c.id = o.customer_id AND o.amount > 50 ORDER BY o.amount");
        // Each source is asked only for the columns used above it, including the join key. The
        // single-source filter o.amount > 50 goes to sales, while the cross-source join condition
        // stays out of both queries.
        assertEquals(List.of("crm: SELECT c.name, c.id FROM customer c",
                "sales: SELECT o.amount, o.customer_id FROM orders o WHERE o.amount > 50"), localSQL(gq));
        assertEquals("PROJECTION[MERGE SORT[DYNAMIC HASH JOIN[RESULTSET SCAN, RESULTSET SCAN]]]", tree(gq.getExecutionTree()));
        TreeSet<String> roots = new TreeSet<String>();
        // Seeded with the UnityJDBC reference, so a final size of 3 shows that crm and sales each
        // got a distinct reference of their own.
        TreeSet<GQDatabaseRef> dbs = new TreeSet<GQDatabaseRef>(List.of(GQDatabaseRef.UNITYJDBC_DBREF));
        for (LQNode root : gq.getLocalQueryRootNodes())
        {
            // buildSQL applied to each local root must reproduce exactly the SQL the local queries
            // report.
            roots.add(root.getDatabase().getName() + ": " + Optimizer.buildSQL(root).replaceAll("\\s+", " "));
            dbs.add(root.getDatabase());
        }
        assertEquals(localSQL(gq), List.copyOf(roots));
        assertTrue(dbs.size() == 3 && dbs.contains(GQDatabaseRef.UNITYJDBC_DBREF), dbs.toString());
    }

    @Test
    void whereAboveOuterJoin() throws SQLException
    {
        String join = "SELECT c.name, o.id FROM crm.customer c LEFT JOIN sales.orders o ON c.id = o.customer_id WHERE ";
        // IS NULL on the null-supplying side must see the joined rows.
        GlobalQuery gq = plan(join + "o.id IS NULL");
        // The IS NULL filter stays above the join as a SELECTION and is not sent to sales.
        assertEquals(List.of("crm: SELECT c.name, c.id FROM customer c", "sales: SELECT o.id, o.customer_id FROM orders o"), localSQL(gq));
        assertEquals("PROJECTION[SELECTION[DYNAMIC HASH JOIN[RESULTSET SCAN, RESULTSET SCAN]]]", tree(gq.getExecutionTree()));
        // A condition on the preserved side goes to its source.
        assertEquals(List.of("crm: SELECT c.name, c.id, c.city FROM customer c WHERE c.city = 'Oslo'",
                "sales: SELECT o.id, o.customer_id FROM orders o"), localSQL(plan(join + "c.city = 'Oslo'")));
        // A condition that rejects nulls of the outer side makes the join inner.
        gq = plan(join + "o.amount > 50");
        // The null-rejecting filter is pushed to sales, and the tree has no SELECTION because the
        // join no longer needs one.
        assertEquals(List.of("crm: SELECT c.name, c.id FROM customer c",
                "sales: SELECT o.id, o.customer_id, o.amount FROM orders o WHERE o.amount > 50"), localSQL(gq));
        assertEquals("PROJECTION[DYNAMIC HASH JOIN[RESULTSET SCAN, RESULTSET SCAN]]", tree(gq.getExecutionTree()));
    }

    @Test
    void orderAndLimitAfterSetOperation() throws SQLException
    {
        GlobalQuery gq = plan("SELECT c.id FROM crm.customer c UNION SELECT c2.id FROM crm.customer c2 WHERE c2.id > 2"
                + " ORDER BY c.id DESC LIMIT 3");
        // Both branches use crm, so the whole UNION with its WHERE goes there as one query, and
        // only ORDER BY and LIMIT run above it.
        assertEquals(List.of("crm: SELECT c.id FROM customer c UNION SELECT c2.id FROM customer c2 WHERE c2.id > 2"), localSQL(gq));
        assertEquals("LIMIT[MERGE SORT[RESULTSET SCAN]]", tree(gq.getExecutionTree()));
        gq = plan("SELECT c.id FROM crm.customer c UNION SELECT o.customer_id FROM sales.orders o ORDER BY 1 DESC");
        // With branches on different sources, each branch is sorted, SET UNION combines them, and
        // a final sort applies the ORDER BY.
        assertEquals("MERGE SORT[SET UNION[MERGE SORT[RESULTSET SCAN], MERGE SORT[RESULTSET SCAN]]]", tree(gq.getExecutionTree()));
    }

    @Test
    void usesTableInSubqueries() throws SQLException
    {
        SourceTable orders = gs.getDB("sales").getTable("orders");
        GlobalParser p = new GlobalParser(false, true);
        // usesTable must find a table that appears only in a select-list subquery or, on the next
        // line, an ORDER BY subquery.
        assertTrue(p.parse("SELECT c.id, (SELECT MAX(o.id) FROM sales.orders o) FROM crm.customer c", gs).usesTable(orders));
        assertTrue(p.parse("SELECT c.id FROM crm.customer c ORDER BY (SELECT MIN(o.id) FROM sales.orders o)", gs).usesTable(orders));
        assertFalse(p.parse("SELECT c.id FROM crm.customer c", gs).usesTable(orders));
    }
}
