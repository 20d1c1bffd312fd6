/*
 * Builds two schema-only sources that differ only by product name, H2 and an unknown one. It
 * checks the function and operator mapping for each and the plans the optimizer makes. db imports
 * a one-table schema from XML into the GlobalSchema and returns the registered database. plan
 * parses and optimizes a query, then renders each local query's SQL with whitespace collapsed,
 * followed by the root operator's name.
 */
package unity.mapping;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.parser.GlobalParser;
import unity.query.GQDatabaseRef;
import unity.query.GlobalQuery;
import unity.query.LocalQuery;
import unity.query.Optimizer;

/**
 * The H2 dialect decides what the optimizer sends to an H2 source; a source of an unknown
 * product gets the generic dialect, and the engine computes what that one lacks.
 */
class DatabaseMappingTest
{
    /**
     * No connection is involved; the productName attribute alone selects the dialect.
     */
    static AnnotatedSourceDatabase db(GlobalSchema gs, String name, String product) throws Exception
    {
        String xml = "<database name='" + name + "' productName='" + product + "'><table name='t'>"
                + "<field name='id' type='INTEGER'/><field name='price' type='DOUBLE'/></table></database>";
        gs.addDatabase(gs.importSchema(new ByteArrayInputStream(xml.getBytes())));
        return gs.getDB(name);
    }

    static String plan(GlobalSchema gs, String sql) throws Exception
    {
        GlobalQuery gq = new Optimizer(new GlobalParser(false, true).parse(sql, gs), false, null).optimize();
        StringBuilder b = new StringBuilder();
        for (LocalQuery lq : gq.getLocalQueries())
            b.append(lq.getSQLQueryString().replaceAll("\\s+", " ")).append(" | ");
        return b.append(gq.getExecutionTree().getName()).toString();
    }

    @Test
    void h2DialectAgainstGenericDialect() throws Exception
    {
        GlobalSchema gs = new GlobalSchema();
        GQDatabaseRef h2 = new GQDatabaseRef(db(gs, "h", "H2"), "h");
        GQDatabaseRef other = new GQDatabaseRef(db(gs, "g", "Other"), "g");

        // isSupported returns 1 for a supported function and -1 otherwise; the driver's own
        // reference also gets -1 for ROUND.
        assertEquals(1, DatabaseMapping.isSupported("round", h2, null));
        assertEquals(-1, DatabaseMapping.isSupported("ROUND", other, null));
        assertEquals(-1, DatabaseMapping.isSupported("ROUND", GQDatabaseRef.UNITYJDBC_DBREF, null));
        assertEquals(1, DatabaseMapping.isSupported("UPPER", h2, null));
        assertEquals(-1, DatabaseMapping.isSupported("TRIM", h2, null));
        // Operators map to templates with $1 and $2 placeholders, and the generic dialect has no
        // mapping for |.
        assertEquals("BITOR($1, $2)", DatabaseMapping.getMappingText("|", h2, null));
        assertNull(DatabaseMapping.getMappingText("|", other, null));
        assertEquals(" AS ", DatabaseMapping.getMappingText("#AS#", null, null));
        assertEquals("CURRENT_DATE", DatabaseMapping.getFunction("current_date", h2).getName());

        // On H2 everything is pushed down: LIMIT and OFFSET become OFFSET ... FETCH FIRST, and the
        // root is a plain scan.
        assertEquals("SELECT ROUND(t.price), t.id%2 FROM t OFFSET 2 ROWS FETCH FIRST 5 ROWS ONLY | RESULTSET SCAN",
                plan(gs, "SELECT ROUND(price), id % 2 FROM h.t LIMIT 5 OFFSET 2"));
        // ROUND appears in no SQL sent to the generic source, and a PROJECTION root computes it
        // instead.
        String generic = plan(gs, "SELECT ROUND(price), id % 2 FROM g.t");
        assertFalse(generic.contains("ROUND"), generic);
        assertTrue(generic.endsWith("| PROJECTION"), generic);
    }
}
