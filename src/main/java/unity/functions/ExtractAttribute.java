package unity.functions;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Reads the column at a fixed position of the input tuple.
 */
public class ExtractAttribute extends Expression
{
    private static final long serialVersionUID = 1L;
    private int index;

    public ExtractAttribute(int index)
    {
        this.index = index;
    }

    public Object evaluate(Tuple t)
    {
        return t.getObject(index);
    }

    /**
     * Names the column from the relation, or prints its position as $index without one.
     */
    public String toString(Relation relation)
    {
        if (relation != null && index < relation.getNumAttributes())
            return relation.getAttribute(index).getName();
        return "$" + index;
    }
}
