/*
 * Returns the sine of a numeric value as a Double, treating the input as radians as Math.sin does;
 * null or non-numeric input gives null.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Sin extends Function
{

	private static final long serialVersionUID = 1L;
	private Expression expr;
	
	public F_Sin(Expression expr) {
		this.expr=expr;
		this.returnType=getReturnType();
	}

	@Override
	public Object evaluate(Tuple t) throws SQLException {
		Object val=expr.evaluate(t);
		if (val==null) return null;
		if (val instanceof Number) {
			// Any Number subclass is widened to double first, so an integer 0 gives 0.0 and a
			// value near 1.5708 gives about 1.0.
			double v=((Number)val).doubleValue();
			return new Double(Math.sin(v));
		}
		else
			return null;
	}

	@Override
	public int getReturnType() {
		return Types.DOUBLE;
	}
	
	public static int[] getParamListTypes()
	{
			int[] meta=new int[1];
			meta[0]=ANY_TYPE;
			return meta;
	}	

	public static String getFunctionName()
	{
		return "SIN";
	}	

	@Override
	public String toString(Relation relation)
	{
		return "SIN("+expr.toString(relation)+")";
	}
}
