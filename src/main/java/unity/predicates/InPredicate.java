package unity.predicates;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Tuple;
import unity.functions.Expression;
import unity.functions.SubqueryValue;

/**
 * Compares a value with every value of a list or of a subquery's first column: IN is "= ANY",
 * and ANY (SOME) or ALL may use any comparison operator. ANY is TRUE when one comparison is TRUE,
 * ALL is FALSE when one is FALSE; otherwise a comparison with a null makes the result unknown.
 * An empty set gives FALSE for ANY and TRUE for ALL.
 */
public class InPredicate extends SelectionPredicate
{
    private static final long serialVersionUID = 1L;
    private Expression left;
    private String op;
    private boolean all;
    private Expression[] list;
    private SubqueryValue subquery;

    /**
     * Either list or subquery is given, the other is null.
     */
    public InPredicate(Expression left, String op, boolean all, Expression[] list, SubqueryValue subquery)
    {
        this.left = left;
        this.op = op;
        this.all = all;
        this.list = list;
        this.subquery = subquery;
    }

    public boolean evaluate(Tuple t) throws SQLException
    {
        return Boolean.TRUE.equals(evaluateSQL(t));
    }

    public Boolean evaluateSQL(Tuple t) throws SQLException
    {
        Object val = left.evaluate(t);
        ArrayList<Object> values;
        // The subquery is evaluated for each tuple. List expressions are all evaluated before any
        // comparison.
        if (subquery != null)
            values = subquery.getValues(t);
        else
        {
            values = new ArrayList<Object>(list.length);
            for (Expression e : list)
                values.add(e.evaluate(t));
        }
        // Starts at TRUE for ALL and FALSE for ANY, which an empty set returns unchanged.
        Boolean result = Boolean.valueOf(all);
        for (Object v : values)
        {
            // Returns null when val or v is null. So a null left value over a non-empty set gives
            // unknown unless the result is decided.
            Boolean b = Comparison.test(val, op, v);
            if (b == null)
                result = null;
            else if (b.booleanValue() != all)
                return b;
        }
        return result;
    }
}
