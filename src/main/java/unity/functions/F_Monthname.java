/*
 * Returns the full English month name of a date value, reading the month from a calendar in the
 * JVM's default time zone. Null input and values that are not dates yield null, and the static
 * metadata declares one DATE parameter and a VARCHAR result.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Monthname extends Expression
{

	private static final long serialVersionUID = 1L;
	private Expression dateExpr;
	
	public F_Monthname(Expression dateExpr){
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
			// Locale.US keeps the name in English whatever the server locale is, so any date in
			// March yields "March".
			return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
		}
		return null;
	}
	
	@Override
	public int getReturnType() {
		return Types.VARCHAR;
	}
	
	public static int[] getParamListTypes()
	{
			int[] meta=new int[1];
			meta[0]=Types.DATE;
			return meta;
	}	

	public static String getFunctionName()
	{
		return "MONTHNAME";
	}	

	@Override
	public String toString(Relation relation)
	{
		return "MONTHNAME("+dateExpr.toString(relation)+")";
	}
}
