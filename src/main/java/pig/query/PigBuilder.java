package pig.query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.operators.Operator;
import unity.predicates.AttrJoinPredicate;
import unity.predicates.IntJoinPredicate;
import unity.predicates.JoinPredicate;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.LQCondNode;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.query.LQTree;
import unity.query.LQTreeConstants;
import unity.util.StringFunc;

/**
 * Class used to construct a Pig Query (a set of ordinary Pig Operations) given a LQTree
 * Initialize the builder with the root node of the LQTree and call buildQuery() to 
 * parse through the tree.
 */

public class PigBuilder {
	
	private LQNode root;
	private ArrayList<PigOperation> statements;
	
	/**
	 * Initialization function for the builder.  
	 * @param root The root node of the LQTree
	 */
	public PigBuilder(LQNode root) {
		this.root = root;
	}
	
	/**
	 * Runs through the LQTree and creates a list of PigOperations - as described
	 * documentation for the PigOperation class
	 * @return A new PigQuery object encapsulating the list of statements for this query
	 * @throws SQLException
	 */
	public PigQuery buildQuery() throws SQLException {
		statements = new ArrayList<PigOperation> ();
		simplifyLQTree(root);
		LQTree.printTree(root, 0);
		buildQuery (root);
		return new PigQuery(statements);
	}
	
	/**
	 * The function used to parse through the LQNodes.  A depth first traversal
	 * is used.  Parses the deepest descendants first.
	 * @param curNode The current node in the LQTree being parsed.  This progresses
	 * 		through a depth first traversal.
	 * @throws SQLException
	 */
	private void buildQuery (LQNode curNode) throws SQLException {
		
		// Check to make sure there is a node to parse
		
		if (curNode == null)
			return;
		
		// First make sure we get all the child statements set up

		int numChildren = curNode.getNumChildren();
		for (int i = 0; i < numChildren; i++)
			buildQuery (curNode.getChild(i));
		
		// Translate this node according to its type
		
		if (curNode instanceof LQProjNode)
			processProject (curNode);
		else if (curNode instanceof LQSelNode)
			processSelect (curNode);
		else if (curNode instanceof LQExprNode)
			processTable (curNode);			// Assumed to not be part of project node (since we restructured the tree already)
		else if (curNode instanceof LQOrderByNode)
			processOrderBy (curNode);
		else if (curNode instanceof LQGroupByNode)
			processGroupBy (curNode);
		else if (curNode instanceof LQJoinNode)
			processJoin (curNode);
		else
			throw new SQLException ("Operation not supported by Pig translator: " + curNode.toString());
		
		return;
	}
	
	
	/**
	 * Project FOREACH.
	 * See PigOperation comments on global query declarations.
	 * @param curNode
	 * @throws SQLException
	 */
	private void processProject (LQNode curNode) throws SQLException {
		
		LQNode child = curNode.getChild(0);
		PigOperation childStatement = (PigOperation) child.getReference();
		Relation irel = child.getOutputRelation();
		ArrayList<LQExprNode> exprList = ((LQProjNode)curNode).getExpressions();
		
		PigOperation thisStatement  = buildForEach (curNode, childStatement.getAlias(), exprList, irel);
		statements.add (thisStatement);
	}
	
	/**
	 * Used to build a 'foreach' statement.  Sets the output relation and reference of the node.
	 * Must initialize a new GlobalQuery object.
	 * @param curNode - The LQNode to be translated
	 * @param input - A String containing the operands (table name) of this operation
	 * @param exprList - The attributes to represent the output relation
	 * @param irel - The input relation the expressions refer to
	 * @return A new PigOperation object representing the 'foreach'
	 * @throws SQLException
	 */
	private PigOperation buildForEach (LQNode curNode, String input, ArrayList<LQExprNode> exprList, Relation irel) throws SQLException {
		
		GlobalQuery outerQuery = new GlobalQuery();
		
		StringBuilder buffer = new StringBuilder ();
		// Every process method adds exactly one statement, so the alias matches the statement's
		// future index. For example, the third statement is named "S2". Table loads use the table
		// alias instead.
		String alias = "S" + statements.size();
		buffer.append (alias);
		buffer.append (" = FOREACH ");
		buffer.append (input);
		buffer.append (" GENERATE ");
		
		int numAttr = exprList.size();
		Attribute attributeList[] = new Attribute[numAttr];
		for (int i = 0; i < numAttr; i++) {
			// Builds the output attribute and the Pig text for each expression. Attributes are
			// built against a fresh GlobalQuery, while the text is built against the input
			// relation.
			attributeList[i] = exprList.get(i).buildAttribute(outerQuery);
			if (i > 0)
				buffer.append (", ");
			buffer.append (exprList.get(i).generatePig(irel));
		}
		buffer.append (";");

		Relation orel = new Relation (attributeList);
		curNode.setOutputRelation(orel);
		PigOperation statement = new PigOperation (buffer.toString(), alias, orel);
		curNode.setReference(statement);
		
		return statement;
	}
	
	
	/**
	 * Adds a return 'filter' statement to the list of statements for this build.
	 * @param curNode - The LQNode to be processed
	 */
	private void processSelect (LQNode curNode) {
		LQNode child = curNode.getChild(0);
		PigOperation childStatement = (PigOperation) child.getReference();
		Relation irel = child.getOutputRelation();

		StringBuilder buffer = new StringBuilder ();
		String alias = "S" + statements.size();
		buffer.append (alias);
		buffer.append (" = FILTER ");
		buffer.append (childStatement.getAlias());
		buffer.append (" BY ");
		buffer.append (((LQSelNode)curNode).getCondition().generatePig(irel));
		buffer.append (";");
		
		// FILTER keeps the input schema, so the child's relation is passed on unchanged. ORDER
		// below does the same.
		curNode.setOutputRelation(irel);
		PigOperation statement = new PigOperation (buffer.toString(), alias, irel);
		curNode.setReference(statement);
		
		statements.add (statement);
	}
	
	/**
	 * Adds a return 'order' statement to the list of statements for this build.
	 * @param curNode - The LQNode to be processed
	 */
	private void processOrderBy (LQNode curNode) throws SQLException {
		for (LQExprNode e : ((LQOrderByNode)curNode).getExprList())
			if (e.getType() != LQTreeConstants.IDENTIFIER)
				throw new SQLException ("Pig orders by columns only: " + e.generateSQL());
		LQNode child = curNode.getChild(0);
		PigOperation childStatement = (PigOperation) child.getReference();
		Relation irel = child.getOutputRelation();

		StringBuilder buffer = new StringBuilder ();
		String alias = "S" + statements.size();
		buffer.append (alias);
		buffer.append (" = ORDER ");
		buffer.append (childStatement.getAlias());
		buffer.append (" BY ");
		buffer.append (curNode.generatePig(irel));
		buffer.append (";");
		
		curNode.setOutputRelation(irel);
		PigOperation statement = new PigOperation (buffer.toString(), alias, irel);
		curNode.setReference(statement);
		
		statements.add (statement);
	}
	
	/**
	 * Adds a 'group by' statement to the list of return statements for this build and
	 * prepends a 'group' expression to the node's function list.
	 * @param curNode - The LQNode to be processed
	 */
	private void processGroupBy (LQNode curNode) {
		LQNode child = curNode.getChild(0);
		PigOperation childStatement = (PigOperation) child.getReference();
		Relation irel = child.getOutputRelation();
		LQGroupByNode gbNode = (LQGroupByNode)curNode;
		ArrayList<LQExprNode> funcList = gbNode.getFunctionList();
		ArrayList<LQExprNode> groupList = gbNode.getGroupList();
		
		StringBuilder buffer = new StringBuilder ();
		String alias = "S" + statements.size();
		buffer.append (alias);
		buffer.append (" = GROUP ");
		buffer.append (childStatement.getAlias());
		// A GROUP with no keys becomes GROUP ... ALL, which puts every row into a single group.
		// appendExpr is only reached when there is at least one key.
		if (groupList.size() > 0) {
			buffer.append (" BY ");
			appendExpr (buffer, groupList, irel);
			buffer.append (";");
		}
		else
			buffer.append (" ALL;");
		
		
		PigOperation statement = new PigOperation (buffer.toString(), alias, irel);
		curNode.setReference(statement);
		statements.add (statement);
		
		// Pig's GROUP output has two fields: the key, named "group", and a bag named after the
		// input alias. The output relation mirrors that layout.
		Attribute attArr[] = new Attribute[2];
		attArr[0] = new Attribute ("group", java.sql.Types.INTEGER, 0, groupList);
		// Placeholder for all values to aggregate over
		attArr[1] = new Attribute (childStatement.getAlias(), java.sql.Types.INTEGER, 0, irel);
		curNode.setOutputRelation(new Relation (attArr));
		LQExprNode expr = new LQExprNode();
		expr.setType(LQTreeConstants.STRING);
		expr.setContent ("group");
		// Puts a "group" expression first in the function list, so the group key is the first item
		// generated downstream.
		funcList.add (0, expr);
	}
	
	/**
	 * Adds the 'join' statement to the list of statements for this build.
	 * @param curNode - The LQNode to be processed
	 * @throws SQLException
	 */
	private void processJoin (LQNode curNode) throws SQLException {
		LQNode oLeft = curNode.getChild(0);
		PigOperation pLeft = (PigOperation) oLeft.getReference();
		Relation rLeft = oLeft.getOutputRelation();

		LQNode oRight = curNode.getChild(1);
		PigOperation pRight = (PigOperation) oRight.getReference();
		Relation rRight = oRight.getOutputRelation();
		
		LQJoinNode jNode = (LQJoinNode)curNode;
		
		if (jNode.isComplex())
			throw new SQLException ("Unable to translate joins that involve expressions.");
		
		// Assumed now that child statements have been initialized
		
		StringBuilder buffer = new StringBuilder ();
		String alias = "S" + statements.size();
		buffer.append (alias);
		buffer.append (" = JOIN ");
		buffer.append (pLeft.getAlias());
		buffer.append (" BY ");

		LQCondNode condition = jNode.getCondition();
		GlobalQuery query = new GlobalQuery();
		JoinPredicate joinPredicate = null;
		// A join without a condition leaves joinPredicate null and ends in the exception below. A
		// condition that is not an equi-join fails here instead.
		if (condition != null) {
			joinPredicate = condition.buildJoinPredicate(new Operator[0], jNode, query, null);
			if (joinPredicate == null)
				throw new SQLException ("Only supporting equi-joins currently.");
		}

		if (joinPredicate instanceof IntJoinPredicate) {
			IntJoinPredicate npred = (IntJoinPredicate)joinPredicate;
			// Positional references: a predicate on input columns 1 and 3 gives "S0 BY $1, S1 BY
			// $3". The join type keyword follows the left operand.
			buffer.append ("$" + npred.getAttr1Loc());
			appendJoinType (buffer, jNode);
			buffer.append (", ");
			buffer.append (pRight.getAlias());
			buffer.append (" BY ");
			buffer.append ("$" + npred.getAttr2Loc());
			buffer.append (";");
		}
		else if (joinPredicate instanceof AttrJoinPredicate) {
			AttrJoinPredicate npred = (AttrJoinPredicate)joinPredicate;
			int attrs1[] = npred.getAttr1Locs();
			int attrs2[] = npred.getAttr2Locs();
			
			appendAttr (buffer, attrs1);
			appendJoinType (buffer, jNode);
			buffer.append (", ");
			buffer.append (pRight.getAlias());
			buffer.append (" BY ");
			appendAttr (buffer, attrs2);
			buffer.append (";");
		}
		else
			throw new SQLException ("Join predicates with expressions are not currently supported.");
		
		Relation orel = new Relation (rLeft);
		
		// Pig prefixes the attribute names of a join result with the input aliases
		int numLeft = orel.getNumAttributes();
		Attribute attr = null;
		for (int i = 0; i < numLeft; i++) {
			attr = orel.getAttribute(i);
			attr.setName(pLeft.getAlias() + "::" + attr.getName());
		}
		orel.mergeRelation(rRight);
		
		for (int i = numLeft; i < orel.getNumAttributes(); i++) {
			attr = orel.getAttribute(i);
			attr.setName(pRight.getAlias() + "::" + attr.getName());
		}

		curNode.setOutputRelation(orel);
		PigOperation statement = new PigOperation (buffer.toString(), alias, orel);
		curNode.setReference(statement);
		statements.add (statement);
	}
	
	/**
	 * Append the type of join to the buffer
	 * @param buffer The StringBuilder buffer containing the current statement
	 * @param jNode The join node being translated
	 */
	private void appendJoinType (StringBuilder buffer, LQJoinNode jNode) {
		
		// Both outer flags together give FULL. No keyword is written for an inner join.
		if (jNode.isLeftOuterJoin() && jNode.isRightOuterJoin())
			buffer.append (" FULL");
		else if (jNode.isLeftOuterJoin())
			buffer.append (" LEFT");
		else if (jNode.isRightOuterJoin())
			buffer.append (" RIGHT");
	}
	
	/**
	 * Append a set of the identifiers from the location specified to the buffer.  By
	 * convention, if the length of the array is greater than 1, the list will be separated
	 * by commas and surrounded by parenthesis.
	 * @param buffer - The StringBuilder buffer containing the current statement
	 * @param locs - The array of locations to reference
	 */
	private void appendAttr (StringBuilder buffer, int locs[]) {
		
		// locs must hold at least one entry. [3] gives "$3", and [0, 2] gives "($0, $2)".
		if (locs.length > 1)
			buffer.append ("(");
		buffer.append ("$" + locs[0]);
		
		for (int i = 1; i < locs.length; i++) {
			buffer.append (", ");
			buffer.append ("$" + locs[i]);
		}
		if (locs.length > 1)
			buffer.append (")");
		
	}
	
	/**
	 * Append the String expression for each of the members in the array.  The expressions
	 * use names/identifiers from the old Relation
	 * @param buffer The StringBuilder buffer containing the current statement
	 * @param expList An array of expressions
	 * @param irel Input relation - current relation being used
	 */
	private void appendExpr (StringBuilder buffer, ArrayList<LQExprNode> expList, Relation irel) {
		{

			// expList must be non-empty. Several keys are wrapped in parentheses as a Pig tuple.
			if (expList.size() > 1)
				buffer.append ("(");
			buffer.append (expList.get(0).generatePig(irel));
			
			for (int i = 1; i < expList.size(); i++) {
				buffer.append (", ");
				buffer.append (expList.get(i).generatePig(irel));
			}
			if (expList.size() > 1)
				buffer.append (")");
			
		}
	}
	
	/**
	 * Add the statement to load a file from HDFS
	 * @param curNode - The LQNode to be processed
	 * @throws SQLException
	 */
	private void processTable (LQNode curNode) throws SQLException {
		
		StringBuilder buffer = new StringBuilder ();
		String alias = "";
		String loc = null;
		AnnotatedSourceTable table = null;
		GQTableRef tRef = null;
		
		// Table node
		if (curNode.getType() == LQTreeConstants.TABLE) {
			Object obj = curNode.getContent();
			if (obj == null || !(obj instanceof GQTableRef))
				throw new SQLException ("Invalid table node: " + curNode.toString());
			tRef = (GQTableRef)obj;
			table = ((GQTableRef)obj).getTable();
			alias = ((GQTableRef)obj).getAliasName();
			if (alias == null)
				alias = table.getTableName();
			
			// The table must carry a "location" property. It is quoted because Pig's LOAD takes
			// the path as a string literal.
			loc = (String)table.getProperty("location");
			if (loc == null)
				throw new SQLException ("No HDFS location specified for table: " + alias);
			else
				loc = StringFunc.delimitName(loc, '\'');
		}
		
		buffer.append (alias);
		buffer.append (" = LOAD ");
		buffer.append (loc);
		// The files are '|'-delimited.
		buffer.append (" USING PigStorage('|') AS (");

		Iterator<SourceField> fields = table.fieldIterator();
		int count = 0;
		// attArr is sized by the table's field count, and the loop fills it in field order. The
		// loop index also drives the comma separators.
		Attribute attArr[] = new Attribute[table.getNumFields()];
		while (fields.hasNext()) {

			if (count > 0)
				buffer.append (", ");
			
			SourceField cur = fields.next();
			int type = cur.getDataType();
			String name = cur.getColumnName();
			GQFieldRef fRef = tRef.getFieldRef(cur);
			attArr[count] = new Attribute (name, type, 0, fRef);
			
			buffer.append (cur.getColumnName());
			buffer.append (":");
			if (type == Types.INTEGER)
				buffer.append ("int");
			else if (type == Types.DOUBLE)
				buffer.append ("double");
			else if (type == Types.FLOAT)
				buffer.append ("float");
			else if (type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP) {
				// Date and time values are loaded as text but typed TIMESTAMP in the relation.
				// Every unlisted type is loaded as text and typed VARCHAR.
				buffer.append ("chararray");		// Date types are loaded as text
				attArr[count].setType(Types.TIMESTAMP);
			}
			else {
				buffer.append ("chararray");
				attArr[count].setType(Types.VARCHAR);
			}
			
			count++;
		}
		
		buffer.append (");");
		
		Relation orel = new Relation (attArr);
		curNode.setOutputRelation(orel);
		PigOperation statement = new PigOperation (buffer.toString(), alias, orel);
		curNode.setReference(statement);
		statements.add (statement);
	}
	
	
	/**
	 * Method used to simplify particular expressions within the LQTree.  Current cases include:<br/><br/>
	 * <ol><li>Select(Select(node)) - Handles consecutive select statements by exchanging the selection predicates into a 
	 * set of conjuncts</li>
	 * <li>Project(Expr(node)) - Handles Project >> Expr by exchanging parent of expr's						</li></ol>
	 * @param root The current node of the LQTree.
	 */
	private void simplifyLQTree (LQNode root) {
		
		// Rewrites happen before recursion, so the loop below walks the children of the node that
		// now occupies this position.
		LQNode curNode = root;
		
		if (curNode instanceof LQExprNode) {
			LQNode parent = curNode.getParent();
			// An Expr directly under a Project takes the Project's place in its grandparent, and
			// the Project is removed. A Project at the root stays.
			if (parent instanceof LQProjNode && parent.getParent() != null) {
				LQNode parent2 = parent.getParent();
				parent2.replaceChild(parent, curNode);
				curNode.setParent(parent2);
			}
		}
		
	
		if (curNode instanceof LQSelNode) {
			LQNode parent = curNode.getParent();
			// Two stacked selections become one: the lower node's condition becomes the AND of
			// both, and the upper node is removed.
			if (parent instanceof LQSelNode) {
			
				LQSelNode child = (LQSelNode)curNode;
				LQSelNode parentSel = (LQSelNode) parent;
				LQCondNode cond1 = child.getCondition();
				LQCondNode cond2 = parentSel.getCondition();
				
				// AND condition node
				LQCondNode newCond = new LQCondNode();
				newCond.setType(LQTreeConstants.AND);
				newCond.addChild(cond1);
				newCond.addChild(cond2);
				newCond.setContent("AND");
				child.setCondition(newCond);
				
				LQNode grand = parent.getParent();
				grand.replaceChild(parent, curNode);
				curNode.setParent(grand);
			}
		}
		for (int i = 0; i < curNode.getNumChildren(); i++)
			simplifyLQTree(curNode.getChild(i));
	}
}
