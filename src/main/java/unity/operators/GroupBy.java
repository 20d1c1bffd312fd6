package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.predicates.SortComparator;
import unity.query.LQNode;

/**
 * Groups an input sorted on the grouping key and returns one row per group: the grouping
 * expressions evaluated on the group's first row, then the aggregate functions over all rows of
 * the group (reset, add per row, compute). Without grouping expressions the whole input is one
 * group, which gives one row even for an empty input.
 */
public class GroupBy extends Operator
{
    private static final long serialVersionUID = 1L;

    private Expression[] groupExprs;
    private Expression[] functions;
    private SortComparator comparator;
    /** Current input row (the first row of the next group). */
    private Tuple current;
    /** Is there a current input row? */
    private boolean hasRow;
    /** Has the row of an input without grouping been returned? */
    private boolean done;

    /**
     * @param in the input, sorted by c when there are grouping expressions
     * @param groupExprs the grouping expressions
     * @param functions the aggregate functions (an expression that is no aggregate is evaluated
     *        on the group's first row)
     * @param c the comparator that tells whether two input rows are in the same group, or null
     *        when there are no grouping expressions
     * @param r the output relation: grouping columns, then function columns
     */
    public GroupBy(Operator in, Expression[] groupExprs, Expression[] functions, SortComparator c, Relation r, LQNode node)
    {
        super(new Operator[] { in }, 0L);
        this.groupExprs = groupExprs;
        this.functions = functions;
        comparator = c;
        queryNode = node;
        setOutputRelation(r);
        current = new Tuple(in.getOutputRelation());
    }

    public void init() throws SQLException
    {
        super.init();
        // The first row is read ahead. The loop in next compares later rows against it to find the
        // group's end.
        hasRow = input[0].next(current);
        // Resetting done lets a re-initialized input without grouping return its single row again.
        done = false;
    }

    public boolean next(Tuple t) throws SQLException
    {
        // With grouping, no remaining row means the end. Without grouping, one row is returned
        // even for an empty input, and done stops a second one.
        if (!hasRow && (comparator != null || done))
            return false;
        done = true;
        int numGroup = groupExprs.length;
        Object[] vals = new Object[numGroup + functions.length];
        Object[] first = current.getValues();
        for (int i = 0; i < numGroup; i++)
            vals[i] = groupExprs[i].evaluate(current);
        for (int i = 0; i < functions.length; i++)
        {
            if (functions[i] instanceof Aggregate_Function)
                ((Aggregate_Function) functions[i]).reset();
            else if (hasRow)
                vals[numGroup + i] = functions[i].evaluate(current);
        }
        // Without a comparator every row is in one group. The loop stops on the first row of the
        // next group, which stays in current for the next call.
        while (hasRow && (comparator == null || comparator.compare(first, current.getValues()) == 0))
        {
            for (int i = 0; i < functions.length; i++)
                if (functions[i] instanceof Aggregate_Function)
                    ((Aggregate_Function) functions[i]).add(current);
            hasRow = input[0].next(current);
        }
        for (int i = 0; i < functions.length; i++)
            if (functions[i] instanceof Aggregate_Function)
                vals[numGroup + i] = ((Aggregate_Function) functions[i]).compute();
        t.setValues(vals);
        incrementRowsOut();
        return true;
    }

    public String getName()
    {
        return "GROUP BY";
    }
}
