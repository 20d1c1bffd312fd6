package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

/**
 *  Computes the sample standard deviation of an expression.
 */
public class A_Stddev_samp extends A_Stddev_pop {
  private static final long serialVersionUID = 1L;


  /** Create an A_Stddev_samp.
   *
   *@param  exp  The computed expression.
   */
  public A_Stddev_samp(Expression exp) {
    super(exp);
  }

  /** Computes the standard deviation.
   *
   *@return    The Standard Deviation computed. null if no values are added, 0 if only one value was added.
   */
  public Object compute() {
    if (count > 1) {
      // val squared is n*S2 - S1^2, so the product below is val^2/(n(n-1)), the sample variance.
      // For 1,2,3: val = sqrt(6), and sqrt(6/6) = 1.
      double val = Math.sqrt(Math.max(0, (count * powerSum2) - (Math.pow(powerSum1, 2))));
      return new Double(Math.sqrt(( val / count) * (val / (count - 1))));
    } else if (count == 0) {
      return null;
    } else {
      return new Integer(0);
    }
  }


  public String toString(Relation relation, Attribute outputAttribute) {
    return "STDDEV_SAMP("+computedExpr.toString(relation)+") AS " + outputAttribute.getName();
  }



}
