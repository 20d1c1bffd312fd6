/*
 * Implements COS by taking Math.cos of a single numeric argument read as radians and returning a
 * Double; null or non-numeric input gives null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Cos extends Function
{
	private static final long serialVersionUID = 1L;
	private Expression expr;
	public F_Cos(Expression e)
	{
		expr = e;
		returnType = getReturnType();
	}

	public Object evaluate(Tuple t) throws SQLException
	{
		Object val = expr.evaluate(t);
		if (val == null)
			return null;
		// Any Number subtype is accepted and widened to double, so an Integer 0 gives 1.0.
		if (val instanceof Number)
		{
			double v = ((Number)val).doubleValue();
			return new Double(Math.cos(v));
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
		return "COS";
	}

	public String toString(Relation relation)
	{
		return "COS(" + expr.toString(relation) + ")";
	}
}
