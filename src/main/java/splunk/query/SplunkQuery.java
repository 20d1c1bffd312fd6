package splunk.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import splunk.conn.ServerConnection;

import unity.generic.query.WebQuery;
import unity.operators.Operator;
import unity.query.GQFieldRef;
import unity.query.GlobalQuery;
import unity.query.LQExprNode;
import unity.query.LQTreeConstants;
import unity.util.StringFunc;

public class SplunkQuery extends WebQuery {

	public SplunkQuery(String url) {
		super(url);
	}
	
	public Operator run(ServerConnection conn) throws SQLException {
		// The name property may be wrapped in double quotes; they are stripped before the table
		// name goes to getRecords.
		String tbl = StringFunc.undelimitName(relation.getProperty("name"), '\"');
		Operator op = conn.getRecords(url, tbl, parameters, tableRelation, prop, this);
		// Projection is skipped for SELECT *, for an empty attribute list, or when the first
		// attribute is the No_Search_Results_Returned placeholder.
		if (proj != null && !proj.isSelectAll() && tableRelation.getNumAttributes() != 0
				&& !tableRelation.getAttribute(0).getName().equals("No_Search_Results_Returned")) {
			// The child must see the fetched columns before buildOperator runs, so the projection
			// is built over what the server returned.
			proj.getChild(0).setOutputRelation(op.getOutputRelation());

			// Link each projected field, by alias or by column name, to its attribute in the relation
			String name;
			int index;
			ArrayList<LQExprNode> expressions = proj.getExpressions();
			for (Iterator exps = expressions.iterator(); exps.hasNext();) {
				LQExprNode field = (LQExprNode) exps.next();

				// Only AS_IDENTIFIER nodes are linked; expressions of any other type pass through
				// unchanged.
				if (field.getType() == LQTreeConstants.AS_IDENTIFIER) {
					name = field.getChild(1).getContent().toString();
					index = relation.getAttributeIndexByName(name);
					if (index >= 0) relation.getAttribute(index).setReference(field.getChild(0).getContent());
					else {
						field = (LQExprNode) field.getChild(0);
						if (field.getType() == LQTreeConstants.IDENTIFIER) {
							GQFieldRef fref = (GQFieldRef) field.getContent();
							name = fref.getField().getColumnName();
							index = relation.getAttributeIndexByName(name);
							if (index >= 0) relation.getAttribute(index).setReference(fref);
						}
					}
					// A missing name fails only when the inner node is an IDENTIFIER; otherwise the
					// node is left unlinked and the loop goes on.
					if (index >= 0 || field.getType() != LQTreeConstants.IDENTIFIER) continue;
					throw new SQLException("ERROR: Unable to find field when building projection: " + field.toString());
				}
			}

			op = proj.buildOperator(new Operator[] { op }, new GlobalQuery(), null);
			// Afterwards getRelation reports the projected columns, not the raw fetched ones.
			setRelation(proj.getOutputRelation());
		}
		return op;
	}
}
