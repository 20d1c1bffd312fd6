package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Base of the aggregate functions (A_ and D_ classes). The group-by operator calls reset() at the
 * start of each group, add() for each row of the group and compute() for the group's result.
 */
public abstract class Aggregate_Function extends Expression
{
    private static final long serialVersionUID = 1L;

    /** The aggregated argument expression. */
    protected Expression computedExpr;

    /** Starts a new group. */
    public abstract void reset();

    /** Accumulates one row of the group. */
    public abstract void add(Tuple t) throws SQLException;

    /** Returns the result for the rows added since the last reset. */
    public abstract Object compute();

    /** Returns the aggregate as SQL text with the output attribute as its alias. */
    public abstract String toString(Relation relation, Attribute outputAttribute);

    /**
     * An aggregate's value is the result of its current group.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        return compute();
    }
}
