package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.predicates.SelectionPredicate;
import unity.query.LQNode;

/**
 * Passes on the input tuples that satisfy a selection predicate (WHERE or HAVING). The output
 * relation is the input relation.
 */
public class Selection extends Operator
{
    private static final long serialVersionUID = 1L;
    private SelectionPredicate pred;

    /**
     * @param input the input operator
     * @param p the predicate; may be given later with setPredicate
     * @param node the logical node of this operator
     */
    public Selection(Operator input, SelectionPredicate p, LQNode node)
    {
        super(new Operator[] {input}, 0L);
        pred = p;
        queryNode = node;
        setOutputRelation(input.getOutputRelation());
    }

    /**
     * Sets the predicate. A predicate holding a subquery is built with this operator as its
     * parent, so it is set after construction.
     */
    public void setPredicate(SelectionPredicate p)
    {
        pred = p;
    }

    public boolean next(Tuple t) throws SQLException
    {
        // Rows the predicate rejects are skipped within one call and are not counted.
        while (input[0].next(t))
        {
            // pred must be set, by the constructor or by setPredicate, before next is called.
            if (pred.evaluate(t))
            {
                incrementRowsOut();
                return true;
            }
        }
        return false;
    }

    public String getName()
    {
        return "SELECTION";
    }

    public String getDescription()
    {
        // Unlike the base class, this needs a query node.
        return queryNode.generateSQL();
    }
}
