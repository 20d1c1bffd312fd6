/*
 * Runs INSERT, UPDATE, DELETE, UPSERT and DDL through DriverManager over crm and sales. Each
 * change is then checked by querying the source directly through SourcesFixture.source, not
 * through the driver. connect runs before every test and rebuilds url, connection and statement
 * from SourcesFixture.create on the same directory; close closes the connection after each test.
 * Source results are formatted by QueryTest.rows, so NULLs show as "null" and each row is a
 * comma-joined string.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unity.SourcesFixture;

/**
 * Commands through DriverManager over two H2 sources, each change read back through the source's
 * own connection.
 */
class UpdateTest
{
    /**
     * Directory name shared by create and source, so both address the same fixture.
     */
    static final String DIR = "jdbcupdate";
    String url;
    Connection con;
    Statement stmt;

    @BeforeEach
    void connect() throws Exception
    {
        url = SourcesFixture.create(DIR);
        con = DriverManager.getConnection(url);
        stmt = con.createStatement();
    }

    @AfterEach
    void close() throws SQLException
    {
        con.close();
    }

    /**
     * Opens a fresh connection to one source, reads with QueryTest.rows and closes it, so the
     * driver under test is bypassed.
     */
    static List<String> source(String db, String sql) throws SQLException
    {
        try (Connection c = SourcesFixture.source(DIR, db))
        {
            return QueryTest.rows(c, sql);
        }
    }

    /**
     * Collects the first column of each row as an int; used on generated-key result sets.
     */
    static List<Integer> keys(ResultSet rs) throws SQLException
    {
        List<Integer> keys = new ArrayList<Integer>();
        while (rs.next())
            keys.add(rs.getInt(1));
        return keys;
    }

    @Test
    void oneSource() throws SQLException
    {
        assertEquals(1, stmt.executeUpdate("INSERT INTO crm.customer VALUES (5, 'Eve', 'Kiev')"));
        assertEquals(1, stmt.executeUpdate("UPDATE crm.customer SET city = 'Bern' WHERE id = 1"));
        // Ann moved to Bern on the line above, so only Cid is still in Oslo and one row goes.
        assertEquals(1, stmt.executeUpdate("DELETE FROM crm.customer WHERE city = 'Oslo'"));
        assertEquals(List.of("1,Ann,Bern", "2,Bob,Lima", "4,Dee,Rome", "5,Eve,Kiev"), source("crm", "SELECT * FROM customer ORDER BY id"));
    }

    @Test
    void generatedKeys() throws SQLException
    {
        // Each of three ways of asking for keys (flag, column index, column name) returns the new
        // id, and the identity column counts 1, 2, 3.
        assertEquals(1, stmt.executeUpdate("INSERT INTO crm.doc (body) VALUES ('a')", Statement.RETURN_GENERATED_KEYS));
        assertEquals(List.of(1), keys(stmt.getGeneratedKeys()));
        stmt.executeUpdate("INSERT INTO crm.doc (body) VALUES ('b')", new int[] {1});
        assertEquals(List.of(2), keys(stmt.getGeneratedKeys()));
        stmt.executeUpdate("INSERT INTO crm.doc (body) VALUES ('c')", new String[] {"ID"});
        assertEquals(List.of(3), keys(stmt.getGeneratedKeys()));
        // Without a request for keys, getGeneratedKeys returns an empty result set.
        stmt.executeUpdate("INSERT INTO crm.doc (body) VALUES ('d')");
        assertFalse(stmt.getGeneratedKeys().next());
        assertEquals(List.of("1,a", "2,b", "3,c", "4,d"), source("crm", "SELECT id, body FROM doc ORDER BY id"));
    }

    @Test
    void insertFromOtherSourceAndRows() throws SQLException
    {
        // Reads Oslo customers 1 and 3 from crm and writes them to sales as orders 101 and 103.
        // odate is not listed, so it stays null.
        assertEquals(2, stmt.executeUpdate("INSERT INTO sales.orders (id, customer_id, amount)"
                + " SELECT id + 100, id, 1 FROM crm.customer WHERE city = 'Oslo'"));
        assertEquals(List.of("101,1,1.00,null", "103,3,1.00,null"), source("sales", "SELECT * FROM orders WHERE id > 100 ORDER BY id"));
        // A multi-row VALUES counts every row, and the doubled quote stores O'Neil.
        assertEquals(3, stmt.executeUpdate("INSERT INTO crm.customer VALUES (5, 'Eve', 'Kiev'), (6, 'Fay', NULL), (7, 'O''Neil', 'Pisa')"));
        // Parameters can sit in any row of a multi-row VALUES; they are numbered in text order
        // across the rows.
        PreparedStatement ps = con.prepareStatement("INSERT INTO crm.customer VALUES (?, ?, 'Oslo'), (9, 'Ida', ?)");
        ps.setInt(1, 8);
        ps.setString(2, "Hal");
        ps.setNull(3, Types.VARCHAR);
        assertEquals(2, ps.executeUpdate());
        assertEquals(List.of("5,Eve,Kiev", "6,Fay,null", "7,O'Neil,Pisa", "8,Hal,Oslo", "9,Ida,null"),
                source("crm", "SELECT * FROM customer WHERE id > 4 ORDER BY id"));
    }

    @Test
    void whereSubqueryOnOtherSource() throws SQLException
    {
        // Lima is Bob (2), so his orders 12 and 15 are deleted even though the subquery runs on
        // crm.
        assertEquals(2, stmt.executeUpdate("DELETE FROM sales.orders WHERE customer_id IN (SELECT id FROM crm.customer WHERE city = 'Lima')"));
        // Oslo is customers 1 and 3, so orders 10, 11 and 13 each gain 1: 25.00 to 26.00, 40.50 to
        // 41.50, 99.90 to 100.90.
        assertEquals(3, stmt.executeUpdate("UPDATE sales.orders SET amount = amount + 1"
                + " WHERE customer_id IN (SELECT id FROM crm.customer WHERE city = 'Oslo')"));
        assertEquals(List.of("10,26.00", "11,41.50", "13,100.90", "14,12.00"), source("sales", "SELECT id, amount FROM orders ORDER BY id"));
    }

    @Test
    void multiTableUpdate() throws SQLException
    {
        // Orders over 50 are 13 (customer 3, 99.90) and 15 (customer 2, 60.00), and each matching
        // customer's name becomes the amount text.
        assertEquals(2, stmt.executeUpdate("UPDATE crm.customer SET name = o.amount FROM sales.orders o"
                + " WHERE customer.id = o.customer_id AND o.amount > 50"));
        assertEquals(List.of("1,Ann", "2,60.00", "3,99.90", "4,Dee"), source("crm", "SELECT id, name FROM customer ORDER BY id"));
    }

    @Test
    void upsert() throws SQLException
    {
        // Id 1 exists and is updated, id 5 does not and is inserted, and each counts one row.
        assertEquals(1, stmt.executeUpdate("UPSERT INTO crm.customer VALUES (1, 'Ann', 'Pisa')"));
        assertEquals(1, stmt.executeUpdate("UPSERT INTO crm.customer (id, name, city) VALUES (5, 'Eve', 'Kiev')"));
        assertEquals(List.of("1,Ann,Pisa", "5,Eve,Kiev"), source("crm", "SELECT * FROM customer WHERE id IN (1, 5) ORDER BY id"));
    }

    @Test
    void indexAndDrop() throws SQLException
    {
        // H2 stores unquoted identifiers in upper case, hence IX_CITY and ORDERS in the catalogue
        // queries.
        String index = "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = 'IX_CITY'";
        // Unqualified table names resolve to the source that has them: customer to crm, orders to
        // sales.
        stmt.executeUpdate("CREATE INDEX ix_city ON customer (city)");
        assertEquals(List.of("IX_CITY"), source("crm", index));
        stmt.executeUpdate("DROP INDEX ix_city ON customer");
        assertEquals(List.of(), source("crm", index));
        stmt.executeUpdate("DROP TABLE orders");
        assertEquals(List.of(), source("sales", "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'ORDERS'"));
    }

    @Test
    void indexAndDropQualified() throws SQLException
    {
        // DDL statements return 0 as their update count.
        assertEquals(0, stmt.executeUpdate("CREATE INDEX ix_city ON crm.customer (city)"));
        assertEquals(List.of("IX_CITY"), source("crm", "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = 'IX_CITY'"));
        assertEquals(0, stmt.executeUpdate("DROP TABLE sales.orders"));
        assertEquals(List.of(), source("sales", "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'ORDERS'"));
    }

    @Test
    void viewAcrossSources() throws Exception
    {
        // A view over both sources cannot live in either one, so the driver records it in a
        // unity.xml schema and adds a unity source to sources.xml.
        stmt.executeUpdate("CREATE VIEW big AS SELECT c.name, o.amount, o.odate FROM crm.customer c, sales.orders o"
                + " WHERE c.id = o.customer_id AND o.amount > 50");
        Path dir = Paths.get("target", DIR);
        assertTrue(Files.readString(dir.resolve("unity.xml")).contains("<table name=\"big\""));
        assertTrue(Files.readString(dir.resolve("sources.xml")).contains("name=\"unity\""));
        // A second view with the same name is rejected.
        assertThrows(SQLException.class, () -> stmt.executeUpdate("CREATE VIEW big AS SELECT name FROM crm.customer"));
        // The column list renames the view's columns, and only Bob's 5.00 order is under 10.
        stmt.executeUpdate("CREATE VIEW small (who, amt) AS SELECT c.name, o.amount FROM crm.customer c, sales.orders o"
                + " WHERE c.id = o.customer_id AND o.amount < 10");
        assertEquals(List.of("Bob,5.00"), QueryTest.rows(con, "SELECT who, amt FROM small"));
        // A new connection reads the files again, so the view persists and is addressed as
        // unity.big.
        try (Connection again = DriverManager.getConnection(url))
        {
            assertEquals(List.of("Bob,60.00,2024-04-20", "Cid,99.90,2024-03-01"),
                    QueryTest.rows(again, "SELECT name, amount, odate FROM unity.big ORDER BY name"));
        }
    }

    @Test
    void preparedParameters() throws SQLException
    {
        PreparedStatement q = con.prepareStatement("SELECT c.name, o.amount FROM crm.customer c, sales.orders o"
                + " WHERE c.id = o.customer_id AND o.amount > ? AND c.city = ? ORDER BY o.amount");
        // amount > 30 in Oslo gives Ann's 40.50 and Cid's 99.90. Rebinding only parameter 1 to 50
        // keeps Oslo and drops Ann.
        q.setDouble(1, 30);
        q.setString(2, "Oslo");
        assertEquals(List.of("Ann,40.50", "Cid,99.90"), QueryTest.rows(q.executeQuery()));
        q.setDouble(1, 50);
        assertEquals(List.of("Cid,99.90"), QueryTest.rows(q.executeQuery()));

        // Column 3 is bound once, so the second execution reuses 7.25 while parameters 2 and 4
        // change from null to values.
        PreparedStatement ins = con.prepareStatement("INSERT INTO sales.orders (id, customer_id, amount, odate) VALUES (?, ?, ?, ?)");
        ins.setInt(1, 20);
        ins.setNull(2, Types.INTEGER);
        ins.setBigDecimal(3, new BigDecimal("7.25"));
        ins.setNull(4, Types.DATE);
        assertEquals(1, ins.executeUpdate());
        ins.setInt(1, 21);
        ins.setInt(2, 3);
        ins.setDate(4, java.sql.Date.valueOf("2024-05-01"));
        assertEquals(1, ins.executeUpdate());
        assertEquals(List.of("20,null,7.25,null", "21,3,7.25,2024-05-01"), source("sales", "SELECT * FROM orders WHERE id > 15 ORDER BY id"));
        // Oslo customers 1 and 3 own orders 10, 11, 13 and the new 21, giving 4. Order 20 has a
        // null customer_id, which IN does not match.
        PreparedStatement del = con.prepareStatement("DELETE FROM sales.orders WHERE customer_id IN (SELECT id FROM crm.customer WHERE city = ?)");
        del.setString(1, "Oslo");
        assertEquals(4, del.executeUpdate());
        assertEquals(List.of("12", "14", "15", "20"), source("sales", "SELECT id FROM orders ORDER BY id"));
    }

    @Test
    void preparedNestedSelectsAndBadIndex() throws SQLException
    {
        // Customer 2's orders 12 and 15 become customers 112 and 115, with the amounts stored as
        // names and the city left null.
        PreparedStatement ins = con.prepareStatement("INSERT INTO crm.customer (id, name) SELECT id + ?, amount FROM sales.orders WHERE customer_id = ?");
        ins.setInt(1, 100);
        ins.setInt(2, 2);
        assertEquals(2, ins.executeUpdate());
        assertEquals(List.of("112,5.00,null", "115,60.00,null"), source("crm", "SELECT * FROM customer WHERE id > 100 ORDER BY id"));
        // A parameter inside a derived table: ids 4 to 5 leave only Dee.
        PreparedStatement q = con.prepareStatement("SELECT x.name FROM (SELECT name, id FROM crm.customer WHERE id BETWEEN ? AND 5) x");
        q.setInt(1, 4);
        assertEquals(List.of("Dee"), QueryTest.rows(q.executeQuery()));
        // JDBC parameter indexes start at 1, so 0 is out of range.
        assertThrows(SQLException.class, () -> ins.setInt(0, 1));
    }

    @Test
    void blobAndClobStreams() throws Exception
    {
        PreparedStatement ps = con.prepareStatement("INSERT INTO crm.doc (body, data) VALUES (?, ?)");
        // This first row uses the Clob and Blob setters; the second row below uses character and
        // binary streams.
        ps.setClob(1, new StringReader("long text"));
        ps.setBlob(2, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        assertEquals(1, ps.executeUpdate());
        // Reads back directly from H2 to show that the full text and bytes were stored.
        try (Connection c = SourcesFixture.source(DIR, "crm"); ResultSet rs = c.createStatement().executeQuery("SELECT body, data FROM doc"))
        {
            assertTrue(rs.next());
            assertEquals("long text", rs.getString(1));
            assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(2));
        }
        ps.setCharacterStream(1, new StringReader("more"));
        ps.setBinaryStream(2, new ByteArrayInputStream(new byte[] {4, 5}));
        ps.executeUpdate();
        ps = con.prepareStatement("INSERT INTO crm.doc (body, data) VALUES (NULL, ?)");
        ps.setBytes(1, new byte[] {9, 8, 7});
        ps.executeUpdate();
        // Reads back through the driver; the first next skips the Clob/Blob row.
        ResultSet rs = stmt.executeQuery("SELECT body, data FROM crm.doc ORDER BY id");
        rs.next();
        assertTrue(rs.next());
        assertEquals("more", rs.getClob(1).getSubString(1, 4));
        // The character stream starts at the first character of "more".
        assertEquals('m', rs.getCharacterStream(1).read());
        assertArrayEquals(new byte[] {4, 5}, rs.getBlob(2).getBytes(1, 2));
        assertArrayEquals(new byte[] {4, 5}, rs.getBinaryStream(2).readAllBytes());
        assertTrue(rs.next());
        // The third row's body is NULL, so the Clob getter and the stream getter both return null.
        assertNull(rs.getClob(1));
        assertNull(rs.getCharacterStream(1));
        assertArrayEquals(new byte[] {9, 8, 7}, rs.getBlob(2).getBytes(1, 3));
    }

    @Test
    void harmlessMistakeChangesNothing() throws SQLException
    {
        SQLException e = assertThrows(SQLException.class, () -> stmt.executeUpdate("INSERT INTO crm.customer (id, nope) VALUES (5, 'x')"));
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
        assertThrows(SQLException.class, () -> stmt.executeUpdate("INSERT INTO crm.customer VALUES (5, 'x')"));
        // The second tuple duplicates id 1, and the check below shows that id 5 from the first
        // tuple was not kept either.
        assertThrows(SQLException.class, () -> stmt.executeUpdate("INSERT INTO crm.customer VALUES (5, 'Eve', 'Kiev'), (1, 'Dup', 'X')"));
        assertThrows(SQLException.class, () -> stmt.executeUpdate("DROP TABLE nosuch"));
        // After all four failures, crm still holds exactly its original four customers.
        assertEquals(List.of("1,Ann", "2,Bob", "3,Cid", "4,Dee"), source("crm", "SELECT id, name FROM customer ORDER BY id"));
    }
}
