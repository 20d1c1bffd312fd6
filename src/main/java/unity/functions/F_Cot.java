/*
 * Implements COT as the reciprocal of the tangent of a single numeric argument in radians,
 * returning a Double; null or non-numeric input gives null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Calculates the co-tangent.
 * 
 */
public class F_Cot extends Function
{
	private static final long serialVersionUID = 1L;
	private Expression expr;

	public F_Cot(Expression e)
	{
		expr = e;
		returnType = getReturnType();
	}

	public Object evaluate(Tuple t) throws SQLException
	{
		Object val = expr.evaluate(t);
		if (val == null)
			return null;
		if (val instanceof Number)
		{
			double v = ((Number)val).doubleValue();
			// Computed as 1/tan(v) in floating point, so an argument of 0 gives positive infinity
			// instead of an error.
			return new Double(1 / Math.tan(v));
		}
		else
			return null;
	}

	public int getReturnType()
	{
		return Types.DOUBLE;
	}

	public static int[] getParamListTypes()
	{
		return new int[] {ANY_TYPE};
	}

	public static String getFunctionName()
	{
		return "COT";
	}

	public String toString(Relation relation)
	{
		return "COT(" + expr.toString(relation) + ")";
	}  
}
