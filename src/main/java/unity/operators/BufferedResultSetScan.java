package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Tuple;
import unity.query.LQNode;
import unity.query.LocalQuery;

/**
 * A result set scan for correlated subqueries. The subquery is initialized again for every
 * row of the outer query, so the rows are read from the source once, kept in memory, and
 * every later init rewinds over the buffered rows instead of querying the source again.
 */
public class BufferedResultSetScan extends ResultSetScan
{
    private static final long serialVersionUID = 1L;

    /** Rows read from the result set. */
    private ArrayList<Object[]> rows;
    /** Index of the next row to return. */
    private int pos;

    public BufferedResultSetScan(LocalQuery lq, LQNode node)
    {
        super(lq, node);
    }

    public void init() throws SQLException
    {
        // Only the first init runs the source query and buffers its rows. Every later init only
        // rewinds pos, so the source is read once however often the subquery is re-initialized.
        if (rows == null)
        {
            super.init();
            rows = new ArrayList<Object[]>();
            Object[] vals;
            while ((vals = readRow()) != null)
                rows.add(vals);
            // All rows are buffered by now, so the result set is closed and next reads only from
            // rows.
            rs.close();
        }
        pos = 0;
    }

    public boolean next(Tuple t) throws SQLException
    {
        // next needs init to have run first, because rows is null until then.
        if (pos >= rows.size())
            return false;
        t.setValues(rows.get(pos++));
        incrementRowsOut();
        return true;
    }

    public String getName()
    {
        return "BUFFERED RESULTSET SCAN";
    }
}
