package unity.query;

import java.util.ArrayList;
import java.util.HashMap;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;

/**
 * A reference to a table in a query block, under its reference name (the alias, or the full SQL
 * table name) and its explicit alias (null when the query gives none). A derived table (a
 * subquery in FROM) is a temporary table reference whose reference object is the SubQuery.
 */
public class GQTableRef
{
    private AnnotatedSourceTable table;
    private String name;
    private String aliasName;
    private GQDatabaseRef parentDB;
    private Object reference;
    private LQNode node;
    private HGNode hgNode;
    private int numComponents;
    private int position;
    /**
     * At most one entry per source field; see addFieldRef.
     */
    private ArrayList<GQFieldRef> fieldRefs = new ArrayList<GQFieldRef>();

    public GQTableRef(AnnotatedSourceTable table, String name, String aliasName, GQDatabaseRef parentDB)
    {
        this.table = table;
        this.name = name;
        this.aliasName = aliasName;
        this.parentDB = parentDB;
    }

    /**
     * Creates a reference to a table that is not in the schema (a derived or temporary table)
     * with an empty table definition. sqlName is the alias written after the table in FROM; when
     * it is null the name is used.
     */
    public static GQTableRef createTemporaryTableRef(String name, String sqlName)
    {
        // Empty field map and no parent database. The reference itself also gets no GQDatabaseRef.
        AnnotatedSourceTable ast = new AnnotatedSourceTable(null, null, name, null, new HashMap<String, SourceField>(), null);
        // aliasName is never null here: it is sqlName, or the name when sqlName is null.
        return new GQTableRef(ast, name, sqlName != null ? sqlName : name, null);
    }

    public AnnotatedSourceTable getTable()
    {
        return table;
    }

    public void setTable(AnnotatedSourceTable table)
    {
        this.table = table;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAliasName()
    {
        return aliasName;
    }

    public void setAliasName(String aliasName)
    {
        this.aliasName = aliasName;
    }

    public GQDatabaseRef getParentDB()
    {
        return parentDB;
    }

    public void setDatabase(GQDatabaseRef parentDB)
    {
        this.parentDB = parentDB;
    }

    /**
     * Returns the text for this table in the FROM clause sent to its source: the SQL table name,
     * followed by the alias when there is one. The table of an NP function in FROM has the query
     * text as its name and no parent database; it is written as (query text) name.
     */
    public String getLocalName()
    {
        // The table has no parent database but the reference has one. For example, name T1 is
        // written as (query text) T1.
        if (table.getParentDatabase() == null && parentDB != null)
            return '(' + table.getTableName() + ") " + name;
        String local = table.getFullSQLTableName();
        // An alias equal to the local name is not repeated. Table orders with alias o gives
        // "orders o", and with alias orders gives "orders".
        if (aliasName != null && !aliasName.equals(local))
            return local + ' ' + aliasName;
        return local;
    }

    /** Returns the SubQuery of a derived table, or another object the table stands for. */
    public Object getReference()
    {
        return reference;
    }

    public void setReference(Object reference)
    {
        this.reference = reference;
    }

    public boolean isSubquery()
    {
        // Other reference objects give false.
        return reference instanceof SubQuery;
    }

    /** Returns the logical node (an LQSubQueryNode for a derived table) this table belongs to. */
    public LQNode getNode()
    {
        return node;
    }

    public void setNode(LQNode node)
    {
        this.node = node;
    }

    public HGNode getHGNode()
    {
        return hgNode;
    }

    public void setHGNode(HGNode hgNode)
    {
        this.hgNode = hgNode;
    }

    /** Returns the number of leading name components (database, table) of a field identifier. */
    public int getNumComponents()
    {
        return numComponents;
    }

    public void setNumComponents(int numComponents)
    {
        this.numComponents = numComponents;
    }

    /** Returns the bit index of this table in the table sets of cost optimization. */
    public int getPosition()
    {
        // For example, position 3 is the bit with value 8.
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    /** Returns the references to source fields of this table. */
    public ArrayList<GQFieldRef> getFieldRefs()
    {
        // The live list: changes made through it change this table's references.
        return fieldRefs;
    }

    /** Lists a field reference with this table, unless its source field is listed already. */
    void addFieldRef(GQFieldRef fref)
    {
        // Fields are compared by identity, through getFieldRef.
        if (getFieldRef(fref.getField()) == null)
            fieldRefs.add(fref);
    }

    /** Returns the reference to the given source field of this table, or null. */
    public GQFieldRef getFieldRef(SourceField sf)
    {
        for (GQFieldRef f : fieldRefs)
        {
            if (f.getField() == sf)
                return f;
        }
        return null;
    }

    public String toString()
    {
        return name;
    }
}
