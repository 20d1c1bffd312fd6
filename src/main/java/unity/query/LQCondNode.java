package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.SubqueryValue;
import unity.operators.Operator;
import unity.predicates.AttrJoinPredicate;
import unity.predicates.Comparison;
import unity.predicates.ExistsPredicate;
import unity.predicates.InPredicate;
import unity.predicates.IntJoinPredicate;
import unity.predicates.JoinPredicate;
import unity.predicates.LikePredicate;
import unity.predicates.LogicalPredicate;
import unity.predicates.NullPredicate;
import unity.predicates.SelectionPredicate;
import unity.util.StringFunc;

/**
 * A node of a condition tree (WHERE, HAVING, ON). The content is always a non-null String.
 * <ul>
 * <li>110 OR, 111 AND: content "OR"/"AND", two LQCondNode children.</li>
 * <li>112 NOT: content "NOT", one LQCondNode child.</li>
 * <li>114 comparison: child 0 is the left LQExprNode. The content is the operator: "=", "&lt;&gt;",
 * "!=", "&lt;", "&gt;", "&lt;=", "&gt;=" with the right operand as child 1; "IN" / "NOT IN" with
 * child 1 a value list (type 134), a subquery (type 17) or one expression (e.g. the parameter ?);
 * an operator followed by " ANY", " SOME" or " ALL" (e.g. "&gt; ALL") with a subquery or list;
 * "LIKE" / "NOT LIKE" with the pattern (type 117 literal, or any expression) as child 1;
 * "IS" / "IS NOT" with child 1 a type-130 node of content "NULL"; "BETWEEN" / "NOT BETWEEN" with
 * the bounds as children 1 and 2.</li>
 * <li>135 EXISTS: content "EXISTS", one child, a type-17 subquery LQExprNode.</li>
 * <li>129 native condition: content is the function name, child 0 the quoted database name,
 * child 1 the quoted condition text sent to that database as is.</li>
 * </ul>
 * Children are attached with addChild, so each child's parent is this node.
 */
public class LQCondNode extends LQNode implements Cloneable
{
    private static final long serialVersionUID = 1L;

    /**
     * Comparisons print as "left op right". Only BETWEEN has a third child, printed after " AND ",
     * e.g. "t.a BETWEEN 1 AND 5".
     */
    public String generateSQL()
    {
        if (type == COMPARISON_OP)
        {
            String st = getChild(0).generateSQL() + ' ' + content + ' ' + getChild(1).generateSQL();
            if (getNumChildren() > 2)
                st += " AND " + getChild(2).generateSQL();
            return st;
        }
        if (type == OR || type == AND)
        {
            // An OR below an AND (or an AND below an OR) is parenthesized.
            StringBuffer buf = new StringBuffer(100);
            for (int i = 0; i < getNumChildren(); i++)
            {
                LQNode child = getChild(i);
                String st = child.generateSQL();
                // Only a child of the other connective gets parentheses; one of the same kind is
                // flattened. AND(a, OR(b, c)) gives "a AND (b OR c)", and AND(a, AND(b, c)) gives
                // "a AND b AND c".
                if (child.getType() != type && (child.getType() == OR || child.getType() == AND))
                    st = "(" + st + ")";
                if (i > 0)
                    buf.append(' ').append(content).append(' ');
                buf.append(st);
            }
            return buf.toString();
        }
        if (type == NOT)
            return "NOT (" + getChild(0).generateSQL() + ")";
        if (type == EXISTS)
            return "EXISTS " + getChild(0).generateSQL();
        if (type == NPFUNCTION)
        {
            // The quotes around the text are removed and doubled quotes undone.
            String val = getChild(1).generateSQL();
            // Child 1 is a quoted literal of at least two characters. "'x = ''y'''" becomes "x =
            // 'y'".
            return val.substring(1, val.length() - 1).replaceAll("''", "'");
        }
        // Any other type prints its content as is.
        return content.toString();
    }

    public String toString()
    {
        return generateSQL();
    }

    /**
     * Writes the condition in Pig Latin for the input relation: comparisons, [NOT] BETWEEN,
     * [NOT] IN a list, [NOT] LIKE a pattern, IS [NOT] NULL and AND/OR/NOT. Any other condition
     * throws an UnsupportedOperationException.
     */
    @SuppressWarnings("unchecked")
    public String generatePig(Relation inputRelation)
    {
        if (type == OR || type == AND)
        {
            // Every AND/OR is wrapped in parentheses here, so nested connectives need no type
            // check as in generateSQL.
            StringBuffer buf = new StringBuffer("(");
            for (int i = 0; i < getNumChildren(); i++)
                buf.append(i > 0 ? " " + content + " " : "").append(getChild(i).generatePig(inputRelation));
            return buf.append(')').toString();
        }
        if (type == NOT)
            return "NOT (" + getChild(0).generatePig(inputRelation) + ")";
        String op = content.toString();
        // The leading "NOT " is stripped so [NOT] BETWEEN, LIKE and IN share one branch; the
        // negation is added back at the end. "IS NOT" has no such prefix and is handled by the IS
        // branch.
        String test = op.startsWith("NOT ") ? op.substring(4) : op;
        String x = type == COMPARISON_OP ? getChild(0).generatePig(inputRelation) : null;
        String pig = null;
        // The whole operator must match, so "> ALL" or "= ANY" falls through and throws. "="
        // becomes "==" and "<>" becomes "!="; the others stay unchanged.
        if (type == COMPARISON_OP && op.matches("=|<>|!=|<|>|<=|>="))
            return x + " " + (op.equals("=") ? "==" : op.equals("<>") ? "!=" : op) + " "
                + getChild(1).generatePig(inputRelation);
        // "IS NOT" becomes "x is not null".
        if (type == COMPARISON_OP && op.startsWith("IS"))
            return x + " " + op.toLowerCase() + " null";
        if (type == COMPARISON_OP && test.equals("BETWEEN"))
            pig = "(" + x + " >= " + getChild(1).generatePig(inputRelation) + " AND " + x + " <= "
                + getChild(2).generatePig(inputRelation) + ")";
        else if (type == COMPARISON_OP && test.equals("LIKE") && getChild(1).getType() == SQLPATTERN)
            pig = x + " matches "
                + LQExprNode.pigString(StringFunc.convertSQLPatternToJavaPattern(getChild(1).getContent().toString()));
        else if (type == COMPARISON_OP && test.equals("IN") && getChild(1).getType() == EXPRLIST)
        {
            StringBuffer buf = new StringBuffer("(");
            for (LQExprNode v : (ArrayList<LQExprNode>) getChild(1).getContent())
                buf.append(buf.length() > 1 ? " OR " : "").append(x).append(" == ").append(v.generatePig(inputRelation));
            pig = buf.append(')').toString();
        }
        if (pig == null)
            throw new UnsupportedOperationException("Condition not translated to Pig: " + generateSQL());
        return op.startsWith("NOT ") ? "NOT (" + pig + ")" : pig;
    }

    /**
     * Conditions are evaluated through the predicates they build, so they have no operator.
     */
    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq)
    {
        return null;
    }

    public void computeCost()
    {
    }

    /**
     * Deep copy: every child is cloned and attached to the copy.
     */
    public Object clone()
    {
        // The children reference copied by super.clone is dropped, so the cloned children are
        // added to the copy and not to the original's list.
        LQCondNode cn = (LQCondNode) super.clone();
        if (children != null)
        {
            cn.children = null;
            for (LQNode child : children)
                cn.addChild((LQNode) child.clone());
        }
        return cn;
    }

    /**
     * Builds the predicate that evaluates this condition on tuples of the given relation. The
     * relation is null for a condition without fields. The operator is the one the predicate is
     * evaluated in; subqueries in the condition read their outer row through it.
     */
    public SelectionPredicate buildSelectionPredicate(Relation r, GlobalQuery gq, SubQuery sq, Operator op) throws SQLException
    {
        // An empty relation lets conditions with no fields be built without a null check below.
        if (r == null)
            r = new Relation();
        if (type == OR || type == AND || type == NOT)
        {
            SelectionPredicate[] inputs = new SelectionPredicate[getNumChildren()];
            for (int i = 0; i < inputs.length; i++)
                inputs[i] = ((LQCondNode) getChild(i)).buildSelectionPredicate(r, gq, sq, op);
            return new LogicalPredicate(type, inputs);
        }
        if (type == EXISTS)
            return new ExistsPredicate((SubqueryValue) build(0, r, gq, sq, op));
        if (type != COMPARISON_OP)
            throw new SQLException("Condition cannot be evaluated by the engine: " + generateSQL());

        String oper = content.toString();
        // "IS NOT" sets the flag but keeps its text, so it still reaches NullPredicate and the
        // result is wrapped in NOT. "NOT IN" is reduced to "IN" here.
        boolean not = oper.startsWith("NOT ") || oper.equals("IS NOT");
        if (oper.startsWith("NOT "))
            oper = oper.substring(4);
        Expression left = build(0, r, gq, sq, op);
        SelectionPredicate p;
        if (oper.startsWith("IS"))
            p = new NullPredicate(left);
        else if (oper.equals("LIKE"))
            p = new LikePredicate(left, build(1, r, gq, sq, op), getChild(1).getType() != SQLPATTERN);
        else if (oper.equals("BETWEEN"))
            p = new LogicalPredicate(AND, new SelectionPredicate[] {new Comparison(left, ">=", build(1, r, gq, sq, op)),
                    new Comparison(left, "<=", build(2, r, gq, sq, op))});
        else if (oper.equals("IN") || oper.endsWith(" ANY") || oper.endsWith(" SOME") || oper.endsWith(" ALL"))
        {
            LQNode list = getChild(1);
            Expression[] values = null;
            SubqueryValue subquery = null;
            if (list.getType() == SUBQUERY)
                subquery = (SubqueryValue) build(1, r, gq, sq, op);
            else if (list.getType() == EXPRLIST)
            {
                ArrayList<LQExprNode> items = (ArrayList<LQExprNode>) list.getContent();
                values = new Expression[items.size()];
                for (int i = 0; i < values.length; i++)
                    values[i] = items.get(i).buildExpression(r, new Attribute(), gq, sq, op);
            }
            else
                values = new Expression[] {build(1, r, gq, sq, op)};
            // "IN" compares with "="; otherwise the quantifier is cut off: "> ALL" gives ">", "=
            // SOME" gives "=". The ALL flag is true only for ALL.
            String cmp = oper.equals("IN") ? "=" : oper.substring(0, oper.lastIndexOf(' '));
            p = new InPredicate(left, cmp, oper.endsWith(" ALL"), values, subquery);
        }
        else
            p = new Comparison(left, oper, build(1, r, gq, sq, op));
        return not ? new LogicalPredicate(NOT, new SelectionPredicate[] {p}) : p;
    }

    private Expression build(int i, Relation r, GlobalQuery gq, SubQuery sq, Operator op) throws SQLException
    {
        return ((LQExprNode) getChild(i)).buildExpression(r, new Attribute(), gq, sq, op);
    }

    /**
     * Builds the predicate of a join whose condition is one column equality between the two
     * inputs (IntJoinPredicate) or an AND of such equalities (AttrJoinPredicate). Returns null for
     * any other condition, which the caller then evaluates as a selection. The input relations are
     * the output relations of the join node's children; the operators are not used.
     */
    public JoinPredicate buildJoinPredicate(Operator[] childrenOperators, LQJoinNode jn, GlobalQuery gq, SubQuery sq)
    {
        Relation left = jn.getChild(0).getOutputRelation();
        Relation right = jn.getChild(1).getOutputRelation();
        // Every conjunct must be an equality of two identifiers, otherwise no join predicate is
        // built.
        ArrayList<LQCondNode> list = getConjuncts(this, new ArrayList<LQCondNode>());
        int[] lLocs = new int[list.size()];
        int[] rLocs = new int[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            LQCondNode c = list.get(i);
            if (!"=".equals(c.content) || c.getChild(0).getType() != IDENTIFIER || c.getChild(1).getType() != IDENTIFIER)
                return null;
            Object a = c.getChild(0).getContent();
            Object b = c.getChild(1).getContent();
            lLocs[i] = left.getAttributeIndex(a);
            rLocs[i] = right.getAttributeIndex(b);
            // The operands are tried both ways, so t2.b = t1.a also matches when t1 is the left
            // input.
            if (lLocs[i] == -1 || rLocs[i] == -1)
            {
                lLocs[i] = left.getAttributeIndex(b);
                rLocs[i] = right.getAttributeIndex(a);
            }
            if (lLocs[i] == -1 || rLocs[i] == -1)
                return null;
        }
        // One equality gives IntJoinPredicate; several give AttrJoinPredicate with parallel index
        // arrays, position i of each from conjunct i.
        if (list.size() == 1)
            return new IntJoinPredicate(lLocs[0], rLocs[0], this);
        return new AttrJoinPredicate(lLocs, rLocs, this);
    }

    /**
     * Adds the conjuncts of the condition (the condition itself unless it is an AND) to the list.
     */
    private static ArrayList<LQCondNode> getConjuncts(LQCondNode cond, ArrayList<LQCondNode> list)
    {
        // Only AND is flattened; an OR or NOT is one conjunct. Conjuncts are added left to right.
        if (cond.getType() == AND)
        {
            for (int i = 0; i < cond.getNumChildren(); i++)
                getConjuncts((LQCondNode) cond.getChild(i), list);
        }
        else
            list.add(cond);
        return list;
    }

    /**
     * Returns the two operands of the first equality in the condition's conjuncts. Without one,
     * two empty expression nodes are returned.
     */
    public static LQExprNode[] getJoinFields(LQCondNode cond)
    {
        for (LQCondNode c : getConjuncts(cond, new ArrayList<LQCondNode>()))
        {
            if ("=".equals(c.getContent()))
                return new LQExprNode[] {(LQExprNode) c.getChild(0), (LQExprNode) c.getChild(1)};
        }
        return new LQExprNode[] {new LQExprNode(), new LQExprNode()};
    }

    /**
     * For every equality between two fields among the condition's conjuncts, adds the field found
     * in the left relation to leftFields and the other to rightFields.
     */
    public static void getJoinFields(LQCondNode cond, ArrayList<GQFieldRef> leftFields, ArrayList<GQFieldRef> rightFields,
            Relation leftRelation, Relation rightRelation)
    {
        for (LQCondNode c : getConjuncts(cond, new ArrayList<LQCondNode>()))
        {
            if (!"=".equals(c.getContent()))
                continue;
            Object a = c.getChild(0).getContent();
            Object b = c.getChild(1).getContent();
            if (!(a instanceof GQFieldRef) || !(b instanceof GQFieldRef))
                continue;
            // A field not found in the left relation is taken to be in the right one;
            // rightRelation is not searched.
            if (leftRelation.getAttributeIndex(a) == -1)
            {
                leftFields.add((GQFieldRef) b);
                rightFields.add((GQFieldRef) a);
            }
            else
            {
                leftFields.add((GQFieldRef) a);
                rightFields.add((GQFieldRef) b);
            }
        }
    }

    /**
     * Returns the operand of an equality among the condition's conjuncts that is a field of a
     * table in the given database, or null.
     */
    public static LQExprNode getJoinField(LQCondNode cond, GQDatabaseRef db)
    {
        for (LQCondNode c : getConjuncts(cond, new ArrayList<LQCondNode>()))
        {
            if (!"=".equals(c.getContent()))
                continue;
            for (int i = 0; i < 2; i++)
            {
                Object obj = c.getChild(i).getContent();
                if (obj instanceof GQFieldRef && ((GQFieldRef) obj).getTable() != null
                        && db.equals(((GQFieldRef) obj).getTable().getParentDB()))
                    return (LQExprNode) c.getChild(i);
            }
        }
        return null;
    }

    /**
     * True if an operand anywhere in the condition is not a plain column reference.
     */
    public boolean hasExpression()
    {
        for (int i = 0; i < getNumChildren(); i++)
        {
            LQNode child = getChild(i);
            // Condition children are searched recursively. Any other child not of type IDENTIFIER,
            // including a literal, counts as an expression.
            if (child instanceof LQCondNode ? ((LQCondNode) child).hasExpression() : child.getType() != IDENTIFIER)
                return true;
        }
        return false;
    }

    /**
     * Estimated fraction of the input (pairs) that satisfies the condition; 1.0 means no estimate.
     * An equality between two fields of tables with statistics is taken as a key join, 1 / the
     * larger table size; AND multiplies.
     */
    public double getSelectivity()
    {
        // AND multiplies the estimates of its first two children.
        if (type == AND)
            return ((LQCondNode) getChild(0)).getSelectivity() * ((LQCondNode) getChild(1)).getSelectivity();
        if (type == COMPARISON_OP && content.equals("="))
        {
            int max = 0;
            for (int i = 0; i < 2; i++)
            {
                Object obj = getChild(i).getContent();
                if (!(obj instanceof GQFieldRef) || ((GQFieldRef) obj).getTable() == null
                        || ((GQFieldRef) obj).getTable().getTable() == null)
                    return 1.0;
                // Fields of tables of 1000 and 50 rows give 1 / 1000 = 0.001.
                max = Math.max(max, ((GQFieldRef) obj).getTable().getTable().getNumTuples());
            }
            // A maximum of 0 is not divided by; the estimate is then 1.0.
            if (max > 0)
                return 1.0 / max;
        }
        return 1.0;
    }
}
