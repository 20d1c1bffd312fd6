/*
 * Test function ADDALL whose constructor takes any number of argument expressions and whose
 * evaluate adds their integer results.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Tuple;

/** ADDALL(x, ...): a function with a varargs constructor, the sum of its integer arguments. */
public class F_Addall extends Function
{
    private static final long serialVersionUID = 1L;
    /**
     * The expressions are evaluated on each call, in order.
     */
    private Expression[] args;

    public F_Addall(Expression... args)
    {
        this.args = args;
        returnType = Types.INTEGER;
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        int sum = 0;
        for (Expression e : args)
            sum += (Integer) e.evaluate(t);
        return sum;
    }

    public static int[] getParamListTypes()
    {
        // The parser reads these types for the arguments, which turns the string '2' in the test
        // into an integer.
        return new int[] {Types.INTEGER, Types.INTEGER};
    }
}
