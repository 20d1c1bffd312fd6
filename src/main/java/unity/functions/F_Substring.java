package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * SUBSTRING(s, start [, length]): the characters of s from position start (1 is the first),
 * to the end or for length characters. Positions outside the string are dropped, so
 * SUBSTRING('abc', 0, 2) is 'a'. Returns null when any argument is null.
 */
public class F_Substring extends Function
{
    private static final long serialVersionUID = 1L;
    private Expression str;
    private Expression start;
    private Expression length;

    /**
     * @param length the length, or null to take the rest of the string
     */
    public F_Substring(Expression str, Expression start, Expression length)
    {
        this.str = str;
        this.start = start;
        this.length = length;
        returnType = Types.VARCHAR;
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object val = str.evaluate(t);
        if (val == null)
            return null;
        Object st = start.evaluate(t);
        if (st == null)
            return null;
        String s = val.toString();
        int from = ((Number) st).intValue();
        int to = s.length() + 1;
        if (length != null)
        {
            Object len = length.evaluate(t);
            if (len == null)
                return null;
            to = Math.min(to, from + ((Number) len).intValue());
        }
        from = Math.max(from, 1);
        return (to <= from) ? "" : s.substring(from - 1, to - 1);
    }

    public static int[] getParamListTypes()
    {
        return new int[] {Types.VARCHAR, Types.INTEGER, Types.INTEGER};
    }

    public static String getFunctionName()
    {
        return "SUBSTRING";
    }

    public String toString(Relation relation)
    {
        return "SUBSTRING(" + str.toString(relation) + ", " + start.toString(relation)
                + (length != null ? ", " + length.toString(relation) : "") + ")";
    }
}
