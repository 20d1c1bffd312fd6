package unity.functions;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Base of every expression the engine evaluates: column references, constants, operators and
 * functions. An expression computes one value per input tuple; its result type is a
 * java.sql.Types code chosen when it is built.
 */
public abstract class Expression implements Serializable
{
    private static final long serialVersionUID = 1L;
    protected int returnType;
    protected ArrayList<Expression> children;
    protected Expression parent;

    /**
     * Evaluates the expression for one row.
     *
     * @param t the input tuple; may be null or empty for constant expressions
     * @return the value as a plain Java object, or null for SQL NULL
     */
    public abstract Object evaluate(Tuple t) throws SQLException;

    public int getReturnType()
    {
        return returnType;
    }

    public void setReturnType(int type)
    {
        returnType = type;
    }

    public Expression getParent()
    {
        return parent;
    }

    public void setParent(Expression e)
    {
        parent = e;
    }

    /**
     * Returns SQL-like text for the expression, naming input columns from the relation (which may
     * be null). By default the class name without its prefix, followed by the children.
     */
    public String toString(Relation relation)
    {
        StringBuilder buf = new StringBuilder(getClass().getSimpleName().replaceFirst("^[AFDT]_", "").toUpperCase());
        buf.append('(');
        if (children != null)
        {
            for (int i = 0; i < children.size(); i++)
            {
                if (i > 0)
                    buf.append(", ");
                buf.append(children.get(i).toString(relation));
            }
        }
        return buf.append(')').toString();
    }

    public String toString()
    {
        return toString(null);
    }
}
