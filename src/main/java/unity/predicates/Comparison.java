package unity.predicates;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import unity.engine.Tuple;
import unity.functions.Expression;

/**
 * Compares two expressions with one of =, &lt;&gt;, !=, &lt;, &gt;, &lt;=, &gt;=. The result is
 * unknown when either value is null.
 */
public class Comparison extends SelectionPredicate
{
    private static final long serialVersionUID = 1L;
    private Expression left;
    private String op;
    private Expression right;

    public Comparison(Expression left, String op, Expression right)
    {
        this.left = left;
        this.op = op;
        this.right = right;
    }

    public boolean evaluate(Tuple t) throws SQLException
    {
        // Unknown (null) counts as false here.
        return Boolean.TRUE.equals(evaluateSQL(t));
    }

    public Boolean evaluateSQL(Tuple t) throws SQLException
    {
        return test(left.evaluate(t), op, right.evaluate(t));
    }

    /**
     * Compares a with b using the operator op, or returns null when either value is null.
     */
    public static Boolean test(Object a, String op, Object b) throws SQLException
    {
        // compareValues needs non-null values, so unknown is returned before it is called.
        if (a == null || b == null)
            return null;
        int c = compareValues(a, b);
        switch (op)
        {
            case "=":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case "<":
                return c < 0;
            case ">":
                return c > 0;
            case "<=":
                return c <= 0;
            case ">=":
                return c >= 0;
            default:
                throw new SQLException("Unknown comparison operator: " + op);
        }
    }

    /**
     * Compares two non-null values. Numbers compare by value whatever their class; a string
     * compared with a number or a date is read as one when it parses; anything else compares as
     * text. For example, Integer 1 equals Double 1.0, and the string '2020-01-31' equals that date.
     */
    public static int compareValues(Object a, Object b)
    {
        // Swaps so the conversion branches below see the non-string value first. Negating keeps
        // the order of the original arguments.
        if (a instanceof String && !(b instanceof String))
            return -compareValues(b, a);
        try
        {
            if (a instanceof Number)
            {
                if (b instanceof String)
                    b = new BigDecimal(((String) b).trim());
                if (b instanceof Number)
                {
                    // Longs above 2^53 lose precision as double. 9007199254740993 and
                    // 9007199254740992 differ as long but are equal as double.
                    if (isIntegral(a) && isIntegral(b))
                        return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
                    if (a instanceof BigDecimal || b instanceof BigDecimal)
                        return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
                    return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
                }
            }
            else if (a instanceof Date)
            {
                if (b instanceof String)
                {
                    String s = ((String) b).trim();
                    // A string without '-' is read as a time ('10:15:00'), one of up to 10
                    // characters as a date, and a longer one as a timestamp.
                    if (s.indexOf('-') < 0)
                        b = Time.valueOf(s);
                    else if (s.length() <= 10)
                        b = java.sql.Date.valueOf(s);
                    else
                        b = Timestamp.valueOf(s);
                }
                if (b instanceof Date)
                    return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
            }
            else if (a instanceof Boolean && b instanceof Boolean)
                return ((Boolean) a).compareTo((Boolean) b);
        }
        catch (IllegalArgumentException e)
        {
            // not readable as a number or date: compared as text below
        }
        // Reached for mixed kinds that are not converted, such as a Boolean with a non-Boolean,
        // and for failed parses.
        return a.toString().compareTo(b.toString());
    }

    private static boolean isIntegral(Object o)
    {
        return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
    }
}
