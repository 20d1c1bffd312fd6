package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.SortComparator;

/**
 * EXCEPT of two inputs that are both sorted ascending by the given comparator: returns each
 * distinct row of the left input that does not occur in the right input, in one merge pass.
 */
public class SetExcept extends Operator
{
    private static final long serialVersionUID = 1L;

    private SortComparator comparator;
    private Tuple left;
    private Tuple right;
    /** Is there a current right row? */
    private boolean hasRight;
    /** Last row returned (to skip duplicates). */
    private Object[] last;

    public SetExcept(Operator[] in, SortComparator c, Relation r)
    {
        super(in, 0L);
        comparator = c;
        setOutputRelation(r);
        left = new Tuple(in[0].getOutputRelation());
        right = new Tuple(in[1].getOutputRelation());
    }

    public void init() throws SQLException
    {
        super.init();
        hasRight = input[1].next(right);
        last = null;
    }

    public boolean next(Tuple t) throws SQLException
    {
        while (input[0].next(left))
        {
            Object[] vals = left.getValues();
            if (last != null && comparator.compare(last, vals) == 0)
                continue;
            while (hasRight && comparator.compare(right.getValues(), vals) < 0)
                hasRight = input[1].next(right);
            if (hasRight && comparator.compare(right.getValues(), vals) == 0)
                continue;
            last = vals;
            t.setValues(vals);
            incrementRowsOut();
            return true;
        }
        return false;
    }

    public String getName()
    {
        return "SET EXCEPT";
    }
}
