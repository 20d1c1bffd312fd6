package unity.functions;

import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.StringFunc;

/**
 * A literal value. A string given in SQL single quotes is stored without them. The return type
 * is derived from the value's Java class, e.g. INTEGER for an Integer.
 */
public class ConstantValue extends Expression
{
    private static final long serialVersionUID = 1L;
    private Object value;

    public ConstantValue(Object value)
    {
        if (value instanceof String)
        {
            String s = (String) value;
            if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
                value = s.substring(1, s.length() - 1);
        }
        this.value = value;
        returnType = (value == null) ? Types.VARCHAR : Attribute.getType(value);
    }

    /**
     * @return the value, whatever the tuple (which may be null)
     */
    public Object evaluate(Tuple t)
    {
        return value;
    }

    public String toString(Relation relation)
    {
        return StringFunc.formatSQLValue(value);
    }

    /**
     * Returns the raw value as text; CAST reads its target type name this way.
     */
    public String toString()
    {
        return String.valueOf(value);
    }
}
