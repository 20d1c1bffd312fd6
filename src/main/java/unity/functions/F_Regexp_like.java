/*
 * Tests whether a target string contains a match for a regular expression, and returns false
 * rather than null when either input is null. A constant pattern is compiled once in the
 * constructor and reused for every tuple, while any other pattern expression is compiled again on
 * each evaluation.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unity.engine.Relation;
import unity.engine.Tuple;

public class F_Regexp_like  extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression targetStrExpr;
	private Expression searchStrExpr;
	private Pattern regexPattern;
	
	public F_Regexp_like(Expression targetStringExpr, Expression searchStringExpr){
		this.targetStrExpr=targetStringExpr;
		this.searchStrExpr=searchStringExpr;
		// The constant is evaluated with a null tuple, and an invalid constant pattern makes
		// Pattern.compile throw here, when the function is built, rather than on the first row.
		if (searchStrExpr instanceof ConstantValue && searchStrExpr!=null ) {
			Object value=((ConstantValue)searchStringExpr).evaluate(null);
			if (value!=null) {
				regexPattern = Pattern.compile(value.toString());
			}
		}
	}

	@Override
	public Object evaluate(Tuple t) throws SQLException {
		String target=(String) targetStrExpr.evaluate(t);
		if (target==null)
			return false;
		String search=(String) searchStrExpr.evaluate(t);
		if (search==null) return false;
		Pattern pattern=regexPattern;
		if (regexPattern==null) 
			pattern=Pattern.compile(search);
		Matcher m= pattern.matcher(target);
		// find looks for a match anywhere in the target, so the pattern ab matches xaby unless the
		// pattern is anchored.
		return m.find();
	}
	
	@Override
	public int getReturnType() {
		return Types.BOOLEAN;
	}
	
	public static int[] getParamListTypes()
	{
			int[] meta=new int[2];
			meta[0]=Types.VARCHAR;
			meta[1]=Types.VARCHAR;
			return meta;
	}	

	public static int getMinParameters() {
		return 2;
	}
	
	public static int getMaxParameters() {
		return 2;
	}
	
	public static String getFunctionName()
	{
		return "REGEXP_LIKE";
	}	

	@Override
	public String toString(Relation relation)
	{
		return "REGEXP_LIKE("+targetStrExpr.toString(relation)+", "+searchStrExpr.toString(relation)+")";
	}

}
