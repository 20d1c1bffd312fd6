package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Multiplies two expressions.
 * The result type is promoted as in Plus; the result is null when either side is null.
 */
public class Multiply extends Expression
{
    private static final long serialVersionUID = 1L;

    public Multiply(Expression leftExpr, Expression rightExpr)
    {
        children = new ArrayList<Expression>(2);
        children.add(leftExpr);
        children.add(rightExpr);
        // A string side makes the type DECIMAL, so '1.5' * 2 gives BigDecimal 3.0.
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
        // INTEGER products are computed in long and returned as int. The right side is skipped
        // when the left is null.
        return Plus.compute('*', v1, v2, returnType);
    }

    public String toString(Relation relation)
    {
        return children.get(0).toString(relation) + " * " + children.get(1).toString(relation);
    }
}
