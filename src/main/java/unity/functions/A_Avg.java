package unity.functions;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 *  Computes an average of expressions.
 *
 */
public class A_Avg extends Aggregate_Function {
  private static final long serialVersionUID = 1L;
  
  /**
   * Only one of the three running totals is used, chosen by isIntType and isBigDecimal.
   */
  protected double currentTotal;
  protected long currentTotalLong;
  protected long currentCount;
  protected boolean isIntType;
  protected BigDecimal totalDecimal;
  protected boolean isBigDecimal;

  /** Create an A_Avg.
   *
   *@param  value  The computed expression.
   */
  public A_Avg(Expression value) {
    children = new ArrayList(1);
    children.add(value);
    computedExpr = value;
    returnType = value.getReturnType();
    // INTEGER and BIGINT values are summed exactly in a long.
    isIntType = (returnType == Types.INTEGER) || (returnType == Types.BIGINT);
    isBigDecimal = false;
    totalDecimal = new BigDecimal(0);
  }

  public void reset() {
    currentTotal = 0.0;
    currentTotalLong = 0;
    currentCount = 0;
    totalDecimal = new BigDecimal(0);
  }


  /** Computes the avg.
   *
   *@return    The avg, or null if no values were added.
   */
  public Object compute() {
    if (currentCount == 0) return null;

    if (isIntType) {
      // Integer division truncates toward zero: 1 and 2 average to 1, -3 over 2 gives -1. INTEGER
      // results that fit are returned as Integer, others as Long.
      if (returnType == Types.INTEGER && currentTotalLong / currentCount < Integer.MAX_VALUE) {
        return new Integer((int) (currentTotalLong / currentCount));
      } else {
        return new Long(currentTotalLong / currentCount);
      }
    } else if (isBigDecimal) {
      // DECIMAL128 rounds to 34 digits, so non-terminating quotients such as 1/3 do not throw
      // ArithmeticException.
      return new BigDecimal(totalDecimal.divide(new BigDecimal(currentCount), MathContext.DECIMAL128).toString());
    } else {
      return new Double(currentTotal / currentCount);
    }
  }


  /** Include the evaluated value in the sum.
   * Null values are ignored; strings and decimals are summed as BigDecimal.
   *
   *@param  t  a Tuple for LQExprNodes resolution.
   */
  public void add(Tuple t) throws SQLException {
    Object val = computedExpr.evaluate(t);
    if (val != null) {
    	if  (isIntType) currentTotalLong += ((Number) val).longValue();
    	else {
    		// Strings are parsed as BigDecimal; a non-numeric string throws NumberFormatException.
    		if  (val instanceof String || val instanceof BigDecimal) {
     			totalDecimal = totalDecimal.add(new BigDecimal(val.toString()));
    			isBigDecimal = true;
    		}
    		else currentTotal += ((Number) val).doubleValue();
    	}
    	// Only non-null values count, so nulls do not lower the average.
    	currentCount++;
    }
  }

  public String toString(Relation relation,Attribute outputAttribute){
    return "AVG(" + computedExpr.toString(relation) + ") AS " + outputAttribute.getName();
  }



}
