package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 *  Computes the minimum of an aggregate expression.
 *
 */
public class A_Min extends Aggregate_Function {
  private static final long serialVersionUID = 1L;
  
  /**
   * Null means no non-null value has been seen since the last reset.
   */
  protected Object currentMin;

  /** Create an A_Min.
   *
   *@param  exp  The computed expression.
   */
  public A_Min(Expression exp) {
    children = new ArrayList(1);
    children.add(exp);
    computedExpr = exp;
    returnType = exp.getReturnType();
  }

  public void reset() {
    currentMin = null;
  }

  /** Returns the min of the values expression of the aggregation.
   * <BR/> null if no value has been "aggregated yet.
   *
   *@return   The Min as aggregated by this function.
   */
  public Object compute() {
    return currentMin;
  }


  /** Adds the expression if it is smaller than the current one.
   *
   *@param  t  a Tuple for LQExprNodes resolution.
   */
  public void add(Tuple t) throws SQLException {
    Object val = computedExpr.evaluate(t);
    if (val != null) {
      // Values must be Comparable with each other. The strict comparison keeps the first of equal
      // minima.
      if ((currentMin==null) || (((Comparable) val).compareTo(currentMin) < 0)) {
        currentMin = val;
      }
    }
  }


  public String toString(Relation relation,Attribute outputAttribute){
    return "MIN(" + computedExpr.toString(relation) + ") AS " + outputAttribute.getName();
  }



}
