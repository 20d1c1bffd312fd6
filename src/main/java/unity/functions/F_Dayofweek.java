package unity.functions;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Returns day of week portion of date/time argument.
 * Return type is INT.
 * Example: F_Dayofweek('1988-11-27 14:00:00') returns 1 (Sun == 1)
 *
 */
public class F_Dayofweek extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression dateExpr;

	public F_Dayofweek(Expression dateExpr)
	{
		this.dateExpr = dateExpr;
		returnType = getReturnType();
	}

	/**
	 * @return Day of week or null if input is null
	 */
	public Object evaluate(Tuple t) throws SQLException
	{
		Object dt = dateExpr.evaluate(t);
		if (dt == null)
			return null;
		if (!(dt instanceof Date) && !(dt instanceof java.util.Date))
		   return null;
		java.util.Date d = (java.util.Date)dt;
		// Uses the JVM's default time zone, so the weekday of an instant near midnight can differ
		// between zones.
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		// Calendar numbers the week SUNDAY = 1 through SATURDAY = 7, whatever the locale's first
		// day of week.
		return cal.get(Calendar.DAY_OF_WEEK);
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
		return "DAYOFWEEK";
	}

	public String toString(Relation relation)
	{
		return "DAYOFWEEK(" + dateExpr.toString(relation) + ")";
	}  
}
