package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Passes the rows of its input through unchanged under another output relation
 * (renames the columns of a subquery to the subquery's attributes).
 */
public class Scan extends Operator
{
    private static final long serialVersionUID = 1L;

    public Scan(Operator in, Relation r)
    {
        super(new Operator[] { in }, 0L);
        setOutputRelation(r);
    }

    public boolean next(Tuple t) throws SQLException
    {
        // The input fills t directly, so the values pass through uncopied and only the relation
        // changes.
        if (!input[0].next(t))
            return false;
        incrementRowsOut();
        return true;
    }
}
