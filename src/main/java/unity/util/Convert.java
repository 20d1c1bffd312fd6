package unity.util;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Converts values between the Java classes that hold SQL values in the engine (Integer, Long,
 * Float, Double, BigDecimal, Boolean, String, java.sql.Date/Time/Timestamp). SQL NULL is null.
 */
public class Convert
{
    /**
     * Returns the value as a Double, or null if it is null or not a number (strings are parsed).
     */
    public static Double convertObjectToDouble(Object value)
    {
        // Any Number is accepted; a Long above 2^53 or a BigDecimal may lose digits.
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof String)
        {
            try
            {
                // Text such as NaN or Infinity parses as well.
                return Double.valueOf(((String) value).trim());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Converts a value into the Java class of the given java.sql.Types code. Numbers are narrowed
     * or widened, dates change their class; other values go through their string form.
     *
     * @throws SQLException if the value cannot be converted
     */
    public static Object convertObject(Object value, int sqlType) throws SQLException
    {
        if (value == null)
            return null;
        if (value instanceof Number)
        {
            Number n = (Number) value;
            switch (sqlType)
            {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    // TINYINT and SMALLINT give an Integer too, with no range check. intValue
                    // truncates and wraps, so 3.9 becomes 3 and the Long 3000000000 becomes
                    // -1294967296.
                    return n.intValue();
                case Types.BIGINT:
                    return n.longValue();
                case Types.REAL:
                    return n.floatValue();
                case Types.FLOAT:
                case Types.DOUBLE:
                    return n.doubleValue();
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // Going through the text keeps the printed digits. The Double 0.1 becomes 0.1,
                    // not the long binary expansion that new BigDecimal(double) would give.
                    return new BigDecimal(n.toString());
            }
        }
        if (value instanceof java.util.Date)
        {
            // This covers the java.sql subclasses; a Timestamp loses its nanoseconds below the
            // millisecond.
            long ms = ((java.util.Date) value).getTime();
            switch (sqlType)
            {
                case Types.DATE:
                    return new Date(ms);
                case Types.TIME:
                    return new Time(ms);
                case Types.TIMESTAMP:
                    return new Timestamp(ms);
            }
        }
        // Every other value, including a number or date asked for as another type, is converted
        // from its text with these fixed patterns. A Boolean asked for as INTEGER therefore fails.
        return convertStringToObject(value.toString(), sqlType, "yyyy-MM-dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Parses the text of a value of the given java.sql.Types code. Dates, times and timestamps
     * are read with the given SimpleDateFormat patterns; types without a parser keep the text.
     *
     * @throws SQLException if the text is not a value of the type
     */
    public static Object convertStringToObject(String s, int sqlType, String dateFormat, String timeFormat,
            String timestampFormat) throws SQLException
    {
        if (s == null)
            return null;
        try
        {
            switch (sqlType)
            {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    return Integer.valueOf(s.trim());
                case Types.BIGINT:
                    return Long.valueOf(s.trim());
                case Types.REAL:
                    return Float.valueOf(s);
                case Types.FLOAT:
                case Types.DOUBLE:
                    return Double.valueOf(s);
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return new BigDecimal(s.trim());
                case Types.BIT:
                case Types.BOOLEAN:
                    // Never fails: any text other than true, in any case, gives false.
                    return Boolean.valueOf(s.trim());
                case Types.DATE:
                    // SimpleDateFormat keeps parse state in the instance, so a new one is made per
                    // call. It is lenient and parses a prefix, so trailing text is ignored.
                    return new Date(new SimpleDateFormat(dateFormat).parse(s).getTime());
                case Types.TIME:
                    return new Time(new SimpleDateFormat(timeFormat).parse(s).getTime());
                case Types.TIMESTAMP:
                    return new Timestamp(new SimpleDateFormat(timestampFormat).parse(s).getTime());
                default:
                    return s;
            }
        }
        catch (NumberFormatException | ParseException e)
        {
            // Only parse failures become an SQLException; the message carries the text and the
            // numeric type code.
            throw new SQLException("Cannot convert '" + s + "' to SQL type " + sqlType + ": " + e.getMessage());
        }
    }
}
