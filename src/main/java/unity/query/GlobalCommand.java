package unity.query;

import java.util.ArrayList;

import unity.generic.jdbc.Parameter;
import unity.parser.SimpleNode;

/**
 * A parsed statement, either a query (GlobalQuery) or an update command (GlobalUpdate). It keeps
 * the statement text and the '?' parameters of a prepared statement in the order they appear.
 */
public abstract class GlobalCommand
{
    protected String queryString;
    protected ArrayList<Parameter> parameters = new ArrayList<Parameter>();

    /**
     * Adds a parameter for a '?' parse node. The node gets a field reference named ?n (n counts
     * from 1) whose reference is the new Parameter, so the logical tree builder can bind to it.
     */
    public void addParameter(SimpleNode node)
    {
        Parameter p = new Parameter();
        parameters.add(p);
        // The name uses the list size after the add, so the first '?' becomes ?1 and the second
        // ?2, which matches the JDBC index that setParameter takes.
        GQFieldRef fref = new GQFieldRef(null, "?" + parameters.size(), null);
        fref.setReference(p);
        node.setReference(fref);
    }

    /**
     * Binds a value to the parameter at the given JDBC index (starting at 1).
     */
    public void setParameter(int index, Object value, int sqlType)
    {
        // The index starts at 1 as in JDBC. An index of 0, or one above the number of '?' markers,
        // throws IndexOutOfBoundsException from the list.
        parameters.get(index - 1).setValue(value, sqlType);
    }

    public void setParameterNull(int index, int sqlType)
    {
        parameters.get(index - 1).setValue(null, sqlType);
    }

    public void clearParameters()
    {
        // The parameters are kept and only their values are reset to null with type NULL, so the
        // statement can be bound again.
        for (Parameter p : parameters)
            p.setValue(null, java.sql.Types.NULL);
    }

    public String getQueryString()
    {
        return queryString;
    }

    public void setQueryString(String sql)
    {
        queryString = sql;
    }
}
