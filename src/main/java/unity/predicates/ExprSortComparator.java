package unity.predicates;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.functions.Expression;

/**
 * Orders rows by the values of expressions evaluated on each row, for ORDER BY items that are not
 * plain columns.
 */
public class ExprSortComparator extends SortComparator
{
    private static final long serialVersionUID = 1L;
    private Expression[] exprs;

    /**
     * @param exprs the sort key expressions
     * @param asc true for an ascending key, false for a descending one
     */
    public ExprSortComparator(Expression[] exprs, boolean[] asc)
    {
        // locs stays null. key is overridden, so locs is never read.
        super(null, asc);
        this.exprs = exprs;
    }

    /**
     * An evaluation error is rethrown unchecked, as Comparator allows no checked exception.
     */
    protected Object key(Object[] row, int i)
    {
        // Wraps the row so the expression can read its columns. This builds a new Tuple for every
        // key of every comparison.
        Tuple t = new Tuple();
        t.setValues(row);
        try
        {
            return exprs[i].evaluate(t);
        }
        catch (SQLException e)
        {
            // The exception leaves the sort as unchecked, with the SQLException as its cause.
            throw new RuntimeException(e);
        }
    }
}
