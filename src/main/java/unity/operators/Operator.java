package unity.operators;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LQNode;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * Base class of the execution operators (iterator model).
 * <p>
 * A client calls init() once, then next(Tuple) until it returns false, and close() at the end.
 * next fills the tuple the caller passes in, normally with a new value array per row.
 * The explain and cost getters return the values of the logical query node the operator was
 * built from; an operator without a node reports 0.
 */
public abstract class Operator implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Memory in bytes an operator may use for its buffers when it is given no other size. */
    public static final long MEMORY_SIZE_IN_BYTES = 1000000L;

    /** Input operators (children), left to right. */
    protected Operator[] input;
    /** Schema of the tuples this operator produces. */
    protected Relation outputRelation;
    /** Logical query node this operator was built from (may be null). */
    protected LQNode queryNode;
    /** Subquery this operator belongs to (null for the outer query). */
    protected SubQuery subquery;
    /** Memory in bytes this operator may use. */
    protected long memorySize;
    /** Number of rows produced so far. */
    protected long rowsOut;
    /** Number of bytes written to and read from temporary files. */
    protected long ioBytes;

    public Operator()
    {
    }

    /**
     * @param inputs the child operators
     * @param memorySize memory in bytes this operator may use
     */
    public Operator(Operator[] inputs, long memorySize)
    {
        input = inputs;
        // Pass-through operators pass 0 because they buffer nothing.
        this.memorySize = memorySize;
    }

    /**
     * Prepares the operator for execution. The default initializes the children.
     */
    public void init() throws SQLException
    {
        // Leaf operators built with the no-argument constructor have no input array.
        if (input != null)
            for (int i = 0; i < input.length; i++)
                input[i].init();
    }

    /**
     * Puts the next row into t.
     * @return false when there are no more rows
     */
    public abstract boolean next(Tuple t) throws SQLException;

    /**
     * Releases the resources of this operator. The default closes the children.
     */
    public void close() throws SQLException
    {
        if (input != null)
            for (int i = 0; i < input.length; i++)
                input[i].close();
    }

    public Relation getOutputRelation()
    {
        return outputRelation;
    }

    public void setOutputRelation(Relation r)
    {
        outputRelation = r;
    }

    public LQNode getQueryNode()
    {
        return queryNode;
    }

    public void setQueryNode(LQNode n)
    {
        queryNode = n;
    }

    public void setSubquery(SubQuery sq)
    {
        subquery = sq;
    }

    public void incrementRowsOut()
    {
        rowsOut++;
    }

    public void incrementIOBytes(long n)
    {
        ioBytes += n;
    }

    public long getIOBytes()
    {
        return ioBytes;
    }

    /**
     * Returns the name of the operator shown by EXPLAIN, by default the class name in capitals.
     */
    public String getName()
    {
        // Example: Projection gives "PROJECTION".
        return getClass().getSimpleName().toUpperCase();
    }

    /**
     * Returns a one-line description, by default that of the query node.
     */
    public String getDescription()
    {
        // Without a node the description is toString, which by default is getName.
        if (queryNode == null)
            return toString();
        return queryNode.toString();
    }

    /**
     * Returns the name of the database the operator works on ("" if unknown).
     */
    public String getSource()
    {
        // Returns "" both when there is no node and when the node has no database.
        if (queryNode == null || queryNode.getDatabase() == null)
            return "";
        return queryNode.getDatabase().getName();
    }

    public long getRows()
    {
        return queryNode == null ? 0 : queryNode.getRows();
    }

    public int getRowSize()
    {
        return queryNode == null ? 0 : queryNode.tupleSize();
    }

    public double getIO()
    {
        return queryNode == null ? 0 : queryNode.getIO();
    }

    public double getCost()
    {
        return queryNode == null ? 0 : queryNode.getCost();
    }

    public int numChildren()
    {
        return input == null ? 0 : input.length;
    }

    public Operator getChild(int i)
    {
        // Only valid for i below numChildren(). A leaf has no input array.
        return input[i];
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Prints the operator tree below op, one operator per line, indented by depth.
     */
    public static void printTree(Operator op, int depth)
    {
        // Indents three spaces per level, e.g. six spaces at depth 2. Children are printed one
        // level deeper.
        System.out.println(StringFunc.spaces(depth * 3) + op.toString());
        for (int i = 0; i < op.numChildren(); i++)
            printTree(op.getChild(i), depth + 1);
    }
}
