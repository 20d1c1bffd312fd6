/*
 * STDDEV aggregate that reuses the sample standard deviation from A_Stddev_samp, overriding only
 * toString so the rendered query shows STDDEV.
 */
package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

/**
 *  STDDEV aggregate, computed as the sample standard deviation.
 */
public class A_Stddev  extends A_Stddev_samp {
  private static final long serialVersionUID = 1L;

  public A_Stddev(Expression exp) {
    super(exp);

  }


  public String toString(Relation relation, Attribute outputAttribute) {
    return "STDDEV("+computedExpr.toString(relation)+") AS " + outputAttribute.getName();
  }



}
