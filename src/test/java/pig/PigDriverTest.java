/*
 * Writes two '|'-delimited data files and a schema file under target/pig, then runs SQL through a
 * jdbc:pig connection in local mode. The rows helper turns each result into '|'-joined lines and
 * asserts whether Pig ran the query, so each test checks both the rows and which side computed
 * them. The schema file carries the same URL, so a query the engine takes over reads its tables
 * through the Pig driver again. The data is written once before all tests, and every test shares
 * the static url and items path.
 */
package pig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pig.jdbc.PigStatement;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.operators.HadoopScan;

/**
 * Runs SQL through pig.jdbc.PigDriver with Pig in local mode on '|'-delimited files under
 * target/pig: a query Pig computes, and a query Pig cannot translate, which the driver hands to
 * the unity engine (jdbc:unity://virtual); the engine reads the tables through Pig again.
 */
public class PigDriverTest
{
    private static String url;
    private static Path items;

    @BeforeAll
    static void writeData() throws Exception
    {
        Path dir = Files.createDirectories(Paths.get("target", "pig").toAbsolutePath());
        // Row 6 leaves its price field empty; the tests expect to read it back as null.
        items = Files.writeString(dir.resolve("items.txt"), "1|apple|2.5\n2|pear|1.0\n3|fig|3.25\n4|plum|2.0\n5|apple|4.0\n6|kiwi|\n");
        Path sales = Files.writeString(dir.resolve("sales.txt"), "1|1|3\n2|3|1\n3|1|2\n4|5|7\n");
        Path schema = dir.resolve("schema.xml");
        // The schema path goes into the URL's query string; its ampersand must be written as &amp;
        // inside the XML attribute below.
        url = "jdbc:pig://localhost/pigdb?schema=" + schema + "&exectype=local";
        // The engine of the fallback connects to the database with this URL too.
        Files.writeString(schema, "<database name=\"pigdb\" productName=\"PigDB\" driver=\"pig.jdbc.PigDriver\" url=\""
            + url.replace("&", "&amp;") + "\">\n"
            + table("items", items, "id INTEGER", "name VARCHAR", "price DOUBLE")
            + table("sales", sales, "sid INTEGER", "item INTEGER", "qty INTEGER") + "</database>\n");
        // Loading the driver class lets DriverManager find a driver for the jdbc:pig URLs.
        Class.forName("pig.jdbc.PigDriver");
    }

    private static String table(String name, Path location, String... fields)
    {
        // Each field spec is a name and a type separated by one space, each turned into a field
        // element after the location property.
        StringBuilder b = new StringBuilder("  <table name=\"" + name + "\">\n    <property name=\"location\" value=\""
            + location + "\"/>\n");
        for (String f : fields)
            b.append("    <field name=\"" + f.split(" ")[0] + "\" type=\"" + f.split(" ")[1] + "\"/>\n");
        return b.append("  </table>\n").toString();
    }

    /**
     * Returns the rows of the query, columns joined by '|', and checks whether Pig ran it.
     */
    private static List<String> rows(String sql, boolean byPig) throws Exception
    {
        List<String> rows = new ArrayList<String>();
        try (Connection con = DriverManager.getConnection(url); Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql))
        {
            // The Pig query string of the statement is empty when Pig did not run the query, so
            // this checks which path handled it.
            assertEquals(byPig, !((PigStatement) stmt).getQueryString().isEmpty());
            int n = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                StringBuilder b = new StringBuilder(rs.getString(1));
                for (int i = 2; i <= n; i++)
                    b.append('|').append(rs.getString(i));
                rows.add(b.toString());
            }
        }
        return rows;
    }

    @Test
    void whereAndOrderByRunInPig() throws Exception
    {
        // Prices above 2 are 2.5, 3.25 and 4.0; row 4 (2.0) fails the strict comparison and kiwi
        // has no price.
        assertEquals(List.of("5|apple|4.0", "3|fig|3.25", "1|apple|2.5"),
            rows("SELECT id, name, price FROM items WHERE price > 2 ORDER BY price DESC", true));
    }

    @Test
    void joinWithGroupByFallsBackToUnity() throws Exception
    {
        // Apple sums the sales of items 1 and 5 (3 + 2 + 7 = 12) and fig the single sale of item
        // 3; pear, plum and kiwi have no sales.
        assertEquals(List.of("apple|12", "fig|1"), rows("SELECT i.name, SUM(s.qty) AS total FROM items i"
            + " JOIN sales s ON i.id = s.item GROUP BY i.name ORDER BY i.name", false));
    }

    @Test
    void emptyFieldIsNull() throws Exception
    {
        // The empty field is checked twice: through the driver, then by scanning the file with
        // HadoopScan and keeping the text of the last row read into the reused tuple.
        assertEquals(List.of("5|4.0|apple", "6|null|kiwi"), rows("SELECT id, price, name FROM items WHERE id > 4 ORDER BY id", true));
        HadoopScan scan = new HadoopScan(items.toString(), new Relation(new Attribute[] {new Attribute("id", Types.INTEGER, 0),
            new Attribute("name", Types.VARCHAR, 0), new Attribute("price", Types.DOUBLE, 0)}));
        scan.init();
        Tuple t = new Tuple(scan.getOutputRelation());
        String last = null;
        while (scan.next(t))
            last = Arrays.toString(t.getValues());
        scan.close();
        assertEquals("[6, kiwi, null]", last);
    }

    @Test
    void cannedSelect1AndOrderByDroppedColumn() throws Exception
    {
        assertEquals(List.of("1"), rows("SELECT 1", false));
        // 10 * 2.5 gives 25.0; the next query orders by price without selecting it: pear 1.0, plum
        // 2.0, apple 2.5.
        assertEquals(List.of("25.0"), rows("SELECT 10 * price AS p10 FROM items WHERE id = 1", true));
        assertEquals(List.of("pear", "plum", "apple"), rows("SELECT name FROM items WHERE price < 3 ORDER BY price", true));
    }

    @Test
    void distinctAndExpressionOrderRunInEngine() throws Exception
    {
        // Five distinct names, so COUNT(DISTINCT) gives 5; the doubled prices for ids below 4 are
        // 5.0, 2.0 and 6.5, sorted ascending.
        assertEquals(List.of("apple", "fig", "kiwi", "pear", "plum"), rows("SELECT DISTINCT name FROM items ORDER BY name", false));
        assertEquals(List.of("5"), rows("SELECT COUNT(DISTINCT name) FROM items", false));
        assertEquals(List.of("pear|2.0", "apple|5.0", "fig|6.5"), rows("SELECT name, price * 2 AS p2 FROM items WHERE id < 4 ORDER BY p2", false));
    }

    @Test
    void urlWithoutDatabaseAndWithEmptyValue() throws Exception
    {
        String schema = items.resolveSibling("schema.xml").toString();
        // The URL has no database path and an empty user value, which is expected back as an empty
        // string in the client info.
        try (Connection con = DriverManager.getConnection("jdbc:pig://localhost?user=&schema=" + schema + "&exectype=local"))
        {
            assertEquals("", con.getClientInfo("user"));
            assertEquals(schema, con.getClientInfo("schema"));
        }
    }

    @Test
    void textWithPipeAndPartFilesClosed() throws Exception
    {
        // Equal counts before and after the query show that it left no more files open in Pig's
        // output folders than were open before.
        long open = openOutputs();
        assertEquals(List.of("1|a|b"), rows("SELECT id, 'a|b' AS x FROM items WHERE id = 1", true));
        assertEquals(open, openOutputs());
    }

    /** Counts the files this process holds open in Pig's output folders. */
    private static long openOutputs() throws Exception
    {
        long n = 0;
        // Lists the descriptors of this process through /proc/self/fd and counts those whose link
        // target starts with /tmp/pig_.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.exists() && Files.readSymbolicLink(fd.toPath()).toString().startsWith("/tmp/pig_"))
                n++;
        return n;
    }
}
