package unity.operators;

import unity.engine.Relation;
import unity.predicates.SortComparator;

/**
 * INTERSECT of two inputs that are both sorted ascending by the given comparator: returns each
 * distinct row that occurs in both inputs, in the merge pass of SetUnion.
 */
public class SetIntersect extends SetUnion
{
    private static final long serialVersionUID = 1L;

    public SetIntersect(Operator[] in, SortComparator c, Relation r)
    {
        super(in, c, r);
    }

    protected boolean keep(int c)
    {
        // Only rows met in both inputs in the same step (c == 0) are returned.
        return c == 0;
    }

    public String getName()
    {
        return "SET INTERSECT";
    }
}
