package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * A parenthesised list of expressions, such as the values of IN (...). Its value is an Object[]
 * holding the value of each expression in order.
 */
public class ExprList extends Expression
{
    private static final long serialVersionUID = 1L;

    public ExprList(Expression[] exprs)
    {
        children = new ArrayList<Expression>(Arrays.asList(exprs));
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        Object[] vals = new Object[children.size()];
        for (int i = 0; i < vals.length; i++)
            vals[i] = children.get(i).evaluate(t);
        return vals;
    }

    public String toString(Relation relation)
    {
        return "(" + children.stream().map(e -> e.toString(relation)).collect(Collectors.joining(", ")) + ")";
    }
}
