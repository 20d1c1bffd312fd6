package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Counts the rows whose argument value is not null. COUNT(*) arrives with a constant argument
 * ("*"), which is never null, so every row is counted. An empty group counts 0.
 */
public class A_Count extends Aggregate_Function
{
    private static final long serialVersionUID = 1L;
    protected int count;

    public A_Count(Expression exp)
    {
        children = new ArrayList<Expression>(1);
        children.add(exp);
        computedExpr = exp;
        returnType = Types.INTEGER;
    }

    public void reset()
    {
        count = 0;
    }

    public Object compute()
    {
        return count;
    }

    public void add(Tuple t) throws SQLException
    {
        if (computedExpr.evaluate(t) != null)
            count++;
    }

    public String toString(Relation relation, Attribute outputAttribute)
    {
        return toString(relation) + " AS " + outputAttribute.getName();
    }

    public String toString(Relation relation)
    {
        return "COUNT(" + computedExpr.toString(relation) + ")";
    }
}
