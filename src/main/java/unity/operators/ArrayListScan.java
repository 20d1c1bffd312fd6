package unity.operators;

import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Scans a list of tuples held in memory. The list and the relation are kept by reference, so
 * the creator may fill them after construction. next works without init.
 */
public class ArrayListScan extends Operator
{
    private static final long serialVersionUID = 1L;

    private ArrayList<Tuple> rows;
    /** Index of the next row to return. */
    private int pos;

    public ArrayListScan(ArrayList<Tuple> rows, Relation r)
    {
        this.rows = rows;
        setOutputRelation(r);
    }

    public void init()
    {
        // Resetting pos lets the same list be scanned again.
        pos = 0;
    }

    public boolean next(Tuple t)
    {
        // Past the end every call returns false until init resets pos.
        if (pos >= rows.size())
            return false;
        // pos advances only when a row is returned.
        t.setValues(rows.get(pos++).getValues());
        incrementRowsOut();
        return true;
    }

    public String getName()
    {
        return "ARRAYLIST SCAN";
    }
}
