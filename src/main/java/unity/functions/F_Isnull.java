/*
 * Implements ISNULL by returning the first argument's value when it is not null and otherwise
 * evaluating and returning the second. The reported type is VARCHAR whatever the argument types
 * are.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Implements ISNULL returns first argument if not null.
 * 
 */
public class F_Isnull extends Function
{
	private static final long serialVersionUID = 1L;
	private Expression expr1, expr2;

	public F_Isnull(Expression expr1, Expression expr2)
	{
		this.expr1 = expr1;
		this.expr2 = expr2;
	}

	public Object evaluate(Tuple t) throws SQLException
	{
		Object obj1 = expr1.evaluate(t);
		if (obj1 != null)
			return obj1;
		// The second expression is evaluated only when needed; if both values are null, the result
		// is null.
		return expr2.evaluate(t);
	}

	public int getReturnType()
	{
		return Types.VARCHAR;
	}

	public static int[] getParamListTypes()
	{
		return new int[] {Types.VARCHAR, Types.VARCHAR};
	}
	
	public static String getFunctionName()
	{
		return "ISNULL";
	}

	public String toString(Relation relation)
	{
		return "ISNULL(" + expr1.toString(relation) + ", " + expr2.toString(relation) + ")";
	}
}
