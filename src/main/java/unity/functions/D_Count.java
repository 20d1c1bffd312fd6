package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * COUNT(DISTINCT x): counts the distinct non-null values of the argument. Values are told apart
 * with equals, so they are expected to be of one Java type. An empty group counts 0.
 */
public class D_Count extends Aggregate_Function
{
    private static final long serialVersionUID = 1L;
    protected HashSet<Object> values = new HashSet<Object>();

    public D_Count(Expression exp)
    {
        children = new ArrayList<Expression>(1);
        children.add(exp);
        computedExpr = exp;
        returnType = Types.INTEGER;
    }

    public void reset()
    {
        values.clear();
    }

    public Object compute()
    {
        return values.size();
    }

    public void add(Tuple t) throws SQLException
    {
        Object val = computedExpr.evaluate(t);
        if (val != null)
            values.add(val);
    }

    public String toString(Relation relation, Attribute outputAttribute)
    {
        return toString(relation) + " AS " + outputAttribute.getName();
    }

    public String toString(Relation relation)
    {
        return "COUNT(DISTINCT " + computedExpr.toString(relation) + ")";
    }
}
