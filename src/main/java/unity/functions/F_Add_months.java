package unity.functions;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LQTreeConstants;

/**
 * Adds a number of months to a date.
 * Return type is DATE.
 *
 */
public class F_Add_months extends Expression
{
	private static final long serialVersionUID = 1L;

	private Expression number;
	private Expression date;

	/**
	 * Arguments are taken date first, then number, matching getParamListTypes.
	 */
	public F_Add_months(Expression date, Expression number)
	{
		this.number = number;
		this.date = date;
	}
	
	/**
	 * @return date with the months added, the date itself if the number is null, or null if the date is null
	 */
	public Object evaluate(Tuple t) throws SQLException
	{
		Object val1 = date.evaluate(t);
		if (val1 == null)
			return null;
		Object val2 = number.evaluate(t);
		// A null month count returns the date unchanged.
		if (val2 == null)
			return val1;
		// Any non-date input yields null rather than an error; Timestamp is a subclass of
		// java.util.Date, so it passes the first test as well.
		if (!(val1 instanceof Date) && !(val1 instanceof Timestamp))
                {
                    return null;
                }
		Date dt = (Date)val1;
		Interval interval = new Interval(val2, LQTreeConstants.INTERVAL_MONTH);
		return interval.add(dt, true);
	}

	public int getReturnType()
	{
		return Types.DATE;
	}

	public static int[] getParamListTypes()
	{
		return new int[] {Types.DATE, Types.INTEGER};
	}

	public static String getFunctionName()
	{
		return "ADD_MONTHS";
	}

	public String toString(Relation relation)
	{
		return "ADD_MONTHS(" + date.toString(relation) + ", " + number.toString(relation) + ")";
	}  
}
