/*
 * Runs SQL through the driver while holding the Optimizer's operator tree. This lets tests check
 * the tree's shape and adjust operators before execution. run parses with the statement,
 * optimizes, hands the root to a callback, executes, and then renders the tree into the static
 * field tree. Each test reads that field right after its call. The later tests build operators by
 * hand over in-memory rows and drive them through init, next and close.
 */
package unity.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unity.SourcesFixture;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityStatement;
import unity.predicates.AttrJoinPredicate;
import unity.query.GlobalQuery;
import unity.query.Optimizer;

/**
 * Runs queries over two sources through the Optimizer's own operator trees. The fixture gets a
 * customer without orders (Eve) and an order without customer (16). After each query every
 * source result set below the root must be closed, so every operator closed its inputs.
 */
class OperatorsTest
{
    /**
     * Typed as UnityConnection so it can be attached to a GlobalQuery; opened once for all tests.
     */
    static UnityConnection con;
    /**
     * Rendered tree of the last run; the next run overwrites it.
     */
    static String tree;

    @BeforeAll
    static void connect() throws Exception
    {
        String url = SourcesFixture.create("operators");
        // The extra rows are inserted directly in H2 before the driver connects.
        try (Connection crm = SourcesFixture.source("operators", "crm"); Connection sales = SourcesFixture.source("operators", "sales");
             Statement s1 = crm.createStatement(); Statement s2 = sales.createStatement())
        {
            s1.executeUpdate("INSERT INTO customer VALUES (5, 'Eve', 'Kyiv')");
            s2.executeUpdate("INSERT INTO orders VALUES (16, 9, 7.00, DATE '2024-05-01')");
        }
        con = (UnityConnection) DriverManager.getConnection(url);
    }

    @AfterAll
    static void close() throws SQLException
    {
        con.close();
    }

    /** Parses, optimizes, lets change adjust the operator tree, runs the query and returns its rows. */
    static List<String> run(String sql, Consumer<Operator> change) throws SQLException
    {
        UnityStatement st = (UnityStatement) con.createStatement();
        // Optimizing happens before executeQuery(gq), so change sees and can modify the final tree
        // that then runs.
        GlobalQuery gq = st.parseQuery(sql, true);
        gq.setConnection(con);
        new Optimizer(gq, false, st).optimize();
        Operator root = gq.getExecutionTree();
        change.accept(root);
        List<String> rows = new ArrayList<String>();
        try (ResultSet rs = st.executeQuery(gq))
        {
            while (rs.next())
            {
                String row = "";
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row += (i > 1 ? "," : "") + rs.getString(i);
                rows.add(row);
            }
        }
        // The tree is rendered after the result set is closed, so the closed-scan checks see the
        // final state.
        tree = tree(root);
        return rows;
    }

    static List<String> run(String sql) throws SQLException
    {
        return run(sql, op -> {});
    }

    /** The tree as NAME[child, ...]; checks that each source result set is closed. */
    static String tree(Operator op) throws SQLException
    {
        if (op instanceof ResultSetScan)
            assertTrue(((ResultSetScan) op).getResultSet().isClosed(), op.toString());
        String s = op.getName();
        // Each child's rendering goes in brackets after the name, separated by ", ", and recursion
        // reaches every scan.
        for (int i = 0; i < op.numChildren(); i++)
            s += (i == 0 ? "[" : ", ") + tree(op.getChild(i)) + (i == op.numChildren() - 1 ? "]" : "");
        return s;
    }

    @Test
    void hashJoinAndSortPastMemory() throws SQLException
    {
        Operator[] sort = new Operator[1];
        // root is the projection and its child is the merge sort. A memorySize of 60 there is
        // expected to force the sort into I/O, which getIOBytes then shows.
        List<String> rows = run("SELECT c.name, o.amount FROM crm.customer c, sales.orders o WHERE c.id = o.customer_id ORDER BY o.amount DESC",
                root -> (sort[0] = root.getChild(0)).memorySize = 60);
        assertEquals("PROJECTION[MERGE SORT[DYNAMIC HASH JOIN[RESULTSET SCAN, RESULTSET SCAN]]]", tree);
        assertEquals(List.of("Cid,99.90", "Bob,60.00", "Ann,40.50", "Ann,25.00", "Dee,12.00", "Bob,5.00"), rows);
        assertTrue(sort[0].getIOBytes() > 0);
    }

    @Test
    void outerAndNestedLoopJoins() throws SQLException
    {
        String from = "SELECT c.name, o.id FROM crm.customer c ";
        // Eve has no orders, so only her row has a null order id.
        assertEquals(List.of("Eve,null"), run(from + "LEFT JOIN sales.orders o ON c.id = o.customer_id WHERE o.id IS NULL"));
        assertEquals("PROJECTION[SELECTION[DYNAMIC HASH JOIN[RESULTSET SCAN, RESULTSET SCAN]]]", tree);
        // Order 16 names customer 9, who does not exist.
        assertEquals(List.of("null,16"), run(from + "RIGHT JOIN sales.orders o ON c.id = o.customer_id WHERE c.id IS NULL"));
        assertEquals(List.of("Eve,null", "null,16"), run(from + "FULL OUTER JOIN sales.orders o ON c.id = o.customer_id"
                + " WHERE c.id IS NULL OR o.id IS NULL ORDER BY o.id"));
        // A condition that is no equi-join runs as a nested loop join.
        assertEquals(List.of("Ann,null", "Bob,15", "Cid,13", "Dee,null", "Eve,null"),
                run(from + "LEFT JOIN sales.orders o ON c.id = o.customer_id AND o.amount > 50 ORDER BY c.name"));
        assertTrue(tree.contains("NESTED LOOP JOIN[RESULTSET SCAN, RESULTSET SCAN]"), tree);
        // The condition is c.id > customer_id + 2. Dee (4) beats the orders of customer 1, and Eve
        // (5) beats those of customers 1 and 2 (orders 10, 11, 12, 15). Order 16's 9 + 2 exceeds
        // every id.
        assertEquals(List.of("Dee,10", "Dee,11", "Eve,10", "Eve,11", "Eve,12", "Eve,15"),
                run(from + ", sales.orders o WHERE c.id > o.customer_id + 2 ORDER BY c.name, o.id"));
        assertTrue(tree.contains("NESTED LOOP JOIN[RESULTSET SCAN, RESULTSET SCAN]"), tree);
    }

    @Test
    void groupByHaving() throws SQLException
    {
        // Rome has one order, so HAVING COUNT(*) > 1 drops it; ORDER BY 2 sorts on the total.
        assertEquals(List.of("Oslo,165.40", "Lima,65.00"), run("SELECT c.city, SUM(o.amount) AS total FROM crm.customer c, sales.orders o"
                + " WHERE c.id = o.customer_id GROUP BY c.city HAVING COUNT(*) > 1 ORDER BY 2 DESC"));
        // One MERGE SORT sits below GROUP BY and another sits above SELECTION for the ORDER BY.
        assertEquals("PROJECTION[MERGE SORT[SELECTION[GROUP BY[MERGE SORT[DYNAMIC HASH JOIN[RESULTSET SCAN, RESULTSET SCAN]]]]]]", tree);
    }

    @Test
    void setOperations() throws SQLException
    {
        // Customer ids 1 to 5 and order customer ids 1 to 4 and 9 merge into six distinct values.
        assertEquals(List.of("9", "5", "4", "3", "2", "1"),
                run("SELECT c.id FROM crm.customer c UNION SELECT o.customer_id FROM sales.orders o ORDER BY 1 DESC"));
        // Each side is sorted before the set union, and the result is sorted again for ORDER BY.
        assertEquals("MERGE SORT[SET UNION[MERGE SORT[RESULTSET SCAN], MERGE SORT[RESULTSET SCAN]]]", tree);
        // Orders over 50 belong to customers 2 and 3, which EXCEPT removes from 1 to 5.
        assertEquals(List.of("5", "4", "1"), run("SELECT c.id AS k FROM crm.customer c EXCEPT"
                + " SELECT o.customer_id FROM sales.orders o WHERE o.amount > 50 ORDER BY k DESC"));
        assertEquals("MERGE SORT[SET EXCEPT[MERGE SORT[RESULTSET SCAN], MERGE SORT[RESULTSET SCAN]]]", tree);
        // Both sides read crm, and LIMIT 3 keeps the top three of 1 to 5.
        assertEquals(List.of("5", "4", "3"), run("SELECT c.id FROM crm.customer c UNION"
                + " SELECT c2.id FROM crm.customer c2 WHERE c2.id > 2 ORDER BY c.id DESC LIMIT 3"));
    }

    @Test
    void rankWindow() throws SQLException
    {
        List<String> rows = run("SELECT c.name, o.amount, RANK() OVER (PARTITION BY c.city ORDER BY o.amount DESC)"
                + " FROM crm.customer c, sales.orders o WHERE c.id = o.customer_id AND c.city = 'Oslo'");
        assertEquals("WINDOW[DYNAMIC HASH JOIN[RESULTSET SCAN, RESULTSET SCAN]]", tree);
        // The query fixes no row order, so rows are sorted before comparing.
        rows.sort(null);
        assertEquals(List.of("Ann,25.00,3", "Ann,40.50,2", "Cid,99.90,1"), rows);
    }

    @Test
    void subqueriesAndNoFrom() throws SQLException
    {
        assertEquals(List.of("3"), run("SELECT 1 + 2"));
        // The correlated scalar subquery gives each customer's largest order; Eve has none and
        // gets null.
        assertEquals(List.of("Ann,40.50", "Bob,60.00", "Cid,99.90", "Dee,12.00", "Eve,null"), run("SELECT c.name,"
                + " (SELECT MAX(o.amount) FROM sales.orders o WHERE o.customer_id = c.id) FROM crm.customer c ORDER BY c.name"));
        // Only Bob and Cid have an order over 50.
        assertEquals(List.of("Bob", "Cid"), run("SELECT c.name FROM crm.customer c WHERE EXISTS (SELECT o.id FROM sales.orders o,"
                + " crm.customer c2 WHERE o.customer_id = c2.id AND c2.id = c.id AND o.amount > 50)"));
    }

    /**
     * One INTEGER column named k, shared by every scan built below.
     */
    static Relation ints = new Relation(new Attribute[] {new Attribute("k", Types.INTEGER, 4)});

    /**
     * Wraps the given keys as one-column tuples in an ArrayListScan; no keys gives an empty input.
     */
    static Operator scan(int... keys)
    {
        ArrayList<Tuple> rows = new ArrayList<Tuple>();
        for (int k : keys)
            rows.add(new Tuple(new Object[] {k}, ints));
        return new ArrayListScan(rows, ints);
    }

    /** Runs the operator to its end and closes it. */
    static List<String> rows(Operator op) throws SQLException
    {
        List<String> rows = new ArrayList<String>();
        op.init();
        // One tuple is reused for every next call, so its values are turned into a string at once.
        Tuple t = new Tuple(op.getOutputRelation());
        while (op.next(t))
            rows.add(Arrays.toString(t.getValues()));
        op.close();
        return rows;
    }

    @Test
    void joinsOfPlainRows() throws SQLException
    {
        // A one-byte buffer holds one left row per pass; right row 1 matches only in the first pass.
        assertEquals(List.of("[1, 1]", "[2, 2]", "[null, 9]"), rows(new NestedLoopJoin(new Operator[] {scan(1, 2, 3), scan(1, 9, 2)},
                new AttrJoinPredicate(new int[] {0}, new int[] {0}, null), 1, false, true)));
        // With a null predicate, every left row pairs with every right row.
        assertEquals(List.of("[1, 5]", "[2, 5]"), rows(new NestedLoopJoin(new Operator[] {scan(1, 2), scan(5)}, null, 1000, false, false)));
        // An empty right input yields no rows.
        assertEquals(List.of(), rows(new NestedLoopJoin(new Operator[] {scan(1), scan()}, null, 1000, false, false)));
        // An empty left input also yields an empty distributed join.
        assertEquals(List.of(), rows(new DistributedJoinHDFS(new Operator[] {scan(), scan(1)},
                new AttrJoinPredicate(new int[] {0}, new int[] {0}, null), false, null)));
    }

    @Test
    void hadoopScanReadsEveryPartFile() throws Exception
    {
        Path dir = Files.createDirectories(Path.of("target", "hadoopscan"));
        // A tab separates key and value. The second line's empty value reads as null, and | stays
        // part of the text.
        Files.writeString(dir.resolve("part-0"), "1\ta|b\n2\t\n");
        Files.writeString(dir.resolve("part-1"), "3\tc\n");
        Relation r = new Relation(new Attribute[] {new Attribute("k", Types.INTEGER, 4), new Attribute("v", Types.VARCHAR, 9)});
        // FileSystem.get returns a cached instance, so getting the same one after the scan shows
        // the scan left that shared instance in place.
        FileSystem fs = FileSystem.get(new Configuration());
        assertEquals(List.of("[1, a|b]", "[2, null]", "[3, c]"), rows(new HadoopScan(dir.toString(), r)));
        assertSame(fs, FileSystem.get(new Configuration()));
    }
}
