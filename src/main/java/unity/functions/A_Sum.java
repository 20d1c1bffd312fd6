/*
 * Accumulates a SUM aggregate over tuples. add evaluates the child expression for each tuple and
 * folds the value into one of three running totals (long, double or BigDecimal), compute reports
 * the total, and reset clears the totals between groups. The constructor picks the accumulator
 * from the expression's type, widening INTEGER to BIGINT so that integer sums are kept in a long.
 */
package unity.functions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Calculates the sum of the exp argument.
 * Null values are ignored.
 * 
 */
public class A_Sum extends Aggregate_Function
{
	private static final long serialVersionUID = 1L;
	protected double currentTotalDouble;
	protected long currentTotalInt;
	protected boolean hasData = false;
	protected boolean isIntType;
	protected BigDecimal totalDecimal;
	protected boolean isBigDecimal;
  
	public A_Sum(Expression exp)
	{
		children = new ArrayList<Expression>(1);
		children.add(exp);
		computedExpr = exp;
		returnType = exp.getReturnType();
		if (returnType == Types.INTEGER)
			returnType = Types.BIGINT;
		// BIGINT sums, including widened INTEGER ones, go to currentTotalInt; every other type
		// uses the double or the decimal total.
		isIntType = (returnType == Types.BIGINT);
		isBigDecimal = false;
		totalDecimal = new BigDecimal(0);
	}

	public void reset()
	{
		currentTotalDouble = 0; currentTotalInt = 0;
		totalDecimal = new BigDecimal(0);
		hasData = false;
	}

	public Object compute()
	{
		// With no non-null input, SUM yields null rather than zero. For example, INTEGER inputs 3
		// and 4 return Long 7.
		if (hasData)
		{
			if (isIntType)
				return new Long(currentTotalInt);
			else if(isBigDecimal)
				return new BigDecimal(totalDecimal.toString());
			else
				return new Double(currentTotalDouble);
		}
		else
			return null;
	}

	public void add(Tuple t) throws SQLException
	{    		
		Object val =  computedExpr.evaluate(t);
		if (val == null)
		{
			// ignore null values
			return;
		}
		else if(isIntType)
		{
				if(val instanceof Number)
						currentTotalInt += ((Number)val).longValue();
				else
						try
						{
								// Values that are not Numbers are parsed as a long, and a value
								// that fails to parse adds nothing.
								currentTotalInt += Long.parseLong(val.toString());
						}
						catch(Exception e){}
		}
		else
    {
        // Strings and BigDecimals are summed exactly, and after the first one compute returns the
        // decimal total.
        if(val instanceof String || val instanceof BigDecimal)
        {
            totalDecimal = totalDecimal.add(new BigDecimal(val.toString()));
            isBigDecimal = true;
        }
        else
            currentTotalDouble += ((Number)val).doubleValue();
    }
    hasData = true;    		
	}
  
	public String toString(Relation relation, Attribute outputAttribute)
	{
		return "SUM(" + computedExpr.toString(relation) + ") AS " + outputAttribute.getName();
	}
  
	public String toString(Relation relation)
	{
		return "SUM(" + computedExpr.toString(relation) + ")";
	}
  
}
