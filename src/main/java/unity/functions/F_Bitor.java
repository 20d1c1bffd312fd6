/*
 * Computes the bitwise OR of two argument expressions for each tuple and reports INTEGER as its
 * type. The arguments are evaluated in order, and a null from either one makes the result null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Provides an integer bitwise or.
 *
 */
public class F_Bitor extends Function
{
    private static final long serialVersionUID = 1L;
    private Expression expr1, expr2;

    public F_Bitor(Expression e1, Expression e2)
    {
        expr1 = e1;
        expr2 = e2;
        returnType = Types.INTEGER;
    }

    /**
     * Only a pair of Integers is combined, e.g. 12 | 10 = 14; other values give null.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object val1 = expr1.evaluate(t);
        // Returning here means expr2 is never evaluated when the first value is null.
        if (val1 == null)
            return null;
        Object val2 = expr2.evaluate(t);
        if (val2 == null)
            return null;
        // No numeric conversion is done, so a Long or a numeric string such as '3' gives null.
        if (val1 instanceof Integer && val2 instanceof Integer)
            return ((Integer) val1).intValue() | ((Integer) val2).intValue();
        return null;
    }

    public static int[] getParamListTypes()
    {
        return new int[] {ANY_TYPE, ANY_TYPE};
    }

    public static String getFunctionName()
    {
        return "BITOR";
    }

    public String toString(Relation relation)
    {
        // Printed as an infix operator, not as BITOR(...).
        return expr1.toString(relation) + " | " + expr2.toString(relation);
    }
}
