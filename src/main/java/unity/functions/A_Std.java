/*
 * STD aggregate that reuses the sample standard deviation from A_Stddev_samp, overriding only
 * toString so the rendered query shows STD.
 */
package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

/**
 *  STD aggregate, computed as the sample standard deviation.
 */
public class A_Std extends A_Stddev_samp {
  private static final long serialVersionUID = 1L;

  public A_Std(Expression exp) {
    super(exp);

  }


  public String toString(Relation relation, Attribute outputAttribute) {
    return "STD("+computedExpr.toString(relation)+") AS " + outputAttribute.getName();
  }



}
