package unity.predicates;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.functions.Expression;

/**
 * IS NULL: true when the expression's value is null. Never unknown.
 */
public class NullPredicate extends SelectionPredicate
{
    private static final long serialVersionUID = 1L;
    private Expression expr;

    public NullPredicate(Expression expr)
    {
        this.expr = expr;
    }

    public boolean evaluate(Tuple t) throws SQLException
    {
        // A null value gives TRUE. The default evaluateSQL wraps this, so the result is never
        // unknown.
        return expr.evaluate(t) == null;
    }
}
