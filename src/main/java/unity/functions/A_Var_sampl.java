package unity.functions;

import unity.engine.Attribute;
import unity.engine.Relation;

/*
* Class Description:
* Represents a sample variance aggregate function.
*/
public class A_Var_sampl extends A_Var_pop {
	private static final long serialVersionUID = 1L;

	/*
	 * public A_Var_sampl(Expression exp)
	 *
	 * Constructor
	 * @param exp expression whose values are aggregated
	 */
	public A_Var_sampl(Expression exp) {
		super(exp);
	}

	@Override
	public Object compute() {
		// With fewer than two values counted, the variance is null rather than zero.
		if (count > 1L) {
			double val = Math.sqrt(Math.max(0, (count * powerSum2) - Math.pow(powerSum1, 2.0)));
			// Squaring val gives (n*sumSq - sum^2)/(n*(n-1)); for values 1 and 3:
			// val=sqrt(2*10-16)=2, so 2/2*2/1=2.
			return (val / count) * val / (count - 1L);
		}
		return null;
	}

	@Override
	public String toString(Relation relation, Attribute outputAttribute) {
		return "VAR_SAMP(" + computedExpr.toString(relation) + ") AS " + outputAttribute.getName();
	}
}
