/*
 * Measures the text length of one argument per tuple and reports it as an INTEGER.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Returns the number of characters of a value's text (LENGTH, CHAR_LENGTH, CHARACTER_LENGTH, LEN);
 * null gives null.
 */
public class F_Length extends Function
{
    private static final long serialVersionUID = 1L;
    private Expression expr;

    public F_Length(Expression expr)
    {
        this.expr = expr;
        returnType = Types.INTEGER;
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object val = expr.evaluate(t);
        if (val == null)
            return null;
        // Any non-null value is turned into text first, so the number 123 gives 3. String.length
        // counts UTF-16 units, so a character outside the Basic Multilingual Plane counts as 2.
        return val.toString().length();
    }

    public static int[] getParamListTypes()
    {
        return new int[] {Types.VARCHAR};
    }

    public static String getFunctionName()
    {
        return "LENGTH";
    }

    public String toString(Relation relation)
    {
        return "LENGTH(" + expr.toString(relation) + ")";
    }
}
