package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;

import unity.operators.Operator;
import unity.operators.Selection;

/**
 * A selection (WHERE, or HAVING when bHavingCondition is set) over its one child. The condition
 * is held as an LQCondNode, not as a child.
 */
public class LQSelNode extends LQNode
{
    private static final long serialVersionUID = 1L;
    /** True if the condition is a HAVING condition. */
    public boolean bHavingCondition;
    protected LQCondNode condition;
    /** The join built from this selection's condition by cost optimization, or null. */
    protected LQJoinNode complexJoin;
    /** Tables of the left and right side of an equality condition. */
    protected BitSet leftTables;
    protected BitSet rightTables;

    public LQSelNode()
    {
        type = SELECTION;
    }

    public LQCondNode getCondition()
    {
        return condition;
    }

    public void setCondition(LQCondNode cond)
    {
        condition = cond;
    }

    public String generateSQL()
    {
        // condition must be set before this, hasOR or toString is called.
        return condition.generateSQL();
    }

    /**
     * True if the condition is an OR, which needs parentheses when ANDed with others.
     */
    public boolean hasOR()
    {
        return condition.getType() == OR;
    }

    public String toString()
    {
        return (bHavingCondition ? "HAVING: " : "SELECTION: ") + generateSQL() + super.toString();
    }

    /**
     * Returns the fields the condition uses.
     */
    public ArrayList<Object> getRequiredFields()
    {
        return condition.getRequiredFields();
    }

    /**
     * The condition runs where its fields and functions can be evaluated: with the child's
     * database, or in the unity driver when it needs another.
     */
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
    {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(2);
        refs.add(condition.setDatabase(database, localExecution));
        return refs;
    }

    /**
     * Builds a Selection over the child operator. In a correlated subquery the predicate is built
     * with the outer query's operator, where outer columns are found.
     */
    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException
    {
        // A selection keeps the child's schema; it only drops rows.
        outputRelation = childrenOperators[0].getOutputRelation();
        // The Selection is created without a predicate first, because a non-correlated predicate
        // is built with this Selection as its operator; the predicate is set on the next lines.
        Selection sel = new Selection(childrenOperators[0], null, this);
        Operator parentOp = (sq != null && sq.isCorrelated()) ? sq.getOperator() : sel;
        sel.setPredicate(condition.buildSelectionPredicate(outputRelation, gq, sq, parentOp));
        return sel;
    }

    public void computeCost()
    {
        // No selectivity is applied: the row estimate is the child's. Each input row evaluates the
        // predicate once.
        rows = getChild(0).getRows();
        cost = rows * PREDICATE_EVALUATE_COST;
    }

    public int numTuples()
    {
        return getChild(0).numTuples();
    }

    public int tupleSize()
    {
        return getChild(0).tupleSize();
    }

    public LQJoinNode getComplexJoin()
    {
        return complexJoin;
    }

    public void setComplexJoin(LQJoinNode jn)
    {
        complexJoin = jn;
    }

    public BitSet getLeftTables()
    {
        return leftTables;
    }

    public void setLeftTables(BitSet left)
    {
        leftTables = left;
    }

    public BitSet getRightTables()
    {
        return rightTables;
    }

    public void setRightTables(BitSet right)
    {
        rightTables = right;
    }
}
