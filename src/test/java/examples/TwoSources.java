/*
 * Sets up two in-memory H2 databases, fills a customer table in one and an orders table in the
 * other, then opens a unity connection from the sources file on the classpath. It runs one query
 * that joins and groups rows across both databases. The H2 connections stay open around the unity
 * query, and the result is printed as a header line and one line per row.
 */
package examples;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs one query over two H2 databases: customers live in "crm", their orders in "sales".
 * The sources file and the two schema files are in src/test/resources/examples.
 * <p>
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=examples.TwoSources -Dexec.classpathScope=test
 */
public class TwoSources
{
    public static void main(String[] args) throws SQLException
    {
        // The two sources are in-memory databases that live as long as this program.
        try (Connection crm = DriverManager.getConnection("jdbc:h2:mem:crm;DB_CLOSE_DELAY=-1", "sa", "");
             Connection sales = DriverManager.getConnection("jdbc:h2:mem:sales;DB_CLOSE_DELAY=-1", "sa", ""))
        {
            // Each run call executes its statements in order on one statement object, so the table
            // exists before the INSERT fills it.
            run(crm, "CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(30), city VARCHAR(30))",
                    "INSERT INTO customer VALUES (1, 'Ann', 'Oslo'), (2, 'Bob', 'Lima'), (3, 'Cid', 'Oslo'), (4, 'Dee', 'Rome')");
            run(sales, "CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT, amount DECIMAL(10,2))",
                    "INSERT INTO orders VALUES (10, 1, 25.00), (11, 1, 40.50), (12, 2, 5.00), (13, 3, 99.90), (14, 4, 12.00), (15, 2, 60.00)");

            // The resource URL of the sources file becomes the rest of the jdbc:unity URL.
            String sources = TwoSources.class.getResource("/examples/sources.xml").toString();
            // With the amount filter order 12 (5.00) drops out: Oslo gets orders 10, 11 and 13, so
            // 3 orders totalling 165.40, Lima 1 order of 60.00 and Rome 1 of 12.00, printed in
            // that order by total descending.
            try (Connection con = DriverManager.getConnection("jdbc:unity://" + sources);
                 Statement stmt = con.createStatement();
                 ResultSet rs = stmt.executeQuery(
                         "SELECT c.city, COUNT(*) AS num_orders, SUM(o.amount) AS total"
                         + " FROM crm.customer c, sales.orders o"
                         + " WHERE c.id = o.customer_id AND o.amount > 10"
                         + " GROUP BY c.city ORDER BY total DESC"))
            {
                ResultSetMetaData md = rs.getMetaData();
                StringBuilder header = new StringBuilder();
                // JDBC columns count from 1; each label is left-aligned and padded to 12
                // characters so the values below line up under it.
                for (int i = 1; i <= md.getColumnCount(); i++)
                    header.append(String.format("%-12s", md.getColumnLabel(i)));
                System.out.println(header);
                while (rs.next())
                {
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= md.getColumnCount(); i++)
                        row.append(String.format("%-12s", rs.getString(i)));
                    System.out.println(row);
                }
            }
        }
    }

    /**
     * Runs each given statement with executeUpdate in the order given and closes the statement
     * afterwards.
     */
    private static void run(Connection con, String... sql) throws SQLException
    {
        try (Statement stmt = con.createStatement())
        {
            for (String s : sql)
                stmt.executeUpdate(s);
        }
    }
}
