package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;

/**
 * Holds the serialized tuples of the left (build) input of a join in memory.
 * find evaluates the join predicate of every buffered tuple against a right tuple and
 * remembers which buffered tuples matched, so that getNonMatched can pad the others
 * for a left outer join.
 */
public class MemoryBuffer
{
    /** Buffered left tuples, in insertion order. */
    protected ArrayList<byte[]> rows;
    /** Bit i is set once row i has matched. */
    protected BitSet matched;
    protected JoinPredicate pred;
    /** Used to read a buffered row back for the predicate. */
    protected Tuple leftTuple;

    public MemoryBuffer(int size, Relation r, JoinPredicate p)
    {
        rows = new ArrayList<byte[]>(size);
        matched = new BitSet();
        pred = p;
        leftTuple = new Tuple(r);
    }

    public void insert(byte[] b)
    {
        rows.add(b);
    }

    /**
     * Sets matches to the buffered rows that join with t.
     */
    public void find(Tuple t, ArrayList<byte[]> matches) throws SQLException
    {
        matches.clear();
        for (int i = 0; i < rows.size(); i++)
            match(i, t, matches);
    }

    /**
     * Appends row i to matches and flags it if it joins with the right tuple t.
     */
    protected void match(int i, Tuple t, ArrayList<byte[]> matches) throws SQLException
    {
        byte[] b = rows.get(i);
        // leftTuple is reused for every row; only the byte array is kept in matches.
        leftTuple.setBytes(b);
        // A null predicate matches every row, which gives a cross product.
        if (pred == null || pred.evaluate(leftTuple, t))
        {
            matches.add(b);
            // Bits are never cleared between probes. A row matched by any right tuple is therefore
            // not padded for a left outer join.
            matched.set(i);
        }
    }

    /**
     * Appends to m every buffered row that has not matched yet.
     */
    public void getNonMatched(ArrayList<byte[]> m)
    {
        // This visits only clear bits below rows.size(). With 4 rows and bits 0 and 2 set, rows 1
        // and 3 are added.
        for (int i = matched.nextClearBit(0); i < rows.size(); i = matched.nextClearBit(i + 1))
            m.add(rows.get(i));
    }

    public void clear()
    {
        rows.clear();
        matched.clear();
    }
}
