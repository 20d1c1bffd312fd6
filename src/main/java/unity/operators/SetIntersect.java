package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.SortComparator;

/**
 * INTERSECT of two inputs that are both sorted ascending by the given comparator: returns each
 * distinct row that occurs in both inputs, in one merge pass.
 */
public class SetIntersect extends Operator
{
    private static final long serialVersionUID = 1L;

    private SortComparator comparator;
    private Tuple left;
    private Tuple right;
    private boolean hasLeft;
    private boolean hasRight;
    /** Last row returned (to skip duplicates). */
    private Object[] last;

    public SetIntersect(Operator[] in, SortComparator c, Relation r)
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
        last = null;
        hasLeft = input[0].next(left);
        hasRight = input[1].next(right);
    }

    public boolean next(Tuple t) throws SQLException
    {
        while (hasLeft && hasRight)
        {
            int c = comparator.compare(left.getValues(), right.getValues());
            if (c < 0)
                hasLeft = input[0].next(left);
            else if (c > 0)
                hasRight = input[1].next(right);
            else
            {
                Object[] vals = left.getValues();
                hasLeft = input[0].next(left);
                hasRight = input[1].next(right);
                if (last == null || comparator.compare(last, vals) != 0)
                {
                    last = vals;
                    t.setValues(vals);
                    incrementRowsOut();
                    return true;
                }
            }
        }
        return false;
    }

    public String getName()
    {
        return "SET INTERSECT";
    }
}
