package unity.generic.jdbc;

import unity.util.StringFunc;

/**
 * A '?' parameter of a prepared statement and the value bound to it. The logical query tree
 * holds it as the content of a parameter node (type 145), which writes the value into the SQL.
 */
public class Parameter
{
    /**
     * Null both when bound to SQL NULL and before any bind; PreparedStatementImpl marks an unset
     * parameter by a null list entry instead.
     */
    private Object value;

    /**
     * Binds a value; a null value is SQL NULL. The literal is written from the value's own class,
     * so the java.sql.Types code is not kept.
     */
    public void setValue(Object value, int type)
    {
        this.value = value;
    }

    /**
     * Returns the value as an SQL literal: NULL, a number or boolean as it is, bytes as X'hex',
     * anything else as a quoted string.
     */
    public String toSQLString()
    {
        return StringFunc.formatSQLValue(value);
    }

    /**
     * Returns the value a parameter node holds: the bound value of a Parameter, or the content
     * itself when it is a plain value.
     */
    public static Object retrieveParameterValue(Object content)
    {
        // A node may hold a plain value rather than a Parameter; both give back the value.
        if (content instanceof Parameter)
            return ((Parameter) content).value;
        return content;
    }
}
