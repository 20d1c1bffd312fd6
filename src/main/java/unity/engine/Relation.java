package unity.engine;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Cast;
import unity.query.GQFieldRef;
import unity.query.LQExprNode;

/**
 * The schema of the tuples an operator produces: an ordered list of attributes, plus string
 * properties (e.g. "name", the table name shown in result set metadata).
 * <p>
 * Attributes are found by their reference (see {@link #getAttributeIndex(Object)}), by name or by
 * the SQL text of the expression they hold. Copies and merges copy the attributes, so renaming
 * the attributes of a copy leaves the original unchanged.
 */
public class Relation implements Serializable
{
    private static final long serialVersionUID = 1L;
    private Attribute[] attributes;
    private HashMap<String, String> properties;

    public Relation()
    {
        attributes = new Attribute[0];
    }

    /**
     * Creates a relation over the given array, which is kept, not copied.
     */
    public Relation(Attribute[] attributes)
    {
        // unionCompatible relies on the array being kept, and passes in one it has just built.
        this.attributes = attributes;
    }

    /**
     * Creates a copy of the relation with copies of its attributes.
     */
    public Relation(Relation r)
    {
        attributes = copy(r.attributes);
        if (r.properties != null)
            properties = new HashMap<String, String>(r.properties);
    }

    /**
     * Creates the relation of a table's rows: one attribute per field, in field order, typed as
     * the engine holds the field's values. Each attribute's reference is its source field, so a
     * GQFieldRef to that field finds it.
     */
    public Relation(SourceTable table)
    {
        ArrayList<Attribute> list = new ArrayList<Attribute>();
        Iterator<SourceField> it = table.fieldIterator();
        while (it.hasNext())
        {
            SourceField f = it.next();
            // The length is the field's byte size; the type is the Java data type the engine holds
            // values as.
            Attribute a = new Attribute(f.getColumnName(), f.getJavaDataType(), f.getByteSize(), f);
            a.setScale(f.getDecimalDigits());
            list.add(a);
        }
        attributes = list.toArray(new Attribute[list.size()]);
    }

    private static Attribute[] copy(Attribute[] a)
    {
        Attribute[] result = new Attribute[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = (a[i] == null) ? null : new Attribute(a[i]);
        return result;
    }

    public int getNumAttributes()
    {
        return attributes.length;
    }

    public Attribute getAttribute(int i)
    {
        return attributes[i];
    }

    public int getAttributeType(int i)
    {
        return attributes[i].getType();
    }

    /**
     * Returns the index of the attribute whose reference is the given object (or equal to it), or
     * whose reference is the source field of the given GQFieldRef; -1 if there is none.
     */
    public int getAttributeIndex(Object reference)
    {
        for (int i = 0; i < attributes.length; i++)
        {
            Object r = attributes[i].getReference();
            // The first match wins. Attributes built from a SourceTable hold the SourceField
            // itself, so a GQFieldRef to that field matches them through the third test.
            if (r == reference || (r != null && r.equals(reference))
                    || (r != null && reference instanceof GQFieldRef && ((GQFieldRef) reference).getField() == r))
                return i;
        }
        return -1;
    }

    /**
     * Returns the index of the first attribute with the given name (ignoring case), or -1.
     */
    public int getAttributeIndexByName(String name)
    {
        for (int i = 0; i < attributes.length; i++)
            if (name.equalsIgnoreCase(attributes[i].getName()))
                return i;
        return -1;
    }

    /**
     * Returns the index of the attribute computed by an expression node whose generated SQL is the
     * given text, or -1.
     */
    public int getAttributeIndexByReferenceString(String sql)
    {
        for (int i = 0; i < attributes.length; i++)
        {
            Object r = attributes[i].getReference();
            // generateSQL runs for every expression attribute on each lookup.
            if (r instanceof LQExprNode && sql.equals(((LQExprNode) r).generateSQL()))
                return i;
        }
        return -1;
    }

    /**
     * Appends copies of the other relation's attributes.
     */
    public void mergeRelation(Relation r)
    {
        // Copies are appended, so renaming attributes here later leaves r unchanged.
        Attribute[] added = copy(r.attributes);
        Attribute[] merged = new Attribute[attributes.length + added.length];
        System.arraycopy(attributes, 0, merged, 0, attributes.length);
        System.arraycopy(added, 0, merged, attributes.length, added.length);
        attributes = merged;
    }

    public String getProperty(String key)
    {
        return (properties == null) ? null : properties.get(key);
    }

    public void setProperty(String key, String value)
    {
        if (properties == null)
            properties = new HashMap<String, String>();
        properties.put(key, value);
    }

    /**
     * Checks that two inputs of a set operation have the same number of columns and returns the
     * output relation, named after the left input. A column whose types differ gets the common
     * type (the wider number, TIMESTAMP for dates, else VARCHAR); leftOut/rightOut receive one
     * expression per column that reads the column and converts it where needed, and
     * convert[0]/convert[1] are set if the left/right input needs any conversion.
     */
    public static Relation unionCompatible(Relation left, Relation right, Expression[] leftOut,
            Expression[] rightOut, boolean[] convert) throws SQLException
    {
        int n = left.getNumAttributes();
        if (n != right.getNumAttributes())
            throw new SQLException("Inputs of a set operation have " + n + " and " + right.getNumAttributes()
                    + " columns.");
        Attribute[] out = new Attribute[n];
        for (int i = 0; i < n; i++)
        {
            Attribute l = left.getAttribute(i), r = right.getAttribute(i);
            int type = commonType(l.getType(), r.getType());
            out[i] = new Attribute(l);
            out[i].setType(type);
            // Lengths take the larger of the two: VARCHAR(10) and VARCHAR(25) give 25. Name,
            // reference and scale come from the left input.
            out[i].setLength(Math.max(l.getLength(), r.getLength()));
            leftOut[i] = convertColumn(i, l.getType(), type, convert, 0);
            rightOut[i] = convertColumn(i, r.getType(), type, convert, 1);
        }
        return new Relation(out);
    }

    private static int commonType(int a, int b)
    {
        if (a == b)
            return a;
        // Any two different integer types widen to BIGINT, e.g. SMALLINT with INTEGER. A float
        // type with anything numeric gives DOUBLE, e.g. REAL with DECIMAL. Otherwise DECIMAL with
        // an integer type gives DECIMAL.
        if (Attribute.isNumberType(a) && Attribute.isNumberType(b))
        {
            if (Attribute.isDoubleType(a) || Attribute.isDoubleType(b))
                return Types.DOUBLE;
            if (a == Types.DECIMAL || a == Types.NUMERIC || b == Types.DECIMAL || b == Types.NUMERIC)
                return Types.DECIMAL;
            return Types.BIGINT;
        }
        // DATE with TIME gives TIMESTAMP. A date type with a number, or any other mix, gives
        // VARCHAR.
        if (Attribute.isDateType(a) && Attribute.isDateType(b))
            return Types.TIMESTAMP;
        return Types.VARCHAR;
    }

    private static Expression convertColumn(int i, int from, int to, boolean[] convert, int side)
    {
        Expression e = new ExtractAttribute(i);
        // The extracted column keeps its input type, so the cast converts from that type.
        e.setReturnType(from);
        if (from == to)
            return e;
        // Flags are only ever set to true here. The caller passes both as false, and leftOut and
        // rightOut need at least n slots.
        convert[side] = true;
        return new F_Cast(e, from, to);
    }
}
