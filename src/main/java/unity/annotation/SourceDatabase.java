package unity.annotation;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unity.util.StringFunc;

/**
 * Describes one member database: its name in the global schema, its product and dialect id, how
 * to connect to it (JDBC URL, driver class and connection properties such as user and password),
 * its tables (kept by StringFunc.idHashKey of the SQL table name), the schema file they are saved
 * in and free-form properties read by the engine (e.g. "usetablealias", "usecatalog",
 * "useschema", "string_escape_backslash").
 */
public class SourceDatabase {
    private String databaseName;
    private String systemDatabaseName;
    private String databaseProductName;
    private String databaseProductVersion;
    private String url;
    private String javaDriverClassName;
    /**
     * Default delimiter; exportXML writes the attribute only when it differs.
     */
    private char delimitChar = '"';
    /**
     * 0 means not set; exportXML leaves the attribute out then.
     */
    private int databaseId;
    private String schemaFile;
    private Properties connectionProperties = new Properties();
    private LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
    /**
     * Keyed by StringFunc.idHashKey of the SQL table name; insertion order is the order tables are
     * exported in.
     */
    private LinkedHashMap<String, SourceTable> tables = new LinkedHashMap<String, SourceTable>();

    protected SourceDatabase() {
    }

    /**
     * @param systemDatabaseName the name the database product itself gives the database
     * @param delimitChar the character the database delimits identifiers with
     */
    protected SourceDatabase(String databaseName, String systemDatabaseName, String databaseProductName,
            String databaseProductVersion, String url, String javaDriverClassName, char delimitChar) {
        this.databaseName = databaseName;
        this.systemDatabaseName = systemDatabaseName;
        this.databaseProductName = databaseProductName;
        this.databaseProductVersion = databaseProductVersion;
        this.url = url;
        this.javaDriverClassName = javaDriverClassName;
        this.delimitChar = delimitChar;
    }

    /**
     * Reads a database element, either the root of a schema file or an entry of the sources file.
     * Attributes that are absent keep the current values, so an entry of the sources file read
     * after the schema file overrides what that file says. user and password become the
     * connection properties "user" and "password"; tables are added with this as their parent.
     */
    public void importXML(Node n) {
        // Each attribute falls back to its current value, so reading the schema file and then the
        // sources entry lays the second over the first.
        databaseName = attribute(n, "name", databaseName);
        systemDatabaseName = attribute(n, "systemName", systemDatabaseName);
        databaseProductName = attribute(n, "productName", databaseProductName);
        databaseProductVersion = attribute(n, "productVersion", databaseProductVersion);
        url = attribute(n, "url", url);
        javaDriverClassName = attribute(n, "driver", javaDriverClassName);
        // A non-numeric id throws NumberFormatException.
        databaseId = CommonMethods.getIntAttribute(n, "id", databaseId);
        // Only the first character of the attribute is used; an empty attribute throws on
        // charAt(0).
        delimitChar = attribute(n, "delimiter", String.valueOf(delimitChar)).charAt(0);
        schemaFile = attribute(n, "schema", schemaFile);
        // user and password go into the connection properties, not into the free-form properties.
        for (String key : new String[] {"user", "password"}) {
            String value = CommonMethods.getAttribute(n, key);
            if (value != null)
                connectionProperties.setProperty(key, value);
        }
        // Each connectionProperty needs both name and value; Properties rejects null keys and
        // values.
        for (Node p : CommonMethods.getChildren(n, "connectionProperty"))
            connectionProperties.setProperty(CommonMethods.getAttribute(p, "name"), CommonMethods.getAttribute(p, "value"));
        // Properties merge with those already read; a repeated name keeps the last value.
        CommonMethods.importProperties(n, properties);
        for (Node t : CommonMethods.getChildren(n, "table")) {
            SourceTable table;
            // A table element with a query child becomes a SourceView whose query is the trimmed
            // text of its first query element.
            if (CommonMethods.getChildren(t, "query").isEmpty())
                table = new AnnotatedSourceTable(null, null, null, null, new HashMap<String, SourceField>(), null);
            else
                table = new SourceView(null, null, null, null, new HashMap<String, SourceField>(),
                        CommonMethods.getName(CommonMethods.getChildren(t, "query").get(0)));
            // The parent is set before importXML runs.
            table.setParentDatabase(this);
            table.importXML(t);
            // Added only after importXML, because the key comes from the SQL table name the
            // element supplies; the constructor was given no names.
            addTable(table);
        }
    }

    private static String attribute(Node n, String name, String current) {
        String value = CommonMethods.getAttribute(n, name);
        return value == null ? current : value;
    }

    /**
     * Writes the schema file of this database: its description, properties and tables. The
     * connection properties and the schema file name are kept in the sources file instead.
     */
    public void exportXML(File f) throws IOException {
        Element e = CommonMethods.newDocument("database");
        e.setAttribute("name", databaseName);
        CommonMethods.setAttribute(e, "systemName", systemDatabaseName);
        CommonMethods.setAttribute(e, "productName", databaseProductName);
        CommonMethods.setAttribute(e, "productVersion", databaseProductVersion);
        CommonMethods.setAttribute(e, "url", url);
        CommonMethods.setAttribute(e, "driver", javaDriverClassName);
        // Unset values are left out, matching the defaults importXML falls back to.
        if (databaseId != 0)
            e.setAttribute("id", String.valueOf(databaseId));
        if (delimitChar != '"')
            e.setAttribute("delimiter", String.valueOf(delimitChar));
        // Only String-valued properties are written.
        CommonMethods.exportProperties(e, properties);
        for (SourceTable t : tables.values())
            t.exportXML(e);
        CommonMethods.write(e, f);
    }

    /**
     * Appends the entry of this database to the root element of a sources file.
     */
    public void exportSourceXML(Element sources) {
        Element e = CommonMethods.addElement(sources, "database");
        e.setAttribute("name", databaseName);
        CommonMethods.setAttribute(e, "url", url);
        CommonMethods.setAttribute(e, "driver", javaDriverClassName);
        // user and password are written as attributes; the loop below skips them so each appears
        // once.
        CommonMethods.setAttribute(e, "user", connectionProperties.getProperty("user"));
        CommonMethods.setAttribute(e, "password", connectionProperties.getProperty("password"));
        CommonMethods.setAttribute(e, "schema", schemaFile);
        for (Map.Entry<Object, Object> p : connectionProperties.entrySet()) {
            if (!p.getKey().equals("user") && !p.getKey().equals("password")) {
                Element c = CommonMethods.addElement(e, "connectionProperty");
                c.setAttribute("name", p.getKey().toString());
                c.setAttribute("value", p.getValue().toString());
            }
        }
    }

    /**
     * Adds a table, replacing one with the same SQL table name.
     */
    public void addTable(SourceTable t) {
        // The key is StringFunc.idHashKey of the SQL table name, so a second table with the same
        // key replaces the first.
        tables.put(StringFunc.idHashKey(t.getSQLTableName()), t);
    }

    /**
     * Looks a table up by name (delimited when case-sensitive); returns null if there is none.
     */
    public SourceTable getTable(String name) {
        return tables.get(StringFunc.idHashKey(name));
    }

    public Collection<SourceTable> getSourceTables() {
        // The map's own values in insertion order, not a copy.
        return tables.values();
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getSystemDatabaseName() {
        return systemDatabaseName;
    }

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public String getURL() {
        return url;
    }

    public String getJavaDriverClassName() {
        return javaDriverClassName;
    }

    /**
     * The properties to open a JDBC connection with, including "user" and "password" when given.
     */
    public Properties getConnectionProperties() {
        // The object itself; changes to it also reach the next exportSourceXML.
        return connectionProperties;
    }

    public char getDelimitChar() {
        return delimitChar;
    }

    /**
     * The dialect id in the dialect mapping; 0 when not set.
     */
    public int getDatabaseId() {
        return databaseId;
    }

    public void setSchemaFile(String schemaFile) {
        this.schemaFile = schemaFile;
    }

    /**
     * Returns null when the property is not set.
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
