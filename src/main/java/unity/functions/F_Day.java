/*
 * Implements DAY by extracting the day of the month from a date or time argument through a
 * GregorianCalendar and returning an Integer; null or non-date input gives null.
 */
package unity.functions;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Returns day of month portion of date/time argument.
 * Return type is INT.
 * Example: F_Day('1988-11-27 14:00:00') returns 27
 *
 */
public class F_Day extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression dateExpr;

	public F_Day(Expression dateExpr)
	{
		this.dateExpr = dateExpr;
		returnType = getReturnType();
	}

	/**
	 * @return Day or null if input is null
	 */
	public Object evaluate(Tuple t) throws SQLException
	{
		Object dt = dateExpr.evaluate(t);
		if (dt == null)
			return null;
		// java.sql.Date and Timestamp both extend java.util.Date, so any date or time object
		// passes this check. Strings are not parsed here and give null.
		if (!(dt instanceof Date) && !(dt instanceof java.util.Date))
		   return null;
		java.util.Date d = (java.util.Date)dt;
		// A new calendar is made for each call and uses the JVM's default time zone, so the day
		// reported for a timestamp near midnight depends on that zone.
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		return cal.get(Calendar.DATE);
	}

	public int getReturnType()
	{
		return Types.INTEGER;
	}

	public static int[] getParamListTypes()
	{
		return new int[] {Types.DATE};
	}

	public static String getFunctionName()
	{
		return "DAY";
	}

	public String toString(Relation relation)
	{
		return "DAY(" + dateExpr.toString(relation) + ")";
	}  
}
