/*
 * Sample variance that reuses the sums accumulated by the population-variance aggregate; only the
 * final formula and the SQL name differ.
 */
package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

public class A_Var_samp extends A_Var_pop
{
  private static final long serialVersionUID = 1L;

  public A_Var_samp(Expression exp) { super(exp); }
    
  public Object compute()
  {
    // Needs at least two values because the divisor is n−1. Values 1, 2, 3 give (6/3)/2 = 1.0.
    if (count > 1)
      {
        double val = Math.sqrt(Math.max(0, (count * powerSum2) - Math.pow(powerSum1,2)));
        
        return (((val / count) * val) / (count - 1));
      }
    else
      return null;
  }

  public String toString(Relation relation, Attribute outputAttribute)
  {
    return "VAR_SAMP(" + computedExpr.toString(relation) + ") AS " + outputAttribute.getName();
  }
    
}
