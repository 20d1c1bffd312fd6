package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * Skips the first start rows of its input and returns at most count rows after them
 * (LIMIT count OFFSET start). A count of 0 means that no count was given.
 */
public class Limit extends Operator
{
    private static final long serialVersionUID = 1L;

    private int start;
    private int count;
    /** Rows read from the input so far. */
    private int read;

    public Limit(Operator in, int start, int count)
    {
        super(new Operator[] { in }, 0L);
        this.start = start;
        this.count = count;
        setOutputRelation(in.getOutputRelation());
    }

    public void init() throws SQLException
    {
        super.init();
        read = 0;
    }

    public boolean next(Tuple t) throws SQLException
    {
        // The offset is skipped on the first call. read keeps its count, so later calls skip
        // nothing. An input that ends inside the offset gives no rows.
        for (; read < start; read++)
            if (!input[0].next(t))
                return false;
        // With start 2 and count 3, input rows 3 to 5 are returned. With count 0 there is no upper
        // bound.
        if (count > 0 && read >= start + count)
            return false;
        if (!input[0].next(t))
            return false;
        read++;
        incrementRowsOut();
        return true;
    }

    public String toString()
    {
        return "LIMIT: " + count + " OFFSET " + start;
    }
}
