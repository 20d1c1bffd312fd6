package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 *  Computes the median of an aggregate expression.
 */
public class A_Median extends Aggregate_Function {
  private static final long serialVersionUID = 1L;
  
  /**
   * Every non-null value is kept in memory until compute runs.
   */
  protected ArrayList<Comparable<Object>> values;
  protected boolean isIntType;

  /** Create an A_Median.
   *
   *@param  exp  The computed expression.
   */
  public A_Median(Expression exp) {
    computedExpr = exp;
    returnType = exp.getReturnType();
    isIntType = returnType == Types.INTEGER || returnType == Types.BIGINT;
    values = new ArrayList<Comparable<Object>>();
  }


  public void reset() {
    values.clear();
  }

  /** Returns the median of the values expression of the aggregation.
   * <BR/> null if no value has been "aggregated yet.
   *
   *@return   The median as aggregated by this function.
   */
  public Object compute() {
    int count = values.size();
    if (count == 0) return null;
    // Values must be mutually Comparable for this sort.
    Collections.sort(values);
    Object result = null;
    // Odd count: the middle value is returned in its own type.
    if ((count&1) == 1) {
      result = values.get(count/2);
    } else if (!(values.get(count/2) instanceof Number)) {
      // Even count of other values gives the lower of the two middle values.
      result = values.get(count/2 - 1);
    } else {
      // Even count of Number values yields a Double: 1,2,3,4 gives (2+3)/2.0 = 2.5. Integer
      // types are summed as longs first.
      Number val1 = (Number) values.get(count/2 - 1);
      Number val2 = (Number) values.get(count/2);
      if (isIntType) {
          result = (val1.longValue() + val2.longValue()) / 2.0;
      } else {
          result = (val1.doubleValue() + val2.doubleValue()) / 2.0;
      }
    }
    // The list is emptied, so a second compute without new adds returns null.
    values.clear();
    return result;
  }


  /** Adds the evaluated value to the list of values.
   *
   *@param  t  a Tuple for LQExprNodes resolution.
   */
  public void add(Tuple t) throws SQLException {
    Object val = computedExpr.evaluate(t);
    if (val != null) {
      values.add((Comparable<Object>) val);
    }
  }


  public String toString(Relation relation,Attribute outputAttribute){
    return "MEDIAN(" + computedExpr.toString(relation) + ") AS " + outputAttribute.getName();
  }



}
