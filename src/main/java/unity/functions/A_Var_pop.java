/*
 * Computes population variance as an aggregate. add keeps the count, the sum and the sum of
 * squares of each non-null value that converts to double, and compute derives the variance from
 * these, so one pass over the tuples is enough.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

public class A_Var_pop extends Aggregate_Function
{
	private static final long serialVersionUID = 1L;
	protected double powerSum1 = 0.0, powerSum2 = 0.0;
	protected long count = 0;

	public A_Var_pop(Expression exp)
	{
		computedExpr = exp;
		returnType = exp.getReturnType();
	}

	public void reset()
	{
		powerSum1 = 0; powerSum2 = 0;
		count = 0;
	}

	public Object compute()
	{
		if (count > 0)
		{
      // Evaluates (n·Σx² − (Σx)²)/n² by a square root and a re-square, and the max with 0 keeps
      // rounding error from going negative under the root. Values 1, 2, 3 give n=3, Σx=6, Σx²=14,
      // so the result is (42−36)/9 ≈ 0.667.
      double val = Math.sqrt(Math.max(0, (count * powerSum2) - Math.pow(powerSum1,2))) / count;
        
			return val * val;
		}
		else
			return null;
	}

	public void add(Tuple t) throws SQLException
	{
		Object value = computedExpr.evaluate(t);
        
		// Check for null value
		if (value == null)
			return;
		
		// Convert to double
		Double val = Convert.convertObjectToDouble(value);
		// When the conversion yields null, the value is skipped and is not counted.
		if (val == null)
			return;
        
		powerSum1 += val;
		powerSum2 += Math.pow(val,2); 
		count++;    
	}

	public String toString(Relation relation, Attribute outputAttribute)
	{
		return "VAR_POP(" + computedExpr.toString(relation) + ") AS " + outputAttribute.getName();
	}  
}
