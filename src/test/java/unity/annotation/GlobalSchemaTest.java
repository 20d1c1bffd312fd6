/*
 * Checks how a global schema is loaded from a sources file that names two H2 databases and their
 * schema files. One test looks tables and fields up by plain, delimited and qualified names, then
 * exports every database and the sources file, reloads them, and compares a text dump of both
 * schemas. The other test parses statements against the shared table orders and shows that mapping
 * rules choose the database for each operation. Both tests start from load, which rewrites the
 * input files each time, and each gets a new GlobalSchema.
 */
package unity.annotation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import unity.parser.GlobalParser;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.util.StringFunc;

/**
 * A sources file with two databases and their schema files, loaded, exported and loaded again;
 * mapping rules resolving a table both databases have, as the parser applies them.
 */
class GlobalSchemaTest
{
    /**
     * Overwrites any earlier file of the same name, so every run starts from the text given here.
     */
    static File write(File dir, String name, String text) throws Exception
    {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * Writes the two schema files and the sources file that names them, then loads only the
     * sources file; the schema files are reached through each database's schema attribute.
     */
    static GlobalSchema load() throws Exception
    {
        File dir = new File("target/schema-test/in");
        dir.mkdirs();
        // db1's orders gives cid the numeric type code 4 rather than a type name, and the test
        // later expects Types.INTEGER for it; the foreign key refers to CUSTOMER by name.
        write(dir, "db1.xml", "<database name='db1' productName='H2'>"
                + "<table name='CUSTOMER' schema='PUBLIC' rows='1500' primaryKey='ID'><field name='ID' type='INTEGER' nullable='0'/>"
                + "<field name='BALANCE' type='DECIMAL' size='15' decimalDigits='2'/></table>"
                + "<table name='orders'><field name='oid' type='BIGINT'/><field name='cid' type='4'/>"
                + "<foreignKey name='fk' fields='cid' toTable='CUSTOMER' toFields='ID'/></table></database>");
        // db2 holds two tables that differ only by case: the case-sensitive Orders with the
        // delimited field "Oid", and ORDERS. Its url attribute is not the one the sources file
        // gives, and the test expects the sources file's URL to win.
        write(dir, "db2.xml", "<database name='db2' productName='H2' url='jdbc:h2:mem:wrong'>"
                + "<table name='Orders' caseSensitive='true'><property name='location' value='/data/o'/>"
                + "<field name='\"Oid\"' type='VARCHAR' size='10'/></table>"
                + "<table name='ORDERS'><field name='OID' type='BIGINT'/><field name='note' type='VARCHAR' size='5'/></table></database>");
        // The two rules send SELECT on orders to db1 and INSERT to db2; no rule covers DELETE.
        File sources = write(dir, "sources.xml", "<sources>"
                + "<database name='db1' schema='db1.xml' url='jdbc:h2:mem:s1' driver='org.h2.Driver' user='sa' password=''/>"
                + "<database name='db2' schema='db2.xml' url='jdbc:h2:mem:s2' driver='org.h2.Driver' user='sa' password='pw'>"
                + "<connectionProperty name='MODE' value='Regular'/></database>"
                + "<rule table='orders' op='SELECT' database='db1'/><rule table='orders' op='INSERT' database='db2'/></sources>");
        GlobalSchema gs = new GlobalSchema();
        gs.loadSources(sources.getPath());
        return gs;
    }

    /**
     * Everything the schema holds, one line per database, table and field.
     */
    static String dump(GlobalSchema gs)
    {
        // Field lines are indented under their table and table lines under their database, so two
        // dumps are equal only if every attribute round-trips.
        StringBuilder b = new StringBuilder();
        for (SourceDatabase db : gs.getAnnotatedDatabases())
        {
            b.append(db.getDatabaseName()).append(' ').append(db.getURL()).append(' ').append(db.getJavaDriverClassName())
                    .append(' ').append(db.getDatabaseProductName()).append(' ').append(db.getConnectionProperties()).append('\n');
            for (SourceTable t : db.getSourceTables())
            {
                b.append(' ').append(t.getFullSQLTableName()).append(' ').append(t.isCaseSensitive()).append(' ')
                        .append(t.getNumTuples()).append(' ').append(t.getPrimaryKey()).append(' ').append(t.getProperty("location"));
                for (SourceTable.ForeignKey fk : t.getForeignKeys())
                    b.append(" fk ").append(fk.getFields()).append("->").append(fk.getToTable().getTableName()).append('.').append(fk.getToFields());
                for (Iterator<SourceField> it = t.fieldIterator(); it.hasNext();)
                {
                    SourceField f = it.next();
                    b.append("\n  ").append(f.getOrdinalPosition()).append(' ').append(f.getColumnName()).append(' ').append(f.getDataType())
                            .append(' ').append(f.getColumnDisplaySize()).append(' ').append(f.getDecimalDigits()).append(' ').append(f.getNullable());
                }
                b.append('\n');
            }
        }
        // The mapping-rule count goes last, so rules lost on export would also make two dumps
        // differ.
        return b.append(gs.getNumMappings()).toString();
    }

    @Test
    void sourcesFileLoadsTwoDatabases() throws Exception
    {
        GlobalSchema gs = load();
        assertTrue(gs.getSourcesURL().endsWith("sources.xml"));
        // Looked up as DB2 although it was declared as db2, so database names match regardless of
        // case.
        SourceDatabase db2 = gs.getDB("DB2");
        assertEquals("jdbc:h2:mem:s2", db2.getURL());
        // The password from the sources file ends up among the connection properties, beside MODE
        // from connectionProperty.
        assertEquals("pw", db2.getConnectionProperties().getProperty("password"));
        assertEquals("Regular", db2.getConnectionProperties().getProperty("MODE"));

        // undelimited names ignore case, a delimited name must match exactly
        assertEquals(2, gs.findTable(StringFunc.idHashKey("Orders")).size());
        // Only db2's case-sensitive Orders answers to the delimited name; the plain Orders found
        // two tables.
        assertEquals(1, gs.findTable(StringFunc.idHashKey("\"Orders\"")).size());
        assertEquals(0, gs.findTable(StringFunc.idHashKey("\"ORDERS2\"")).size());
        // A two-part name of database and table narrows the lookup to db2.
        SourceTable cs = gs.findTable(new String[] {"db2", "\"Orders\""}).get(0);
        assertTrue(cs.isCaseSensitive());
        assertEquals(Types.VARCHAR, cs.getField(StringFunc.idHashKey("\"Oid\"")).getDataType());
        // Inside a case-sensitive table an undelimited oid does not find the delimited "Oid".
        assertNull(cs.getField(StringFunc.idHashKey("oid")));
        // A three-part name database.schema.table matches db1's CUSTOMER, whose schema is PUBLIC,
        // even in lower case.
        assertEquals(1, gs.findTable(StringFunc.idHashKey("db1.public.customer")).size());
        // Two fields answer to the undelimited OID across both databases.
        assertEquals(2, gs.findField("OID").size());

        // getTable on a database also ignores case: ORDERS finds db1's table declared as orders.
        SourceTable o1 = gs.getDB("db1").getTable("ORDERS");
        assertEquals(Types.INTEGER, o1.getField("cid").getDataType());
        assertEquals(Types.BIGINT, gs.findField("oid").get(0).getDataType());
        // The foreign key's target is resolved to the CUSTOMER table object itself, whose full SQL
        // name includes its schema.
        assertEquals("PUBLIC.CUSTOMER", o1.getForeignKeys().get(0).getToTable().getFullSQLTableName());
        // BALANCE keeps the decimalDigits of 2 from its schema file.
        assertEquals(2, gs.findField("balance").get(0).getDecimalDigits());

        File out = new File("target/schema-test/out");
        out.mkdirs();
        for (SourceDatabase db : gs.getAnnotatedDatabases())
            db.exportXML(new File(out, db.getDatabaseName() + ".xml"));
        // Every schema file is written before the sources file that names them, so the reload
        // below finds them all.
        gs.exportSources(new File(out, "sources.xml").getPath());
        GlobalSchema again = new GlobalSchema();
        // The reload is given a file: URI rather than a plain path, so both forms are accepted.
        again.loadSources(new File(out, "sources.xml").toURI().toString());
        // Equal dumps mean every database, table, field, foreign key, property and rule survived
        // export and import.
        assertEquals(dump(gs), dump(again));
        assertEquals(2, again.findTable(StringFunc.idHashKey("orders")).size());
    }

    @Test
    void mappingRulesResolveASharedTable() throws Exception
    {
        GlobalSchema gs = load();
        // The SELECT rule resolves the unqualified orders to db1, although db2 also has an orders
        // table.
        GlobalQuery q = new GlobalParser(false, true).parse("SELECT oid FROM orders", gs);
        GQTableRef ref = q.getSubQueries().get(0).getTableRefs().values().iterator().next();
        assertEquals("db1", ref.getTable().getParentDatabase().getDatabaseName());

        // The same table name in an INSERT resolves to db2 through the INSERT rule.
        GlobalUpdate ins = (GlobalUpdate) new GlobalParser(false, true).parseCommand("INSERT INTO orders VALUES (1, 'x')", gs);
        assertEquals("db2", ins.getDatabase().getDatabaseName());

        // No rule covers DELETE, so orders matches tables in two databases and parsing fails.
        SQLException e = assertThrows(SQLException.class,
                () -> new GlobalParser(false, true).parseCommand("DELETE FROM orders WHERE oid = 1", gs));
        // The fragment matches the word whether its first letter is upper or lower case.
        assertTrue(e.getMessage().contains("mbiguous"), e.getMessage());

        // A WRITE rule, given the table name in upper case, covers DELETE and sends it to db1.
        gs.addMappingRule(new MappingRule("ORDERS", MappingRule.Operation.WRITE, "db1"));
        GlobalUpdate del = (GlobalUpdate) new GlobalParser(false, true).parseCommand("DELETE FROM orders WHERE oid = 1", gs);
        assertEquals("db1", del.getDatabase().getDatabaseName());
    }
}
