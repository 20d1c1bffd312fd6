package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * 
 *  A_Bit_or returns the bitwise OR of the expression values.
 *
 */
public class A_Bit_or extends Aggregate_Function {
  private static final long serialVersionUID = 1L;
  
  protected long current;
  protected int count;

  public A_Bit_or(Expression exp) {
    children = new ArrayList(1);
    children.add(exp);
    computedExpr = exp;
      returnType = Types.INTEGER;
  }

  public void reset() {
    // current is not cleared here; the first add after a reset overwrites it.
    count=0;
  }

  public void add(Tuple t) throws SQLException {
    Object val = computedExpr.evaluate(t);
    if (val != null) {
        // Values go through their text form, so "3.0" or a Double throws NumberFormatException.
        long l =  Long.parseLong(val.toString());
        // The first value after a reset replaces the old result instead of being ORed into it.
        // Example: 12 | 10 gives 14.
        if (count == 0){
          current = l;
        }else{
          current = current | l;
        }
        count ++;

    }
  }

   /** Returns the value of the aggregation.
   *
   *@return   The long as aggregated by this function, or null if no value was added.
   */
  public Object compute() {
    if (count == 0)
      return null;
    return new Long(current);
  }

  public String toString(Relation relation,Attribute outputAttribute){
    return "BIT_OR(" + computedExpr.toString(relation) + ") AS " + outputAttribute.getName();
  }
}
