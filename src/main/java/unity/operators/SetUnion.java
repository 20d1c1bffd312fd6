package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.SortComparator;

/**
 * UNION of two inputs. Without a comparator (UNION ALL) it returns the rows of the left input and
 * then those of the right input. With a comparator both inputs are sorted ascending by it, and
 * one merge pass returns each distinct row once (UNION). SetIntersect and SetExcept run the same
 * merge and return only the rows that keep accepts.
 */
public class SetUnion extends Operator
{
    private static final long serialVersionUID = 1L;

    private SortComparator comparator;
    private Tuple left;
    private Tuple right;
    private boolean hasLeft;
    private boolean hasRight;
    /** Input read by UNION ALL. */
    private int current;
    /** Last distinct row of the merge (to skip duplicates). */
    private Object[] last;

    /**
     * @param c the comparator both inputs are sorted by, or null for UNION ALL
     */
    public SetUnion(Operator[] in, SortComparator c, Relation r)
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
        current = 0;
        last = null;
        if (comparator != null)
        {
            // The first row of each input is read here, so the merge always holds one row of
            // lookahead per input.
            hasLeft = input[0].next(left);
            hasRight = input[1].next(right);
        }
    }

    public boolean next(Tuple t) throws SQLException
    {
        if (comparator == null)
        {
            // current persists across calls, so an exhausted left input is not asked again.
            for (; current < 2; current++)
            {
                if (input[current].next(t))
                {
                    incrementRowsOut();
                    return true;
                }
            }
            return false;
        }
        // Stops once the rows left are only of an input whose rows keep rejects.
        while (hasLeft && (hasRight || keep(-1)) || hasRight && keep(1))
        {
            // An exhausted input counts as greater than the other, so the remaining rows are taken
            // from the input that still has them.
            int c = !hasRight ? -1 : !hasLeft ? 1 : comparator.compare(left.getValues(), right.getValues());
            Object[] vals = c <= 0 ? left.getValues() : right.getValues();
            // On equal rows both inputs advance, so a row in both is met once with c == 0.
            if (c <= 0)
                hasLeft = input[0].next(left);
            if (c >= 0)
                hasRight = input[1].next(right);
            // last is updated even when keep rejects a row, so later copies of a rejected row are
            // skipped too. Example EXCEPT, left 1,1,2 and right 2,3: returns 1, skips the second
            // 1, rejects 2, then stops before 3.
            if (last != null && comparator.compare(last, vals) == 0)
                continue;
            last = vals;
            if (keep(c))
            {
                t.setValues(vals);
                incrementRowsOut();
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a distinct row is returned, by where the merge first meets it: c &lt; 0 in the
     * left input only, c &gt; 0 in the right input only, 0 in both.
     */
    protected boolean keep(int c)
    {
        // The default keeps every distinct row, which gives UNION.
        return true;
    }

    public String getName()
    {
        return "SET UNION";
    }
}
