package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LQCondNode;

/**
 * The condition of a join. The base class is either a cross product (no condition: every pair
 * joins) or a general condition evaluated as a selection on the merged tuple (left values
 * followed by right values). The subclasses are equi-joins that compare columns and can hash.
 * A filter predicate holds the further conjuncts of the join and is also tested on the merged
 * tuple.
 */
public class JoinPredicate implements Serializable
{
    private static final long serialVersionUID = 1L;
    /** The condition node this predicate was built from, or null. */
    protected LQCondNode node;
    private SelectionPredicate condition;
    private SelectionPredicate filter;
    /**
     * Reused across calls, so evaluate on one instance must not run concurrently.
     */
    private Tuple merged;

    /** Cross product: every pair of tuples joins. */
    public JoinPredicate()
    {
    }

    /** The condition p is evaluated on the merged tuple. */
    public JoinPredicate(SelectionPredicate p)
    {
        condition = p;
    }

    public boolean isEquiJoin()
    {
        return false;
    }

    /**
     * Hash of the left tuple's join values; a predicate that is no equi-join gives 0 for every tuple.
     */
    public int getHashKeyInput1(Tuple left) throws SQLException
    {
        // Every tuple gets the same key and lands in one bucket. Every pair then goes through
        // evaluate.
        return 0;
    }

    /**
     * Hash of the right tuple's join values, equal to getHashKeyInput1 for joining values.
     */
    public int getHashKeyInput2(Tuple right) throws SQLException
    {
        return 0;
    }

    /**
     * Returns true if the two tuples join: the whole join condition, filter included, is true.
     */
    public boolean evaluate(Tuple left, Tuple right) throws SQLException
    {
        // A cross product without a filter skips building the merged tuple.
        if (condition == null && filter == null)
            return true;
        Object[] l = left.getValues();
        Object[] r = right.getValues();
        // Left columns take indexes 0 to l.length - 1 and right columns follow. With 3 left
        // columns, right column 1 is index 4. Condition and filter indexes use this layout.
        Object[] values = new Object[l.length + r.length];
        System.arraycopy(l, 0, values, 0, l.length);
        System.arraycopy(r, 0, values, l.length, r.length);
        if (merged == null)
            merged = new Tuple();
        merged.setValues(values);
        // The filter is evaluated only when the condition holds.
        return (condition == null || condition.evaluate(merged)) && (filter == null || filter.evaluate(merged));
    }

    public void setFilterPredicate(SelectionPredicate p)
    {
        filter = p;
    }

    public LQCondNode getQueryNode()
    {
        return node;
    }

    /**
     * Returns the SQL of the join condition, or an empty string for a cross product.
     */
    public String toString(Relation left, Relation right)
    {
        // The relations are not used. The text comes from the condition node.
        return node == null ? "" : node.generateSQL();
    }
}
