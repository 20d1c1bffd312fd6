/*
 * Represents a LIMIT/OFFSET step in the logical query plan, with the row count and optional offset
 * held as expression nodes. It renders the step as generic SQL or, through the database mapping,
 * as a dialect-specific form whose leading marker records which limit style was produced. When the
 * mapped form is a "#TOPO#" template, planning splits the step into an inner row cap pushed to the
 * source and an outer step run in UnityJDBC. At execution time both values are parsed as integers
 * and handed to a Limit operator over the single child.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseFunction;
import unity.mapping.DatabaseMapping;
import unity.operators.Limit;
import unity.operators.Operator;

public class LQLimitNode extends LQNode {
	private static final long serialVersionUID = 1;
    private LQExprNode start;
    private LQExprNode count;
    private int limitType;
    public static final int TYPE_LIMIT = 1;
    public static final int TYPE_TOP = 2;
    public static final int TYPE_OVER = 3;
    public static final int TYPE_ROWNUM = 4;

    public LQLimitNode(LQExprNode start, LQExprNode count) {
        this.type = LIMIT;
        this.start = start;
        this.count = count;
    }

    /**
     * A null count with a non-null offset yields " OFFSET n" with a leading space and no LIMIT
     * clause.
     */
    public String generateSQL() {
        StringBuffer buf = new StringBuffer(100);
         if (count != null)
            buf.append("LIMIT " + count);            
         if (start != null)
            buf.append(" OFFSET " + start);
        return buf.toString();
    }
    
    /**
     * Parameters are passed count first, then start; a missing value becomes the string "null".
     * The chosen limit style is stored in limitType as a side effect, so getLimitType is only
     * meaningful after this call.
     */
    public String generateSQL_Limit() {
		ArrayList<String> param = new ArrayList<String>(2);
		param.add("" + count);
		param.add("" + start);
		String key = getSignature();
		limitType = TYPE_LIMIT;
		String text = DatabaseMapping.convert(key, this, param, null);
		if (text != null && text.contains("#")) {
			// Each branch strips as many characters as its marker has, so the marker must sit at
			// the very start of the mapped text.
			if (text.contains("#TOP#")) {
				limitType = TYPE_TOP;
				return text.substring(5);
			} else if (text.contains("#TOPO#")) {
				limitType = TYPE_TOP;
				return text.substring(6);
			} else if (text.contains("#OVER#")) {
				limitType = TYPE_OVER;
				return text.substring(6);
			} else if (text.contains("#ROWNUM#")) {
				limitType = TYPE_ROWNUM;
				return text.substring(8);
			}
		}
		if ((text != null) && !"null".equals(text))
			return text;
		// Neither a usable mapping nor a marker: the generic LIMIT/OFFSET text plus the base
		// node's description.
		return this.toString();
	}

    public String getSignature() {
        if (start != null)
            return "#LIMIT_OFFSET#";
        else 
            return "#LIMIT#"; 
    }

    public boolean hasOffset() {
        return (start != null);
    }

    public String toString() {
        return generateSQL() + super.toString();
    }

    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
        outputRelation = new Relation(childrenOperators[0].getOutputRelation());
        int start = getIntValue(this.start);
        int count = getIntValue(this.count);
        Limit limit = new Limit(childrenOperators[0], start, count);
        return limit;
    }
                             
    /**
     * Requires the expression to print as a plain integer, otherwise Integer.parseInt throws
     * NumberFormatException; an absent expression counts as 0.
     */
    private int getIntValue(LQExprNode en) {
        if (en == null)
            return 0;
        String st = en.toString();
        return Integer.parseInt(st);
    }

	public int getStart() {
		return getIntValue(start);
	}

	public int getCount() {
		return getIntValue(count);
	}

	@Override
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(2);
		DatabaseFunction df = DatabaseMapping.getMapping(getSignature(), getDatabase(), null);
		if (df == null)
			refs.add(GQDatabaseRef.UNITYJDBC_DBREF);
		else {
			String st = df.getExprText();
			// The source can only cap rows, so it fetches count+start rows and the offset is
			// applied in UnityJDBC: start 10, count 5 pushes a limit of 15, and this node skips 10
			// and returns 5.
			if (st.contains("#TOPO#")) {
				LQLimitNode newLN = new LQLimitNode(null, LQExprNode.buildIntExprNode(getCount() + getStart()));
				newLN.addChild(this.getChild(0));
				newLN.setDatabase(this.getDatabase());
				this.removeChild(0);
				this.addChild(newLN);
				this.setDatabase(GQDatabaseRef.UNITYJDBC_DBREF);
				refs.add(newLN.getDatabase());
				refs.add(GQDatabaseRef.UNITYJDBC_DBREF);
			}
		}
        return refs;
	}

	public int getLimitType() {
		return limitType;
	}

	@Override
	public void computeCost() {
		long inputRows = getChild(0).getRows();
		cost = inputRows * 1.0;
		// Rows are estimated as the count alone, so a node without a count estimates 0 rows.
		rows = getCount();
	}
}
