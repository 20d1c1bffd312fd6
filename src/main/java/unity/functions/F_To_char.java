/*
 * Formats a date value as text with a Java SimpleDateFormat pattern taken from the second
 * argument. The formatter is built lazily on the first row with a non-null date and then cached,
 * so the pattern is read from that row only and reused for all later rows.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_To_char extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression date;
	private Expression format;
	private SimpleDateFormat formatter;

	public F_To_char(Expression date, Expression format){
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
				// SimpleDateFormat rejects a malformed pattern with an exception, which is turned
				// into a SQLException that names the pattern.
				throw new SQLException("Invalid date format: "+formatStr+" Note: Use Java date formatting.  See: http://docs.oracle.com/javase/6/docs/api/java/text/SimpleDateFormat.html");
			}
		}
		try {
			// Only java.util.Date values, including its java.sql subclasses, are formatted; any
			// other type, or an error while formatting, gives null.
			if (vald instanceof java.util.Date)
				return formatter.format(vald);
		}
		catch (Exception e) {return null;}
		return null;
	}

	@Override
	public int getReturnType() {
		return Types.VARCHAR;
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
		return "TO_CHAR";
	}

	@Override
	public String toString(Relation relation)
	{
		return "TO_CHAR("+date.toString(relation)+", "+format.toString(relation)+")";
	}

}
