package unity.query;

import java.util.BitSet;

/**
 * An edge of the join hypergraph: the join at index join of the graph's join list, between the
 * tables of its left side and the tables of its right side (bits by HGNode position). A simple
 * edge has one table on each side. A side is marked connected when its tables are known to be
 * joined to each other without a cross product.
 */
public class HGHyperEdge
{
    BitSet left;
    BitSet right;
    int join;
    /**
     * addEdge sets both flags. findAndRemoveUnconnectedHypEdges checks a hyperedge side that is
     * left unmarked against the simple edges.
     */
    boolean leftConnected;
    boolean rightConnected;

    public HGHyperEdge(BitSet left, BitSet right, int join)
    {
        // The BitSets are stored as given, not copied. A null side marks an edge that
        // findAndRemoveUnconnectedHypEdges removes.
        this.left = left;
        this.right = right;
        this.join = join;
    }

    public void setLeftConnected()
    {
        leftConnected = true;
    }

    public void setRightConnected()
    {
        rightConnected = true;
    }
}
