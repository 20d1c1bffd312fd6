/*
 * Runs SQL through one shared DriverManager connection over two sources, crm and sales, and
 * compares results as lists of comma-joined strings. connect opens the connection once before all
 * tests and close shuts it after all of them, so tests must not close it. Tests that need their
 * own files or connection state open a separate connection. Every row helper ends in
 * rows(ResultSet), which reads from the cursor's current position to the end. The assertions
 * reveal the fixture rows: customers 1 Ann Oslo, 2 Bob Lima, 3 Cid Oslo and 4 Dee Rome, and orders
 * 10 to 15 linking them.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unity.SourcesFixture;

/**
 * Queries through DriverManager over two H2 sources: crm.customer and sales.orders.
 */
class QueryTest
{
    /**
     * Shared by every test; static so the BeforeAll and AfterAll methods can set it and close it.
     */
    static Connection con;

    @BeforeAll
    static void connect() throws Exception
    {
        con = DriverManager.getConnection(SourcesFixture.create("jdbcquery"));
    }

    @AfterAll
    static void close() throws SQLException
    {
        con.close();
    }

    /**
     * Runs sql on the given connection and closes the result set once all rows are read, so
     * callers get plain strings and no open cursor.
     */
    static List<String> rows(Connection c, String sql) throws SQLException
    {
        try (ResultSet rs = c.createStatement().executeQuery(sql))
        {
            return rows(rs);
        }
    }

    static List<String> rows(String sql) throws SQLException
    {
        return rows(con, sql);
    }

    @Test
    void errors()
    {
        // A URL naming a sources file that does not exist fails at connect time, and the message
        // names that path.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:unity://target/none/sources.xml"));
        assertTrue(e.getMessage().contains("target/none/sources.xml"), e.getMessage());
        // Unknown tables and unknown columns are rejected, and the message contains the unknown
        // name.
        e = assertThrows(SQLException.class, () -> rows("SELECT id FROM crm.nosuch"));
        assertTrue(e.getMessage().contains("nosuch"), e.getMessage());
        e = assertThrows(SQLException.class, () -> rows("SELECT nosuch FROM crm.customer"));
        assertTrue(e.getMessage().contains("nosuch"), e.getMessage());
    }

    @Test
    void oneSourcePushedDown() throws SQLException
    {
        assertEquals(List.of("Ann", "Cid"), rows("SELECT name FROM crm.customer WHERE city = 'Oslo' ORDER BY name"));
        // With a single source, the WHERE, ORDER BY and LIMIT all go to crm, so the plan is one
        // row: a result set scan whose query text carries the filter.
        List<String> plan = rows("EXPLAIN SELECT name FROM crm.customer WHERE city = 'Oslo' ORDER BY name LIMIT 1");
        assertEquals(1, plan.size());
        assertTrue(plan.get(0).contains("RESULTSET SCAN,crm") && plan.get(0).contains("WHERE customer.city = 'Oslo' ORDER BY"), plan.get(0));
    }

    @Test
    void joinAcrossSources() throws SQLException
    {
        assertEquals(List.of("Bob,60.00", "Cid,99.90"), rows("SELECT c.name, o.amount FROM crm.customer c, sales.orders o"
                + " WHERE c.id = o.customer_id AND o.amount > 50 ORDER BY o.amount"));
        // A join across two sources cannot be sent to either one, so the plan shows a join run by
        // the driver itself above one scan per source.
        List<String> plan = rows("EXPLAIN SELECT c.name, o.amount FROM crm.customer c JOIN sales.orders o ON c.id = o.customer_id");
        assertTrue(plan.stream().anyMatch(r -> r.contains("JOIN,UnityJDBC")), plan.toString());
        assertTrue(plan.stream().anyMatch(r -> r.contains("RESULTSET SCAN,crm")), plan.toString());
        assertTrue(plan.stream().anyMatch(r -> r.contains("RESULTSET SCAN,sales")), plan.toString());
    }

    @Test
    void groupByHavingOrderLimit() throws SQLException
    {
        // Oslo is Ann and Cid, with orders of 25.00, 40.50 and 99.90, giving 3 and 165.40. Lima is
        // Bob, with 5.00 and 60.00. Rome's single 12.00 order fails HAVING > 20.
        assertEquals(List.of("Oslo,3,165.40", "Lima,2,65.00"), rows("SELECT c.city, COUNT(*) AS n, SUM(o.amount) AS total"
                + " FROM crm.customer c, sales.orders o WHERE c.id = o.customer_id"
                + " GROUP BY c.city HAVING SUM(o.amount) > 20 ORDER BY total DESC"));
        // Amounts in descending order are 99.90, 60.00, 40.50, 25.00, 12.00 and 5.00. OFFSET 1
        // skips order 13, and LIMIT 2 keeps orders 15 and 11.
        assertEquals(List.of("15,60.00", "11,40.50"), rows("SELECT id, amount FROM sales.orders ORDER BY amount DESC LIMIT 2 OFFSET 1"));
        // The same limit and offset after a cross-source join: ascending amounts are 5.00, 12.00
        // and 25.00, and skipping the first leaves Dee and Ann.
        assertEquals(List.of("Dee,12.00", "Ann,25.00"), rows("SELECT c.name, o.amount FROM crm.customer c, sales.orders o"
                + " WHERE c.id = o.customer_id ORDER BY o.amount LIMIT 2 OFFSET 1"));
    }

    @Test
    void setOperationsAndSubquery() throws SQLException
    {
        // Orders reference customers 1 to 4, so customer_id + 3 spans 4 to 7. UNION drops the
        // duplicates, leaving 1 to 7.
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), rows("SELECT id FROM crm.customer UNION SELECT customer_id + 3 FROM sales.orders"));
        // Only orders 13 and 15 exceed 50, and they belong to customers 3 and 2, so 1 and 4
        // remain.
        assertEquals(List.of("1", "4"), rows("SELECT id FROM crm.customer EXCEPT SELECT customer_id FROM sales.orders WHERE amount > 50"));
        assertEquals(List.of("Bob", "Cid"), rows("SELECT name FROM crm.customer WHERE id IN"
                + " (SELECT customer_id FROM sales.orders WHERE amount > 50) ORDER BY name"));
    }

    @Test
    void crossJoinAndDerivedTable() throws SQLException
    {
        // Four customers times six orders, since there is no join condition.
        assertEquals(List.of("24"), rows("SELECT COUNT(*) FROM crm.customer c, sales.orders o"));
        // every local query gets its projection, also after one whose projections are all nested
        assertEquals(List.of("Bob,60.00", "Cid,99.90"), rows("SELECT x.name, o.amount FROM (SELECT t.name, t.id FROM (SELECT name, id FROM crm.customer) t) x"
                + " JOIN (SELECT id, customer_id FROM sales.orders) a ON x.id = a.customer_id JOIN sales.orders o ON a.id = o.id WHERE o.amount > 50 ORDER BY x.name"));
        // The derived table keeps Ann and Bob (ids 1 and 2), and their four orders come back in
        // amount order.
        assertEquals(List.of("Bob,5.00", "Ann,25.00", "Ann,40.50", "Bob,60.00"), rows("SELECT x.name, o.amount FROM (SELECT DISTINCT c.name, c.id"
                + " FROM crm.customer c ORDER BY c.id LIMIT 2) x JOIN sales.orders o ON x.id = o.customer_id ORDER BY o.amount"));
        // The derived column keeps the INTEGER type. One row is read by hand, so rows(rs)
        // continues from there and returns only 3 and 4.
        try (ResultSet rs = con.createStatement().executeQuery("SELECT t.id FROM (SELECT id FROM crm.customer) t WHERE t.id > 1"))
        {
            assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
            assertTrue(rs.next());
            assertEquals(2, rs.getObject(1));
            assertEquals(List.of("3", "4"), rows(rs));
        }
        // An aggregate inside a derived table: COUNT over four customers, also reported as INTEGER
        // by type name.
        try (ResultSet rs = con.createStatement().executeQuery("SELECT t.n FROM (SELECT COUNT(*) AS n FROM crm.customer) t"))
        {
            assertEquals("INTEGER", rs.getMetaData().getColumnTypeName(1));
            assertTrue(rs.next());
            assertEquals(4, rs.getObject(1));
        }
    }

    /** A table both sources have, read from sales by a mapping rule and qualified by its name. */
    @Test
    void ruleResolvedTable() throws Exception
    {
        // Builds a separate fixture, so editing its XML files leaves the shared connection's
        // sources untouched.
        String url = SourcesFixture.create("jdbcrule");
        Path dir = Paths.get("target", "jdbcrule");
        // Both sources get an audit table with one row, id 1, whose text names its source, so the
        // result shows which source was read.
        for (String db : List.of("crm", "sales"))
        {
            try (Connection c = SourcesFixture.source("jdbcrule", db))
            {
                c.createStatement().executeUpdate("CREATE TABLE audit (id INT, what VARCHAR(20))");
                PreparedStatement ps = c.prepareStatement("INSERT INTO audit VALUES (1, ?)");
                ps.setString(1, db + "-one");
                ps.executeUpdate();
            }
            Path f = dir.resolve(db + ".xml");
            // Declares the new table in each source's schema file by inserting it before the
            // closing database tag.
            Files.writeString(f, Files.readString(f).replace("</database>",
                    "<table name=\"audit\"><field name=\"id\" type=\"INTEGER\"/><field name=\"what\" type=\"VARCHAR\"/></table></database>"));
        }
        Path f = dir.resolve("sources.xml");
        // The rule sends SELECTs on the unqualified name audit to sales, a name that otherwise
        // exists in both sources.
        Files.writeString(f, Files.readString(f).replace("</sources>", "<rule table=\"audit\" op=\"SELECT\" database=\"sales\"/></sources>"));
        // Connects only after the files are edited, so this connection reads the updated schema
        // and rule.
        try (Connection c = DriverManager.getConnection(url))
        {
            // The expected sales-one shows that the rule chose sales for the unqualified audit.
            assertEquals(List.of("Ann,sales-one"), rows(c, "SELECT c.name, audit.what FROM crm.customer c, audit WHERE c.id = audit.id"));
        }
    }

    @Test
    void engineFunctions() throws SQLException
    {
        // Rank runs over Oslo amounts in descending order: order 13 (99.90) is 1, order 11 (40.50)
        // is 2 and order 10 (25.00) is 3. The rows are then ordered by order id.
        assertEquals(List.of("ann-10,small,2024-02-05,3", "ann-11,small,2024-03-10,2", "cid-13,big,2024-04-01,1"),
                rows("SELECT LOWER(c.name) || '-' || CAST(o.id AS VARCHAR) AS tag,"
                        + " CASE WHEN o.amount > 50 THEN 'big' ELSE 'small' END AS size, o.odate + INTERVAL '1' MONTH AS due,"
                        + " RANK() OVER (PARTITION BY c.city ORDER BY o.amount DESC) AS r"
                        + " FROM crm.customer c, sales.orders o WHERE c.id = o.customer_id AND c.city = 'Oslo' ORDER BY o.id"));
        // Lima: (5.00 + 60.00) × 2 = 130.00, and MAX(3 + 15) = 18. Oslo: 65.50 × 1 + 99.90 × 3 =
        // 365.20, and 3 + 13 = 16. Rome: 12.00 × 4 = 48.00, and 3 + 14 = 17.
        assertEquals(List.of("Lima,130.00,18", "Oslo,365.20,16", "Rome,48.00,17"), rows("SELECT c.city, SUM(o.amount * c.id) AS s,"
                + " MAX(LENGTH(c.name) + o.id) AS m FROM crm.customer c, sales.orders o WHERE c.id = o.customer_id"
                + " GROUP BY c.city ORDER BY c.city"));
    }

    @Test
    void gettersAndScrolling() throws SQLException
    {
        // Scrollable, so last, absolute and previous work here; the forward-only statement further
        // down must refuse last.
        Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // The join condition shifts ids by 3, so only orders of customer 1 find a customer (Dee,
        // id 4), and the others get null names.
        ResultSet rs = st.executeQuery("SELECT o.id, o.amount, o.odate, c.name FROM sales.orders o"
                + " LEFT JOIN crm.customer c ON c.id = o.customer_id + 3 ORDER BY o.id");
        assertTrue(rs.last());
        assertEquals(6, rs.getRow());
        // The last row is order 15 for customer 2, and 2 + 3 = 5 matches no customer, so the name
        // is null. Amount 60.00 reads as int 60 and double 60.0, and the label AMOUNT matches the
        // lower-case column.
        assertEquals("15,60,60.0,2024-04-20,null", rs.getString(1) + "," + rs.getInt("AMOUNT") + "," + rs.getDouble(2) + ","
                + rs.getDate(3) + "," + rs.getString("name"));
        // wasNull reports on the last getter called, getString("name").
        assertTrue(rs.wasNull());
        // Row 2 is order 11 of customer 1, and 1 + 3 = 4 joins Dee.
        assertTrue(rs.absolute(2));
        assertEquals(new BigDecimal("40.50"), rs.getBigDecimal(2));
        assertEquals("Dee", rs.getString(4));
        assertFalse(rs.wasNull());
        assertTrue(rs.previous() && rs.isFirst());
        // setMaxRows caps later queries on this statement: six orders exist, but only two come
        // back.
        st.setMaxRows(2);
        assertEquals(2, rows(st.executeQuery("SELECT id FROM sales.orders")).size());
        // Default statements are forward-only, so last must throw.
        ResultSet fwd = con.createStatement().executeQuery("SELECT id FROM sales.orders");
        assertThrows(SQLException.class, () -> fwd.last());
    }

    @Test
    void resultSetAndConnectionState() throws Exception
    {
        // Uses its own connection, so closing it at the end leaves the shared one open.
        Connection c = DriverManager.getConnection(SourcesFixture.create("jdbcstate"));
        Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = st.executeQuery("SELECT c.name, o.amount FROM crm.customer c, sales.orders o WHERE c.id = o.customer_id");
        assertTrue(rs.isBeforeFirst());
        assertTrue(rs.last() && rs.isLast());
        // The join yields six rows, so row 4 is not the last.
        assertTrue(rs.absolute(4) && !rs.isLast());
        rs.afterLast();
        assertTrue(rs.isAfterLast());
        assertEquals(List.of(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY), List.of(rs.getType(), rs.getConcurrency()));
        assertSame(st, rs.getStatement());
        // Unwrapping to the driver's own class returns the same object, not a wrapper.
        assertSame(rs, rs.unwrap(UnityResultSet.class));
        assertNull(rs.getWarnings());
        assertFalse(c.isClosed());
        assertTrue(c.isValid(0) && c.getAutoCommit() && !c.isReadOnly());
        assertSame(c, c.unwrap(UnityConnection.class));
        assertNull(c.getWarnings());
        c.close();
        assertTrue(c.isClosed());
    }

    /** Each row as its columns' strings joined by ",". */
    static List<String> rows(ResultSet rs) throws SQLException
    {
        // Reads from the cursor's current position onward, so rows already consumed are left out.
        List<String> rows = new ArrayList<String>();
        while (rs.next())
        {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                row.append(i > 1 ? "," : "").append(rs.getString(i));
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    void metaData() throws SQLException
    {
        try (ResultSet rs = con.createStatement().executeQuery("SELECT c.name AS who, o.amount, o.odate, COUNT(*) AS n"
                + " FROM crm.customer c, sales.orders o WHERE c.id = o.customer_id GROUP BY c.name, o.amount, o.odate"))
        {
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(4, md.getColumnCount());
            // Labels are the aliases where given (who, n) and the column names otherwise.
            assertEquals(List.of("who", "amount", "odate", "n"),
                    List.of(md.getColumnLabel(1), md.getColumnLabel(2), md.getColumnLabel(3), md.getColumnLabel(4)));
            assertEquals(List.of(Types.VARCHAR, Types.DECIMAL, Types.DATE, Types.INTEGER),
                    List.of(md.getColumnType(1), md.getColumnType(2), md.getColumnType(3), md.getColumnType(4)));
            assertEquals("VARCHAR", md.getColumnTypeName(1));
            // getColumnName and getTableName give the underlying column and table, not the alias
            // or the correlation name c.
            assertEquals(List.of("name", "customer"), List.of(md.getColumnName(1), md.getTableName(1)));
            // The amount column keeps its two decimal places as its scale.
            assertEquals(2, md.getScale(2));
        }
    }
}
