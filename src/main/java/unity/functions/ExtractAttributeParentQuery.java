package unity.functions;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.query.SubQuery;

/**
 * Reads a column of the outer query inside a correlated subquery. The value comes from the outer
 * row the subquery is evaluated for (set by SubqueryValue on the subquery), not from the input tuple.
 */
public class ExtractAttributeParentQuery extends Expression
{
    private static final long serialVersionUID = 1L;
    private SubQuery subquery;
    private int index;

    /**
     * @param subquery the correlated subquery
     * @param index the column's position in the outer query's row
     */
    public ExtractAttributeParentQuery(SubQuery subquery, int index)
    {
        this.subquery = subquery;
        this.index = index;
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        return subquery.getParentTuple().getObject(index);
    }
}
