/*
 * Evaluates BITXOR as the Java ^ of two operands and reports INTEGER. The parameters are declared
 * as ANY_TYPE, but only two Integer values produce a result; a null operand, or any other type
 * such as a Long, yields null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Calculates bitwise exclusive or
 *
 */
public class F_Bitxor extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression expr1, expr2;

	public F_Bitxor(Expression e1, Expression e2)
	{
		expr1 = e1;
		expr2 = e2;
		returnType = Types.INTEGER;
	}

	public Object evaluate(Tuple t) throws SQLException
	{
		Object val1 = expr1.evaluate(t);
		if (val1 == null)
			return null;
		Object val2 = expr2.evaluate(t);
		if (val2 == null)
			return null;
		if (val1 instanceof Integer && val2 instanceof Integer)
		{
			int i1 = ((Integer)val1).intValue();
			int i2 = ((Integer)val2).intValue();
			// For example, 12 ^ 10 gives 6 (1100 ^ 1010 = 0110).
			return i1 ^ i2;
		}
		else
			return null;
	}

	public int getReturnType()
	{
		return returnType;
	}

	public static int[] getParamListTypes()
	{
		return new int[] {Function.ANY_TYPE, Function.ANY_TYPE};
	}

	public static String getFunctionName()
	{
		return "BITXOR";
	}

	public String toString(Relation relation)
	{
		// Rendered with the infix ^ operator, not in the BITXOR(...) call form.
		return expr1.toString(relation) + " ^ " + expr2.toString(relation);
	}
}
