package unity.predicates;

import unity.query.LQCondNode;

/**
 * Equi-join on a single column pair: left column attr1Loc equals right column attr2Loc.
 */
public class IntJoinPredicate extends AttrJoinPredicate
{
    private static final long serialVersionUID = 1L;

    public IntJoinPredicate(int attr1Loc, int attr2Loc, LQCondNode node)
    {
        // One-element arrays, so hashing and evaluation are those of AttrJoinPredicate.
        super(new int[] {attr1Loc}, new int[] {attr2Loc}, node);
    }

    public int getAttr1Loc()
    {
        // Index 0 is the only column pair.
        return getAttr1Locs()[0];
    }

    public int getAttr2Loc()
    {
        return getAttr2Locs()[0];
    }
}
