package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;

/**
 * A MemoryBuffer for equi-joins: rows are indexed by the hash of their join key, so find only
 * evaluates the predicate on the rows with the probe tuple's hash value.
 */
public class HashBuffer extends MemoryBuffer
{
    /** Maps a hash value to the indexes of the rows with that value. */
    private HashMap<Integer, ArrayList<Integer>> index;

    public HashBuffer(int size, JoinPredicate p, Relation r)
    {
        super(size, r, p);
        index = new HashMap<Integer, ArrayList<Integer>>(size);
    }

    public void insert(int hash, byte[] b)
    {
        ArrayList<Integer> l = index.get(hash);
        if (l == null)
        {
            l = new ArrayList<Integer>(2);
            index.put(hash, l);
        }
        // The position is taken before insert(b) appends the row, so it equals the new row's index
        // in rows.
        l.add(rows.size());
        insert(b);
    }

    /**
     * Sets matches to the buffered rows with this hash value that join with t.
     */
    public void find(int hash, Tuple t, ArrayList<byte[]> matches) throws SQLException
    {
        matches.clear();
        ArrayList<Integer> l = index.get(hash);
        // Rows with the same hash may still have different keys, so match evaluates the predicate.
        // A hash with no entry gives no matches.
        if (l != null)
            for (int i = 0; i < l.size(); i++)
                match(l.get(i), t, matches);
    }

    public void clear()
    {
        super.clear();
        // Rows and the index are cleared together, so the stored positions always refer to rows.
        index.clear();
    }
}
