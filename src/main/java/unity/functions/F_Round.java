package unity.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * ROUND(x [, d]): rounds x half up to d decimal places (0 if d is omitted; a negative d rounds
 * to tens, hundreds...). The result keeps the Java type of x; null or non-numeric input gives null.
 */
public class F_Round extends Function
{
    private static final long serialVersionUID = 1L;
    private Expression expr;
    private Expression places;

    /**
     * @param places the number of decimal places, or null for 0
     */
    public F_Round(Expression expr, Expression places)
    {
        this.expr = expr;
        this.places = places;
        returnType = expr.getReturnType();
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object val = expr.evaluate(t);
        if (!(val instanceof Number))
            return null;
        int d = 0;
        if (places != null)
        {
            Object p = places.evaluate(t);
            if (p == null)
                return null;
            d = ((Number) p).intValue();
        }
        BigDecimal r = new BigDecimal(val.toString()).setScale(d, RoundingMode.HALF_UP);
        if (val instanceof BigDecimal)
            return r;
        if (val instanceof Float)
            return r.floatValue();
        if (val instanceof Double)
            return r.doubleValue();
        if (val instanceof Long)
            return r.longValue();
        return r.intValue();
    }

    public static int[] getParamListTypes()
    {
        return new int[] {ANY_TYPE, Types.INTEGER};
    }

    public static String getFunctionName()
    {
        return "ROUND";
    }

    public String toString(Relation relation)
    {
        return "ROUND(" + expr.toString(relation) + (places != null ? ", " + places.toString(relation) : "") + ")";
    }
}
