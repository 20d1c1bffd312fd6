/*
 * Implements GREATEST over a list of expressions. evaluate walks the list once, keeping the
 * current largest value and replacing it when the Greater predicate says a later value is larger.
 * The result type is the type shared by all the expressions, or VARCHAR when they differ.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.Greater;

/**
 * Gets the largest value in a list.
 * 
 */
public class F_Greatest extends Expression
{
	private static final long serialVersionUID = 1L;
        private ArrayList<Expression> values;
        private Greater comparePredicate;

	public F_Greatest(ArrayList<Expression> values)
	{
		this.values = values;
		setReturnType();
        comparePredicate = new Greater();
	}

	public Object evaluate(Tuple t) throws SQLException
	{
        // A null or empty list gives null, and a null entry anywhere in the list also ends
        // evaluation with null.
        if(values != null && values.size() != 0)
        {
            Expression v = values.get(0);
            if(v == null)
                return null;
            Object largest = v.evaluate(t);
            
            for(int i=1; i<values.size(); i++)
            {
                v = values.get(i);
                if(v == null)
                    return null;
                Object val = values.get(i).evaluate(t);
                // Only a strictly greater value replaces the current one, so among equal values
                // the earliest is kept. For example, the values 3, 7, 5 return 7.
                if(comparePredicate.evaluate(val, largest))
                    largest = val;
            }
            return largest;
        }
        else
            return null;
    }

	public String toString(Relation relation)
	{
        StringBuffer buf = new StringBuffer(100);
        buf.append("GREATEST(");
        Object v;
        // Each entry is appended through its own no-argument toString, not rendered against the
        // relation.
        if(values != null && values.size() != 0)
        {
            v = values.get(0);
            if(v == null)
                buf.append("null");
            else
                buf.append(v);
            for(int i=1; i<values.size(); i++)
            {
                buf.append(", ");
                v = values.get(i);
                if(v == null)
                    buf.append("null");
                else
                    buf.append(v);
            }
        }
        buf.append(")");
        return buf.toString();
	}  
        
    public void setReturnType()
    {
        // Starts from the first expression's type, and any mismatch switches the result to
        // VARCHAR, so INTEGER and DOUBLE inputs give VARCHAR. Assumes a non-empty list, since
        // get(0) is not guarded.
        Object v = values.get(0);
        if(v != null)
            returnType = values.get(0).getReturnType();
        for (int i = 1; i < values.size(); i++)
        {
            if (returnType != values.get(i).getReturnType())
            {
                returnType = Types.VARCHAR;
                break;
            }
        }
    }
}
