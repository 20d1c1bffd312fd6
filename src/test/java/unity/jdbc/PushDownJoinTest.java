/*
 * Sets up three in-memory H2 sources, a six-row emp, a three-row dept and a 1200-row sale, and a
 * sources file so that unity joins the small tables with the large one. same runs every query once
 * with no parameter, once with pushdownjoin=1 and once with pushdownjoin=2, and expects identical
 * rows each time. The queries cover repeated keys, null keys, an empty small side and a full outer
 * join, each with a result worked out from the data. The URL is built once in the @BeforeAll
 * method and shared by every test.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Joins of a small source (hr.emp, ops.dept) with a large one (big.sale) give the same rows without
 * the pushdownjoin parameter as with pushdownjoin=1 and pushdownjoin=2, and can be explained and debugged.
 */
class PushDownJoinTest
{
    /**
     * Set by create before any test runs, then shared by every test.
     */
    static String url;

    @BeforeAll
    static void create() throws Exception
    {
        Path d = Paths.get("target", "pushdownjoin");
        Files.createDirectories(d);
        StringBuilder sources = new StringBuilder("<sources>\n");
        // Each entry holds the source name, the table, the rows count for the schema file, the
        // CREATE and INSERT statements, and the fields beyond id.
        String[][] dbs = {
                {"hr", "emp", "6", "CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(10), dept_id INT)",
                        "INSERT INTO emp VALUES (1, 'Ada', 10), (2, 'Ben', 10), (3, 'Cy', 20), (4, 'Di', 30), (5, 'Eve', NULL), (6, 'Fay', 20)",
                        "<field name=\"name\" type=\"VARCHAR\" size=\"10\"/><field name=\"dept_id\" type=\"INTEGER\"/>"},
                {"ops", "dept", "3", "CREATE TABLE dept (id INT PRIMARY KEY, dname VARCHAR(10))",
                        "INSERT INTO dept VALUES (10, 'Sales'), (20, 'Ops'), (60, 'None')",
                        "<field name=\"dname\" type=\"VARCHAR\" size=\"10\"/>"},
                {"big", "sale", "1200", "CREATE TABLE sale (id INT PRIMARY KEY, dept_id INT, amount INT)",
                        "INSERT INTO sale SELECT x, 10 * (MOD(x, 5) + 1), x FROM SYSTEM_RANGE(1, 1200)",
                        "<field name=\"dept_id\" type=\"INTEGER\"/><field name=\"amount\" type=\"INTEGER\"/>"}};
        for (String[] db : dbs)
        {
            String h2 = "jdbc:h2:mem:pushdownjoin_" + db[0] + ";DB_CLOSE_DELAY=-1";
            try (Connection c = DriverManager.getConnection(h2, "sa", ""); Statement st = c.createStatement())
            {
                // DROP ALL OBJECTS empties a database kept alive from an earlier run with
                // DB_CLOSE_DELAY=-1.
                st.executeUpdate("DROP ALL OBJECTS");
                st.executeUpdate(db[3]);
                st.executeUpdate(db[4]);
            }
            // The rows figure in the schema file tells the two sides apart by size: 6, 3 and 1200.
            Files.writeString(d.resolve(db[0] + ".xml"), "<database name=\"" + db[0] + "\" productName=\"H2\">\n  <table name=\"" + db[1]
                    + "\" rows=\"" + db[2] + "\" primaryKey=\"id\"><field name=\"id\" type=\"INTEGER\" nullable=\"0\"/>" + db[5]
                    + "</table>\n</database>\n");
            sources.append("  <database name=\"" + db[0] + "\" schema=\"" + db[0] + ".xml\" url=\"" + h2
                    + "\" driver=\"org.h2.Driver\" user=\"sa\" password=\"\"/>\n");
        }
        Files.writeString(d.resolve("sources.xml"), sources + "</sources>\n");
        url = "jdbc:unity://" + d.resolve("sources.xml").toAbsolutePath();
    }

    /** Checks that the query gives these rows without the parameter, with pushdownjoin=1 and with pushdownjoin=2. */
    static void same(List<String> expected, String sql) throws SQLException
    {
        // The empty string runs the query with no pushdownjoin parameter at all.
        for (String param : new String[] {"", "?pushdownjoin=1", "?pushdownjoin=2"})
            try (Connection con = DriverManager.getConnection(url + param))
            {
                assertEquals(expected, QueryTest.rows(con, sql), param);
            }
    }

    @Test
    void innerJoinKeepsEveryMatch() throws SQLException
    {
        // Sale 1 is in dept 20 and matches both Cy and Fay, sale 2 is in dept 30 and matches Di
        // only, sales 3 and 4 match no one, and sale 5 is in dept 10 and matches Ada and Ben,
        // giving 1, 1, 2, 5, 5.
        same(List.of("1", "1", "2", "5", "5"), "SELECT s.id FROM hr.emp e JOIN big.sale s ON e.dept_id = s.dept_id"
                + " WHERE e.id <> 5 ORDER BY s.id LIMIT 5");
        same(List.of("Ada,240", "Ben,240", "Cy,240", "Di,240", "Fay,240"), "SELECT e.name, COUNT(*) FROM hr.emp e"
                + " JOIN big.sale s ON e.dept_id = s.dept_id GROUP BY e.name ORDER BY e.name");
        // the key list replaces the placeholder, not a '?' in a literal
        same(List.of("1199"), "SELECT COUNT(*) FROM hr.emp e JOIN big.sale s ON e.dept_id = s.dept_id WHERE s.amount <> LENGTH('a?')");
    }

    @Test
    void nullKeys() throws SQLException
    {
        // Eve's null dept_id matches no sale, so the five other employees give 5 × 240 = 1200.
        same(List.of("1200"), "SELECT COUNT(*) FROM hr.emp e JOIN big.sale s ON e.dept_id = s.dept_id");
        // In the LEFT JOIN Eve keeps her row with a null s.id, which COUNT(s.id) does not count,
        // hence 0.
        same(List.of("Ada,240", "Ben,240", "Cy,240", "Di,240", "Eve,0", "Fay,240"), "SELECT e.name, COUNT(s.id) FROM hr.emp e"
                + " LEFT JOIN big.sale s ON e.dept_id = s.dept_id GROUP BY e.name ORDER BY e.name");
    }

    @Test
    void outerJoinWithEmptySmallSide() throws SQLException
    {
        // Filtering on id 99 leaves the small side empty, so every sale stays once with a null
        // d.id.
        same(List.of("1200,0"), "SELECT COUNT(*), COUNT(d.id) FROM big.sale s LEFT JOIN (SELECT id FROM ops.dept WHERE id = 99) d ON s.dept_id = d.id");
        // With the empty side on the left, the LEFT JOIN has no rows at all.
        same(List.of("0"), "SELECT COUNT(*) FROM (SELECT id FROM ops.dept WHERE id = 99) d LEFT JOIN big.sale s ON s.dept_id = d.id");
    }

    @Test
    void fullOuterJoin() throws SQLException
    {
        // Depts 30, 40 and 50 have no dept row, so their 3 × 240 = 720 sales group under a null
        // dname, which sorts first, while None matches no sale.
        same(List.of("null,720", "None,0", "Ops,240", "Sales,240"), "SELECT d.dname, COUNT(s.id) FROM ops.dept d"
                + " FULL OUTER JOIN big.sale s ON d.id = s.dept_id GROUP BY d.dname ORDER BY d.dname");
    }

    @Test
    void explainAndDebug() throws SQLException
    {
        try (Connection con = DriverManager.getConnection(url + "?pushdownjoin=2"))
        {
            List<String> plan = QueryTest.rows(con, "EXPLAIN SELECT e.name, s.amount FROM hr.emp e JOIN big.sale s ON e.dept_id = s.dept_id");
            // With pushdownjoin=2 the plan is a single row naming the big source's scan with the
            // result-set join.
            assertTrue(plan.size() == 1 && plan.get(0).startsWith("1,0,RESULTSETJOIN SCAN,big,"), plan.toString());
        }
        PrintStream out = System.out;
        // Debug output goes to System.out, so it is swallowed here and the stream is restored in
        // finally.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try (Connection con = DriverManager.getConnection(url + "?pushdownjoin=2&debug=true"))
        {
            assertEquals(List.of("Di,240"), QueryTest.rows(con, "SELECT e.name, COUNT(*) FROM hr.emp e JOIN big.sale s ON e.dept_id = s.dept_id"
                    + " WHERE e.name = 'Di' GROUP BY e.name"));
        }
        finally
        {
            System.setOut(out);
            // UnityDriver.DEBUG is a static field, so it is cleared here to keep the debug setting
            // from reaching other tests.
            UnityDriver.DEBUG = false;
        }
    }
}
