package unity.predicates;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.functions.SubqueryValue;

/**
 * EXISTS: true when the subquery returns at least one row for the tuple. Never unknown.
 */
public class ExistsPredicate extends SelectionPredicate
{
    private static final long serialVersionUID = 1L;
    private SubqueryValue subquery;

    public ExistsPredicate(SubqueryValue subquery)
    {
        this.subquery = subquery;
    }

    public boolean evaluate(Tuple t) throws SQLException
    {
        // The values themselves are not examined, so the result is only TRUE or FALSE.
        return !subquery.getValues(t).isEmpty();
    }
}
