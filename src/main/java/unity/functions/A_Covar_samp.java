package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 *  Computes the sample covariance of two expressions.
 */
public class A_Covar_samp extends Aggregate_Function {
  private static final long serialVersionUID = 1L;
  
  /**
   * Running sums of x, y and x times y.
   */
  protected double sum1=0, sum2=0, productsum=0;
  protected long count=0;
  protected Expression expr1;
  protected Expression expr2;

  /** Create an A_Covar_samp.
   *
   *@param  expr1  The first computed expression.
   *@param  expr2  The second computed expression.
   */
  public A_Covar_samp(Expression expr1, Expression expr2) {
    this.expr1 = expr1;
    this.expr2 = expr2;
    returnType = Types.DOUBLE;
  }

  public void reset() {
    sum1 = sum2  = productsum= 0.0;
    count=0;
  }

  /** Computes the covariance.
   *
   *@return    The covariance computed. null if fewer than two pairs are added or can be treated as numbers.
   */
  public Object compute() {
    if (count > 1) {
      // Divides by n-1: for pairs (1,2),(2,4),(3,6), (28 - 72/3)/2 = 2.
      return new Double((productsum - sum1*sum2/count)/(count-1.0));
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
      if (d1==null || d2==null) return ;
      count++;
      sum1 += d1.doubleValue();
      sum2 += d2.doubleValue();
      productsum += d1.doubleValue() * d2.doubleValue();
    }//else non-numeric Value. Ignore.
  }

  public String toString(Relation relation, Attribute outputAttribute) {
    return "COVAR_SAMP("+expr1.toString(relation)+", "+expr2.toString(relation)+") AS " + outputAttribute.getName();
  }



}
