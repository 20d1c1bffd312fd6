package unity.query;

import java.util.ArrayList;

/**
 * Holds the root of a logical query tree.
 */
public class LQTree
{
    private LQNode root;

    public LQTree(LQNode root)
    {
        this.root = root;
    }

    public LQNode getRoot()
    {
        return root;
    }

    public void setRoot(LQNode root)
    {
        this.root = root;
    }

    /** Returns the join nodes of the tree, parents before their children. */
    public ArrayList<LQJoinNode> getJoinList()
    {
        // The walk is preorder, so an outer join appears before the joins below it.
        ArrayList<LQJoinNode> joins = new ArrayList<LQJoinNode>();
        findJoins(root, joins);
        return joins;
    }

    private static void findJoins(LQNode node, ArrayList<LQJoinNode> joins)
    {
        // A null root or child adds nothing.
        if (node == null)
            return;
        if (node instanceof LQJoinNode)
            joins.add((LQJoinNode) node);
        for (int i = 0; i < node.getNumChildren(); i++)
            findJoins(node.getChild(i), joins);
    }

    /**
     * Makes the parent link of every node in the subtree point to the node that holds it as a
     * child, as tree rewrites may leave them stale.
     */
    public static void validateTree(LQNode node)
    {
        // node must not be null; null children are skipped. Recursion depth equals tree depth.
        for (int i = 0; i < node.getNumChildren(); i++)
        {
            LQNode child = node.getChild(i);
            if (child != null)
            {
                child.setParent(node);
                validateTree(child);
            }
        }
    }

    /** Prints the tree to standard output, one node per line. */
    public void print()
    {
        printTree(root, 0);
    }

    /** Prints the subtree to standard output, each node indented by its depth. */
    public static void printTree(LQNode node, int depth)
    {
        if (node == null)
            return;
        StringBuilder buf = new StringBuilder(100);
        // Three spaces per level, e.g. depth 2 gives six spaces.
        for (int i = 0; i < depth; i++)
            buf.append("   ");
        buf.append(node);
        System.out.println(buf);
        for (int i = 0; i < node.getNumChildren(); i++)
            printTree(node.getChild(i), depth + 1);
    }
}
