package unity.functions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Adds two expressions, or concatenates them when either is a string (+, || and CONCAT).
 * Numeric results are DOUBLE if either side is DOUBLE, otherwise DECIMAL if either side is
 * DECIMAL (or a string), otherwise BIGINT if either side is BIGINT, otherwise INTEGER.
 * The result is null when either side is null.
 */
public class Plus extends Expression
{
    private static final long serialVersionUID = 1L;

    public Plus(Expression leftExpr, Expression rightExpr)
    {
        children = new ArrayList<Expression>(2);
        children.add(leftExpr);
        children.add(rightExpr);
        // The string test comes first, so '1' + 2 concatenates to '12' rather than adding.
        if (Attribute.isStringType(leftExpr.getReturnType()) || Attribute.isStringType(rightExpr.getReturnType()))
            returnType = Types.VARCHAR;
        else
            returnType = numericType(leftExpr, rightExpr);
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object v1 = children.get(0).evaluate(t);
        if (v1 == null)
            return null;
        Object v2 = children.get(1).evaluate(t);
        if (v2 == null)
            return null;
        // Concatenation uses each value's toString, so 1.5 contributes "1.5".
        if (returnType == Types.VARCHAR)
            return v1.toString() + v2.toString();
        return compute('+', v1, v2, returnType);
    }

    public String toString(Relation relation)
    {
        // The operator printed follows the return type, so the text reads back as concatenation or
        // as addition.
        return children.get(0).toString(relation) + (returnType == Types.VARCHAR ? " || " : " + ") + children.get(1).toString(relation);
    }

    /**
     * Returns the promoted numeric type of a binary arithmetic expression.
     */
    static int numericType(Expression leftExpr, Expression rightExpr)
    {
        int l = leftExpr.getReturnType(), r = rightExpr.getReturnType();
        // Checks run widest first: DECIMAL plus DOUBLE is DOUBLE, and BIGINT plus DECIMAL is
        // DECIMAL.
        if (Attribute.isDoubleType(l) || Attribute.isDoubleType(r))
            return Types.DOUBLE;
        if (l == Types.DECIMAL || r == Types.DECIMAL || l == Types.NUMERIC || r == Types.NUMERIC
                || Attribute.isStringType(l) || Attribute.isStringType(r))
            return Types.DECIMAL;
        if (l == Types.BIGINT || r == Types.BIGINT)
            return Types.BIGINT;
        return Types.INTEGER;
    }

    /**
     * Applies +, -, * or % to two non-null values in the given result type. Values that are not
     * Numbers are read from their text. An integer division by zero throws ArithmeticException.
     */
    static Object compute(char op, Object v1, Object v2, int type)
    {
        if (type == Types.DECIMAL)
        {
            // Both sides go through their text, so a Double 0.1 becomes exactly 0.1 rather than
            // its binary value.
            BigDecimal a = new BigDecimal(v1.toString()), b = new BigDecimal(v2.toString());
            return op == '+' ? a.add(b) : op == '-' ? a.subtract(b) : op == '*' ? a.multiply(b) : a.remainder(b);
        }
        Number n1 = (v1 instanceof Number) ? (Number) v1 : new BigDecimal(v1.toString().trim());
        Number n2 = (v2 instanceof Number) ? (Number) v2 : new BigDecimal(v2.toString().trim());
        if (type == Types.DOUBLE)
        {
            double a = n1.doubleValue(), b = n2.doubleValue();
            return op == '+' ? a + b : op == '-' ? a - b : op == '*' ? a * b : a % b;
        }
        // longValue drops any fraction, so 2.9 becomes 2 before INTEGER or BIGINT arithmetic.
        long a = n1.longValue(), b = n2.longValue();
        long r = op == '+' ? a + b : op == '-' ? a - b : op == '*' ? a * b : a % b;
        // BIGINT returns a Long, INTEGER an Integer, DOUBLE a Double and DECIMAL a BigDecimal.
        if (type == Types.BIGINT)
            return r;
        return (int) r;
    }
}
