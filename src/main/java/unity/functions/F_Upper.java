/*
 * Holds a single child expression that evaluate reads once per tuple; the result is declared
 * VARCHAR, and getFunctionName gives the name UPPER by which the function is found.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Converts a string to upper case (UPPER, UCASE); null gives null.
 */
public class F_Upper extends Function
{
    private static final long serialVersionUID = 1L;
    private Expression expr;

    public F_Upper(Expression expr)
    {
        this.expr = expr;
        returnType = Types.VARCHAR;
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object val = expr.evaluate(t);
        if (val == null)
            return null;
        // Non-string values go through toString first, so a number 12.5 becomes "12.5";
        // toUpperCase without arguments uses the JVM's default locale.
        return val.toString().toUpperCase();
    }

    public static int[] getParamListTypes()
    {
        return new int[] {Types.VARCHAR};
    }

    public static String getFunctionName()
    {
        return "UPPER";
    }

    public String toString(Relation relation)
    {
        return "UPPER(" + expr.toString(relation) + ")";
    }
}
