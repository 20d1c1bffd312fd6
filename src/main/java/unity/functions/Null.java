/*
 * Ignores both the tuple and the relation, so it evaluates and prints identically for every row.
 */
package unity.functions;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * The SQL NULL literal.
 */
public class Null extends Expression
{
    private static final long serialVersionUID = 1L;

    public Object evaluate(Tuple t)
    {
        return null;
    }

    public String toString(Relation relation)
    {
        return "NULL";
    }
}
