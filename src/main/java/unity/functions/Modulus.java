package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Returns the remainder of the first expression divided by the second; an integer zero divisor
 * throws ArithmeticException.
 * The result type is promoted as in Plus; the result is null when either side is null.
 */
public class Modulus extends Expression
{
    private static final long serialVersionUID = 1L;

    public Modulus(Expression leftExpr, Expression rightExpr)
    {
        children = new ArrayList<Expression>(2);
        children.add(leftExpr);
        children.add(rightExpr);
        // A string side makes the type DECIMAL, computed with BigDecimal.remainder.
        returnType = Plus.numericType(leftExpr, rightExpr);
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object v1 = children.get(0).evaluate(t);
        if (v1 == null)
            return null;
        Object v2 = children.get(1).evaluate(t);
        if (v2 == null)
            return null;
        // The sign follows the dividend: -7 % 3 gives -1. A DOUBLE zero divisor gives NaN, while
        // DECIMAL and integer zero divisors throw ArithmeticException.
        return Plus.compute('%', v1, v2, returnType);
    }

    public String toString(Relation relation)
    {
        return children.get(0).toString(relation) + " % " + children.get(1).toString(relation);
    }
}
