package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import unity.engine.Attribute;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 * Base of the SQL functions found by name (F_ and T_ classes). Each function class declares a
 * static getParamListTypes() giving the java.sql.Types code expected for each argument, with
 * 99999 meaning any type; validateTypes checks the built arguments against it.
 */
public abstract class Function extends Expression
{
    private static final long serialVersionUID = 1L;

    /** Parameter type code that accepts any argument type. */
    public static final int ANY_TYPE = 99999;

    /** True for window functions, which are computed over the rows of a partition. */
    protected boolean tableExpression;

    /**
     * Evaluates the function for row idx of a partition. Scalar functions ignore the partition.
     */
    public Object evaluateTableExpression(Tuple t, int idx, List<Object[]> rows) throws SQLException
    {
        // This is the default for scalar functions: idx and rows are ignored.
        return evaluate(t);
    }

    /**
     * Validates every argument against the declared parameter types.
     *
     * @see #validateTypes(String, int[], Expression[], int)
     */
    public static Expression[] validateTypes(String funcName, int[] paramTypes, Expression[] params) throws SQLException
    {
        // Taking the minimum means this overload never fails on argument count. Arguments beyond
        // the declared parameters are not checked.
        return validateTypes(funcName, paramTypes, params, Math.min(paramTypes.length, params.length));
    }

    /**
     * Validates the first numParams arguments against the declared parameter types. Any value
     * may be given for a string parameter. A string constant given where a number or date is
     * expected is converted when its text allows it; other string arguments, and arguments of
     * unknown type, are left for the function to interpret. Arguments are replaced in the given
     * array, which is also returned.
     *
     * @throws SQLException if there are more arguments than parameters, or a number, date or
     *         boolean argument is given where another of these kinds is expected
     */
    public static Expression[] validateTypes(String funcName, int[] paramTypes, Expression[] params, int numParams) throws SQLException
    {
        if (numParams > paramTypes.length)
            throw new SQLException("Function " + funcName + " takes at most " + paramTypes.length + " argument(s) but was given " + numParams + ".");
        for (int i = 0; i < numParams; i++)
        {
            int expected = paramTypes[i], actual = params[i].getReturnType();
            // These pass unchanged: any-type and exact matches, every string parameter, and a
            // number or date of another number or date type. For example, an INTEGER argument for
            // a DOUBLE parameter stays INTEGER.
            if (expected == ANY_TYPE || expected == actual || Attribute.isStringType(expected)
                    || Attribute.isNumberType(expected) && Attribute.isNumberType(actual)
                    || Attribute.isDateType(expected) && Attribute.isDateType(actual))
                continue;
            // A string constant is evaluated without a row. For example, '42' for an INTEGER
            // parameter becomes a constant typed INTEGER. The return type is set so later checks
            // see the converted type.
            if (Attribute.isStringType(actual) && params[i] instanceof ConstantValue)
            {
                try
                {
                    params[i] = new ConstantValue(Convert.convertObject(params[i].evaluate(null), expected));
                    params[i].setReturnType(expected);
                }
                catch (Exception e)
                {
                    // text that does not convert is left for the function, e.g. TO_DATE with its own format
                }
            }
            else if (Attribute.isNumberType(actual) || Attribute.isDateType(actual) || actual == Types.BOOLEAN)
                throw new SQLException("Function " + funcName + ": argument " + (i + 1) + " (" + params[i] + ") has type "
                        + Attribute.getTypeName(actual) + " where " + Attribute.getTypeName(expected) + " is expected.");
        }
        // The same array is returned, so callers holding it also see the replacements.
        return params;
    }
}
