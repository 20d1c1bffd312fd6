/*
 * Lower-cases one argument per tuple and reports VARCHAR as its type.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Converts a string to lower case (LOWER, LCASE); null gives null.
 */
public class F_Lower extends Function
{
    private static final long serialVersionUID = 1L;
    private Expression expr;

    public F_Lower(Expression expr)
    {
        this.expr = expr;
        returnType = Types.VARCHAR;
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object val = expr.evaluate(t);
        if (val == null)
            return null;
        // A non-string value is turned into text first, so 12.5 gives '12.5'. toLowerCase without
        // a locale follows the default locale, which can change the result for a letter such as I.
        return val.toString().toLowerCase();
    }

    public static int[] getParamListTypes()
    {
        return new int[] {Types.VARCHAR};
    }

    public static String getFunctionName()
    {
        return "LOWER";
    }

    public String toString(Relation relation)
    {
        return "LOWER(" + expr.toString(relation) + ")";
    }
}
