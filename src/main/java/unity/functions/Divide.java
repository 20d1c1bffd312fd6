/*
 * Divides two expressions row by row. The constructor fixes the result type once from the operand
 * types and rejects string operands, and evaluate branches on that type to use int, long, double
 * or BigDecimal arithmetic. A null on either side gives null, and the right side is not evaluated
 * when the left is null.
 */
package unity.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

/**
 * Evaluates first expression divided by second expression.
 * Result can never be null unless one of the expressions is null.
 * DOUBLE is returned if either expression returns DOUBLE,
 * otherwise DECIMAL if either expression returns DECIMAL or NUMERIC,
 * otherwise BIGINT if either expression returns BIGINT,
 * otherwise INT.
 *
 */
public class Divide extends Expression
{
	private static final long serialVersionUID = 1L;

	public Divide(Expression leftExpr, Expression rightExpr) throws SQLException
	{
		children = new ArrayList<Expression>(2);
	        children.add(leftExpr);
	        children.add(rightExpr);
	        int leftType = leftExpr.getReturnType();
	        int rightType = rightExpr.getReturnType();
		boolean leftDouble = Attribute.isDoubleType(leftType),
	   	    rightDouble = Attribute.isDoubleType(rightType),
	   	    leftString = Attribute.isStringType(leftType),
	   	    rightString = Attribute.isStringType(rightType);
		// Types are checked in this order: string (error), then DOUBLE, then DECIMAL or NUMERIC,
		// then BIGINT, and otherwise INTEGER. For example, INTEGER / BIGINT yields BIGINT.
		if (leftString || rightString)
			throw new SQLException(UnityDriver.i18n.getString("Divide.StringDivideError") + leftExpr.toString() + ", " + rightExpr.toString());
	    else if(leftDouble || rightDouble)
				returnType = Types.DOUBLE;
            else if(leftType == Types.DECIMAL || rightType == Types.DECIMAL || leftType == Types.NUMERIC || rightType == Types.NUMERIC)
		returnType = Types.DECIMAL;
            else if(leftType == Types.BIGINT || rightType == Types.BIGINT)
		returnType = Types.BIGINT;
            else
				returnType = Types.INTEGER;

	}

	public Object evaluate(Tuple t) throws SQLException
	{
		Expression leftExpr = children.get(0);
		Expression rightExpr = children.get(1);
		Object v1 = leftExpr.evaluate(t);
		if (v1 == null)
			return null;
		Object v2 = rightExpr.evaluate(t);
		if (v2 == null)
			return null;
		Object returnVal = null;
		// INTEGER and BIGINT use Java integer division, which truncates toward zero, so 7 / 2
		// gives 3 and -7 / 2 gives -3. A zero divisor throws ArithmeticException.
		if(returnType == Types.INTEGER)
		{
			int i1 = ((Number)v1).intValue(), i2 = ((Number)v2).intValue();
			returnVal = new Integer(i1 / i2);
		}
		else if(returnType == Types.BIGINT)
			returnVal = ((Number)v1).longValue() / ((Number)v2).longValue();
		else if (returnType == Types.DOUBLE)
		{
			// INTEGER operands are read through intValue before being widened to double. A zero
			// divisor here gives infinity or NaN instead of an exception.
			double d1 = (leftExpr.getReturnType() == Types.INTEGER) ? ((Number)v1).intValue() : ((Number)v1).doubleValue();
			double d2 = (rightExpr.getReturnType() == Types.INTEGER) ? ((Number)v2).intValue() : ((Number)v2).doubleValue();
			returnVal = new Double(d1 / d2);
		}
		else if(returnType == Types.DECIMAL)
		{
			// Both values are rebuilt from their string forms and divided to 8 decimal places with
			// half-up rounding, so 1 / 3 gives 0.33333333. A zero divisor throws
			// ArithmeticException.
			BigDecimal d1 = new BigDecimal(v1.toString());
			BigDecimal d2 = new BigDecimal(v2.toString());
			returnVal = (d1.divide(d2, 8, RoundingMode.HALF_UP));
		}
		return returnVal;
	}

	public String toString(Relation relation)
	{
		return children.get(0).toString(relation) + " / " + children.get(1).toString(relation);
	}  
}
