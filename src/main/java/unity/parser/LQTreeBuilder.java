package unity.parser;

import static unity.query.LQTreeConstants.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.mapping.DatabaseMapping;
import unity.query.GQDatabaseRef;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.LQCaseExpr;
import unity.query.LQCondNode;
import unity.query.LQDistinctNode;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQIntervalExpr;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProductNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.query.LQSubQueryNode;
import unity.query.LQTree;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * Turns the parse tree of a query block, validated by PTreeBuilderValidater (table and field
 * references set on the parse nodes), into a logical query tree. From the root down a block is
 * [LQOrderByNode] -> [LQDistinctNode] -> LQProjNode -> [LQSelNode HAVING] -> [LQGroupByNode] ->
 * [LQSelNode per WHERE conjunct] -> the FROM tree. In the FROM tree each table (a type-6
 * LQExprNode) is under a projection of the fields the block uses from it, so that it can be a
 * local query of its own; these and derived tables (LQSubQueryNode) are joined by LQJoinNode
 * (JOIN ... ON) and LQProductNode (comma, JOIN without ON). LIMIT and set
 * operations are added by the validater. The builder also turns single conditions and
 * expressions of INSERT, UPDATE and DELETE into LQCondNode and LQExprNode trees.
 */
public class LQTreeBuilder
{
    private SubQuery sq;
    private GlobalSchema gs;
    private HashMap<String, GQFieldRef> fieldRefs;
    /**
     * Defaults to true; builders made for subqueries are given this builder's value explicitly.
     */
    private boolean schemaValidation = true;
    /**
     * Passed on to the validater and builders of nested subqueries.
     */
    private boolean localExecution;
    /** Aggregate calls built for the current block above its WHERE clause. */
    private ArrayList<LQExprNode> aggregates = new ArrayList<LQExprNode>();
    /** Projections put above the tables of the block. */
    private ArrayList<LQProjNode> tableProjections = new ArrayList<LQProjNode>();
    /** ORDER BY after set operations; the validater puts it above the set operation node. */
    LQOrderByNode setOrder;

    /**
     * Constructor for building query blocks with BuildLQTree.
     */
    public LQTreeBuilder()
    {
    }

    /**
     * Constructor for building the conditions and expressions of a command on the given block.
     */
    public LQTreeBuilder(SubQuery sq, GlobalSchema gs)
    {
        this.sq = sq;
        this.gs = gs;
    }

    public void setSchemaValidation(boolean schemaValidation)
    {
        this.schemaValidation = schemaValidation;
    }

    /**
     * Builds the logical query tree of a query block.
     *
     * @param sq The block, with its table and field references already validated.
     * @param root The parse node holding the block's clauses (Start, Subquery, or a set operation).
     * @param gs The global schema.
     * @param localExecution True if the query is executed in the engine (passed to subqueries).
     * @throws SQLException if a construct has no logical form
     */
    public LQTree BuildLQTree(SubQuery sq, SimpleNode root, GlobalSchema gs, boolean localExecution) throws SQLException
    {
        // These fields hold one block's state, so each subquery block is built by a new builder.
        this.sq = sq;
        this.gs = gs;
        this.localExecution = localExecution;
        fieldRefs = sq.getFieldRefs();

        ASTSelect select = null;
        SimpleNode groupBy = null, having = null, order = null;
        boolean setOperation = false;
        LQNode node = null;
        // Clauses are taken in parse order; WHERE selections go above the FROM tree built so far,
        // and without FROM a selection has no child.
        for (int i = 0; i < root.jjtGetNumChildren(); i++)
        {
            SimpleNode n = child(root, i);
            // The block must have a Select child, since select is dereferenced below without a
            // check.
            if (n instanceof ASTSelect)
                select = (ASTSelect) n;
            else if (n instanceof ASTFrom)
                node = fromList(n);
            else if (n instanceof ASTWhere)
                node = addSelections(node, buildCondition(child(n, 0)));
            else if (n instanceof ASTGroupBy)
                groupBy = n;
            else if (n instanceof ASTHaving)
                having = n;
            else if (n instanceof ASTOrder)
                order = n;
            else if (n instanceof ASTUnion || n instanceof ASTIntersect || n instanceof ASTExcept)
                setOperation = true;
        }

        // Aggregates of the select list, HAVING and ORDER BY are computed by one group-by node.
        aggregates.clear();
        // Built before HAVING and ORDER BY so that aliases are bound first and positional ORDER BY
        // can find its items.
        LQProjNode pn = projection(select);
        LQSelNode havingNode = null;
        if (having != null)
        {
            havingNode = new LQSelNode();
            // Marks this selection as the HAVING condition, not a WHERE conjunct.
            havingNode.bHavingCondition = true;
            havingNode.setCondition(buildCondition(child(having, 0)));
        }
        // An ORDER BY after set operations sorts their output, whose columns have the references
        // of this block's select list, as above a DISTINCT.
        LQOrderByNode orderNode = order != null ? orderBy(order, pn, select.isDistinct() || setOperation) : null;
        // The sort of a set operation is handed to the validater through setOrder and left out of
        // this block's tree.
        if (setOperation)
        {
            setOrder = orderNode;
            orderNode = null;
        }

        // Aggregates without GROUP BY still get a group-by node, e.g. SELECT COUNT(*) FROM t, with
        // an empty group list.
        if (groupBy != null || !aggregates.isEmpty())
        {
            LQGroupByNode gn = new LQGroupByNode();
            for (int i = 0; groupBy != null && i < groupBy.jjtGetNumChildren(); i++)
                gn.getGroupList().add(buildExpression(child(groupBy, i)));
            gn.getFunctionList().addAll(aggregates);
            node = link(gn, node);
        }
        // From the bottom: group-by, HAVING selection, projection; link skips any that is null.
        node = link(pn, link(havingNode, node));
        // DISTINCT goes above the projection and ORDER BY above DISTINCT.
        if (select.isDistinct())
            node = link(new LQDistinctNode(), node);
        node = link(orderNode, node);

        // The table projections get every field of their table the block refers to, including
        // those used by correlated subqueries, which are known only now.
        LinkedHashSet<GQFieldRef> fields = new LinkedHashSet<GQFieldRef>(fieldRefs.values());
        for (LQProjNode tp : tableProjections)
        {
            for (GQFieldRef f : fields)
            {
                // Alias references have no source field and are skipped; the table is matched by
                // identity with the projection's table node.
                if (f.getField() != null && f.getTable() == tp.getChild(0).getContent())
                    tp.addExpression(field(f));
            }
        }
        return new LQTree(node);
    }

    /**
     * Builds the condition of a DELETE or UPDATE.
     *
     * @param node The parse node of the condition.
     * @param stmtType The statement type (20 DELETE, 21 UPDATE); the forms do not depend on it.
     * @param parent Not used; the callers pass null.
     * @param fieldRefs The field references of the statement, for identifiers not yet resolved.
     */
    public LQCondNode buildConditionNode(SimpleNode node, int stmtType, LQNode parent, HashMap<String, GQFieldRef> fieldRefs)
        throws SQLException
    {
        // Replaces the builder's field map, so later builds on this instance use it as well.
        this.fieldRefs = fieldRefs;
        return buildCondition(node);
    }

    /**
     * Builds an expression of an INSERT, UPSERT or UPDATE, or an NP function in FROM.
     *
     * @param stmtType The statement type (21 UPDATE, 22 INSERT, 24 NP); the forms do not depend on it.
     * @param node The parse node of the expression.
     * @param parent Not used; the callers pass null.
     * @param fieldRefs The field references of the statement (may be null).
     */
    public LQExprNode BuildExpressionNode(int stmtType, SimpleNode node, LQNode parent, HashMap<String, GQFieldRef> fieldRefs)
        throws SQLException
    {
        // May be null; identifiers are then kept by their text unless the validater resolved them.
        this.fieldRefs = fieldRefs;
        return buildExpression(node);
    }

    private static SimpleNode child(SimpleNode n, int i)
    {
        return (SimpleNode) n.jjtGetChild(i);
    }

    /**
     * Text of a parse node after its label, e.g. "DAY" for "Interval: DAY".
     */
    private static String text(SimpleNode n)
    {
        String s = n.toString();
        return s.substring(s.indexOf(": ") + 2);
    }

    /**
     * Puts parent above node; a null parent leaves node as it is, a null node leaves parent childless.
     */
    private static LQNode link(LQNode parent, LQNode node)
    {
        if (parent == null)
            return node;
        if (node != null)
            parent.addChild(node);
        return parent;
    }

    private static LQExprNode exprNode(int type, Object content)
    {
        LQExprNode en = new LQExprNode();
        en.setType(type);
        en.setContent(content);
        return en;
    }

    private static LQExprNode field(GQFieldRef f)
    {
        return exprNode(IDENTIFIER, f);
    }

    private static LQCondNode condNode(int type, String op, LQNode... children)
    {
        LQCondNode cn = new LQCondNode();
        cn.setType(type);
        cn.setContent(op);
        for (LQNode c : children)
            cn.addChild(c);
        return cn;
    }

    //----------------------------------------------------------------------------------------------------
    // FROM
    //----------------------------------------------------------------------------------------------------

    /**
     * Builds the FROM tree; comma-separated items are combined by cross products.
     */
    private LQNode fromList(SimpleNode from) throws SQLException
    {
        // An empty FROM gives null, so the block's tree then starts at its selections or
        // projection.
        LQNode result = null;
        for (int i = 0; i < from.jjtGetNumChildren(); i++)
        {
            LQNode item = fromItem(child(from, i));
            // Left-deep: FROM a, b, c becomes (a x b) x c.
            result = result == null ? item : product(result, item);
        }
        return result;
    }

    private static LQNode product(LQNode left, LQNode right)
    {
        LQProductNode pn = new LQProductNode();
        pn.addChild(left);
        pn.addChild(right);
        return pn;
    }

    /**
     * Builds a join, a table or a derived table. The validater has put an aliased item under its As
     * node and linked the item's parse node to its GQTableRef. A table is put under a projection
     * of its fields, so that the SQL sent to its source selects only those.
     */
    private LQNode fromItem(SimpleNode n) throws SQLException
    {
        if (n instanceof ASTJoinExpr)
        {
            LQNode left = fromItem(child(n, 0));
            LQNode right = fromItem(child(n, 1));
            // A JOIN without ON has only two children and becomes a cross product, like a comma.
            if (n.jjtGetNumChildren() < 3)
                return product(left, right);
            String type = ((ASTJoinExpr) n).getType();
            LQJoinNode jn = new LQJoinNode();
            // Child 2 is the ON node; the condition is its only child.
            jn.setCondition(buildCondition(child(child(n, 2), 0)));
            jn.setLeftOuterJoin(type.startsWith("LEFT") || type.startsWith("FULL"));
            jn.setRightOuterJoin(type.startsWith("RIGHT") || type.startsWith("FULL"));
            jn.addChild(left);
            jn.addChild(right);
            return jn;
        }
        // The reference is on the item itself, not on the As node that wraps an aliased item.
        if (n instanceof ASTAs)
            n = child(n, 0);
        GQTableRef tref = (GQTableRef) n.getReference();
        if (tref.isSubquery())
        {
            SubQuery child = (SubQuery) tref.getReference();
            LQSubQueryNode sn = new LQSubQueryNode();
            sn.setContent(tref);
            sn.setSq(child);
            // The derived table's logical tree must already be built; its root becomes the only
            // child.
            sn.addChild(child.getLogicalQueryTree().getRoot());
            tref.setNode(sn);
            return sn;
        }
        LQExprNode table = exprNode(TABLE, tref);
        // The table node refers to the database the table belongs to.
        table.setReference(tref.getParentDB());
        tref.setNode(table);
        LQProjNode pn = new LQProjNode();
        pn.addChild(table);
        // Left without expressions here; BuildLQTree fills it at the end, when all references of
        // the block are known.
        tableProjections.add(pn);
        return pn;
    }

    /**
     * Puts one selection per conjunct of the condition above node, so that each can be moved on
     * its own by the optimizer.
     */
    private static LQNode addSelections(LQNode node, LQCondNode cond)
    {
        // OR is not split. For a AND b AND c the selection of c is on top, then b, then a, just
        // above node.
        if (cond.getType() == AND)
            return addSelections(addSelections(node, (LQCondNode) cond.getChild(0)), (LQCondNode) cond.getChild(1));
        LQSelNode sn = new LQSelNode();
        sn.setCondition(cond);
        return link(sn, node);
    }

    //----------------------------------------------------------------------------------------------------
    // SELECT list and ORDER BY
    //----------------------------------------------------------------------------------------------------

    /**
     * Builds the projection of the select list. "*" (a flag of the Select node) is expanded after
     * the listed items, the order of the block's output fields set by the validater; t.* and db.*
     * are expanded in place.
     */
    private LQProjNode projection(ASTSelect select) throws SQLException
    {
        LQProjNode pn = new LQProjNode();
        for (int i = 0; i < select.jjtGetNumChildren(); i++)
        {
            SimpleNode n = child(select, i);
            Object ref = n.getReference();
            // For t.* and db.* the validater stores a map of table references; tables are expanded
            // in the map's iteration order.
            if (ref instanceof GQFieldRef && ((GQFieldRef) ref).getReference() instanceof HashMap)
            {
                for (Object t : ((HashMap<?, ?>) ((GQFieldRef) ref).getReference()).values())
                    addAllFields(pn, (GQTableRef) t);
                continue;
            }
            LQExprNode en = buildExpression(n);
            // An As node is the next sibling of its expression; ++i keeps it from being built as
            // an item.
            if (i + 1 < select.jjtGetNumChildren() && select.jjtGetChild(i + 1) instanceof ASTAs)
                en = alias(en, child(child(select, ++i), 0));
            pn.addExpression(en);
            // Once one item has a table function, the flag stays set for the whole projection.
            pn.setTableExpression(pn.hasTableExpression() || en.hasTableFunction());
        }
        if (select.getAll())
        {
            // The column count before expansion tells whether * added any field.
            int num = pn.getNumColumns();
            // The set keeps each table once, even when it is stored under more than one key.
            for (GQTableRef tref : new LinkedHashSet<GQTableRef>(sq.getTableRefs().values()))
                addAllFields(pn, tref);
            // A table without known fields (no schema validation) is read with *.
            if (pn.getNumColumns() == num)
                pn.addExpression(exprNode(CONSTANTEXPRESSION, "*"));
        }
        return pn;
    }

    /**
     * Adds the fields of a table that are output by *, with the references the validater made
     * for them.
     */
    private void addAllFields(LQProjNode pn, GQTableRef tref)
    {
        Iterator<SourceField> it = tref.getTable().fieldIterator();
        while (it.hasNext())
        {
            AnnotatedSourceField asf = (AnnotatedSourceField) it.next();
            Object output = asf.getProperty("output");
            // Only fields the validater made references for are output; others are skipped.
            GQFieldRef f = fieldRefs.get(StringFunc.idHashKey(tref.getName(), asf.getColumnName()));
            // An output property of "false", in any case, hides the field from *; no property
            // means it is output.
            if (f != null && (output == null || !output.toString().equalsIgnoreCase("false")))
                pn.addExpression(field(f));
        }
    }

    /**
     * Builds "expr AS name" (type 103). The name node's reference is the alias field reference of
     * the block, which refers back to the expression, so ORDER BY can use the alias.
     */
    private LQExprNode alias(LQExprNode en, SimpleNode nameNode)
    {
        // Backquotes are rewritten to double quotes before the name is looked up.
        String name = text(nameNode).replace('`', '"');
        LQExprNode nameExpr = exprNode(IDENTIFIER, name);
        // The normalized key is tried first, then the name as written.
        GQFieldRef ref = fieldRefs.get(StringFunc.idHashKey(name));
        if (ref == null)
            ref = fieldRefs.get(name);
        // Only an alias reference, one without a source field, is bound to the expression;
        // otherwise the name node gets no reference.
        if (ref != null && ref.getField() == null)
        {
            ref.setReference(en);
            nameExpr.setReference(ref);
        }
        LQExprNode as = exprNode(AS_IDENTIFIER, "AS");
        as.addChild(en);
        as.addChild(nameExpr);
        return as;
    }

    /**
     * Builds an ORDER BY list (also of a window function's OVER clause). A number refers to the
     * select item at that position. An alias is sorted by its expression, since the optimizer
     * moves ORDER BY below the projection, except in a DISTINCT block, where it stays above.
     */
    private LQOrderByNode orderBy(SimpleNode order, LQProjNode pn, boolean distinct) throws SQLException
    {
        LQOrderByNode on = new LQOrderByNode();
        for (int i = 0; i < order.jjtGetNumChildren(); i++)
        {
            SimpleNode n = child(order, i);
            String dir = "ASC";
            // An ASC or DESC token is the sibling after its expression; without one the direction
            // is ASC.
            if (i + 1 < order.jjtGetNumChildren()
                && (order.jjtGetChild(i + 1) instanceof ASTAscToken || order.jjtGetChild(i + 1) instanceof ASTDscToken))
                dir = child(order, ++i) instanceof ASTDscToken ? "DESC" : "ASC";
            LQExprNode en = buildExpression(n);
            // Positions apply only with a projection; pn is null for a window's ORDER BY, which
            // then sorts by the literal.
            int pos = n instanceof ASTInteger && pn != null ? ((Number) en.getContent()).intValue() : 0;
            // ORDER BY 2 takes the second select item; 0 or a position past the list sorts by the
            // constant itself.
            if (pos >= 1 && pos <= pn.getNumColumns())
            {
                en = pn.getExpressions().get(pos - 1);
                // An aliased item is replaced by its alias reference, or by the bare expression if
                // the alias was not bound.
                if (en.getType() == AS_IDENTIFIER)
                    en = en.getChild(1).getReference() != null ? field((GQFieldRef) en.getChild(1).getReference())
                        : (LQExprNode) en.getChild(0);
            }
            Object ref = en.getContent();
            // Outside DISTINCT and set operations, an alias is replaced by the expression it
            // names.
            if (!distinct && en.getType() == IDENTIFIER && ref instanceof GQFieldRef && ((GQFieldRef) ref).getReference() instanceof LQExprNode)
                en = (LQExprNode) ((GQFieldRef) ref).getReference();
            on.addExpression(en, dir);
        }
        return on;
    }

    //----------------------------------------------------------------------------------------------------
    // Conditions
    //----------------------------------------------------------------------------------------------------

    private LQCondNode buildCondition(SimpleNode n) throws SQLException
    {
        if (n instanceof ASTOr)
            return condNode(OR, "OR", buildCondition(child(n, 0)), buildCondition(child(n, 1)));
        if (n instanceof ASTAnd)
            return condNode(AND, "AND", buildCondition(child(n, 0)), buildCondition(child(n, 1)));
        if (n instanceof ASTXor)
        {
            // a XOR b = (a AND NOT b) OR (NOT a AND b)
            LQCondNode a = buildCondition(child(n, 0)), b = buildCondition(child(n, 1));
            // Each operand is used twice; the second use is a clone so the tree holds separate
            // nodes.
            return condNode(OR, "OR", condNode(AND, "AND", a, condNode(NOT, "NOT", b)),
                condNode(AND, "AND", condNode(NOT, "NOT", (LQCondNode) a.clone()), (LQCondNode) b.clone()));
        }
        if (n instanceof ASTNot)
        {
            SimpleNode c = child(n, 0);
            // NOT on these predicates is folded into the operator (NOT IN, IS NOT, ...) instead of
            // a NOT node.
            if (c instanceof ASTIn || c instanceof ASTBetween || c instanceof ASTLike || c instanceof ASTIsNull)
                return predicate(c, true);
            return condNode(NOT, "NOT", buildCondition(c));
        }
        if (n instanceof ASTExists)
            return condNode(EXISTS, "EXISTS", subquery(child(n, 0)));
        if (n instanceof ASTFunction && text(n).equalsIgnoreCase("NP"))
        {
            LQCondNode cn = condNode(NPFUNCTION, text(n).toUpperCase());
            for (int i = 0; i < n.jjtGetNumChildren(); i++)
                cn.addChild(buildExpression(child(n, i)));
            return cn;
        }
        if (n instanceof ASTCop || n instanceof ASTIn || n instanceof ASTBetween || n instanceof ASTLike || n instanceof ASTIsNull)
            return predicate(n, false);
        // A boolean expression used as a condition is compared with TRUE.
        return condNode(COMPARISON_OP, "=", buildExpression(n), exprNode(BOOLEAN, Boolean.TRUE));
    }

    /**
     * Builds a comparison (type 114), possibly negated (NOT IN, NOT BETWEEN, NOT LIKE, IS NOT).
     */
    private LQCondNode predicate(SimpleNode n, boolean not) throws SQLException
    {
        LQExprNode left = buildExpression(child(n, 0));
        String neg = not ? "NOT " : "";
        if (n instanceof ASTCop)
            return condNode(COMPARISON_OP, ((ASTCop) n).getName(), left, buildExpression(child(n, 1)));
        if (n instanceof ASTIsNull)
            return condNode(COMPARISON_OP, not ? "IS NOT" : "IS", left, exprNode(ISCOMPARE, "NULL"));
        if (n instanceof ASTBetween)
            return condNode(COMPARISON_OP, neg + "BETWEEN", left, buildExpression(child(n, 1)), buildExpression(child(n, 2)));
        if (n instanceof ASTLike)
        {
            SimpleNode p = child(n, 1);
            // A literal pattern is kept as its raw text, quotes included; any other pattern is
            // built as an expression.
            LQExprNode pattern = p instanceof ASTSQLIS ? exprNode(SQLPATTERN, text(p)) : buildExpression(p);
            return condNode(COMPARISON_OP, neg + "LIKE", left, pattern);
        }
        // IN: a value list or a subquery
        SimpleNode list = child(n, 1);
        // The IN node wraps either an expression list or the clauses of a subquery.
        if (!(child(list, 0) instanceof ASTExprList))
            return condNode(COMPARISON_OP, neg + "IN", left, subquery(list));
        SimpleNode items = child(list, 0);
        ArrayList<LQExprNode> values = new ArrayList<LQExprNode>();
        for (int i = 0; i < items.jjtGetNumChildren(); i++)
            values.add(buildExpression(child(items, i)));
        return condNode(COMPARISON_OP, neg + "IN", left, exprNode(EXPRLIST, values));
    }

    //----------------------------------------------------------------------------------------------------
    // Expressions
    //----------------------------------------------------------------------------------------------------

    private LQExprNode buildExpression(SimpleNode n) throws SQLException
    {
        if (n instanceof ASTMyID)
        {
            Object ref = n.getReference();
            // The validater's reference wins; an unresolved name is looked up by key and otherwise
            // kept as text.
            if (ref == null && fieldRefs != null)
                ref = fieldRefs.get(StringFunc.idHashKey(text(n)));
            return exprNode(IDENTIFIER, ref != null ? ref : text(n));
        }
        if (n instanceof ASTInteger)
        {
            long v = Long.parseLong(text(n));
            // A value that fits in int is an Integer, else a Long: 5 stays Integer, 3000000000
            // becomes Long. Past the long range parseLong throws NumberFormatException.
            return exprNode(INTEGER, v == (int) v ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v));
        }
        if (n instanceof ASTFloat)
            return exprNode(REAL, Double.valueOf(text(n)));
        if (n instanceof ASTSQLIS)
        {
            // A string literal keeps its quotes; a CAST type name has none.
            String s = text(n);
            return exprNode(s.startsWith("'") ? STRING : CONSTANTEXPRESSION, s);
        }
        if (n instanceof ASTBoolean)
            return exprNode(BOOLEAN, Boolean.valueOf(((ASTBoolean) n).getValue()));
        if (n instanceof ASTNull)
            return exprNode(NULL, "NULL");
        if (n instanceof ASTDefault)
            return exprNode(DEFAULT, "DEFAULT");
        if (n instanceof ASTParam)
        {
            // The content is the Parameter that GlobalCommand.addParameter linked to the node.
            GQFieldRef ref = (GQFieldRef) n.getReference();
            LQExprNode en = exprNode(PARAMETER, ref.getReference());
            en.setReference(ref);
            return en;
        }
        if (n instanceof ASTAop || n instanceof ASTMop)
        {
            // Unary minus is 0 - x.
            LQExprNode en = exprNode(ARITHMETICFUNCTION, text(n));
            // With one child, -x is built as 0 - x; the last child is always the right operand.
            en.addChild(n.jjtGetNumChildren() == 1 ? LQExprNode.buildIntExprNode(0) : buildExpression(child(n, 0)));
            en.addChild(buildExpression(child(n, n.jjtGetNumChildren() - 1)));
            return en;
        }
        if (n instanceof ASTFunction)
            return function((ASTFunction) n);
        if (n instanceof ASTCase)
            return caseExpression(n);
        if (n instanceof ASTInterval)
        {
            LQIntervalExpr ie = new LQIntervalExpr();
            ie.setValueExpr(buildExpression(child(n, 0)));
            ie.setIntervalType(text(n));
            return ie;
        }
        if (n instanceof ASTSubquery)
            return subquery(n);
        throw new SQLException("Condition or construct not supported as an expression: " + n);
    }

    /**
     * Builds a function call: an aggregate (type 125, 124 with DISTINCT) when an aggregate class
     * A_name exists, a window function (122) when it has an OVER clause, NP (129), or a scalar
     * function (102). COUNT(*) gets the argument "*". The OVER clause becomes an LQOrderByNode and
     * an LQGroupByNode (PARTITION BY) after the arguments.
     */
    private LQExprNode function(ASTFunction n) throws SQLException
    {
        String name = text(n).toUpperCase();
        int numArgs = n.jjtGetNumChildren();
        // OVER is the last child; numArgs is reduced so it is not built as an argument.
        SimpleNode over = numArgs > 0 && n.jjtGetChild(numArgs - 1) instanceof ASTOver ? child(n, --numArgs) : null;
        LQExprNode en = exprNode(FUNCTION, name);
        // OVER takes precedence, so an aggregate name with OVER is a window function and is not
        // added to aggregates.
        if (over != null)
            en.setType(TABLEFUNCTION);
        else if (name.equals("NP"))
            en.setType(NPFUNCTION);
        else if (LQExprNode.findClass("A_" + LQExprNode.formatFunctionName(name)) != null)
        {
            en.setType(n.isDistinct() ? DISTINCTAGGREGATEFUNCTION : AGGREGATEFUNCTION);
            // Collected for the block's single group-by node.
            aggregates.add(en);
        }
        else
            en.setReference(DatabaseMapping.getFunction(name, null));

        for (int i = 0; i < numArgs; i++)
            en.addChild(buildExpression(child(n, i)));
        // COUNT() with no arguments gets "*"; a DISTINCT aggregate with none gets nothing.
        if (numArgs == 0 && en.getType() == AGGREGATEFUNCTION)
            en.addChild(exprNode(CONSTANTEXPRESSION, "*"));
        // The first NP argument names a database; without a block (sq null) no reference is set.
        if (en.getType() == NPFUNCTION && sq != null && numArgs > 0)
            en.getChild(0).setReference(sq.getDBRef(StringFunc.idHashKey(StringFunc.removeQuotes(en.getChild(0).generateSQL()))));

        // PARTITION BY and ORDER BY nodes are appended after the arguments in the order they
        // appear in OVER.
        for (int i = 0; over != null && i < over.jjtGetNumChildren(); i++)
        {
            SimpleNode c = child(over, i);
            if (c instanceof ASTWindowFuncOrder)
                en.addChild(orderBy(c, null, false));
            else
            {
                LQGroupByNode gn = new LQGroupByNode();
                for (int j = 0; j < c.jjtGetNumChildren(); j++)
                    gn.getGroupList().add(buildExpression(child(c, j)));
                en.addChild(gn);
            }
        }
        return en;
    }

    /**
     * Builds CASE: Case[switch?, When[case, value]..., Else[value]?]. Without a switch expression
     * each case is a condition.
     */
    private LQExprNode caseExpression(SimpleNode n) throws SQLException
    {
        LQCaseExpr ce = new LQCaseExpr();
        ArrayList<LQNode> cases = new ArrayList<LQNode>();
        ArrayList<LQExprNode> values = new ArrayList<LQExprNode>();
        // A searched CASE starts with When; otherwise child 0 is the switch expression.
        boolean searched = n.jjtGetChild(0) instanceof ASTWhen;
        for (int i = 0; i < n.jjtGetNumChildren(); i++)
        {
            SimpleNode c = child(n, i);
            if (c instanceof ASTWhen)
            {
                // In a searched CASE each case is a condition; otherwise it is a value compared
                // with the switch expression.
                cases.add(searched ? buildCondition(child(c, 0)) : buildExpression(child(c, 0)));
                values.add(buildExpression(child(c, 1)));
            }
            else if (c instanceof ASTElse)
                ce.setElseExpr(buildExpression(child(c, 0)));
            else
                ce.setSwitchExpr(buildExpression(c));
        }
        ce.setCases(cases);
        ce.setValues(values);
        return ce;
    }

    /**
     * Builds a subquery used in an expression or condition (type 17, content its SubQuery). The
     * block is validated here with this block as its parent, so it may refer to this block's
     * fields (correlated subquery). One with set operations, LIMIT or NP is built by the validater
     * as a query of its own. A subquery that is not on this block's single database is evaluated
     * by the engine.
     */
    private LQExprNode subquery(SimpleNode n) throws SQLException
    {
        SubQuery nsq = new SubQuery();
        // The parent is set before validation so correlated names resolve against this block.
        nsq.setParent(sq);
        nsq.setGlobalQuery(sq.getGlobalQuery());
        PTreeBuilderValidater ptbv = new PTreeBuilderValidater(gs, schemaValidation);
        boolean block = true;
        for (int i = 0; i < n.jjtGetNumChildren(); i++)
        {
            Node c = n.jjtGetChild(i);
            // Any set operation, LIMIT or NP makes it a query of its own rather than a plain
            // block.
            block = block && !(c instanceof ASTUnion || c instanceof ASTIntersect || c instanceof ASTExcept
                || c instanceof ASTLimit || c instanceof ASTNP);
        }
        if (block)
        {
            ptbv.ParseQuery(n, nsq, false);
            LQTreeBuilder builder = new LQTreeBuilder();
            // The nested builder would otherwise default to true.
            builder.setSchemaValidation(schemaValidation);
            nsq.setLogicalQueryTree(builder.BuildLQTree(nsq, n, gs, localExecution));
        }
        else
        {
            GlobalQuery gq = ptbv.buildLQTree(n, localExecution);
            nsq.setLogicalQueryTree(gq.getLogicalQueryTree());
            // Database references of every part are gathered so the single-database test below
            // sees them all.
            for (SubQuery s : gq.getSubQueries())
                nsq.addDatabaseRefs(s.getDBRefs());
        }
        LQExprNode en = exprNode(SUBQUERY, nsq);
        GQDatabaseRef db = nsq.getFirstDatabaseRef(), own = sq.getFirstDatabaseRef();
        // The counts are checked first, so getDatabase is only called when both have exactly one
        // reference; a subquery on two databases goes to the engine.
        if (nsq.getNumDBRef() != 1 || sq.getNumDBRef() != 1 || db.getDatabase() != own.getDatabase())
            en.setDatabase(GQDatabaseRef.UNITYJDBC_DBREF);
        return en;
    }
}
