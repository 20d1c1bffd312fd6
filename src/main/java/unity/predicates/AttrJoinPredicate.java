package unity.predicates;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.query.LQCondNode;

/**
 * Equi-join on one or more column pairs: left column attr1Locs[i] must equal right column
 * attr2Locs[i] for every i. Nulls never join.
 */
public class AttrJoinPredicate extends JoinPredicate
{
    private static final long serialVersionUID = 1L;
    private int[] attr1Locs;
    private int[] attr2Locs;

    public AttrJoinPredicate(int[] attr1Locs, int[] attr2Locs, LQCondNode node)
    {
        this.attr1Locs = attr1Locs;
        this.attr2Locs = attr2Locs;
        this.node = node;
    }

    public boolean isEquiJoin()
    {
        return true;
    }

    public int getHashKeyInput1(Tuple left) throws SQLException
    {
        return hash(left, attr1Locs);
    }

    public int getHashKeyInput2(Tuple right) throws SQLException
    {
        return hash(right, attr2Locs);
    }

    public boolean evaluate(Tuple left, Tuple right) throws SQLException
    {
        for (int i = 0; i < attr1Locs.length; i++)
        {
            Object a = left.getObject(attr1Locs[i]);
            Object b = right.getObject(attr2Locs[i]);
            // A null never joins, even though compareValues would compare it as text. Values
            // compare across number classes, so the hash below must agree.
            if (a == null || b == null || Comparison.compareValues(a, b) != 0)
                return false;
        }
        // Once every column pair matches, the base class tests the filter on the merged tuple.
        return super.evaluate(left, right);
    }

    /**
     * Hashes the values at the given columns. Numbers hash by their double value, so values that
     * compare equal across number classes (1 and 1.0) hash alike. The result is not negative.
     */
    private static int hash(Tuple t, int[] locs)
    {
        int h = 0;
        for (int loc : locs)
        {
            Object o = t.getObject(loc);
            int v = 0;
            // Integer 1 and Double 1.0 compare equal, so both must hash alike to meet in one
            // bucket.
            if (o instanceof Number)
                v = Double.hashCode(((Number) o).doubleValue());
            else if (o != null)
                v = o.hashCode();
            // A null column adds 0. For example, values (2, null) give 31 * Double.hashCode(2.0).
            h = 31 * h + v;
        }
        // Clears the sign bit. For example, -5 becomes 2147483643.
        return h & 0x7fffffff;
    }

    public int[] getAttr1Locs()
    {
        return attr1Locs;
    }

    public int[] getAttr2Locs()
    {
        return attr2Locs;
    }
}
