package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 *  Computes the correlation coefficient of two expressions.
 */
public class A_Corr extends Aggregate_Function {
  private static final long serialVersionUID = 1L;
  
  /**
   * Running sums of x, y, x squared, y squared and x times y, enough to compute the coefficient in
   * one pass.
   */
  protected double sum1=0, sum2=0, powersum1=0, powersum2=0, productsum=0;
  protected long count=0;
  protected Expression expr1;
  protected Expression expr2;

  /** Create an A_Corr.
   *
   *@param  expr1  The first computed expression.
   *@param  expr2  The second computed expression.
   */
  public A_Corr(Expression expr1, Expression expr2) {
    this.expr1 = expr1;
    this.expr2 = expr2;
    returnType = Types.DOUBLE;
  }

  public void reset() {
    sum1 = sum2 = powersum1 = powersum2 = productsum= 0.0;
    count=0;
  }

  /** Computes the correlation.
   *
   *@return    The correlation computed. null if no values are added or if no values can be treated as numbers.
   */
  public Object compute() {
    if (count > 0) {
      // Pearson formula: for pairs (1,2),(2,4),(3,6), n=3, sums 6 and 12, squares 14 and 56,
      // products 28; (84-72)/(sqrt(6)*sqrt(24)) = 12/12 = 1.
      return new Double(((count*productsum - sum1*sum2 )/
          (Math.sqrt(count*powersum1 - sum1*sum1)* Math.sqrt(count*powersum2 - sum2*sum2)) ));
    } else {
      return null;
    }
  }


  /** Include the value in the sum.
   * If it's not a number, does nothing.
   *
   *@param  t  a Tuple for LQExprNodes resolution.
   *@exception  SQLException
   */
  public void add(Tuple t) throws SQLException {
    Object val1 = expr1.evaluate(t);
    // A pair is skipped when either value is null, so both sums always cover the same rows.
    if (val1 == null) {
      return;
    }
    Object val2 = expr2.evaluate(t);
    if (val2 == null) {
      return;
    }
    // Pairs where either value is not a Number are ignored and do not change count.
    if (val1 instanceof Number && val2 instanceof Number){
      Double d1 = Convert.convertObjectToDouble(val1);
      Double d2 = Convert.convertObjectToDouble(val2);
      if(d1==null || d2==null) return;
      count++;
      sum1 += d1.doubleValue();
      sum2 += d2.doubleValue();
      powersum1 += d1.doubleValue() * d1.doubleValue();
      powersum2 += d2.doubleValue() * d2.doubleValue();
      productsum += d1.doubleValue() * d2.doubleValue();
    }//else non-numeric Value. Ignore.
  }

  public String toString(Relation relation, Attribute outputAttribute) {
    return "CORR("+expr1.toString(relation)+", "+expr2.toString(relation)+") AS " + outputAttribute.getName();
  }



}
