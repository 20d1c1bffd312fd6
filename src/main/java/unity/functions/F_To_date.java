/*
 * Converts a value to a date by parsing its string form with a SimpleDateFormat pattern taken from
 * the second argument. The formatter is created on the first row with a non-null value and then
 * cached, so later rows reuse that first pattern even if the format expression would give
 * something else.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_To_date extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression date;
	private Expression format;
	private SimpleDateFormat formatter;

	public F_To_date(Expression date, Expression format){
		this.date=date;
		this.format=format;
	}

	public Object evaluate(Tuple t) throws SQLException
	{
		Object vald=date.evaluate(t);
		if (vald==null) return null;
		if (formatter==null){
			String formatStr=format.evaluate(t).toString();
			try{
				formatter=new SimpleDateFormat(formatStr);
			}
			catch (Exception e){
				throw new SQLException("Invalid date format: "+formatStr+" Note: Use Java date formatting.  See: http://docs.oracle.com/javase/6/docs/api/java/text/SimpleDateFormat.html");
			}
		}
		try {
			// A value that is already a java.util.Date is returned unchanged without parsing;
			// otherwise, with the pattern yyyy-MM-dd, text that does not fit makes parse throw and
			// the result becomes null.
			if (vald instanceof java.util.Date)
				return vald;
			return formatter.parse(vald.toString());
		}
		catch (Exception e) {return null;}
	}

	@Override
	public int getReturnType() {
		return Types.TIMESTAMP;
	}

	public static int[] getParamListTypes()
	{
			int[] meta=new int[2];
			meta[0]=Types.DATE;
			meta[1]=Types.VARCHAR;
			return meta;
	}

	public static String getFunctionName()
	{
		return "TO_DATE";
	}

	@Override
	public String toString(Relation relation)
	{
		return "TO_DATE("+date.toString(relation)+", "+format.toString(relation)+")";
	}

}
