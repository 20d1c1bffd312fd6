package unity.predicates;

import java.io.Serializable;

/**
 * Tests whether one value is greater than another, comparing as Comparison does.
 * A null operand gives false.
 */
public class Greater implements Serializable
{
    private static final long serialVersionUID = 1L;

    public boolean evaluate(Object a, Object b)
    {
        // Unlike Comparison.test, a null operand gives false rather than unknown.
        return a != null && b != null && Comparison.compareValues(a, b) > 0;
    }
}
