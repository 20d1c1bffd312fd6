package unity.query;

import java.util.BitSet;

/**
 * A node of the join hypergraph: one table of the query block. Its position, its index in the
 * graph, is the table's bit in the table sets of cost optimization. The table reference links
 * back to the node (GQTableRef.getHGNode).
 */
public class HGNode
{
    /**
     * Set by HyperGraph.insert, and 0 until then.
     */
    int position;
    /** Positions of the nodes joined to this one by simple edges. */
    BitSet neighbours;

    /**
     * Creates the node of a table in a graph of n nodes.
     */
    public HGNode(GQTableRef table, int n)
    {
        neighbours = new BitSet(n);
        // The table links to its node, so a field's table can be mapped to its bit in the graph's
        // table sets.
        table.setHGNode(this);
    }

    public int getPosition()
    {
        return position;
    }
}
