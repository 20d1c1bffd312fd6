package unity.engine;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.Types;

/**
 * Describes one column of a relation: its name, its java.sql.Types code, its length and scale,
 * and a reference to what the column stands for in the query (a GQFieldRef, an expression node,
 * a source field, ...), which operators use to find the column in their input.
 * <p>
 * The static methods classify java.sql.Types codes and map them to SQL names and Java classes.
 */
public class Attribute implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String name;
    private int type;
    private int length;
    private int scale;
    private Object reference;

    public Attribute()
    {
    }

    public Attribute(String name, int type, int length)
    {
        this(name, type, length, null);
    }

    public Attribute(String name, int type, int length, Object reference)
    {
        this.name = name;
        this.type = type;
        this.length = length;
        this.reference = reference;
    }

    /**
     * Copies the attribute; the reference is shared.
     */
    public Attribute(Attribute a)
    {
        // The four-argument constructor does not take a scale, so it is copied here.
        this(a.name, a.type, a.length, a.reference);
        scale = a.scale;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public int getScale()
    {
        return scale;
    }

    public void setScale(int scale)
    {
        this.scale = scale;
    }

    /**
     * The precision and the display size are both taken to be the length.
     */
    public int getPrecision()
    {
        return length;
    }

    public int getDisplaySize()
    {
        return length;
    }

    public Object getReference()
    {
        return reference;
    }

    public void setReference(Object reference)
    {
        this.reference = reference;
    }

    public static boolean isDoubleType(int type)
    {
        return type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL;
    }

    public static boolean isStringType(int type)
    {
        return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.NCHAR
                || type == Types.NVARCHAR || type == Types.LONGNVARCHAR;
    }

    public static boolean isDateType(int type)
    {
        return type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP;
    }

    public static boolean isNumberType(int type)
    {
        return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT
                || type == Types.DECIMAL || type == Types.NUMERIC || isDoubleType(type);
    }

    /**
     * Returns true for the types whose parameter values are passed as streams.
     */
    public static boolean isStreamType(int type)
    {
        // LONGVARCHAR counts both as a string type and as a stream type.
        return type == Types.VARBINARY || type == Types.BLOB || type == Types.CLOB || type == Types.LONGVARCHAR;
    }

    /**
     * Returns the type code of an SQL type name such as INT or VARCHAR(20); unknown names give
     * VARCHAR.
     */
    public static int getTypeBySQLName(String sqlName)
    {
        // sqlName must not be null. A length or precision such as "(20)" is cut off only when "("
        // is not the first character.
        String n = sqlName.trim().toUpperCase();
        if (n.indexOf('(') > 0)
            n = n.substring(0, n.indexOf('(')).trim();
        // JDBCType has no constant named INT, so that name is mapped here.
        if (n.equals("INT"))
            return Types.INTEGER;
        try
        {
            // A name that is not a JDBCType constant falls through to VARCHAR; "DOUBLE PRECISION"
            // is one such name.
            return JDBCType.valueOf(n).getVendorTypeNumber();
        }
        catch (IllegalArgumentException e)
        {
            return Types.VARCHAR;
        }
    }

    public static String getTypeName(int type)
    {
        try
        {
            // JDBCType.valueOf throws IllegalArgumentException for codes that are not in the enum;
            // those codes are named OTHER.
            return JDBCType.valueOf(type).getName();
        }
        catch (IllegalArgumentException e)
        {
            return "OTHER";
        }
    }

    /**
     * Returns the type code of a value, by its Java class; JAVA_OBJECT for null or other classes.
     */
    public static int getType(Object value)
    {
        // Only the listed classes are recognised. Short and Byte values, for example, give
        // JAVA_OBJECT, although getTypeClass maps TINYINT and SMALLINT to Integer.
        if (value instanceof Integer)
            return Types.INTEGER;
        if (value instanceof Long)
            return Types.BIGINT;
        if (value instanceof Double)
            return Types.DOUBLE;
        if (value instanceof Float)
            return Types.REAL;
        if (value instanceof BigDecimal)
            return Types.DECIMAL;
        if (value instanceof String)
            return Types.VARCHAR;
        if (value instanceof java.sql.Date)
            return Types.DATE;
        if (value instanceof java.sql.Time)
            return Types.TIME;
        if (value instanceof java.sql.Timestamp)
            return Types.TIMESTAMP;
        if (value instanceof Boolean)
            return Types.BOOLEAN;
        if (value instanceof byte[])
            return Types.VARBINARY;
        return Types.JAVA_OBJECT;
    }

    /**
     * Returns the name of the Java class that holds values of the type.
     */
    public static String getTypeClass(int type)
    {
        switch (type)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "java.lang.Integer";
            case Types.BIGINT:
                return "java.lang.Long";
            // FLOAT is held as Double, but REAL is held as Float, to match getType, which gives
            // REAL for a Float.
            case Types.FLOAT:
            case Types.DOUBLE:
                return "java.lang.Double";
            case Types.REAL:
                return "java.lang.Float";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "java.math.BigDecimal";
            case Types.BIT:
            case Types.BOOLEAN:
                return "java.lang.Boolean";
            case Types.DATE:
                return "java.sql.Date";
            case Types.TIME:
                return "java.sql.Time";
            case Types.TIMESTAMP:
                return "java.sql.Timestamp";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // "[B" is the JVM name of the byte[] class.
                return "[B";
            default:
                // NCHAR, NVARCHAR and the long string types reach String here through
                // isStringType.
                return isStringType(type) ? "java.lang.String" : "java.lang.Object";
        }
    }
}
