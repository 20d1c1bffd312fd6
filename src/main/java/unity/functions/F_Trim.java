package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Removes characters from the start (LEADING), end (TRAILING) or both ends (BOTH) of a string:
 * TRIM, LTRIM and RTRIM. Every character of the trim string is removed; without one, spaces are.
 * Returns null for a null string or trim string.
 */
public class F_Trim extends Function
{
    private static final long serialVersionUID = 1L;
    private Expression str;
    private String mode;
    private Expression chars;

    /**
     * @param mode BOTH, LEADING or TRAILING
     * @param chars the characters to trim, or null for spaces
     */
    public F_Trim(Expression str, String mode, Expression chars)
    {
        this.str = str;
        this.mode = mode;
        this.chars = chars;
        returnType = Types.VARCHAR;
    }

    /**
     * Evaluates str first, so a null string gives null without evaluating the trim string.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object val = str.evaluate(t);
        if (val == null)
            return null;
        // Without a trim string only the space character is removed; tabs and newlines stay.
        String trimChars = " ";
        if (chars != null)
        {
            Object c = chars.evaluate(t);
            if (c == null)
                return null;
            trimChars = c.toString();
        }
        String s = val.toString();
        int start = 0, end = s.length();
        // Any mode but TRAILING strips the start and any but LEADING strips the end, so BOTH does
        // both. Each character of trimChars counts on its own: TRIM(BOTH 'xy' FROM 'yxaxy') gives
        // 'a'.
        if (!mode.equals("TRAILING"))
            while (start < end && trimChars.indexOf(s.charAt(start)) >= 0)
                start++;
        // The end > start bound stops at an all-trimmed string, which gives ''.
        if (!mode.equals("LEADING"))
            while (end > start && trimChars.indexOf(s.charAt(end - 1)) >= 0)
                end--;
        return s.substring(start, end);
    }

    public static int[] getParamListTypes()
    {
        // All three parameters are strings, so validateTypes passes any argument type through
        // unchanged.
        return new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR};
    }

    public static String getFunctionName()
    {
        return "TRIM";
    }

    public String toString(Relation relation)
    {
        return "TRIM(" + mode + (chars != null ? " " + chars.toString(relation) : "") + " FROM " + str.toString(relation) + ")";
    }
}
