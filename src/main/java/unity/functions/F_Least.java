/*
 * Evaluates a list of argument expressions against one tuple and returns the value that wins each
 * pairwise test by comparePredicate, scanning left to right. The return type is fixed once in the
 * constructor from the argument types, and toString rebuilds a LEAST(...) call from the arguments.
 */
package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.Less;

public class F_Least  extends Expression
{
	private static final long serialVersionUID = 1L;
	private ArrayList<Expression> values;
	private Less comparePredicate;
	
	public F_Least(ArrayList<Expression> values)
	{
		this.values=values;
		setReturnType();
		comparePredicate=new Less();
	}

	public Object evaluate(Tuple t) throws SQLException {
		if (values==null || values.size()==0) return null;
		Expression v=values.get(0);
		if (v==null) return null;
		Object smallest=v.evaluate(t); 
		for (int i=1;i<values.size();i++){
			v=values.get(i);
			if (v==null) return null;
			Object val=values.get(i).evaluate(t);
			// A later value replaces smallest only when the predicate holds for (val, smallest),
			// so with 5, 2, 7 the pick moves to 2 if the test holds for (2, 5) and stays there if
			// it fails for (7, 2).
			if (comparePredicate.evaluate(val, smallest)){
				smallest=val;
			}
		}
		return smallest;
	}

	public String toString(Relation relation) {
		StringBuffer buf=new StringBuffer(100);
		buf.append("LEAST(");
		if (values!=null && values.size()!=0){
			Object v=values.get(0);
			if (v==null)
				buf.append("null");
			else
				buf.append(v);
			for (int i=1;i<values.size();i++){
				buf.append(", ");
				v=values.get(i);
				if (v==null)
					buf.append("null");
				else
					buf.append(v);
			}
		}
		buf.append(")");
		return buf.toString();
	}
	
	public void setReturnType() {
		Object v=values.get(0);
		if (v!=null)
			returnType=values.get(0).getReturnType();
		// Any later argument whose type differs from the first switches the result to VARCHAR, so
		// INTEGER, INTEGER, DOUBLE yields VARCHAR.
		for (int i=1;i<values.size();i++){
			if (returnType!=values.get(i).getReturnType()){
				returnType=java.sql.Types.VARCHAR;
				break;
			}
		}
	}
}
