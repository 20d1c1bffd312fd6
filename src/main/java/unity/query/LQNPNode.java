/*
 * Wraps query text that is passed to one database unparsed, exposing its result as a fixed number
 * of columns. Column names are generated from the database name and position and each is typed as
 * VARCHAR of length 10, because the real result shape is not known here. No operator is built for
 * it.
 */
package unity.query;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.operators.Operator;

public class LQNPNode extends LQNode {
	private static final long serialVersionUID = 1;
    private String databaseName;
    private String text;
    private int numAttributes;

    public LQNPNode(String dbName, String txt, int num, GQDatabaseRef dbref) {
        type = NONPARSE;
        this.databaseName = dbName;
        this.text = txt;
        numAttributes = num;
        reference = dbref;
        database = dbref;
        // build temporary output relation with generated attribute names
        Attribute[] attrs = new Attribute[num];
        for (int i = 0; i < numAttributes; i++) {
        	// For a database named "db" and three columns this gives db_0, db_1 and db_2.
        	String attrName = dbName + '_' + i;
        	// create field ref for the generated attribute
        	GQFieldRef gqfref = new GQFieldRef(null, attrName, null);
        	attrs[i] = new Attribute(attrName, Types.VARCHAR, 10, gqfref);
        }
        outputRelation = new Relation(attrs);
    }

    public String generateSQL() {
        // Collapses doubled single quotes, turning the escaped form '' back into a single quote.
        return text.replaceAll("''", "'");
    }

    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
		return null;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder(50);
        buf.append("NP(");
        buf.append(databaseName);
        buf.append(", ");
        buf.append(text);
        buf.append(')');
        return buf.toString();
    }

	public void computeCost() {
		// Requires a first child; the row estimate passes its count through unchanged.
		long inputRows = getChild(0).getRows();
		cost = inputRows * 1.0;
		rows = inputRows * 1;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getText() {
		return text;
	}

	public int getNumAttributes() {
		return numAttributes;
	}

}
