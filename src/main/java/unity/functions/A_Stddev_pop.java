package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 *  Computes the population standard deviation of an expression.
 */
public class A_Stddev_pop extends Aggregate_Function {
  private static final long serialVersionUID = 1L;
  
  /**
   * powerSum1 is the sum of the values, powerSum2 the sum of their squares.
   */
  protected double powerSum1 = 0.0;
  protected double powerSum2 = 0.0;
  protected long count = 0;

  /** Create an A_Stddev_pop.
   *
   *@param  exp  The computed expression.
   */
  public A_Stddev_pop(Expression exp) {
    computedExpr = exp;
    returnType = exp.getReturnType();
  }

  public void reset() {
    powerSum1 = powerSum2 = 0;
    count = 0;
  }

  /** Computes the standard deviation.
   *
   *@return    The Standard Deviation computed. null if no values are added or if no values can be treated as numbers.
   */
  public Object compute() {
    if (count > 0) {
      // For 1,2,3: sqrt(3*14 - 36)/3 = sqrt(6)/3, about 0.816. A single value gives 0.
      return new Double(Math.sqrt(Math.max(0, count * powerSum2 - powerSum1 * powerSum1)) / count);
    } else {
      return null;
    }
  }

  /** Include the value in the sum.
   * If it can't be converted to a number, does nothing.
   *
   *@param  t  a Tuple for LQExprNodes resolution.
   *@exception  SQLException
   */
  public void add(Tuple t) throws SQLException {
    Object value = computedExpr.evaluate(t);
    if (value == null) {
      return;
    }
    // Values that cannot be converted to a number are skipped and not counted.
    Double val = Convert.convertObjectToDouble(value);
    if (val == null) {
      return;
    }

    powerSum1 += val.doubleValue();
    powerSum2 += Math.pow(val.doubleValue(), 2);
    count++;


  }

  public String toString(Relation relation, Attribute outputAttribute) {
    return "STDDEV_POP("+computedExpr.toString(relation)+") AS "+outputAttribute.getName();
  }

}
