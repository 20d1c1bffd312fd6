package unity.operators;

import java.util.ArrayList;

import unity.jdbc.UnityStatement;
import unity.query.LQNode;
import unity.query.LQTreeConstants;

/**
 * Distributes the memory a query may use over the logical query nodes that buffer rows
 * (sort, group by, set operations, duplicate elimination and joins) and are executed here,
 * i.e. not inside a local query. The budget is a quarter of the heap the JVM may use,
 * split evenly; each node reads its share with LQNode.getMemorySize().
 */
public class MemoryManager
{
    /**
     * @param root root of the logical query tree
     * @param localQueryRootNodes roots of the subtrees executed by the source databases
     * @param statement the statement executing the query
     */
    public static void allocateQueryMemory(LQNode root, ArrayList<LQNode> localQueryRootNodes,
                                           UnityStatement statement)
    {
        ArrayList<LQNode> nodes = new ArrayList<LQNode>();
        findNodes(root, localQueryRootNodes, nodes);
        // With no buffering node there is nothing to share, and returning here also keeps the
        // division below from dividing by zero.
        if (nodes.isEmpty())
            return;
        // Integer division, so shares round down. Example: a 1 GB maximum heap and 4 buffering
        // nodes give 256 MB / 4 = 64 MB each. If the heap has no limit, maxMemory returns
        // Long.MAX_VALUE.
        long share = Runtime.getRuntime().maxMemory() / 4 / nodes.size();
        for (int i = 0; i < nodes.size(); i++)
            nodes.get(i).setMemorySize(share);
    }

    /**
     * Adds to nodes the nodes below node (inclusive) that buffer rows, down to the local queries.
     */
    private static void findNodes(LQNode node, ArrayList<LQNode> localQueryRootNodes, ArrayList<LQNode> nodes)
    {
        // Local query roots and all nodes below them run in the source database, so the search
        // stops there.
        if (node == null || localQueryRootNodes.contains(node))
            return;
        switch (node.getType())
        {
            case LQTreeConstants.ORDERBY:
            case LQTreeConstants.GROUPBY:
            case LQTreeConstants.UNION:
            case LQTreeConstants.INTERSECTION:
            case LQTreeConstants.DIFFERENCE:
            case LQTreeConstants.DUPLICATE_ELIMINATION:
            case LQTreeConstants.JOIN:
                // The cases fall through to this add. A node is added before its children, so the
                // list is in preorder.
                nodes.add(node);
        }
        for (int i = 0; i < node.getNumChildren(); i++)
            findNodes(node.getChild(i), localQueryRootNodes, nodes);
    }
}
