/*
 * Returns the first expression's value for a tuple, or the second expression's value when the
 * first is null or has an empty string form.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Nvl extends Function
{
	private static final long serialVersionUID = 1L;
	private Expression expr1;
	private Expression expr2;

	public F_Nvl(Expression expr1, Expression expr2) {
		this.expr1=expr1;
		this.expr2=expr2;
	}

	@Override
	public Object evaluate(Tuple t) throws SQLException {
		Object obj=expr1.evaluate(t);
		// The second expression is evaluated only in that case, and a value whose toString is ""
		// counts as missing, so NVL('', 'x') gives 'x'.
		if (obj==null || obj.toString().equals(""))
			return expr2.evaluate(t);
		return obj;
	}

	@Override
	public int getReturnType() {
		return Types.VARCHAR;
	}
	
	public static int[] getParamListTypes()
	{
			int[] meta=new int[2];
			meta[0]=Types.VARCHAR;
			meta[1]=Types.VARCHAR;
			return meta;
	}	

	public static String getFunctionName()
	{
		return "NVL";
	}	

	@Override
	public String toString(Relation relation)
	{
		return "NVL("+expr1.toString(relation)+", "+expr2.toString(relation)+")";
	}
}
