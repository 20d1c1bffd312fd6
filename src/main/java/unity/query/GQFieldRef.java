package unity.query;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.util.StringFunc;

/**
 * A reference to a field (column) in a query block. A reference to a source field has the field
 * and the table reference it is read through; a generated or aliased output column (e.g. Expr3,
 * an AS name, a '?' parameter) has only a name. The reference object carries whatever the name
 * stands for: another field reference for an alias, an expression node, a Parameter, etc.
 */
public class GQFieldRef
{
    private AnnotatedSourceField field;
    private String name;
    private GQTableRef table;
    private Object reference;

    /**
     * Creates a field reference. A reference to a source field through a table is also listed
     * with that table.
     */
    public GQFieldRef(AnnotatedSourceField field, String name, GQTableRef table)
    {
        this.field = field;
        this.name = name;
        this.table = table;
        // Listed only when both a table and a source field are given. addFieldRef keeps the first
        // reference for each source field.
        if (table != null && field != null)
            table.addFieldRef(this);
    }

    /** Copy constructor. The copy is not listed with the table. */
    public GQFieldRef(GQFieldRef f)
    {
        // Shares the field, table and reference objects with f.
        field = f.field;
        name = f.name;
        table = f.table;
        reference = f.reference;
    }

    public AnnotatedSourceField getField()
    {
        return field;
    }

    /** Returns the name the query refers to this field by. */
    public String getName()
    {
        return name;
    }

    public void setReferenceName(String name)
    {
        this.name = name;
    }

    public GQTableRef getTable()
    {
        return table;
    }

    public GQTableRef getTableReference()
    {
        return table;
    }

    public void setTableReference(GQTableRef table)
    {
        this.table = table;
    }

    public Object getReference()
    {
        return reference;
    }

    public void setReference(Object reference)
    {
        this.reference = reference;
    }

    /**
     * Returns the text for this field in the SQL sent to its source: the column name, qualified
     * by the table alias (or the table name) unless the database has property usetablealias set
     * to false. A field without a source field is written by its name.
     */
    public String getLocalName()
    {
        if (field == null)
            return name;
        String col = field.getColumnName();
        char delim = '"';
        // Qualified by default whenever there is a table. Without a source database the delimiter
        // is a double quote.
        boolean qualify = table != null;
        if (table != null && table.getParentDB() != null && table.getParentDB().getDatabase() != null)
        {
            SourceDatabase db = table.getParentDB().getDatabase();
            delim = db.getDelimitChar();
            Object val = db.getProperty("usetablealias");
            // Any value other than "false" (in any case) keeps the qualification.
            qualify = val == null || !val.toString().equalsIgnoreCase("false");
        }
        // Only names that delimitedIdentifier accepts are quoted, using the database's delimiter.
        if (StringFunc.delimitedIdentifier(col))
            col = StringFunc.delimitName(col, delim);
        if (!qualify)
            return col;
        // The alias comes first. For example, alias c and column name give c.name.
        String tableName = table.getAliasName() != null ? table.getAliasName() : table.getName();
        return tableName + '.' + col;
    }

    /** Returns the name qualified by the table reference name when there is a table. */
    public String getFullName()
    {
        if (table == null)
            return name;
        // Uses the reference name and the query name, not the SQL alias and column that
        // getLocalName writes.
        return table.getName() + '.' + name;
    }

    /**
     * Returns 1 when one field is in a foreign key of its table that references the other field,
     * otherwise 0.
     */
    public static int isRelatedByPrimaryKeyForeignKey(GQFieldRef f1, GQFieldRef f2)
    {
        // A field with no source field, such as a generated or alias column, is never related.
        if (f1.field == null || f2.field == null)
            return 0;
        // Either direction counts.
        return references(f1.field, f2.field) || references(f2.field, f1.field) ? 1 : 0;
    }

    private static boolean references(SourceField from, SourceField to)
    {
        for (SourceTable.ForeignKey fk : from.getParentTable().getForeignKeys())
        {
            // Tables are matched by object identity, not by name.
            if (fk.getToTable() != to.getParentTable())
                continue;
            // Column lists are comma-separated and paired by position. Fields "a,b" to "x,y" pair
            // a with x and b with y. Names are trimmed and compared ignoring case, and unequal
            // lists compare only up to the shorter one.
            String[] fields = fk.getFields().split(",");
            String[] toFields = fk.getToFields().split(",");
            for (int i = 0; i < fields.length && i < toFields.length; i++)
            {
                if (fields[i].trim().equalsIgnoreCase(from.getColumnName())
                        && toFields[i].trim().equalsIgnoreCase(to.getColumnName()))
                    return true;
            }
        }
        return false;
    }

    public String toString()
    {
        return name;
    }
}
