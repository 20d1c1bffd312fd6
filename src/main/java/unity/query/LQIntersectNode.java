package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;
import unity.operators.SetIntersect;
import unity.predicates.SortComparator;

/**
 * Intersection of two child inputs. Both sides are sorted on every output column, and a
 * SetIntersect merge is run over the sorted streams.
 */
public class LQIntersectNode extends LQNode
{
    private static final long serialVersionUID = 1L;

    public LQIntersectNode()
    {
        type = INTERSECTION;
    }

    /**
     * INTERSECT is written the same in every dialect (the mapping only tells whether a source
     * supports it).
     */
    public String generateSQL()
    {
        return "INTERSECT";
    }

    public String toString()
    {
        return "INTERSECT " + super.toString();
    }

    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException
    {
        // prepareInputs must run first: it replaces the entries of childrenOperators in place with
        // sorted (and, where needed, type-converting) inputs and sets outputRelation, which the
        // next line reads.
        SortComparator sorter = LQUnionNode.prepareInputs(this, childrenOperators, true);
        Operator op = new SetIntersect(childrenOperators, sorter, outputRelation);
        setOperator(op);
        return op;
    }

    public void computeCost()
    {
        long inputRows1 = getChild(0).getRows();
        long inputRows2 = getChild(1).getRows();
        // Each input row is counted once; the cost of sorting both sides is not added here.
        cost = inputRows1 + inputRows2;
        // An intersection has at most as many rows as its smaller input.
        rows = Math.min(inputRows1, inputRows2);
    }
}
