/*
 * Extracts the calendar year from a date value using a Gregorian calendar in the JVM's default
 * time zone, and returns it as an Integer. Null input and values that are not dates give null, and
 * the static metadata declares one DATE parameter.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Year extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression dateExpr;
	
	public F_Year(Expression dateExpr){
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
			// The calendar is given no explicit time zone, so an instant close to midnight on New
			// Year's Eve can yield either year depending on the JVM's default zone.
			return cal.get(Calendar.YEAR);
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
		return "YEAR";
	}	

	@Override
	public String toString(Relation relation)
	{
		return "YEAR("+dateExpr.toString(relation)+")";
	}
}
