package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * A condition on one tuple, evaluated by selections and by joins that test their condition on the
 * merged tuple. Conditions follow SQL three-valued logic: evaluateSQL gives null when the result is
 * unknown, and evaluate is true only when the condition is true.
 */
public abstract class SelectionPredicate implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Returns true if the tuple satisfies the condition. The tuple may be null for a constant
     * condition.
     */
    public abstract boolean evaluate(Tuple t) throws SQLException;

    /**
     * Returns TRUE, FALSE or null for unknown. Predicates that can be unknown override this.
     */
    public Boolean evaluateSQL(Tuple t) throws SQLException
    {
        // Never returns unknown. A subclass that can be unknown must override this, or NOT of an
        // unknown becomes TRUE.
        return Boolean.valueOf(evaluate(t));
    }
}
