package unity.operators;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unity.engine.Tuple;
import unity.query.LQNode;

/**
 * Removes duplicate rows: returns each input row whose values were not returned before, in
 * input order (so an order from below is kept). The distinct rows seen are held in memory.
 */
public class Distinct extends Operator
{
    private static final long serialVersionUID = 1L;

    private HashSet<List<Object>> seen;

    public Distinct(Operator in, LQNode node)
    {
        super(new Operator[] { in }, 0L);
        queryNode = node;
        setOutputRelation(in.getOutputRelation());
    }

    public void init() throws SQLException
    {
        super.init();
        // Each init starts with an empty set, so a re-initialized Distinct returns rows seen in an
        // earlier run again.
        seen = new HashSet<List<Object>>();
    }

    public boolean next(Tuple t) throws SQLException
    {
        while (input[0].next(t))
        {
            // A row is returned only when its values are new to the set. List equality compares
            // column by column, so rows equal in every column (null matching null) count as
            // duplicates.
            if (seen.add(Arrays.asList(t.getValues())))
            {
                incrementRowsOut();
                return true;
            }
        }
        return false;
    }

    public void close() throws SQLException
    {
        super.close();
        // Releases the distinct rows held in memory.
        seen = null;
    }
}
