package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 *  Computes the maximum of an aggregate expression.
 */
public class A_Max extends Aggregate_Function {
  private static final long serialVersionUID = 1L;
  
  /**
   * Null means no non-null value has been seen since the last reset.
   */
  protected Object currentMax;

  /** Create an A_Max.
   *
   *@param  exp  The computed expression.
   */
  public A_Max(Expression exp) {
    children = new ArrayList(1);
    children.add(exp);
    computedExpr = exp;
    returnType = exp.getReturnType();
  }


  public void reset() {
    currentMax = null;
  }

  /** Returns the max of the values expression of the aggregation.
   * <BR/> null if no value has been "aggregated yet.
   *
   *@return   The Max as aggregated by this function.
   */
  public Object compute() {
    return currentMax;
  }


  /** Adds the expression if it is greater than the current one.
   *
   *@param  t  a Tuple for LQExprNodes resolution.
   */
  public void add(Tuple t) throws SQLException {
    Object val = computedExpr.evaluate(t);
    if (val != null) {
      // Values must be Comparable with each other. The strict comparison keeps the first of equal
      // maxima.
      if ((currentMax==null) || (((Comparable) val).compareTo(currentMax) > 0)) {
        currentMax = val;
      }
    }
  }

  public String toString(Relation relation,Attribute outputAttribute){
    return "MAX(" + computedExpr.toString(relation) + ") AS " + outputAttribute.getName();
  }



}
