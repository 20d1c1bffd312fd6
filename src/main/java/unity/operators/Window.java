package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.functions.TableFunction;
import unity.query.LQNode;

/**
 * Computes a select list that holds window functions (e.g. RANK() OVER (PARTITION BY a ORDER BY
 * b)). init reads all input rows; each row gets one more element, an Object[] with a slot per
 * select item, and every window function fills its slot of all rows with
 * TableFunction.calculate. next then returns the rows in input order, with the window values
 * from the slots and the other items evaluated on the row.
 */
public class Window extends Operator
{
    private static final long serialVersionUID = 1L;

    private Expression[] exprs;
    private ArrayList<Object[]> rows;
    /** Index of the next row to return. */
    private int pos;
    private Tuple row;

    public Window(Operator in, Expression[] exprs, Relation r, LQNode node)
    {
        super(new Operator[] { in }, 0L);
        this.exprs = exprs;
        queryNode = node;
        setOutputRelation(r);
        row = new Tuple(in.getOutputRelation());
    }

    public void init() throws SQLException
    {
        super.init();
        rows = new ArrayList<Object[]>();
        while (input[0].next(row))
        {
            Object[] vals = row.getValues();
            // Each row gets an extra last element holding one result slot per select item.
            Object[] extended = Arrays.copyOf(vals, vals.length + 1);
            extended[vals.length] = new Object[exprs.length];
            rows.add(extended);
        }
        // Window functions run only after every row is read, because they need the whole input.
        for (int i = 0; i < exprs.length; i++)
        {
            if (exprs[i] instanceof TableFunction)
                ((TableFunction) exprs[i]).calculate(row, rows, i);
        }
        pos = 0;
    }

    public boolean next(Tuple t) throws SQLException
    {
        if (pos >= rows.size())
            return false;
        Object[] vals = rows.get(pos++);
        Object[] results = (Object[]) vals[vals.length - 1];
        // The extended array is set so that input column indexes still apply when evaluating the
        // other items.
        row.setValues(vals);
        Object[] out = new Object[exprs.length];
        for (int i = 0; i < exprs.length; i++)
            out[i] = (exprs[i] instanceof TableFunction) ? results[i] : exprs[i].evaluate(row);
        t.setValues(out);
        incrementRowsOut();
        return true;
    }

    public void close() throws SQLException
    {
        super.close();
        // Drops the buffered rows and their result slots.
        rows = null;
    }
}
