package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.operators.GroupBy;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.predicates.SortComparator;

/**
 * Logical GROUP BY node. It holds the grouping expressions and the aggregate function calls the
 * query computes per group; its output has one column per grouping expression followed by one
 * per function. HAVING is a selection node (bHavingCondition) above this node. As a child of a
 * window function it holds the PARTITION BY list.
 */
public class LQGroupByNode extends LQNode
{
    private static final long serialVersionUID = 1L;
    private ArrayList<LQExprNode> groupList;
    private ArrayList<LQExprNode> functionList;

    public LQGroupByNode()
    {
        type = GROUPBY;
        groupList = new ArrayList<LQExprNode>();
        functionList = new ArrayList<LQExprNode>();
    }

    /**
     * Returns a node with no grouping whose function list is one COUNT(*): a type 125 node with
     * content COUNT over a type 127 node with content "*".
     */
    public static LQGroupByNode createCountStarGroupNode()
    {
        // A constant "*" child makes the call COUNT(*), which counts every row.
        LQExprNode star = new LQExprNode();
        star.setType(CONSTANTEXPRESSION);
        star.setContent("*");
        LQExprNode count = new LQExprNode();
        count.setType(AGGREGATEFUNCTION);
        count.setContent("COUNT");
        count.addChild(star);
        LQGroupByNode gn = new LQGroupByNode();
        gn.functionList.add(count);
        return gn;
    }

    /**
     * Returns the live list of grouping expressions.
     */
    public ArrayList<LQExprNode> getGroupList()
    {
        return groupList;
    }

    /**
     * Same list as getGroupList.
     */
    public ArrayList<LQExprNode> getExpressions()
    {
        // Same list as groupList, so changes through either are seen by both.
        return groupList;
    }

    /**
     * Returns the live list of aggregate function calls.
     */
    public ArrayList<LQExprNode> getFunctionList()
    {
        return functionList;
    }

    public boolean isEmptyGrouping()
    {
        return groupList.isEmpty();
    }

    /**
     * Returns the grouping list without "GROUP BY ", e.g. "t.a, t.b".
     */
    public String generateSQL()
    {
        StringBuilder buf = new StringBuilder(100);
        for (int i = 0; i < groupList.size(); i++)
        {
            if (i > 0)
                buf.append(", ");
            buf.append(groupList.get(i).generateSQL());
        }
        return buf.toString();
    }

    /**
     * Returns the PARTITION BY clause of a window function, ending in a blank so ORDER BY can
     * follow.
     */
    public String toStringPartitionBy()
    {
        return "PARTITION BY " + generateSQL() + ' ';
    }

    public String toString()
    {
        return "GROUP BY: " + generateSQL() + super.toString();
    }

    /**
     * Builds a comparator ordering rows by the grouping expressions, all ascending, as an ORDER BY
     * of them would.
     */
    public SortComparator buildSortComparator(Relation inputRelation, GlobalQuery gq, SubQuery sq) throws SQLException
    {
        LQOrderByNode on = new LQOrderByNode();
        // Ascending order is enough, since grouping only needs equal keys to be adjacent.
        for (LQExprNode en : groupList)
            on.addExpression(en, "ASC");
        return on.buildSortComparator(inputRelation, gq, sq);
    }

    /**
     * Sorts the input on the grouping expressions (when there are any) and groups the sorted
     * rows. Each aggregate column is named and referenced as LQExprNode.buildExpression sets it,
     * so expressions above (select list, HAVING) find the computed value by its SQL text.
     */
    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException
    {
        Relation inputRelation = childrenOperators[0].getOutputRelation();
        // In a correlated subquery the outer operator is passed, so expressions can read the outer
        // row; otherwise null.
        Operator outer = (sq != null && sq.isCorrelated()) ? sq.getOperator() : null;
        int numGroup = groupList.size();
        Expression[] groupExprs = new Expression[numGroup];
        Expression[] functions = new Expression[functionList.size()];
        Attribute[] attrs = new Attribute[numGroup + functions.length];
        // The attributes follow the output order. For GROUP BY a, b with COUNT(*), SUM(c), indexes
        // 0 and 1 are a and b, and 2 and 3 are the two functions.
        for (int i = 0; i < attrs.length; i++)
        {
            attrs[i] = new Attribute();
            if (i < numGroup)
                groupExprs[i] = groupList.get(i).buildExpression(inputRelation, attrs[i], gq, sq, outer);
            else
                functions[i - numGroup] = functionList.get(i - numGroup).buildExpression(inputRelation, attrs[i], gq, sq, outer);
        }
        outputRelation = new Relation(attrs);
        Operator input = childrenOperators[0];
        SortComparator sorter = null;
        // With no grouping the input is not sorted and all of it is one group. The same
        // comparator, or null, is given to GroupBy.
        if (numGroup > 0)
        {
            sorter = buildSortComparator(inputRelation, gq, sq);
            input = new MergeSort(input, getMemorySize(), sorter, this);
        }
        GroupBy op = new GroupBy(input, groupExprs, functions, sorter, outputRelation, this);
        setOperator(op);
        return op;
    }

    /**
     * Returns the fields the grouping and function expressions read.
     */
    public ArrayList<Object> getRequiredFields()
    {
        ArrayList<Object> fields = new ArrayList<Object>();
        for (LQExprNode en : groupList)
            fields.addAll(en.getRequiredFields());
        for (LQExprNode en : functionList)
            fields.addAll(en.getRequiredFields());
        return fields;
    }

    /**
     * Binds the grouping and function expressions to the database of the input; a function it
     * does not support makes the grouping run in UnityJDBC.
     */
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
    {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
        // The copy keeps functionList from being appended to groupList.
        ArrayList<LQExprNode> all = new ArrayList<LQExprNode>(groupList);
        all.addAll(functionList);
        for (LQExprNode en : all)
        {
            GQDatabaseRef ref = en.setDatabase(database, localExecution);
            // Expressions that return no database are not added.
            if (ref != null)
                refs.add(ref);
        }
        return refs;
    }

    public void computeCost()
    {
        long inputRows = getChild(0).getRows();
        int inputTupleSize = getChild(0).tupleSize();
        // The estimate is that of sorting the input; an empty grouping gives one row.
        cost = 3 * inputRows * (1 + ROW_IO_COST_PER_BYTE * inputTupleSize);
        rows = isEmptyGrouping() ? 1 : inputRows;
    }
}
