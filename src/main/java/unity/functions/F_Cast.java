package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 * Converts a value to another SQL type, e.g. CAST(x AS INTEGER). The conversion is done by
 * Convert.convertObject; a null value stays null.
 */
public class F_Cast extends Function
{
    private static final long serialVersionUID = 1L;
    Expression expr;

    /**
     * @param typeName the SQL name of the target type, e.g. INT or VARCHAR(20)
     */
    public F_Cast(Expression expr, int fromType, String typeName)
    {
        this(expr, fromType, Attribute.getTypeBySQLName(typeName));
    }

    /**
     * @param toType the java.sql.Types code of the target type
     */
    public F_Cast(Expression expr, int fromType, int toType)
    {
        this.expr = expr;
        returnType = toType;
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object val = expr.evaluate(t);
        if (val == null)
            return null;
        return Convert.convertObject(val, returnType);
    }

    public static int[] getParamListTypes()
    {
        return new int[] {ANY_TYPE, ANY_TYPE};
    }

    public static String getFunctionName()
    {
        return "CAST";
    }

    public String toString(Relation relation)
    {
        return "CAST(" + expr.toString(relation) + " AS " + Attribute.getTypeName(returnType) + ")";
    }
}
