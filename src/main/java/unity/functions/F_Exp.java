/*
 * Implements EXP by returning e raised to a single numeric argument as a Double; null or
 * non-numeric input gives null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Exp extends Function
{
	private static final long serialVersionUID = 1L;
	private Expression expr;

	public F_Exp(Expression e)
	{
		expr = e;
		// The stored returnType copies the argument's type, while getReturnType below reports
		// DOUBLE.
		returnType = expr.getReturnType();
	}

	public Object evaluate(Tuple t) throws SQLException
	{
		Object val = expr.evaluate(t);
		if (val == null)
			return null;
		if (val instanceof Number)
		{
			// For example, EXP(1) gives about 2.718, and very large inputs overflow to infinity.
			return new Double(Math.exp(((Number)val).doubleValue()));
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
		return "EXP";
	}

	public String toString(Relation relation)
	{
		return "EXP(" + expr.toString(relation) + ")";
	}  
}
