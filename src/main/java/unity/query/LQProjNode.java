package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.functions.TableFunction;
import unity.operators.ArrayListScan;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.operators.Scan;
import unity.operators.Window;

/**
 * Logical projection (the SELECT list). The expressions are kept in a list, not as children; the
 * only child is the input.
 */
public class LQProjNode extends LQNode
{
    private static final long serialVersionUID = 1L;
    private ArrayList<LQExprNode> expressions;
    private boolean tableExpression;

    public LQProjNode()
    {
        type = PROJECTION;
        expressions = new ArrayList<LQExprNode>();
    }

    /**
     * Returns the live list of projected expressions.
     */
    public ArrayList<LQExprNode> getExpressions()
    {
        return expressions;
    }

    public void setProjectionExpressions(ArrayList<LQExprNode> list)
    {
        expressions = list;
    }

    public void addExpression(LQExprNode en)
    {
        expressions.add(en);
    }

    /**
     * Adds the expression unless it is in the list already, or it is a column (type 100) whose
     * field is projected already.
     */
    public void addNoDupExpression(LQExprNode en)
    {
        for (LQExprNode e : expressions)
        {
            // Only identifiers are compared by content. Two equal non-column expressions, such as
            // the same function call, are both kept unless they are the same object.
            if (e == en || (e.getType() == IDENTIFIER && en.getType() == IDENTIFIER && e.getContent().equals(en.getContent())))
                return;
        }
        expressions.add(en);
    }

    public void clearExpressions()
    {
        expressions.clear();
    }

    public int getNumColumns()
    {
        return expressions.size();
    }

    public boolean hasTableExpression()
    {
        return tableExpression;
    }

    public void setTableExpression(boolean b)
    {
        tableExpression = b;
    }

    /**
     * True when the list is the single expression COUNT(*), possibly renamed with AS. COUNT(*) is
     * a type 125 node with content COUNT over one child with content "*".
     */
    public boolean isSelectCountStar()
    {
        if (expressions.size() != 1)
            return false;
        LQNode en = expressions.get(0);
        // For an alias, child 0 is the aliased expression.
        if (en.getType() == AS_IDENTIFIER)
            en = en.getChild(0);
        // The function name is matched ignoring case; the argument must be exactly "*".
        return en.getType() == AGGREGATEFUNCTION && "COUNT".equalsIgnoreCase(en.getContent().toString())
            && en.getNumChildren() == 1 && "*".equals(en.getChild(0).getContent());
    }

    /**
     * Returns the select list without "SELECT ", e.g. "t.a, SUM(t.b) AS total".
     */
    public String generateSQL()
    {
        StringBuilder buf = new StringBuilder(100);
        for (int i = 0; i < expressions.size(); i++)
        {
            if (i > 0)
                buf.append(", ");
            buf.append(expressions.get(i).generateSQL());
        }
        return buf.toString();
    }

    public String toString()
    {
        return "PROJECT: " + generateSQL() + super.toString();
    }

    /**
     * Builds the relation of the select list, one attribute per expression. It is the schema of
     * the rows a local query returns when this node is the top of the SQL sent to a source.
     */
    public Relation buildOutputRelation(GlobalQuery gq) throws SQLException
    {
        Attribute[] attrs = new Attribute[expressions.size()];
        for (int i = 0; i < attrs.length; i++)
            attrs[i] = expressions.get(i).buildAttribute(gq);
        // Also sets outputRelation as a side effect.
        outputRelation = new Relation(attrs);
        return outputRelation;
    }

    /**
     * Builds a Projection over the input, or a Window when a select item is a window function
     * (e.g. RANK() OVER (...)), which needs all input rows before it can give a value.
     */
    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException
    {
        // A select list without FROM is computed over one row that has no columns.
        if (childrenOperators.length == 0)
            childrenOperators = new Operator[] { new ArrayListScan(new ArrayList<Tuple>(List.of(new Tuple(new Object[0], new Relation()))), new Relation()) };
        // This is the schema of the first child, or the empty relation of the one-row input built
        // above.
        Relation inputRelation = childrenOperators[0].getOutputRelation();
        // A correlated subquery in the select list finds the outer columns in the input of the
        // operator it is given.
        Operator outer = (sq != null && sq.isCorrelated()) ? sq.getOperator() : new Scan(childrenOperators[0], inputRelation);
        Expression[] exprs = new Expression[expressions.size()];
        Attribute[] attrs = new Attribute[exprs.length];
        boolean window = false;
        for (int i = 0; i < exprs.length; i++)
        {
            LQExprNode en = expressions.get(i);
            // Each expression fills in its own fresh attribute while it is built.
            attrs[i] = new Attribute();
            exprs[i] = en.buildExpression(inputRelation, attrs[i], gq, sq, outer);
            // An alias names its column by the alias reference, as buildAttribute does for the
            // relation of a local query.
            if (en.getType() == AS_IDENTIFIER && en.getChild(1).getReference() != null)
                attrs[i].setReference(en.getChild(1).getReference());
            // A single table function anywhere in the list turns the whole list into a Window.
            window = window || exprs[i] instanceof TableFunction;
        }
        outputRelation = new Relation(attrs);
        Operator op;
        if (window)
            op = new Window(childrenOperators[0], exprs, outputRelation, this);
        else
            op = new Projection(childrenOperators[0], exprs, outputRelation, this);
        setOperator(op);
        return op;
    }

    /**
     * Returns the fields the select list reads.
     */
    public ArrayList<Object> getRequiredFields()
    {
        ArrayList<Object> fields = new ArrayList<Object>();
        for (LQExprNode en : expressions)
            fields.addAll(en.getRequiredFields());
        return fields;
    }

    /**
     * Each expression is bound to the database of the input. An expression that database cannot
     * evaluate reports UnityJDBC, so the projection then runs in UnityJDBC.
     */
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
    {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
        for (LQExprNode en : expressions)
        {
            GQDatabaseRef ref = en.setDatabase(database, localExecution);
            // An expression that reports no database adds nothing to the set.
            if (ref != null)
                refs.add(ref);
        }
        return refs;
    }

    public int numTuples()
    {
        // A select list without FROM has no child, which counts as 0 tuples.
        return getChild(0) == null ? 0 : getChild(0).numTuples();
    }

    public int tupleSize()
    {
        return getChild(0) == null ? 0 : getChild(0).tupleSize();
    }

    public void computeCost()
    {
        // A projection keeps every input row, so the row estimate equals the input's; with no
        // child both cost and rows are 0.
        long inputRows = getChild(0) == null ? 0 : getChild(0).getRows();
        cost = inputRows * ROW_PROJECTION_COST;
        rows = inputRows;
    }
}
