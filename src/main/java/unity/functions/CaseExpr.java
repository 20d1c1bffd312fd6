package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.Comparison;

/**
 * Evaluates a set of value-returning expressions
 * based on matching a switch expression against case values.
 *
 */
public class CaseExpr extends Expression
{
	private static final long serialVersionUID = 1L;
	private Expression switchExpr;
	private ArrayList<Expression> cases;
	private ArrayList<Expression> values;
	private Expression elseExpr;

	/**
	 * cases and values are parallel lists; values must hold at least one element and at least as
	 * many as cases.
	 */
	public CaseExpr(Expression switchExpr, ArrayList<Expression> cases, ArrayList<Expression> values, Expression elseExpr)
	{
		this.switchExpr = switchExpr;
		this.cases = cases;
		this.values = values;
		this.elseExpr = elseExpr;
		setReturnType();
	}

	public Object evaluate(Tuple t) throws SQLException
	{
		// The switch is evaluated once; cases are tried in order and the first equal one wins.
		Object switchVal = switchExpr.evaluate(t);
		for (int i = 0; i < cases.size(); i++)
		{
			Object caseVal = cases.get(i).evaluate(t);
			// Numbers match by value, so an Integer 1 matches a Long 1; a null switch value matches no
			// case.
			if (Boolean.TRUE.equals(Comparison.test(caseVal, "=", switchVal)))
				return values.get(i).evaluate(t);
		}
		if (elseExpr != null)
			return elseExpr.evaluate(t);
		else return null;
	}

	public String toString(Relation relation)
	{
		StringBuffer buf = new StringBuffer(100);
		buf.append("CASE");
		buf.append(" " + switchExpr.toString(relation));
		for (int i = 0; i < cases.size(); i++)
			{
				buf.append(" WHEN ");
				buf.append(cases.get(i).toString(relation));
				buf.append(" THEN ");
				buf.append(values.get(i).toString(relation));
			}
		if (elseExpr != null)
			{
				buf.append(" ELSE ");
				buf.append(elseExpr.toString(relation));
			}
		buf.append(" END");
		return buf.toString();
	}

	/**
	 * Determine our return type based on the types of the THEN and ELSE
	 * expressions.
	 * If all THEN expressions have the same type, then the return type is that
	 * type.
	 * If not, then the return type is VARCHAR. 
	 * If there is an ELSE expression with a different type than the THEN
	 * expressions, the return type is VARCHAR.
	 */
	public void setReturnType()
	{
		// Example: THEN INTEGER, INTEGER with ELSE VARCHAR gives VARCHAR; the result values
		// themselves are not converted.
		returnType = values.get(0).getReturnType();
		for (int i = 1; i < values.size(); i++)
		{
			if (returnType != values.get(i).getReturnType())
			{
				returnType = Types.VARCHAR;
				break;
			}
		}
		if (elseExpr != null)
			if (returnType != elseExpr.getReturnType())
				returnType = Types.VARCHAR;
	}
}
