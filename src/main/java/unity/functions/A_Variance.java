/*
 * VARIANCE aggregate that computes exactly as the sample variance and differs only in rendering
 * itself under the VARIANCE name when turned back into SQL.
 */
package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

/**
 * Defined to be VAR_SAMP
 *
 */
public class A_Variance extends A_Var_samp
{
  private static final long serialVersionUID = 1L;

  public A_Variance(Expression exp) { super(exp); }
    
  public String toString(Relation relation, Attribute outputAttribute)
  {
    return "VARIANCE(" + computedExpr.toString(relation) + ") AS " + outputAttribute.getName();
  }
}
