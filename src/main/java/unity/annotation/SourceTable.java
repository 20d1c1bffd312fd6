package unity.annotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unity.util.StringFunc;

/**
 * Describes one table of a source database: its name components, its fields (kept by
 * StringFunc.idHashKey of the column name and in ordinal order), keys, statistics and free-form
 * properties (e.g. "location", the HDFS path of a Pig table). A case-sensitive table keeps its
 * name undelimited and is delimited when written as SQL or used as a lookup key.
 */
public class SourceTable {
    private String tableCatalog;
    private String tableSchema;
    private String tableName;
    private String tableType;
    private String remarks;
    private boolean caseSensitive;
    private int numTuples;
    private int tupleSize;
    private String primaryKey;
    private ArrayList<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
    private HashMap<String, SourceField> fields;
    private ArrayList<SourceField> fieldList;
    private SourceDatabase parentDatabase;
    private LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

    /**
     * A foreign key: fields of this table (comma-separated) that reference fields of another table
     * of the same database. linkForeignKeysAndJoinsAll in GlobalSchema sets the referenced table.
     */
    public static class ForeignKey {
        private String name;
        private String fields;
        private String toTableName;
        private String toFields;
        private SourceTable toTable;

        public String getFields() {
            return fields;
        }

        public SourceTable getToTable() {
            return toTable;
        }

        public String getToFields() {
            return toFields;
        }
    }

    /**
     * The fields map is used as given, keyed by StringFunc.idHashKey of the column names; its
     * fields are ordered by ordinal position.
     */
    protected SourceTable(String tableCatalog, String tableSchema, String tableName, String tableType,
            HashMap<String, SourceField> fields, String remarks) {
        this.tableCatalog = tableCatalog;
        this.tableSchema = tableSchema;
        this.tableName = tableName;
        this.tableType = tableType;
        this.fields = fields;
        this.remarks = remarks;
        // The map is kept, not copied, so later addField calls change the caller's map too. The
        // list holds the same field objects, sorted by ordinal position. The map must not be null.
        fieldList = new ArrayList<SourceField>(fields.values());
        fieldList.sort(Comparator.comparingInt(SourceField::getOrdinalPosition));
    }

    /**
     * Reads a table element of a schema file, with its properties, fields (numbered in document
     * order) and foreign keys.
     */
    public void importXML(Node n) {
        tableName = CommonMethods.getAttribute(n, "name");
        tableSchema = CommonMethods.getAttribute(n, "schema");
        tableCatalog = CommonMethods.getAttribute(n, "catalog");
        tableType = CommonMethods.getAttribute(n, "type");
        remarks = CommonMethods.getAttribute(n, "remarks");
        // A missing attribute or any value other than "true", in any case, gives false.
        caseSensitive = "true".equalsIgnoreCase(CommonMethods.getAttribute(n, "caseSensitive"));
        // A missing count reads as 0, which exportXML takes as unset and leaves out, so a read and
        // write keeps the element unchanged.
        numTuples = CommonMethods.getIntAttribute(n, "rows", 0);
        tupleSize = CommonMethods.getIntAttribute(n, "rowSize", 0);
        primaryKey = CommonMethods.getAttribute(n, "primaryKey");
        CommonMethods.importProperties(n, properties);
        for (Node f : CommonMethods.getChildren(n, "field")) {
            AnnotatedSourceField sf = new AnnotatedSourceField();
            // The parent is set before importXML, so the field already has its table while it
            // reads its element.
            sf.setParentTable(this);
            sf.importXML(f);
            // The position is set after the field reads its element, so it replaces any the
            // element gives. Fields are numbered 1, 2, 3 in document order, counting any fields
            // the table already holds.
            sf.setOrdinalPosition(fieldList.size() + 1);
            addField(sf);
        }
        for (Node f : CommonMethods.getChildren(n, "foreignKey")) {
            ForeignKey fk = new ForeignKey();
            fk.name = CommonMethods.getAttribute(f, "name");
            fk.fields = CommonMethods.getAttribute(f, "fields");
            fk.toTableName = CommonMethods.getAttribute(f, "toTable");
            fk.toFields = CommonMethods.getAttribute(f, "toFields");
            foreignKeys.add(fk);
        }
    }

    /**
     * Appends this table as a table element to a database element and returns it.
     */
    public Element exportXML(Element database) {
        Element e = CommonMethods.addElement(database, "table");
        e.setAttribute("name", tableName);
        CommonMethods.setAttribute(e, "schema", tableSchema);
        CommonMethods.setAttribute(e, "catalog", tableCatalog);
        CommonMethods.setAttribute(e, "type", tableType);
        CommonMethods.setAttribute(e, "remarks", remarks);
        // Only values other than the defaults are written; importXML reads a missing attribute
        // back as the default.
        if (caseSensitive)
            e.setAttribute("caseSensitive", "true");
        if (numTuples != 0)
            e.setAttribute("rows", String.valueOf(numTuples));
        if (tupleSize != 0)
            e.setAttribute("rowSize", String.valueOf(tupleSize));
        CommonMethods.setAttribute(e, "primaryKey", primaryKey);
        CommonMethods.exportProperties(e, properties);
        for (SourceField f : fieldList)
            f.exportXML(e);
        for (ForeignKey fk : foreignKeys) {
            Element k = CommonMethods.addElement(e, "foreignKey");
            CommonMethods.setAttribute(k, "name", fk.name);
            k.setAttribute("fields", fk.fields);
            k.setAttribute("toTable", fk.toTableName);
            k.setAttribute("toFields", fk.toFields);
        }
        return e;
    }

    /**
     * Sets the referenced table of every foreign key from the tables of the parent database.
     */
    void linkForeignKeys() {
        // The parent database must be set first. A name that getTable does not resolve leaves
        // toTable as whatever getTable returns.
        for (ForeignKey fk : foreignKeys)
            fk.toTable = parentDatabase.getTable(fk.toTableName);
    }

    /**
     * Adds a field after the present ones, keyed by StringFunc.idHashKey of its column name.
     */
    public void addField(SourceField f) {
        // A second field with the same key replaces the first in the map, but both stay in the
        // list, so getNumFields and fieldIterator still count and return the replaced one.
        fields.put(StringFunc.idHashKey(f.getColumnName()), f);
        fieldList.add(f);
    }

    /**
     * Adds a field at the place its ordinal position gives (position 1 is first), keyed like
     * addField. Fields must be added in an order that keeps that place within the list.
     */
    public void addFieldWithIndex(SourceField f) {
        fields.put(StringFunc.idHashKey(f.getColumnName()), f);
        // The list index is the ordinal position minus 1, and List.add throws
        // IndexOutOfBoundsException past the end. Positions must come so that each is at most one
        // more than the number of fields already held: with one field present, position 2 is
        // accepted and position 3 throws.
        fieldList.add(f.getOrdinalPosition() - 1, f);
    }

    /**
     * Looks a field up by the StringFunc.idHashKey of its name; returns null if there is none.
     */
    public SourceField getField(String key) {
        return fields.get(key);
    }

    /**
     * Iterates the fields in ordinal order.
     */
    public Iterator<SourceField> fieldIterator() {
        return fieldList.iterator();
    }

    public int getNumFields() {
        return fieldList.size();
    }

    /**
     * A field is nested (a path into a document, as in Mongo) when its name contains a dot.
     */
    public boolean isNestedField(SourceField f) {
        // The test is index > 0, so "a.b" is nested but ".b", with a leading dot, is not.
        return f.getColumnName().indexOf('.') > 0;
    }

    /**
     * The table name as written in SQL: delimited when the table is case-sensitive.
     */
    public String getSQLTableName() {
        // A name that already contains a double quote is taken as delimited and returned as it is,
        // so it is not delimited twice.
        if (caseSensitive && tableName.indexOf('"') < 0)
            return StringFunc.delimitName(tableName);
        return tableName;
    }

    /**
     * The name the source database knows the table by: catalog, schema and SQL table name
     * separated by dots. The catalog or schema is left out when empty or when the parent
     * database's property "usecatalog" or "useschema" is "false".
     */
    public String getFullSQLTableName() {
        StringBuilder buf = new StringBuilder();
        if (tableCatalog != null && !tableCatalog.isEmpty() && use("usecatalog"))
            buf.append(tableCatalog).append('.');
        if (tableSchema != null && !tableSchema.isEmpty() && use("useschema"))
            buf.append(tableSchema).append('.');
        return buf.append(getSQLTableName()).toString();
    }

    private boolean use(String property) {
        // An unset property gives String.valueOf(null), which is "null", so the part is kept. Only
        // the text "false", in any case, leaves it out. With no parent database both parts are
        // kept.
        return parentDatabase == null || !"false".equalsIgnoreCase(String.valueOf(parentDatabase.getProperty(property)));
    }

    /**
     * Puts the name components (catalog and schema when not empty, then the SQL table name) into
     * parts from index start and returns the index after the last one.
     */
    public int getTableNameComponents(String[] parts, int start) {
        // Unlike getFullSQLTableName, this ignores usecatalog and useschema. parts needs room for
        // up to three entries from start.
        if (tableCatalog != null && !tableCatalog.isEmpty())
            parts[start++] = tableCatalog;
        if (tableSchema != null && !tableSchema.isEmpty())
            parts[start++] = tableSchema;
        parts[start++] = getSQLTableName();
        return start;
    }

    /**
     * The name components joined by dots.
     */
    public String getFullName() {
        String[] parts = new String[3];
        // copyOf trims the unused slots. For schema "s" and table "t" with no catalog, this gives
        // "s.t".
        return String.join(".", Arrays.copyOf(parts, getTableNameComponents(parts, 0)));
    }

    public String getTableName() {
        return tableName;
    }

    public String getSchemaName() {
        return tableSchema;
    }

    public String getCatalogName() {
        return tableCatalog;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public int getNumTuples() {
        return numTuples;
    }

    /**
     * The row size in bytes: the one given in the schema, or else the sum of the byte sizes of
     * the fields.
     */
    public int getTupleSize() {
        // A row size of 0 means none was given. The sum is not stored, so it is worked out again
        // on each call.
        if (tupleSize != 0)
            return tupleSize;
        int size = 0;
        for (SourceField f : fieldList)
            size += f.getByteSize();
        return size;
    }

    /**
     * The comma-separated names of the primary key fields, or null.
     */
    public String getPrimaryKey() {
        return primaryKey;
    }

    public ArrayList<ForeignKey> getForeignKeys() {
        return foreignKeys;
    }

    public SourceDatabase getParentDatabase() {
        return parentDatabase;
    }

    public void setParentDatabase(SourceDatabase parentDatabase) {
        this.parentDatabase = parentDatabase;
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
