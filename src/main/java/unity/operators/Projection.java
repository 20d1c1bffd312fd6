package unity.operators;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.query.LQNode;

/**
 * Computes one output column per expression over each input row.
 * <p>
 * The relation given names the output columns. Where an expression returns another type than
 * the relation's attribute (a set operation converting an input to the common types), the
 * output attribute takes the expression's type. next works without init.
 */
public class Projection extends Operator
{
    private static final long serialVersionUID = 1L;

    private Expression[] exprs;
    /** Holds the current input row. */
    private Tuple inTuple;

    public Projection(Operator in, Expression[] exprs, Relation r, LQNode node)
    {
        super(new Operator[] { in }, 0L);
        this.exprs = exprs;
        queryNode = node;
        // One input tuple is reused for every row. Each output row gets its own array below, so
        // rows already returned are not changed.
        inTuple = new Tuple(in.getOutputRelation());
        Attribute[] attrs = new Attribute[exprs.length];
        boolean same = true;
        for (int i = 0; i < exprs.length; i++)
        {
            attrs[i] = r.getAttribute(i);
            // On a type mismatch the attribute is rebuilt, keeping its name, length and reference.
            if (attrs[i].getType() != exprs[i].getReturnType())
            {
                attrs[i] = new Attribute(attrs[i].getName(), exprs[i].getReturnType(),
                        attrs[i].getLength(), attrs[i].getReference());
                same = false;
            }
        }
        // r must hold at least exprs.length attributes. It is reused as is only when every type
        // matches.
        setOutputRelation(same ? r : new Relation(attrs));
    }

    public boolean next(Tuple t) throws SQLException
    {
        if (!input[0].next(inTuple))
            return false;
        Object[] vals = new Object[exprs.length];
        for (int i = 0; i < exprs.length; i++)
            vals[i] = exprs[i].evaluate(inTuple);
        t.setValues(vals);
        incrementRowsOut();
        return true;
    }
}
