package unity.query;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

/**
 * The join graph of a part of a query block for cost optimization, built by
 * Optimizer.buildHyperGraph: one node per table and one edge per join. The join list is the
 * Optimizer's own (an edge keeps the index of its join in it, and entries may become null). A
 * simple edge joins two tables. A hyperedge joins two table sets, for a complex join, or for an
 * outer join whose table sets (TES) keep it above the joins it conflicts with. solve() finds the
 * cheapest join order by dynamic programming over the table sets and puts the plan in the place
 * of the graph's root.
 */
public class HyperGraph
{
    private ArrayList<HGNode> nodes;
    private ArrayList<HGHyperEdge> edges = new ArrayList<HGHyperEdge>();
    private ArrayList<LQJoinNode> joinList;
    private LQNode root;
    /** False when a join may need tables that only a cross product brings together. */
    private boolean allConnected = true;

    public HyperGraph(int n, ArrayList<LQJoinNode> joinList, LQNode root)
    {
        nodes = new ArrayList<HGNode>(n);
        this.joinList = joinList;
        this.root = root;
    }

    /**
     * Adds a node; its position is its index in the graph.
     */
    public void insert(HGNode node)
    {
        // The position is the index before the add, so positions run from 0 to n-1 without gaps,
        // as the bitmasks of solve need.
        node.position = nodes.size();
        nodes.add(node);
    }

    /**
     * Returns the node at position i, or null for -1 (the position of an empty table set).
     */
    public HGNode getNodeAt(int i)
    {
        return i < 0 ? null : nodes.get(i);
    }

    /**
     * Returns the root of the graph's subtree; after solve(), the root of the plan.
     */
    public LQNode getRoot()
    {
        return root;
    }

    public void setAllConnected(boolean allConnected)
    {
        this.allConnected = allConnected;
    }

    /**
     * Adds a simple edge between two tables for the join at index join. A node is null when the
     * join has no table on that side.
     */
    public void addEdge(HGNode left, HGNode right, int join)
    {
        // A null node gives an empty side, not a null one, so the edge is kept by
        // findAndRemoveUnconnectedHypEdges.
        HGHyperEdge edge = new HGHyperEdge(tables(left), tables(right), join);
        // A side with at most one table needs no join, so both sides are marked connected.
        edge.setLeftConnected();
        edge.setRightConnected();
        edges.add(edge);
        if (left != null && right != null)
        {
            left.neighbours.set(right.position);
            right.neighbours.set(left.position);
        }
    }

    public void addHyperEdge(HGHyperEdge edge)
    {
        edges.add(edge);
    }

    /**
     * Brings the join list up to date before the edges are added: the conjuncts of each inner join
     * whose AND condition was split (getSplitJoins) are added to the list, so that each can get
     * an edge of its own (solve then leaves the split join out), and each join made from a
     * selection is linked to that selection (setSelNode).
     */
    public void updateJoins()
    {
        // The size is read once, so conjuncts appended in this loop are not visited and split
        // again.
        for (int i = 0, size = joinList.size(); i < size; i++)
        {
            LQJoinNode jn = joinList.get(i);
            if (jn != null && jn.getSplitJoins() != null && !jn.isOuterJoin())
                joinList.addAll(jn.getSplitJoins());
        }
        LQNode top = root;
        // A selection may sit above this graph's root, so the search starts at the top of the
        // whole tree.
        while (top.getParent() != null)
            top = top.getParent();
        linkSelections(top);
    }

    private void linkSelections(LQNode node)
    {
        if (node instanceof LQSelNode && joinList.contains(((LQSelNode) node).getComplexJoin()))
            ((LQSelNode) node).getComplexJoin().setSelNode((LQSelNode) node);
        for (int i = 0; i < node.getNumChildren(); i++)
            linkSelections(node.getChild(i));
    }

    /**
     * Removes the hyperedges with a side that is not known (the condition tables of a complex
     * join split from an AND are not recorded); solve places such joins by the tables of their
     * conditions. A side of several tables that is neither marked connected nor connected by
     * simple edges may need a cross product, so the graph is then not all connected.
     */
    public void findAndRemoveUnconnectedHypEdges()
    {
        for (Iterator<HGHyperEdge> it = edges.iterator(); it.hasNext();)
        {
            HGHyperEdge edge = it.next();
            if (edge.left == null || edge.right == null)
                it.remove();
            else if (!edge.leftConnected && !connected(edge.left) || !edge.rightConnected && !connected(edge.right))
                allConnected = false;
        }
    }

    private boolean connected(BitSet side)
    {
        // A side with no table or one table is connected.
        if (side.cardinality() < 2)
            return true;
        BitSet reached = new BitSet();
        reached.set(side.nextSetBit(0));
        // Repeats while the last pass reached a new table. reached grows only within side, so the
        // loop ends after at most as many passes as side has tables.
        for (int found = 0; found < reached.cardinality();)
        {
            found = reached.cardinality();
            for (int p = reached.nextSetBit(0); p >= 0; p = reached.nextSetBit(p + 1))
            {
                // Cloned so that and() does not change the node's own neighbours.
                BitSet next = (BitSet) nodes.get(p).neighbours.clone();
                next.and(side);
                reached.or(next);
            }
        }
        return reached.equals(side);
    }

    /**
     * Removes the edges of the joins that may conflict (joins made from WHERE selections) when
     * they touch a table on the null-supplying side of an outer join: placed as a join below
     * that outer join, the condition would no longer remove its null rows. Their selections stay
     * in the tree (updateComplexJoins).
     */
    public void removeConflictingHyperEdges()
    {
        BitSet nullSide = new BitSet();
        for (LQJoinNode jn : joinList)
        {
            // A left outer join pads its right tables with nulls, and a right outer join pads its
            // left tables.
            if (jn != null && jn.isLeftOuterJoin())
                nullSide.or(jn.getRightTables());
            if (jn != null && jn.isRightOuterJoin())
                nullSide.or(jn.getLeftTables());
        }
        for (Iterator<HGHyperEdge> it = edges.iterator(); it.hasNext();)
        {
            HGHyperEdge edge = it.next();
            LQJoinNode jn = joinList.get(edge.join);
            // Only joins flagged mayConflict lose their edge; other edges on null-padded tables
            // stay.
            if (jn != null && jn.mayConflict && (edge.left.intersects(nullSide) || edge.right.intersects(nullSide)))
                it.remove();
        }
    }

    /**
     * A join made from a selection that is left without an edge gives its condition back: the
     * selection is unlinked from it and stays in the tree, and the join leaves the list (null).
     */
    public void updateComplexJoins()
    {
        for (int i = 0; i < joinList.size(); i++)
        {
            LQJoinNode jn = joinList.get(i);
            // edge(i) searches the edge list linearly for each join.
            if (jn != null && jn.getSelNode() != null && edge(i) == null)
            {
                jn.getSelNode().setComplexJoin(null);
                joinList.set(i, null);
            }
        }
    }

    /**
     * Finds the cheapest join order, puts the plan in the place of the root (into the root's
     * parent, if any) and returns the plan's root.
     * <p>
     * Each table, with the unary nodes right above it (selections pushed down to it), is a leaf;
     * other unary nodes of the subtree go above the plan. The best plan of every table set is
     * made from the best plans of two disjoint parts, costed by LQJoinNode.computeCost (or
     * LQProductNode's). A join is placed where all its tables first come together. Inner joins
     * placed together make one join, the first with the AND of their conditions, leaving out a
     * join implied by two others (transitivity). An outer join is placed alone, with its
     * left tables on the left. Parts that no join connects are joined by a cross product only when
     * the graph is not all connected, or when there is no plan without one.
     */
    public LQNode solve()
    {
        // Table sets are int bitmasks, so n must stay below 31; every array has 2^n entries.
        // Example: n = 3 gives full = 7 (binary 111).
        int n = nodes.size(), full = (1 << n) - 1;
        LQNode parent = root.getParent();
        LQNode[] plan = new LQNode[full + 1];
        double[] cost = new double[full + 1];
        int[] split = new int[full + 1];
        ArrayList<LQJoinNode>[] used = new ArrayList[full + 1];
        ArrayList<LQNode> above = new ArrayList<LQNode>();
        // collect puts each leaf at index 1 << position. A leaf's cost is the cost of its own
        // node.
        collect(root, plan, above);
        for (int p = 0; p < n; p++)
            cost[1 << p] = plan[1 << p].getCost();

        // The joins to place, each with its tables, and those of its left and right side.
        ArrayList<LQJoinNode> joins = new ArrayList<LQJoinNode>();
        ArrayList<int[]> sets = new ArrayList<int[]>();
        for (int i = 0; i < joinList.size(); i++)
        {
            LQJoinNode jn = joinList.get(i);
            // A split inner join is placed through its conjuncts, which updateJoins added to the
            // list. A split outer join is placed whole.
            if (jn == null || jn.getSplitJoins() != null && !jn.isOuterJoin())
                continue;
            HGHyperEdge edge = edge(i);
            // A join without an edge is placed by the tables its condition names.
            int t = edge != null ? mask(edge.left) | mask(edge.right) : conditionTables(jn.getCondition());
            if (t == 0)
                t = full;
            joins.add(jn);
            // The left and right table sets let joinsAt check that an outer join keeps its sides.
            sets.add(new int[] {t, t & mask(jn.getLeftTables()), t & mask(jn.getRightTables())});
        }

        // The first pass allows cross products only when the graph is not all connected. If it
        // yields no full plan, a second pass allows them, so there are at most two passes.
        for (boolean cross = !allConnected;; cross = true)
        {
            // Sets are visited in increasing order. Every proper subset of s is smaller, so its
            // best plan is final before s is reached.
            for (int s = 1; s <= full; s++)
            {
                // Enumerates each nonempty proper subset l of s, with r the rest, so both sides of
                // every split are tried. Example: s = 5 tries l = 4, r = 1, then l = 1, r = 4.
                for (int l = (s - 1) & s; l > 0; l = (l - 1) & s)
                {
                    int r = s ^ l;
                    ArrayList<LQJoinNode> js = plan[l] == null || plan[r] == null ? null : joinsAt(l, r, joins, sets);
                    if (js == null || js.isEmpty() && !cross)
                        continue;
                    // The join is cloned for costing, so the shared node is not rewired for every
                    // candidate. Passing false leaves the parents of the child plans unchanged.
                    LQNode node = link(js.isEmpty() ? new LQProductNode() : js.get(0).clone(), plan[l], plan[r], false);
                    node.computeCost();
                    // A product's cost gets the costs of its two parts added here. A join keeps
                    // the cost that computeCost gives.
                    if (js.isEmpty())
                        node.setCost(node.getCost() + cost[l] + cost[r]);
                    // A strictly lower cost is needed, so on a tie the plan found first is kept.
                    if (plan[s] == null || node.getCost() < cost[s])
                    {
                        plan[s] = node;
                        cost[s] = node.getCost();
                        split[s] = l;
                        used[s] = js;
                    }
                }
            }
            if (plan[full] != null || cross)
                break;
        }
        if (plan[full] == null)
            throw new IllegalStateException("No join order for " + root);

        LQNode top = build(full, plan, split, used);
        // above is stored top down, so walking it backwards wraps the lowest node first and leaves
        // the topmost as the new root.
        for (int k = above.size() - 1; k >= 0; k--)
        {
            above.get(k).setChild(0, top);
            top = above.get(k);
        }
        // The plan takes the old root's place in its parent. Without a parent, the new top becomes
        // a root.
        if (parent != null)
            parent.replaceChild(root, top);
        else
            top.setParent(null);
        root = top;
        return top;
    }

    /**
     * Puts into leaves, at the bit of its table, each table node with the unary nodes right above
     * it, and into above, top down, the other nodes of the subtree that are no join or product.
     */
    private void collect(LQNode node, LQNode[] leaves, ArrayList<LQNode> above)
    {
        LQNode n = node;
        // Walks down the first-child chain past unary nodes.
        while (n.getType() != LQTreeConstants.TABLE && n.getType() != LQTreeConstants.SUBQUERY && n.getType() != LQTreeConstants.JOIN && n.getType() != LQTreeConstants.CROSSPRODUCT)
            n = n.getChild(0);
        if (n.getType() == LQTreeConstants.TABLE || n.getType() == LQTreeConstants.SUBQUERY)
        {
            // The whole chain from node down, with its pushed-down selections, becomes the leaf. A
            // SUBQUERY node's content is also read as a GQTableRef.
            leaves[1 << ((GQTableRef) n.getContent()).getHGNode().position] = node;
            return;
        }
        // When node is itself a join or product, it is not kept, because solve builds the joins
        // anew.
        if (node != n)
            above.add(node);
        for (int i = 0; i < node.getNumChildren(); i++)
            collect(node.getChild(i), leaves, above);
    }

    /**
     * Returns the joins placed where the tables l (left) and r (right) are joined, the one that
     * runs the join first: empty for a cross product, null if l and r cannot be joined so.
     */
    private static ArrayList<LQJoinNode> joinsAt(int l, int r, ArrayList<LQJoinNode> joins, ArrayList<int[]> sets)
    {
        ArrayList<LQJoinNode> js = new ArrayList<LQJoinNode>();
        boolean outer = false;
        for (int k = 0; k < joins.size(); k++)
        {
            LQJoinNode jn = joins.get(k);
            int[] t = sets.get(k);
            // A join is skipped when it needs tables outside l and r, when it lies within one part
            // (placed lower already), or when two other joins imply it.
            if ((t[0] & ~(l | r)) != 0 || within(t[0], l) || within(t[0], r) || implied(jn, js, l, r, joins, sets))
                continue;
            // null rejects the split. A reversed split may still fit the outer join's sides.
            if (jn.isOuterJoin() && ((t[1] & ~l) != 0 || (t[2] & ~r) != 0))
                return null;
            outer |= jn.isOuterJoin();
            LQCondNode cond = jn.getCondition();
            // A plain '=' without an expression goes first, so the built node is that equi-join
            // with the other conditions ANDed into it. The others keep their order.
            js.add("=".equals(cond.getContent()) && !cond.hasExpression() ? 0 : js.size(), jn);
        }
        // An outer join must be placed alone, so it cannot share a split with another join.
        return outer && js.size() > 1 ? null : js;
    }

    /**
     * True if a join on the tables t is placed within the plan of the tables part.
     */
    private static boolean within(int t, int part)
    {
        // A part of one table holds no join, so nothing is counted as placed within it.
        return Integer.bitCount(part) > 1 && (t & ~part) == 0;
    }

    /**
     * True if the two joins that jn is related to by transitivity are placed below, or already
     * chosen (js) where l and r are joined.
     */
    private static boolean implied(LQJoinNode jn, ArrayList<LQJoinNode> js, int l, int r, ArrayList<LQJoinNode> joins, ArrayList<int[]> sets)
    {
        if (jn.getTransitiveJoins() == null)
            return false;
        for (LQJoinNode other : jn.getTransitiveJoins())
        {
            int k = joins.indexOf(other);
            // A related join that is not among this graph's joins (k < 0) counts as not placed, so
            // jn is kept.
            if (!js.contains(other) && (k < 0 || !within(sets.get(k)[0], l) && !within(sets.get(k)[0], r)))
                return false;
        }
        return true;
    }

    /**
     * Builds the chosen plan for the tables s from the join nodes themselves.
     */
    private LQNode build(int s, LQNode[] plan, int[] split, ArrayList<LQJoinNode>[] used)
    {
        if (Integer.bitCount(s) == 1)
            return plan[s];
        ArrayList<LQJoinNode> js = used[s];
        // Conditions are ANDed into the first join's own condition, nested to the left: joins A, B
        // and C give (A AND B) AND C.
        for (int k = 1; k < js.size(); k++)
            js.get(0).setCondition(and(js.get(0).getCondition(), js.get(k).getCondition()));
        // split[s] is the left part and its complement the right part, as chosen in solve.
        return link(js.isEmpty() ? new LQProductNode() : js.get(0), build(split[s], plan, split, used), build(s ^ split[s], plan, split, used), true);
    }

    /**
     * Makes left and right the children of node. Only for the plan itself (plan true) do the
     * children get node as their parent.
     */
    private static LQNode link(LQNode node, LQNode left, LQNode right, boolean plan)
    {
        // The child list is replaced, so any earlier children of node are dropped.
        node.children = new ArrayList<LQNode>(2);
        if (plan)
        {
            node.addChild(left);
            node.addChild(right);
        }
        else
        {
            node.addChildNoParent(left);
            node.addChildNoParent(right);
        }
        return node;
    }

    private static LQCondNode and(LQCondNode a, LQCondNode b)
    {
        LQCondNode cond = new LQCondNode();
        cond.setType(LQTreeConstants.AND);
        cond.setContent("AND");
        cond.addChild(a);
        cond.addChild(b);
        return cond;
    }

    private HGHyperEdge edge(int join)
    {
        for (HGHyperEdge edge : edges)
        {
            if (edge.join == join)
                return edge;
        }
        return null;
    }

    /**
     * Returns the bits of the tables of this graph that the fields of a condition belong to.
     */
    private int conditionTables(LQNode node)
    {
        int t = 0;
        if (node.getType() == LQTreeConstants.IDENTIFIER && node.getContent() instanceof GQFieldRef && ((GQFieldRef) node.getContent()).getTable() != null)
        {
            HGNode hgNode = ((GQFieldRef) node.getContent()).getTable().getHGNode();
            // A field of a table outside this graph adds no bit.
            if (nodes.contains(hgNode))
                t = 1 << hgNode.position;
        }
        for (int i = 0; i < node.getNumChildren(); i++)
            t |= conditionTables(node.getChild(i));
        return t;
    }

    private static int mask(BitSet tables)
    {
        int m = 0;
        // Positions must stay below 31 for the int mask, as in solve.
        for (int i = tables.nextSetBit(0); i >= 0; i = tables.nextSetBit(i + 1))
            m |= 1 << i;
        return m;
    }

    private BitSet tables(HGNode node)
    {
        BitSet tables = new BitSet(nodes.size());
        if (node != null)
            tables.set(node.position);
        return tables;
    }
}
