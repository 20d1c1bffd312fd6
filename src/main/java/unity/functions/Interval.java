package unity.functions;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LQTreeConstants;

/**
 * An INTERVAL of a unit type code 10000 (YEAR) to 10019 (SECOND_MICROSECOND), as numbered by
 * LQIntervalExpr.getTypeCode. The value is a number, or for the combined units a text such as
 * '1-6' (YEAR_MONTH) or '2 10:30' (DAY_MINUTE), whose leftmost parts may be left out. A leading
 * minus negates the whole interval. Evaluating an interval built on an expression gives an
 * Interval of that expression's value, which F_Adddate and F_Datesub add to dates.
 */
public class Interval extends Expression
{
    private static final long serialVersionUID = 1L;
    private static final String[] UNITS = {"YEAR", "QUARTER", "MONTH", "WEEK", "DAY", "HOUR", "MINUTE", "SECOND", "MICROSECOND",
            "YEAR_MONTH", "DAY_HOUR", "DAY_MINUTE", "DAY_SECOND", "DAY_MICROSECOND", "HOUR_MINUTE", "HOUR_SECOND",
            "HOUR_MICROSECOND", "MINUTE_SECOND", "MINUTE_MICROSECOND", "SECOND_MICROSECOND"};
    /** First and last field (0 year, 1 month, 2 day, 3 hour, 4 minute, 5 second, 6 microsecond) of each unit. */
    private static final int[] FIRST = {0, 1, 1, 2, 2, 3, 4, 5, 6, 0, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5};
    /**
     * FIRST and LAST are indexed like UNITS. QUARTER and WEEK map to the month and day fields and
     * are scaled in fields().
     */
    private static final int[] LAST = {0, 1, 1, 2, 2, 3, 4, 5, 6, 1, 3, 4, 5, 6, 4, 5, 6, 5, 6, 6};
    /**
     * Microseconds have no Calendar field here, so add() handles field 6 separately as
     * milliseconds.
     */
    private static final int[] CALENDAR_FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private Expression valueExpr;
    private Object value;
    int intervalType;

    /**
     * @param value an Expression giving the interval value, or the value itself
     * @param intervalType the unit type code
     */
    public Interval(Object value, int intervalType)
    {
        if (value instanceof Expression)
            valueExpr = (Expression) value;
        else
            this.value = value;
        this.intervalType = intervalType;
        returnType = Types.OTHER;
    }

    /**
     * @return an Interval holding the current value, or null if the value is null
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        // An interval built on a plain value is its own result.
        if (valueExpr == null)
            return this;
        Object v = valueExpr.evaluate(t);
        return (v == null) ? null : new Interval(v, intervalType);
    }

    /**
     * True when the unit has a time part, so adding it to a date gives a timestamp.
     */
    boolean hasTime()
    {
        // Every unit numbered from INTERVAL_HOUR up has a time part except YEAR_MONTH.
        return intervalType >= LQTreeConstants.INTERVAL_HOUR && intervalType != LQTreeConstants.INTERVAL_YEAR_MONTH;
    }

    /**
     * Adds the interval to a date, or subtracts it when add is false. Months are added before
     * days, so January 31 plus one month is the last day of February.
     *
     * @return a date of the same class as d (java.sql.Date for a plain java.util.Date)
     */
    public Date add(Date d, boolean add) throws SQLException
    {
        long[] f = fields(value, intervalType);
        if (f == null)
            throw new SQLException("Invalid interval: " + value + " " + intervalType);
        // The calendar uses the JVM default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        int sign = add ? 1 : -1;
        // Fields are added in year, month, day, hour, minute, second order. Calendar.add keeps the
        // day inside the new month, so 31 January plus one month gives 29 February in a leap year.
        // Each field is cast to int.
        for (int i = 0; i < CALENDAR_FIELDS.length; i++)
            cal.add(CALENDAR_FIELDS[i], (int) (sign * f[i]));
        // Microseconds are cut to whole milliseconds: 1500 gives 1 ms, and 999 gives none.
        cal.add(Calendar.MILLISECOND, (int) (sign * f[6] / 1000));
        long ms = cal.getTimeInMillis();
        // The result class follows the input, so the caller keeps its SQL type.
        if (d instanceof Timestamp)
            return new Timestamp(ms);
        if (d instanceof Time)
            return new Time(ms);
        return new java.sql.Date(ms);
    }

    /**
     * Returns the interval as an SQL timestamp literal of its parts, e.g. '0000-00-05 00:00:00'
     * for INTERVAL 5 DAY, or '' when the value or unit is not valid.
     *
     * @param valueSQL the SQL text of the interval value
     * @param intervalType the unit type code
     */
    public static String outputTimestamp(String valueSQL, int intervalType)
    {
        long[] f = fields(valueSQL, intervalType);
        if (f == null)
            return "''";
        // For example, '1-6' YEAR_MONTH gives '0001-06-00 00:00:00', and 500 MICROSECOND adds
        // '.000500' to the seconds.
        return String.format("'%04d-%02d-%02d %02d:%02d:%02d", f[0], f[1], f[2], f[3], f[4], f[5])
                + (f[6] != 0 ? String.format(".%06d'", f[6]) : "'");
    }

    /**
     * Splits an interval value into year, month, day, hour, minute, second and microsecond.
     *
     * @return the seven fields, or null for an unknown unit or a value that is not a number
     */
    private static long[] fields(Object value, int intervalType)
    {
        // u indexes UNITS, FIRST and LAST; a code outside the UNITS range gives null.
        int u = intervalType - LQTreeConstants.INTERVAL_YEAR;
        if (value == null || u < 0 || u >= UNITS.length)
            return null;
        String s = value.toString().trim();
        // SQL text arrives with its quotes, as in '1-6', and they are removed before parsing.
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
            s = s.substring(1, s.length() - 1).trim();
        long[] f = new long[7];
        try
        {
            // A single-field unit takes a number, truncated toward zero: 1.9 DAY counts as 1 day.
            if (FIRST[u] == LAST[u])
                f[FIRST[u]] = (long) Double.parseDouble(s);
            else
            {
                // The sign is dropped before splitting on non-digits. Parts fill from LAST
                // leftwards, so '10:30' DAY_MINUTE sets minute 30 and hour 10 with day 0. Surplus
                // parts on the left are ignored.
                String[] parts = s.replaceFirst("^[-+]", "").trim().split("[^0-9]+");
                for (int i = parts.length - 1, k = LAST[u]; i >= 0 && k >= FIRST[u]; i--, k--)
                    f[k] = Long.parseLong(parts[i]);
                // A leading minus negates every field: '-1-6' YEAR_MONTH is minus 1 year and minus
                // 6 months.
                if (s.startsWith("-"))
                    for (int k = 0; k < f.length; k++)
                        f[k] = -f[k];
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // QUARTER and WEEK were read into the month and day fields, so they are scaled here: 2
        // QUARTER is 6 months, and 2 WEEK is 14 days.
        if (intervalType == LQTreeConstants.INTERVAL_QUARTER)
            f[1] *= 3;
        else if (intervalType == LQTreeConstants.INTERVAL_WEEK)
            f[2] *= 7;
        return f;
    }

    public String toString(Relation relation)
    {
        // An unknown unit code is printed as its number.
        String unit = (intervalType >= LQTreeConstants.INTERVAL_YEAR && intervalType < LQTreeConstants.INTERVAL_YEAR + UNITS.length) ? UNITS[intervalType - LQTreeConstants.INTERVAL_YEAR] : "" + intervalType;
        return "INTERVAL " + (valueExpr != null ? valueExpr.toString(relation) : value) + " " + unit;
    }
}
