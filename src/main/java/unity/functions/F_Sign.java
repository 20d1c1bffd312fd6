/*
 * Maps a numeric value to -1, 0 or 1 by its sign after converting it to double, and returns null
 * for null or non-numeric input.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Sign extends Function
{

	private static final long serialVersionUID = 1L;
	private Expression expr;
	
	public F_Sign(Expression expr) {
		this.expr=expr;
		this.returnType=Types.INTEGER;
	}

	@Override
	public Object evaluate(Tuple t) throws SQLException {
		Object val=expr.evaluate(t);
		if (val==null) return null;
		if (val instanceof Number) {
			// Widening to double lets one comparison path serve every Number subclass, so -3.5
			// gives -1 and 0.0 gives 0.
			double v=((Number)val).doubleValue();
			if (v==0) return 0;
			if (v>0) return 1;
			return -1;
		}
		else
			return null;
	}

	@Override
	public int getReturnType() {
		return Types.INTEGER;
	}
	
	public static int[] getParamListTypes()
	{
			int[] meta=new int[1];
			meta[0]=ANY_TYPE;
			return meta;
	}	

	public static String getFunctionName()
	{
		return "SIGN";
	}	

	@Override
	public String toString(Relation relation)
	{
		return "SIGN("+expr.toString(relation)+")";
	}
}
