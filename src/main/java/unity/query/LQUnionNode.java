package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.functions.Expression;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.operators.SetUnion;
import unity.predicates.SortComparator;

/**
 * Union of two child inputs. UNION ALL reads the left input and then the right one; UNION sorts
 * both sides on every output column and merges the sorted streams without duplicates.
 */
public class LQUnionNode extends LQNode
{
    private static final long serialVersionUID = 1L;
    private boolean all;

    /**
     * @param all true for UNION ALL (duplicates are kept)
     */
    public LQUnionNode(boolean all)
    {
        type = UNION;
        this.all = all;
    }

    public boolean isUnionAll()
    {
        return all;
    }

    /**
     * UNION is written the same in every dialect (the mapping only tells whether a source
     * supports it).
     */
    public String generateSQL()
    {
        return all ? "UNION ALL" : "UNION";
    }

    public String toString()
    {
        return generateSQL() + super.toString();
    }

    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException
    {
        // Only UNION without ALL needs sorted inputs to drop duplicates; for UNION ALL the sorter
        // passed on is null.
        SortComparator sorter = prepareInputs(this, childrenOperators, !all);
        Operator op = new SetUnion(childrenOperators, sorter, outputRelation);
        setOperator(op);
        return op;
    }

    /**
     * Prepares the two inputs of a set operation in place: each side whose column types differ
     * from the union-compatible output gets a converting Projection and, when sort is true, both
     * sides are sorted ascending on every column. Sets the node's output relation.
     * @return the comparator both sides are sorted by, or null when they are not sorted
     */
    static SortComparator prepareInputs(LQNode node, Operator[] ops, boolean sort) throws SQLException
    {
        Relation leftRelation = ops[0].getOutputRelation();
        Relation rightRelation = ops[1].getOutputRelation();
        Expression[] leftExpr = new Expression[leftRelation.getNumAttributes()];
        Expression[] rightExpr = new Expression[rightRelation.getNumAttributes()];
        boolean[] typeConvert = new boolean[2];
        // Fills leftExpr and rightExpr with per-column conversions and sets typeConvert[0] and
        // typeConvert[1] for the sides that need them.
        Relation out = Relation.unionCompatible(leftRelation, rightRelation, leftExpr, rightExpr, typeConvert);
        node.setOutputRelation(out);
        if (typeConvert[0])
            ops[0] = new Projection(ops[0], leftExpr, leftRelation, node);
        if (typeConvert[1])
            ops[1] = new Projection(ops[1], rightExpr, rightRelation, node);
        // Type conversion and the output relation are set even when no sort is wanted.
        if (!sort)
            return null;
        // Every column is a sort key, ascending, in column order: three columns give locs {0, 1,
        // 2}.
        boolean[] asc = new boolean[out.getNumAttributes()];
        int[] locs = new int[asc.length];
        for (int i = 0; i < asc.length; i++)
        {
            asc[i] = true;
            locs[i] = i;
        }
        // Both sides use the same comparator so the merge sees them in the same order.
        SortComparator sorter = new SortComparator(locs, asc);
        ops[0] = new MergeSort(ops[0], node.getMemorySize(), sorter, node);
        ops[1] = new MergeSort(ops[1], node.getMemorySize(), sorter, node);
        return sorter;
    }

    public void computeCost()
    {
        long inputRows1 = getChild(0).getRows();
        long inputRows2 = getChild(1).getRows();
        cost = inputRows1 + inputRows2;
        // An upper bound: UNION without ALL may return fewer rows once duplicates are dropped.
        rows = inputRows1 + inputRows2;
    }
}
