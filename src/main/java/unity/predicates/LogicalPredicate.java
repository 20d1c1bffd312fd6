package unity.predicates;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.query.LQTreeConstants;

/**
 * Combines conditions with AND (type 111), OR (type 110) or NOT (type 112, one input) under SQL
 * three-valued logic: FALSE AND unknown is FALSE, TRUE OR unknown is TRUE, NOT unknown is unknown.
 */
public class LogicalPredicate extends SelectionPredicate
{
    private static final long serialVersionUID = 1L;
    private int type;
    private SelectionPredicate[] inputs;

    public LogicalPredicate(int type, SelectionPredicate[] inputs)
    {
        this.type = type;
        this.inputs = inputs;
    }

    public boolean evaluate(Tuple t) throws SQLException
    {
        return Boolean.TRUE.equals(evaluateSQL(t));
    }

    public Boolean evaluateSQL(Tuple t) throws SQLException
    {
        // NOT reads only inputs[0].
        if (type == LQTreeConstants.NOT)
        {
            Boolean b = inputs[0].evaluateSQL(t);
            return b == null ? null : Boolean.valueOf(!b.booleanValue());
        }
        // AND stops at the first FALSE and OR at the first TRUE; otherwise an unknown input makes
        // the result unknown.
        boolean and = (type == LQTreeConstants.AND);
        // With no inputs, AND gives TRUE and OR gives FALSE. For example, TRUE AND unknown AND
        // FALSE is FALSE, and inputs after the FALSE are not evaluated.
        Boolean result = Boolean.valueOf(and);
        for (SelectionPredicate p : inputs)
        {
            Boolean b = p.evaluateSQL(t);
            if (b == null)
                result = null;
            else if (b.booleanValue() != and)
                return b;
        }
        return result;
    }
}
