/*
 * Extracts the seconds field, 0 to 59, from a date value using a Gregorian calendar in the JVM's
 * default time zone, and returns it as an Integer. Null input and values that are not dates give
 * null, and the static metadata declares one DATE parameter.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Second extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression dateExpr;
	
	public F_Second(Expression dateExpr){
		this.dateExpr=dateExpr;
		this.returnType=getReturnType();
	}

	@Override
	public Object evaluate(Tuple t) throws SQLException {
		Object dt=dateExpr.evaluate(t);
		if (dt==null) return null;
		if (dt instanceof java.sql.Date ||
				dt instanceof java.util.Date){
			java.util.Date d=(java.util.Date) dt;
			Calendar cal = new GregorianCalendar();
			cal.setTime(d);
			// For a time of 10:15:42 this returns 42, boxed as an Integer to match the INTEGER
			// return type.
			return cal.get(Calendar.SECOND);
		}
		return null;
	}
	
	@Override
	public int getReturnType() {
		return Types.INTEGER;
	}
	
	public static int[] getParamListTypes()
	{
			int[] meta=new int[1];
			meta[0]=Types.DATE;
			return meta;
	}	

	public static String getFunctionName()
	{
		return "SECOND";
	}	

	@Override
	public String toString(Relation relation)
	{
		return "SECOND("+dateExpr.toString(relation)+")";
	}
}
