package unity.functions;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Returns day of year portion of date/time argument.
 * Return type is INT.
 * Example: F_Dayofyear('1988-11-27 14:00:00') returns 332
 *
 */
public class F_Dayofyear extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression dateExpr;

	public F_Dayofyear(Expression dateExpr)
	{
		this.dateExpr = dateExpr;
		returnType = getReturnType();
	}

	/**
	 * @return Day of year or null if input is null
	 */
	public Object evaluate(Tuple t) throws SQLException
	{
		Object dt = dateExpr.evaluate(t);
		if (dt == null)
			return null;
		if (!(dt instanceof Date) && !(dt instanceof java.util.Date))
		   return null;
		java.util.Date d = (java.util.Date)dt;
		// Uses the JVM's default time zone, so results for instants near midnight depend on where
		// the code runs.
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		// Counting starts at 1 for January 1; December 31 is 365, or 366 in a leap year such as
		// 1988.
		return cal.get(Calendar.DAY_OF_YEAR);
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
		return "DAYOFYEAR";
	}

	public String toString(Relation relation)
	{
		return "DAYOFYEAR(" + dateExpr.toString(relation) + ")";
	}  
}
