package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Tuple;
import unity.operators.Operator;
import unity.query.SubQuery;

/**
 * The value of a subquery: the first column of its first row, or null when it returns no rows.
 * getValues gives the whole first column for IN, ANY, ALL and EXISTS. An uncorrelated subquery
 * runs once; a correlated one runs again for every outer row, which it receives as the tuple.
 */
public class SubqueryValue extends Expression
{
    private static final long serialVersionUID = 1L;
    private Operator op;
    private SubQuery subquery;
    private ArrayList<Object> values;

    /**
     * @param op root of the subquery's execution tree
     * @param subquery the subquery
     */
    public SubqueryValue(Operator op, SubQuery subquery)
    {
        this.op = op;
        this.subquery = subquery;
        // The type is that of the subquery's first output column.
        returnType = op.getOutputRelation().getAttributeType(0);
    }

    public Object evaluate(Tuple t) throws SQLException
    {
        ArrayList<Object> v = getValues(t);
        // No rows gives null; rows after the first are ignored without error.
        return v.isEmpty() ? null : v.get(0);
    }

    /**
     * Returns the first column of every row of the subquery for the outer row t.
     */
    public ArrayList<Object> getValues(Tuple t) throws SQLException
    {
        // values is also the cache: an uncorrelated subquery is computed once, while a correlated
        // one is recomputed on every call.
        if (values == null || subquery.isCorrelated())
        {
            // The outer row is set before init, so the new run uses it.
            subquery.setParentTuple(t);
            // A fresh list is built, so a list returned for an earlier outer row keeps its values.
            values = new ArrayList<Object>();
            op.init();
            Tuple row = new Tuple(op.getOutputRelation());
            while (op.next(row))
                values.add(row.getObject(0));
            op.close();
        }
        return values;
    }
}
