package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.operators.Operator;

/**
 * Logical node for CREATE VIEW. It holds the view name, the (optimized) query of the view and
 * the output field of each view column, whose name is the column name. The view is created by
 * the Evaluator in the "unity" database; the node builds no operator.
 */
public class LQCreateViewNode extends LQNode
{
    private static final long serialVersionUID = 1L;
    private String viewName;
    private GlobalQuery nestedQuery;
    private ArrayList<GQFieldRef> viewFields;

    public LQCreateViewNode()
    {
        type = CREATE_VIEW;
        // The list starts empty. setFields replaces it with the caller's list itself.
        viewFields = new ArrayList<GQFieldRef>();
    }

    public String getViewName()
    {
        return viewName;
    }

    public void setViewName(String name)
    {
        viewName = name;
    }

    public void setNestedQuery(GlobalQuery gq)
    {
        nestedQuery = gq;
    }

    public void addField(GQFieldRef fref)
    {
        viewFields.add(fref);
    }

    public void setFields(ArrayList<GQFieldRef> fields)
    {
        viewFields = fields;
    }

    /**
     * Returns the field of each view column in column order.
     */
    public ArrayList<GQFieldRef> getViewFields()
    {
        return viewFields;
    }

    /**
     * Returns "CREATE VIEW name AS " followed by the SQL of the view query.
     */
    public String generateSQL()
    {
        // The nested query must be set first; the view body is built from the root of its logical
        // tree.
        return "CREATE VIEW " + viewName + " AS " + Optimizer.buildSQL(nestedQuery.getLogicalQueryTree().getRoot());
    }

    public String toString()
    {
        return generateSQL();
    }

    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException
    {
        return null;
    }

    public void computeCost()
    {
        // The view is created outside the operator tree, so the node adds no cost.
        super.setCost(0);
    }
}
