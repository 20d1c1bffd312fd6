package unity.query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.CaseExpr;
import unity.functions.ConstantValue;
import unity.functions.Expression;
import unity.operators.Operator;
import unity.predicates.SelectionPredicate;

/**
 * A CASE expression (type 133), also used for DECODE. In the switch form the switch expression
 * is compared with each case expression; in the searched form (no switch expression) each case is
 * an LQCondNode. The parts are held in fields, not as children. It is evaluated by CaseExpr; a
 * searched CASE becomes a CaseExpr whose switch is the constant TRUE and whose cases give each
 * condition's truth value.
 */
public class LQCaseExpr extends LQExprNode
{
    private static final long serialVersionUID = 1L;
    private LQExprNode switchExpr;
    private ArrayList<LQNode> cases;
    private ArrayList<LQExprNode> values;
    private LQExprNode elseExpr;

    public LQCaseExpr()
    {
        type = CASE;
        content = "CASE";
    }

    public void setSwitchExpr(LQExprNode e)
    {
        switchExpr = e;
    }

    /**
     * @param cases the WHEN items: LQExprNodes in the switch form, LQCondNodes in the searched form
     */
    public void setCases(ArrayList<LQNode> cases)
    {
        this.cases = cases;
    }

    /**
     * @param values the THEN items, one per case
     */
    public void setValues(ArrayList<LQExprNode> values)
    {
        this.values = values;
    }

    public void setElseExpr(LQExprNode e)
    {
        elseExpr = e;
    }

    /**
     * Returns the SQL of the CASE expression.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(100);
        buf.append("CASE");
        if (switchExpr != null)
            buf.append(' ').append(switchExpr.generateSQL());
        // cases and values must both be set. values.get(i) pairs the i-th WHEN with its THEN, so
        // fewer values than cases throws.
        for (int i = 0; i < cases.size(); i++)
            buf.append(" WHEN ").append(cases.get(i).generateSQL()).append(" THEN ").append(values.get(i).generateSQL());
        if (elseExpr != null)
            buf.append(" ELSE ").append(elseExpr.generateSQL());
        buf.append(" END");
        return buf.toString();
    }

    public Expression buildExpression(Relation inputRelation, Attribute outputAttribute, GlobalQuery gq, SubQuery subquery, Operator op) throws SQLException
    {
        // A searched CASE compares TRUE with each condition's truth value, so the first condition
        // that holds picks its value.
        Expression switchE = new ConstantValue(Boolean.TRUE);
        if (switchExpr != null)
            switchE = switchExpr.buildExpression(inputRelation, new Attribute(), gq, subquery, op);
        ArrayList<Expression> caseList = new ArrayList<Expression>(cases.size());
        for (LQNode n : cases)
        {
            if (n instanceof LQCondNode)
                caseList.add(new Condition(((LQCondNode) n).buildSelectionPredicate(inputRelation, gq, subquery, op)));
            else
                caseList.add(((LQExprNode) n).buildExpression(inputRelation, new Attribute(), gq, subquery, op));
        }
        // The output length is the largest length of the THEN and ELSE values.
        ArrayList<Expression> valueList = new ArrayList<Expression>(values.size());
        int length = 0;
        for (LQExprNode n : values)
        {
            Attribute a = new Attribute();
            valueList.add(n.buildExpression(inputRelation, a, gq, subquery, op));
            // Example: THEN values of lengths 5 and 12 with an ELSE of length 8 give a length of
            // 12.
            length = Math.max(length, a.getLength());
        }
        Expression elseE = null;
        if (elseExpr != null)
        {
            Attribute a = new Attribute();
            elseE = elseExpr.buildExpression(inputRelation, a, gq, subquery, op);
            length = Math.max(length, a.getLength());
        }

        CaseExpr expr = new CaseExpr(switchE, caseList, valueList, elseE);
        outputAttribute.setType(expr.getReturnType());
        // Each build takes a new number from the query, so two builds give two names, such as
        // Expr3 and Expr4.
        outputAttribute.setName("Expr" + gq.getUniqueExprNum());
        outputAttribute.setLength(length);
        // The value is computed, so it refers to no source field.
        outputAttribute.setReference(null);
        return expr;
    }

    public ArrayList<Object> getRequiredFields()
    {
        ArrayList<Object> fields = new ArrayList<Object>();
        for (LQNode n : getParts())
            fields.addAll(n.getRequiredFields());
        return fields;
    }

    /**
     * The databases of all parts; more than one makes the CASE run in the unity driver.
     */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
    {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(2);
        for (LQNode n : getParts())
        {
            // A part that gives null adds nothing. Equal refs count once, so parts all in one
            // database give a set of size 1.
            GQDatabaseRef ref = n.setDatabase(parentDB, localExecution);
            if (ref != null)
                refs.add(ref);
        }
        return refs;
    }

    private ArrayList<LQNode> getParts()
    {
        // A copy, so adding the other parts leaves cases unchanged. The order is cases, values,
        // switch, else.
        ArrayList<LQNode> parts = new ArrayList<LQNode>(cases);
        parts.addAll(values);
        if (switchExpr != null)
            parts.add(switchExpr);
        if (elseExpr != null)
            parts.add(elseExpr);
        return parts;
    }

    /**
     * A searched-CASE condition as an expression: TRUE when the condition holds, else FALSE.
     */
    private static class Condition extends Expression
    {
        private static final long serialVersionUID = 1L;
        private SelectionPredicate pred;

        Condition(SelectionPredicate pred)
        {
            this.pred = pred;
            // Reports BOOLEAN so the case results match the constant TRUE switch of a searched
            // CASE.
            returnType = Types.BOOLEAN;
        }

        public Object evaluate(Tuple t) throws SQLException
        {
            return Boolean.valueOf(pred.evaluate(t));
        }
    }
}
