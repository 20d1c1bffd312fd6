/*
 * Models an SQL INTERVAL node in the logical query tree, holding a value expression and a unit
 * name. generateSQL renders it through DatabaseMapping.convertUnity, passing the value's SQL and
 * the unit as parameters. buildExpression instead turns it into an executable Interval, using
 * getTypeCode to map the unit name to a numeric code. toTimestampString formats the same pair
 * through Interval, and getDatabaseRefs collects the database references needed for the node and
 * its value.
 */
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

	
	/**
	 * The amount of the interval; generateSQL and buildExpression dereference it without a null
	 * check, so it must be set first, while toTimestampString and getDatabaseRefs accept null.
	 */
	private LQExprNode valueExpr;
	/**
	 * Unit name such as DAY or DAYS, matched case-insensitively by getTypeCode.
	 */
	private String intervalType;
		
	public LQIntervalExpr()
	{	type = INTERVAL;		// interval expression node
	}
	
	public String generateSQL()
	{	content = "INTERVAL";
		// The value's SQL goes first and the unit name second.
		ArrayList<String> param=new ArrayList<String>(2);
		param.add(valueExpr.generateSQL());
		param.add(intervalType);
		
		return DatabaseMapping.convertUnity("INTERVAL",this,param,this);
	}
	
	/**
	 * Delegates to generateSQL, so printing the node also sets content and goes through
	 * DatabaseMapping.
	 */
	public String toString()
	{	return generateSQL();
	}
	
	public String toTimestampString()
	{	if(valueExpr==null)
			return "''";				// Empty interval
		return Interval.outputTimestamp(valueExpr.generateSQL(),getTypeCode(intervalType));
	}
	
	public static int getTypeCode(String intervalType)
	{	int type=0;
		String interval=intervalType.toUpperCase();
		// One trailing S is stripped, so DAYS and days both become DAY; an empty name throws
		// because charAt gets index -1.
		if(interval.charAt(interval.length()-1)=='S')		// Strip off the plural
			interval=interval.substring(0,interval.length()-1);
		// Interval type codes understood by Interval
		if (interval.equals("YEAR")) 
			type = INTERVAL_YEAR;
		else if (interval.equals("QUARTER")) 
			type = INTERVAL_QUARTER;
		else if (interval.equals("MONTH")) 
			type =  INTERVAL_MONTH;
		else if (interval.equals("WEEK")) 
			type =  INTERVAL_WEEK;
		else if (interval.equals("DAY")) 
			type =  INTERVAL_DAY;
		else if (interval.equals("HOUR")) 
			type =  INTERVAL_HOUR;
		else if (interval.equals("MINUTE")) 
			type =  INTERVAL_MINUTE;
		else if (interval.equals("SECOND")) 
			type =  INTERVAL_SECOND;
		else if (interval.equals("MICROSECOND")) 
			type =  INTERVAL_MICROSECOND;
		else if (interval.equals("YEAR_MONTH")) 
			type =  INTERVAL_YEAR_MONTH;
		else if (interval.equals("DAY_HOUR")) 
			type =  INTERVAL_DAY_HOUR;
		else if (interval.equals("DAY_MINUTE")) 
			type =  INTERVAL_DAY_MINUTE;		
		else if (interval.equals("DAY_SECOND")) 
			type =  INTERVAL_DAY_SECOND;
		else if (interval.equals("DAY_MICROSECOND")) 
			type =  INTERVAL_DAY_MICROSECOND;
		else if (interval.equals("HOUR_MINUTE")) 
			type =  INTERVAL_HOUR_MINUTE;
		else if (interval.equals("HOUR_SECOND")) 
			type =  INTERVAL_HOUR_SECOND;
		else if (interval.equals("HOUR_MICROSECOND")) 
			type =  INTERVAL_HOUR_MICROSECOND;
		else if (interval.equals("MINUTE_SECOND")) 
			type =  INTERVAL_MINUTE_SECOND;
		else if (interval.equals("MINUTE_MICROSECOND")) 
			type =  INTERVAL_MINUTE_MICROSECOND;
		else if (interval.equals("SECOND_MICROSECOND")) 
			type =  INTERVAL_SECOND_MICROSECOND;

		// Any unit name not listed above leaves the code at 0.
		return type;
	}
	
	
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
			
			// super.clone copies only field references, so a fresh list is built here; otherwise
			// the copy and the original would share one children list.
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
	
	public HashSet<GQDatabaseRef>getDatabaseRefs(GQDatabaseRef parentDB,boolean localExecution)
	{	HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
		int supported = DatabaseMapping.isSupported("INTERVAL", parentDB,this);

		// Any result other than 0 or 1 adds the UNITYJDBC reference to the required set.
		if(supported != 0 && supported != 1)
		{
			refs.add(GQDatabaseRef.UNITYJDBC_DBREF);
		}
		
		if (valueExpr != null)
		{	GQDatabaseRef ref = valueExpr.setDatabase(parentDB, localExecution);
			// setDatabase may return null, in which case nothing is added for the value
			// expression.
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
