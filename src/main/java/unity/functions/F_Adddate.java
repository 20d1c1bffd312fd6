package unity.functions;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LQTreeConstants;

/**
 * Adds an interval to a date (date + INTERVAL ..., ADDDATE(date, interval)). A plain number is
 * taken as a number of days. The result is a TIMESTAMP when the date is one or the interval has
 * a time part, otherwise a DATE; it is null when either input is null or the first is not a date.
 */
public class F_Adddate extends Function
{
    private static final long serialVersionUID = 1L;
    private Expression date;
    private Expression interval;

    /**
     * For INTERVAL ... + date the builder passes the interval first, wrapped in a cast to DATE;
     * the operands are then swapped back.
     */
    public F_Adddate(Expression date, Expression interval)
    {
        if (date instanceof F_Cast && ((F_Cast) date).expr instanceof Interval)
        {
            Expression d = interval;
            interval = ((F_Cast) date).expr;
            date = d;
        }
        this.date = date;
        this.interval = interval;
        returnType = resultType(date, interval);
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object d = date.evaluate(t);
        if (d == null)
            return null;
        return add(d, interval.evaluate(t), true, returnType);
    }

    /**
     * Returns TIMESTAMP for a timestamp or time-bearing interval, TIME for a time, else DATE.
     */
    static int resultType(Expression date, Expression interval)
    {
        int type = date.getReturnType();
        if (type == Types.TIMESTAMP || interval instanceof Interval && ((Interval) interval).hasTime())
            return Types.TIMESTAMP;
        return (type == Types.TIME) ? Types.TIME : Types.DATE;
    }

    /**
     * Adds (or subtracts) an Interval or a number of days to a date value.
     */
    static Object add(Object d, Object iv, boolean add, int type) throws SQLException
    {
        if (iv == null || !(d instanceof Date))
            return null;
        if (!(iv instanceof Interval))
            iv = new Interval(iv, LQTreeConstants.INTERVAL_DAY);
        if (type == Types.TIMESTAMP && !(d instanceof Timestamp))
            d = new Timestamp(((Date) d).getTime());
        return ((Interval) iv).add((Date) d, add);
    }

    public static int[] getParamListTypes()
    {
        return new int[] {Types.DATE, ANY_TYPE};
    }

    public static String getFunctionName()
    {
        return "ADDDATE";
    }

    public String toString(Relation relation)
    {
        return date.toString(relation) + " + " + interval.toString(relation);
    }
}
