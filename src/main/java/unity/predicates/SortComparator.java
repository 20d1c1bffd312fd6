package unity.predicates;

import java.io.Serializable;
import java.util.Comparator;

import unity.engine.Tuple;

/**
 * Orders rows (Object[] values) by a list of sort keys, each ascending or descending. NULL sorts
 * first (as the lowest value) in ascending order; other values compare as in Comparison.
 */
public class SortComparator implements Comparator<Object[]>, Serializable
{
    private static final long serialVersionUID = 1L;
    protected int[] locs;
    protected boolean[] asc;

    /**
     * @param locs the column index of each sort key
     * @param asc true for an ascending key, false for a descending one
     */
    public SortComparator(int[] locs, boolean[] asc)
    {
        this.locs = locs;
        this.asc = asc;
    }

    /**
     * Returns the value of sort key i for a row.
     */
    protected Object key(Object[] row, int i)
    {
        return row[locs[i]];
    }

    public int compare(Object[] a, Object[] b)
    {
        // asc.length is the number of keys. locs, when key reads it, needs at least as many
        // entries.
        for (int i = 0; i < asc.length; i++)
        {
            int c = compareValues(key(a, i), key(b, i));
            if (c != 0)
                return asc[i] ? c : -c;
        }
        return 0;
    }

    public int compare(Tuple a, Object[] b)
    {
        // These overloads are not Comparator methods. Sorting through the Comparator uses the
        // Object[] form.
        return compare(a.getValues(), b);
    }

    public int compare(Tuple a, Tuple b)
    {
        return compare(a.getValues(), b.getValues());
    }

    /**
     * Compares the keys of two rows ignoring the sort directions, for grouping: 0 means the rows
     * have the same key (two NULLs count as the same).
     */
    public int sqlcompare(Object[] a, Object[] b)
    {
        for (int i = 0; i < asc.length; i++)
        {
            int c = compareValues(key(a, i), key(b, i));
            if (c != 0)
                return c;
        }
        return 0;
    }

    /**
     * Compares two values as Comparison does, with null lower than any value and equal to null.
     */
    private static int compareValues(Object a, Object b)
    {
        // Null is lower than any value. Two nulls give 0, so sqlcompare puts rows with null keys
        // in one group.
        if (a == null || b == null)
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        return Comparison.compareValues(a, b);
    }
}
