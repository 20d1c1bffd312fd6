package unity.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * CEILING(x), CEIL(x): the smallest whole number not less than x. Integers are returned
 * unchanged, decimals as BigDecimal, other numbers as Double; null or non-numeric input gives null.
 */
public class F_Ceiling extends Function
{
    private static final long serialVersionUID = 1L;
    private Expression expr;

    public F_Ceiling(Expression expr)
    {
        this.expr = expr;
        returnType = expr.getReturnType();
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object val = expr.evaluate(t);
        if (val instanceof BigDecimal)
            return ((BigDecimal) val).setScale(0, RoundingMode.CEILING);
        if (val instanceof Double || val instanceof Float)
            return Math.ceil(((Number) val).doubleValue());
        if (val instanceof Number)
            return val;
        return null;
    }

    public static int[] getParamListTypes()
    {
        return new int[] {ANY_TYPE};
    }

    public static String getFunctionName()
    {
        return "CEILING";
    }

    public String toString(Relation relation)
    {
        return "CEILING(" + expr.toString(relation) + ")";
    }
}
