package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Subtracts from a date: date - interval and date - number of days give a date as in F_Adddate;
 * date - date gives the INTEGER number of days between the two dates. A string operand is cast
 * to DATE. The result is null when either input is null.
 */
public class F_Datesub extends Function
{
    private static final long serialVersionUID = 1L;
    private Expression date;
    private Expression subtrahend;
    private boolean dateDiff;

    public F_Datesub(Expression date, Expression subtrahend)
    {
        if (!Attribute.isDateType(date.getReturnType()))
            date = new F_Cast(date, date.getReturnType(), Types.DATE);
        if (Attribute.isStringType(subtrahend.getReturnType()))
            subtrahend = new F_Cast(subtrahend, subtrahend.getReturnType(), Types.DATE);
        this.date = date;
        this.subtrahend = subtrahend;
        dateDiff = Attribute.isDateType(subtrahend.getReturnType());
        returnType = dateDiff ? Types.INTEGER : F_Adddate.resultType(date, subtrahend);
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object d = date.evaluate(t);
        if (d == null)
            return null;
        Object s = subtrahend.evaluate(t);
        if (!dateDiff)
            return F_Adddate.add(d, s, false, returnType);
        if (!(d instanceof Date) || !(s instanceof Date))
            return null;
        return (int) ChronoUnit.DAYS.between(new java.sql.Date(((Date) s).getTime()).toLocalDate(),
                new java.sql.Date(((Date) d).getTime()).toLocalDate());
    }

    public static int[] getParamListTypes()
    {
        return new int[] {Types.DATE, ANY_TYPE};
    }

    public static String getFunctionName()
    {
        return "DATESUB";
    }

    public String toString(Relation relation)
    {
        return date.toString(relation) + " - " + subtrahend.toString(relation);
    }
}
