/*
 * Builds a fresh pair of in-memory H2 databases, crm with customer and doc and sales with orders,
 * fills them with fixed rows, and writes a schema file for each plus a sources file that points at
 * both under target/<dir>. create must run before any jdbc:unity connection to the returned URL,
 * because the sources file and the rows exist only after it. The H2 URL built by url is used both
 * for the rows loaded here and for the sources file, so the unity driver reaches the same
 * in-memory databases. A different dir gives a separate, independent pair.
 */
package unity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Two in-memory H2 sources with fresh rows: "crm" (customer, doc) and "sales" (orders), and a
 * sources file with their schema files under target/&lt;dir&gt;.
 */
public class SourcesFixture
{
    /**
     * Creates (or empties and refills) the two sources of this directory name and writes the
     * sources and schema files.
     *
     * @return the jdbc:unity URL of the sources file
     */
    public static String create(String dir) throws Exception
    {
        // DROP ALL OBJECTS comes first so that calling create again with the same dir empties the
        // kept-alive database before the tables are recreated, rather than failing because
        // customer already exists.
        run(source(dir, "crm"), "DROP ALL OBJECTS",
                "CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(30), city VARCHAR(30))",
                "INSERT INTO customer VALUES (1, 'Ann', 'Oslo'), (2, 'Bob', 'Lima'), (3, 'Cid', 'Oslo'), (4, 'Dee', 'Rome')",
                "CREATE TABLE doc (id INT AUTO_INCREMENT PRIMARY KEY, body CLOB, data BLOB)");
        // sales holds six orders, and customers 1 and 2 have two each, so joins to crm.customer
        // give repeated keys.
        run(source(dir, "sales"), "DROP ALL OBJECTS",
                "CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT, amount DECIMAL(10,2), odate DATE)",
                "INSERT INTO orders VALUES (10, 1, 25.00, DATE '2024-01-05'), (11, 1, 40.50, DATE '2024-02-10'),"
                        + " (12, 2, 5.00, DATE '2024-02-11'), (13, 3, 99.90, DATE '2024-03-01'),"
                        + " (14, 4, 12.00, DATE '2024-03-15'), (15, 2, 60.00, DATE '2024-04-20')");
        Path d = Paths.get("target", dir);
        Files.createDirectories(d);
        // The rows attribute of each table matches what was just inserted: customer 4 and doc 0.
        // The schema files describe the H2 tables by hand rather than being read from H2.
        Files.writeString(d.resolve("crm.xml"), "<database name=\"crm\" productName=\"H2\">\n"
                + table("customer", 4, "<field name=\"id\" type=\"INTEGER\" nullable=\"0\"/><field name=\"name\" type=\"VARCHAR\" size=\"30\"/>"
                        + "<field name=\"city\" type=\"VARCHAR\" size=\"30\"/>")
                + table("doc", 0, "<field name=\"id\" type=\"INTEGER\" nullable=\"0\"/><field name=\"body\" type=\"CLOB\"/>"
                        + "<field name=\"data\" type=\"BLOB\"/>") + "</database>\n");
        Files.writeString(d.resolve("sales.xml"), "<database name=\"sales\" productName=\"H2\">\n"
                + table("orders", 6, "<field name=\"id\" type=\"INTEGER\" nullable=\"0\"/><field name=\"customer_id\" type=\"INTEGER\"/>"
                        + "<field name=\"amount\" type=\"DECIMAL\" size=\"10\" decimalDigits=\"2\"/><field name=\"odate\" type=\"DATE\"/>")
                + "</database>\n");
        Path sources = d.resolve("sources.xml");
        Files.writeString(sources, "<sources>\n" + member(dir, "crm") + member(dir, "sales") + "</sources>\n");
        // The absolute path keeps the URL valid whatever the working directory of the code that
        // later opens it.
        return "jdbc:unity://" + sources.toAbsolutePath();
    }

    /** Opens a connection of its own to source db ("crm" or "sales") of this directory name. */
    public static Connection source(String dir, String db) throws SQLException
    {
        // The connection belongs to the caller, who must close it; run closes the ones it is
        // given.
        return DriverManager.getConnection(url(dir, db), "sa", "");
    }

    private static String url(String dir, String db)
    {
        // DB_CLOSE_DELAY=-1 keeps an H2 in-memory database alive after its last connection closes,
        // so rows inserted here are still there when the unity driver connects later; dir_db keeps
        // each test's databases apart.
        return "jdbc:h2:mem:" + dir + "_" + db + ";DB_CLOSE_DELAY=-1";
    }

    private static String table(String name, int rows, String fields)
    {
        // primaryKey is always id, which every table here has.
        return "  <table name=\"" + name + "\" rows=\"" + rows + "\" primaryKey=\"id\">" + fields + "</table>\n";
    }

    private static String member(String dir, String db)
    {
        // The member entry repeats url(dir, db), user sa and an empty password, so the driver
        // opens exactly the database create filled.
        return "  <database name=\"" + db + "\" schema=\"" + db + ".xml\" url=\"" + url(dir, db)
                + "\" driver=\"org.h2.Driver\" user=\"sa\" password=\"\"/>\n";
    }

    private static void run(Connection con, String... sql) throws SQLException
    {
        // The try-with-resources names the existing con, so the connection passed in is closed
        // along with the statement once all statements have run, or when one of them fails.
        try (con; Statement stmt = con.createStatement())
        {
            for (String s : sql)
                stmt.executeUpdate(s);
        }
    }
}
