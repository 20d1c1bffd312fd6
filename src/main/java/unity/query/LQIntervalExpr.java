package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.Interval;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;

public class LQIntervalExpr extends LQExprNode implements Cloneable
{	private static final long serialVersionUID = 1L;

	
	private LQExprNode valueExpr;
	private String intervalType;
		
	public LQIntervalExpr()
	{	type = INTERVAL;		// interval expression node
	}
	
	/**
	 * valueExpr must be set. The parameter order, value then unit, is what the "INTERVAL" mapping
	 * receives.
	 */
	public String generateSQL()
	{	content = "INTERVAL";
		ArrayList<String> param=new ArrayList<String>(2);
		param.add(valueExpr.generateSQL());
		param.add(intervalType);
		
		return DatabaseMapping.convertUnity("INTERVAL",this,param,this);
	}
	
	public String toString()
	{	return generateSQL();
	}
	
	/**
	 * With no value expression this yields the SQL empty string literal rather than failing.
	 */
	public String toTimestampString()
	{	if(valueExpr==null)
			return "''";				// Empty interval
		return Interval.outputTimestamp(valueExpr.generateSQL(),getTypeCode(intervalType));
	}
	
	/**
	 * Upper-cases the name and strips one trailing 'S', so "days" and "Day" both give 10004 and
	 * "DAY_SECONDS" gives 10012. Unknown names give 0. intervalType must be non-null and
	 * non-empty.
	 */
	public static int getTypeCode(String intervalType)
	{	int type=0;
		String interval=intervalType.toUpperCase();
		if(interval.charAt(interval.length()-1)=='S')		// Strip off the plural
			interval=interval.substring(0,interval.length()-1);
		// Interval type codes understood by Interval
		if (interval.equals("YEAR")) 
			type = 10000;
		else if (interval.equals("QUARTER")) 
			type = 10001;
		else if (interval.equals("MONTH")) 
			type =  10002;
		else if (interval.equals("WEEK")) 
			type =  10003;
		else if (interval.equals("DAY")) 
			type =  10004;
		else if (interval.equals("HOUR")) 
			type =  10005;
		else if (interval.equals("MINUTE")) 
			type =  10006;
		else if (interval.equals("SECOND")) 
			type =  10007;
		else if (interval.equals("MICROSECOND")) 
			type =  10008;
		else if (interval.equals("YEAR_MONTH")) 
			type =  10009;
		else if (interval.equals("DAY_HOUR")) 
			type =  10010;
		else if (interval.equals("DAY_MINUTE")) 
			type =  10011;		
		else if (interval.equals("DAY_SECOND")) 
			type =  10012;
		else if (interval.equals("DAY_MICROSECOND")) 
			type =  10013;
		else if (interval.equals("HOUR_MINUTE")) 
			type =  10014;
		else if (interval.equals("HOUR_SECOND")) 
			type =  10015;
		else if (interval.equals("HOUR_MICROSECOND")) 
			type =  10016;
		else if (interval.equals("MINUTE_SECOND")) 
			type =  10017;
		else if (interval.equals("MINUTE_MICROSECOND")) 
			type =  10018;
		else if (interval.equals("SECOND_MICROSECOND")) 
			type =  10019;

		return type;
	}
	
	
	/**
	 * An unrecognized interval name reaches Interval as type code 0.
	 */
	public Expression buildExpression(Relation inputRelation, Attribute outputAttribute, GlobalQuery gq, SubQuery subquery, Operator op) throws SQLException
	{	Expression valExpr=valueExpr.buildExpression(inputRelation,outputAttribute,gq,subquery,op);
		int t=getTypeCode(intervalType);
			
		Interval iexpr = new Interval(valExpr, t);
			
		return iexpr;
	}
	
	
	/**
	 * Children and the value expression are cloned, so the copy is independent of this one. Any
	 * failure returns null.
	 */
	public Object clone()
	{	try
		{	LQExprNode ln=(LQExprNode)super.clone();
			
			if(children!=null)
			{	ln.children=new ArrayList<LQNode>(children.size());
				for(int i=0;i<children.size();i++)
					ln.children.add((LQNode)children.get(i).clone());
			}
			else
				ln.children=null;
			if(valueExpr!=null)
				((LQIntervalExpr)ln).valueExpr=(LQExprNode)valueExpr.clone();
			
			return ln;
		}
		catch(Exception e){return null;}
	}
	
	/**
	 * A support result of 0 or 1 leaves the interval with the parent database. Any other result
	 * adds UNITYJDBC_DBREF so the engine evaluates it. The value expression's own database is
	 * collected as well.
	 */
	public HashSet<GQDatabaseRef>getDatabaseRefs(GQDatabaseRef parentDB,boolean localExecution)
	{	HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
		int supported = DatabaseMapping.isSupported("INTERVAL", parentDB,this);

		if(supported != 0 && supported != 1)
		{
			refs.add(GQDatabaseRef.UNITYJDBC_DBREF);
		}
		
		if (valueExpr != null)
		{	GQDatabaseRef ref = valueExpr.setDatabase(parentDB, localExecution);
			if(ref!=null)
				refs.add(ref);
		}
		
		return refs;
	}
	
//	================  ACCESS METHODS  ================	
	public LQExprNode getValueExpr(){return valueExpr;}
	public void setValueExpr(LQExprNode valueExpr){this.valueExpr = valueExpr;}
	public String getIntervalType(){return intervalType;}
	public void setIntervalType(String intervalType){this.intervalType=intervalType;}
}
