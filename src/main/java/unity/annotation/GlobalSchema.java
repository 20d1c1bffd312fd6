package unity.annotation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unity.query.GQTableRef;
import unity.util.StringFunc;

/**
 * The union of the member databases that queries are validated against. Tables are found by
 * every StringFunc.idHashKey of their name components with or without the database name (t,
 * schema.t, catalog.schema.t, db.t, db.schema.t, ...), fields by the key of their column name.
 * Tables of several databases may share a name; such matches are resolved by mapping rules.
 * The schema is loaded from a sources file that lists the databases, each with its own schema
 * file, and the mapping rules.
 */
public class GlobalSchema {
    private LinkedHashMap<String, SourceDatabase> databases = new LinkedHashMap<String, SourceDatabase>();
    /**
     * One key may map to tables of several databases; a list never holds the same table twice.
     */
    private HashMap<String, ArrayList<AnnotatedSourceTable>> tables = new HashMap<String, ArrayList<AnnotatedSourceTable>>();
    /**
     * Keyed by column name alone, so a list gathers the same-named columns of all tables.
     */
    private HashMap<String, ArrayList<AnnotatedSourceField>> fields = new HashMap<String, ArrayList<AnnotatedSourceField>>();
    /**
     * Keyed by MappingRule.getKey, so there is one rule per table and operation; insertion order
     * is the export order.
     */
    private LinkedHashMap<String, MappingRule> rules = new LinkedHashMap<String, MappingRule>();
    private String sourcesURL;

    /**
     * Loads a sources file, given as a URL or a file path, and remembers it as the sources URL.
     * The schema file of each database is read relative to the sources file, then the entry
     * itself (which overrides the same attributes of the schema file).
     */
    public void loadSources(String location) throws IOException {
        // Set before reading, so it stays set even when loading fails part way.
        sourcesURL = location;
        URL base = toURL(location);
        Element root = CommonMethods.parse(base.openStream());
        for (Node n : CommonMethods.getChildren(root, "database")) {
            String schema = CommonMethods.getAttribute(n, "schema");
            // The schema path resolves against the sources location, so a relative name finds a
            // file next to it. Without a schema attribute the database starts empty and only the
            // entry fills it.
            SourceDatabase db = schema == null ? new AnnotatedSourceDatabase() : importSchema(new URL(base, schema).openStream());
            // Read after the schema file so the entry's attributes override those of the file.
            db.importXML(n);
            addDatabase(db);
        }
        for (Node n : CommonMethods.getChildren(root, "rule")) {
            // The op attribute is matched case-insensitively against the operation names; a
            // missing or unknown op throws.
            addMappingRule(new MappingRule(CommonMethods.getAttribute(n, "table"),
                    MappingRule.Operation.valueOf(CommonMethods.getAttribute(n, "op").toUpperCase()),
                    CommonMethods.getAttribute(n, "database")));
        }
        // Runs once, after every database and rule is in, over all databases.
        linkForeignKeysAndJoinsAll();
    }

    private static URL toURL(String location) throws MalformedURLException {
        try {
            // A string without a URL protocol falls through to a file path, resolved against the
            // working directory.
            return new URL(location);
        } catch (MalformedURLException e) {
            return new File(location).toURI().toURL();
        }
    }

    /**
     * Writes the sources file: one entry per database and the mapping rules. The schema files are
     * written by SourceDatabase.exportXML.
     */
    public void exportSources(String path) throws IOException {
        Element root = CommonMethods.newDocument("sources");
        for (SourceDatabase db : databases.values())
            db.exportSourceXML(root);
        for (MappingRule r : rules.values()) {
            Element e = CommonMethods.addElement(root, "rule");
            e.setAttribute("table", r.getTableName());
            e.setAttribute("op", r.getOp().toString());
            e.setAttribute("database", r.getDatabaseName());
        }
        CommonMethods.write(root, new File(path));
    }

    /**
     * Reads one database from a schema file. It is not added to this schema.
     */
    public SourceDatabase importSchema(InputStream in) throws IOException {
        AnnotatedSourceDatabase db = new AnnotatedSourceDatabase();
        db.importXML(CommonMethods.parse(in));
        return db;
    }

    /**
     * Reads a schema file, given as a URL or a file path, and adds its database to this schema.
     * Returns null if it cannot be read.
     */
    public SourceDatabase loadDatabaseIntoSchema(String location) {
        try {
            // Any IOException, from a missing file or a parse error alike, yields null and the
            // cause is not reported.
            SourceDatabase db = importSchema(toURL(location).openStream());
            addDatabase(db);
            // Relinks every database, as loadSources does, not only the new one.
            linkForeignKeysAndJoinsAll();
            return db;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Adds a database, keyed by StringFunc.idHashKey of its name, with all its tables and fields.
     */
    public void addDatabase(SourceDatabase db) {
        // A database whose name gives the same key replaces the earlier map entry.
        databases.put(StringFunc.idHashKey(db.getDatabaseName()), db);
        for (SourceTable t : db.getSourceTables())
            addTableIdentifiers(t);
    }

    /**
     * Makes a table of a database in this schema, and its fields, found by name.
     */
    public void addTableIdentifiers(SourceTable t) {
        // Index 0 holds the database name; the table name components follow from index 1, and n is
        // one past the last filled index.
        String[] parts = new String[5];
        parts[0] = t.getParentDatabase().getDatabaseName();
        int n = t.getTableNameComponents(parts, 1);
        // Each suffix of the components becomes a key. E.g. database d, schema s, table t fill [d,
        // s, t], n = 3: i = 2 gives t and d.t, i = 1 gives s.t and d.s.t.
        for (int i = n - 1; i >= 1; i--) {
            String key = StringFunc.idHashKey(parts, i, n);
            addIdentifier(key, (AnnotatedSourceTable) t);
            // The same suffix prefixed with the database name, so it can single out the table of
            // one database.
            addIdentifier(StringFunc.idHashKey(parts[0], key), (AnnotatedSourceTable) t);
        }
        for (Iterator<SourceField> it = t.fieldIterator(); it.hasNext();) {
            AnnotatedSourceField f = (AnnotatedSourceField) it.next();
            fields.computeIfAbsent(StringFunc.idHashKey(f.getColumnName()), k -> new ArrayList<AnnotatedSourceField>()).add(f);
        }
    }

    private void addIdentifier(String key, AnnotatedSourceTable t) {
        ArrayList<AnnotatedSourceTable> list = tables.computeIfAbsent(key, k -> new ArrayList<AnnotatedSourceTable>());
        // Keeps a table from being listed twice under one key when it is indexed again.
        if (!list.contains(t))
            list.add(t);
    }

    /**
     * Sets the referenced table of every foreign key of every database.
     */
    public void linkForeignKeysAndJoinsAll() {
        for (SourceDatabase db : databases.values()) {
            for (SourceTable t : db.getSourceTables())
                t.linkForeignKeys();
        }
    }

    /**
     * Returns the tables whose identifier has this StringFunc.idHashKey; empty if none, more than
     * one if the name is ambiguous.
     */
    public ArrayList<AnnotatedSourceTable> findTable(String key) {
        ArrayList<AnnotatedSourceTable> list = tables.get(key);
        // A found list is the index's own, so changing it changes later lookups; only the empty
        // result is a fresh list.
        return list == null ? new ArrayList<AnnotatedSourceTable>() : list;
    }

    /**
     * Returns the tables identified by these name components, as findTable(String).
     */
    public ArrayList<AnnotatedSourceTable> findTable(String[] components) {
        return findTable(StringFunc.idHashKey(components));
    }

    /**
     * Returns the fields of all tables with this name (compared by StringFunc.idHashKey), empty if
     * none.
     */
    public ArrayList<AnnotatedSourceField> findField(String name) {
        ArrayList<AnnotatedSourceField> list = fields.get(StringFunc.idHashKey(name));
        // As with findTable, a found list is the index's own.
        return list == null ? new ArrayList<AnnotatedSourceField>() : list;
    }

    /**
     * Returns the database with this name (compared by StringFunc.idHashKey), or null.
     */
    public AnnotatedSourceDatabase getDB(String name) {
        return (AnnotatedSourceDatabase) databases.get(StringFunc.idHashKey(name));
    }

    public boolean tableExists(String dbName, String tableName) {
        SourceDatabase db = getDB(dbName);
        return db != null && db.getTable(tableName) != null;
    }

    /**
     * The databases in the order they were added.
     */
    public ArrayList<SourceDatabase> getAnnotatedDatabases() {
        // A copy; changing it does not add or remove databases.
        return new ArrayList<SourceDatabase>(databases.values());
    }

    /**
     * Adds a rule, replacing one for the same table and operation.
     */
    public void addMappingRule(MappingRule rule) {
        rules.put(rule.getKey(), rule);
    }

    public int getNumMappings() {
        return rules.size();
    }

    /**
     * Narrows tables of several databases that share a name to those of the database the mapping
     * rule for that name and operation names. An INSERT, UPDATE or DELETE without a rule of its
     * own uses a WRITE rule. Without a rule the matches are returned unchanged, so more than one
     * means the name stays ambiguous. The table references of the query do not take part.
     */
    public ArrayList<SourceTable> applyRules(ArrayList<SourceTable> matches, MappingRule.Operation op,
            HashMap<String, GQTableRef> tableRefs) {
        // matches must be non-empty; the name of the first entry stands for all of them.
        String name = matches.get(0).getSQLTableName();
        MappingRule rule = rules.get(MappingRule.getKey(name, op));
        // SELECT never falls back to a WRITE rule.
        if (rule == null && op != MappingRule.Operation.SELECT)
            rule = rules.get(MappingRule.getKey(name, MappingRule.Operation.WRITE));
        if (rule == null)
            return matches;
        // A rule naming a database that holds none of the matches yields an empty list, not the
        // original matches.
        String dbKey = StringFunc.idHashKey(rule.getDatabaseName());
        ArrayList<SourceTable> result = new ArrayList<SourceTable>();
        for (SourceTable t : matches) {
            if (StringFunc.idHashKey(t.getParentDatabase().getDatabaseName()).equals(dbKey))
                result.add(t);
        }
        return result;
    }

    /**
     * The location the sources file was loaded from; null if none was.
     */
    public String getSourcesURL() {
        return sourcesURL;
    }
}
