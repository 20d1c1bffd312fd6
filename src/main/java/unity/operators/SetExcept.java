package unity.operators;

import unity.engine.Relation;
import unity.predicates.SortComparator;

/**
 * EXCEPT of two inputs that are both sorted ascending by the given comparator: returns each
 * distinct row of the left input that does not occur in the right input, in the merge pass of
 * SetUnion.
 */
public class SetExcept extends SetUnion
{
    private static final long serialVersionUID = 1L;

    public SetExcept(Operator[] in, SortComparator c, Relation r)
    {
        super(in, c, r);
    }

    protected boolean keep(int c)
    {
        // A row also present in the right input gives c == 0 and is dropped.
        return c < 0;
    }

    public String getName()
    {
        return "SET EXCEPT";
    }
}
