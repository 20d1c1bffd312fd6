package unity.parser;

import static unity.query.LQTreeConstants.*;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.MappingRule;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.annotation.SourceView;
import unity.engine.Attribute;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.mapping.GlobalFunction;
import unity.query.GQDatabaseRef;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.LQCondNode;
import unity.query.LQCreateIndexNode;
import unity.query.LQCreateViewNode;
import unity.query.LQDeleteNode;
import unity.query.LQDropIndexNode;
import unity.query.LQDropNode;
import unity.query.LQExceptNode;
import unity.query.LQExprNode;
import unity.query.LQInsertNode;
import unity.query.LQIntersectNode;
import unity.query.LQLimitNode;
import unity.query.LQNPNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQTree;
import unity.query.LQUnionNode;
import unity.query.LQUpdateNode;
import unity.query.LQUpsertNode;
import unity.query.Optimizer;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * The task of this class is to build a parse tree, and validate that tree against the schema.
 */
public class PTreeBuilderValidater
{
	/**
	 * The root node of the parse tree (short: ptree) after the query has been parsed.
	 */
	private ASTStart parseTreeRoot;
	
	/**
	 * A reference to the global schema.
	 */
	private GlobalSchema gs;
	
	/**
	 * Boolean indicating that we are parsing a subquery (it is used along with the outer block to check for
	 * correctness).
	 */
	private boolean processAsSubquery = false;
	
	/**
	 * Boolean indicating that we want to do schema validation, or not.
	 */
	private boolean schemaValidation = true;
	
	/**
	 * Selected database for the query processing (if schema validation is disabled).
	 */
	private AnnotatedSourceDatabase database;
	
	/**
	 * Constructor.
	 */
	public PTreeBuilderValidater(GlobalSchema s, boolean schemaValidation)
	{
		gs = s;
		this.schemaValidation = schemaValidation;
	}
	
	/**
	 * Constructor with a preselected database.
	 */
	public PTreeBuilderValidater(GlobalSchema s, boolean schemaValidation, AnnotatedSourceDatabase db)
	{
		gs = s;
		this.schemaValidation = schemaValidation;
		database = db;
	}
	
	/**
	 * Indicates to the validater that we are parsing a subquery.
	 */
	public void setProcessAsSubquery(boolean processAsSubquery)
	{
		this.processAsSubquery = processAsSubquery;
	}
	
	/**
	 * Performs parsing given an SQL query.
	 * 
	 * @param sql The SQL query to parse.
	 * @throws SQLException
	 */
	public SimpleNode buildPTree(String sql) throws SQLException
	{
		try
		{
			StringReader reader = new StringReader(sql);
			uql textParser = new uql(reader);
			textParser.parseString();
			parseTreeRoot = textParser.gettree();
			return parseTreeRoot;
		}
		catch (Exception e)
		{
			// Every parser failure, including token manager errors, which are not Exceptions, is
			// reported as an SQLException that includes the query text.
			throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError") + e + " Input query: " + sql);
		}
		catch (TokenMgrError e)
		{
			throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ParseError") + e + " Input query: " + sql);
		}
	}
	
	/**
	 * Builds global update statements (not select).
	 */
	public GlobalUpdate validateUpdate(SimpleNode root) throws SQLException
	{
		GlobalUpdate gu = new GlobalUpdate();
		// The statement node is the first child of the parse root, and parameters are collected
		// from the whole statement before it is dispatched.
		SimpleNode mainNode = (SimpleNode)root.jjtGetChild(0);
		
		handleParameters(gu, mainNode);
		
		if (mainNode instanceof ASTInsert)
			processInsert(mainNode, gu);
		else if (mainNode instanceof ASTUpdate)
			processUpdate(mainNode, gu);
		else if (mainNode instanceof ASTDelete)
			processDelete(mainNode, gu);
		else if (mainNode instanceof ASTUpsert)
			processUpsert(mainNode, gu);
		else if (mainNode instanceof ASTCreate)
			processCreate(mainNode, gu);
		else if (mainNode instanceof ASTDrop)
			processDrop(mainNode, gu);
		else
			throw new SQLException("Invalid SQL statement entered.");

		// Recompute the database of the plan's root node
		if(gu.getPlan() != null)
			gu.getPlan().getLogicalQueryTree().getRoot().setDatabase(null, false);

		return gu;
	}
	
	
	/**
	 * Processes the DELETE statement.
	 * 
	 * @param mainNode
	 * @param gu
	 * @throws SQLException
	 */
	private void processDelete(SimpleNode mainNode, GlobalUpdate gu) throws SQLException
	{
		LQDeleteNode delNode = new LQDeleteNode();
		GQTableRef tref;
		SubQuery sq = new SubQuery();
		SimpleNode fromNode = (SimpleNode) mainNode.jjtGetChild(0);
		processTableReferences(fromNode, sq, MappingRule.Operation.DELETE);
		
		// DELETE accepts exactly one target table; joins or comma lists are rejected.
		if(sq.getNumTableRef() > 1)
			throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorOnlyOneFromTable"));

		tref = sq.getFirstTableRef();
		addAllFieldsForTables(sq.getTableRefs(), sq);

		ValidateFields(mainNode, sq);

		if (mainNode.jjtGetNumChildren() > 1)
		{
			SimpleNode whereNode = (SimpleNode)mainNode.jjtGetChild(1);
			LQTreeBuilder treeBuilder = new LQTreeBuilder(sq, gs);
			LQCondNode condNode = treeBuilder.buildConditionNode((SimpleNode)whereNode.jjtGetChild(0), DELETE, null, sq.getFieldRefs());
			delNode.setCondition(condNode);
			GQDatabaseRef ref = condNode.setDatabase(null, false);
		
			// The WHERE clause is searched for subqueries when the condition needs the virtual
			// database or runs on a database other than the target table's.
			if(ref == GQDatabaseRef.UNITYJDBC_DBREF || ref != tref.getParentDB())
				handleWhereSubquery(condNode, delNode, gu, tref.getParentDB()); // let's handle subquery in WHERE clause
		}
		
		tref = sq.getFirstTableRef();
		delNode.setSourceTable(tref);
		sq.setLogicalQueryTree(new LQTree(delNode));
		gu.setPlan(sq);
		gu.setDatabase (tref.getParentDB().getDatabase());
		gu.setType(DELETE);

	}
	
	/**
	 * HandleWhereSubquery traverses the logical update tree, and looks if there is a subquery somewhere. If there is,
	 * and that subquery does not belong to the same DB as the operation, we create a global subquery for it.
	 * 
	 * Also, ALL and ANY operators are not allowed on subqueries here.
	 * @param node
	 * @throws SQLException 
	 */
	private void handleWhereSubquery(LQNode node, LQNode updnode, GlobalUpdate gu, GQDatabaseRef opDB) throws SQLException
	{
		// Type 17 is a subquery node, handled here. A subquery without a database, or on another
		// database than the operation's, is promoted to a global subquery that runs on its own.
		if(node.getType() == SUBQUERY)
		{
			SubQuery nsq = (SubQuery)node.getContent();
			if(nsq.getFirstDatabaseRef() == null 
					|| nsq.getFirstDatabaseRef().getDatabase() != opDB.getDatabase())
			{
				GlobalQuery gq = new GlobalQuery();
				gq.addSubQuery(nsq);
				nsq.setGlobalQuery(gq);
				gq.setLogicalQueryTree(nsq.getLogicalQueryTree());
				gu.setHasGlobalSubQuery(true);
				gu.addSubQuery(gq);
			}
		}
		else if(node.getType() == COMPARISON_OP) 
		{
			// Type 114 content containing ANY or ALL is rejected in this context.
			String content = node.getContent().toString();
			if(content.contains("ANY") || content.contains("ALL"))
				throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorDeleteSubquery"));
		}
			
		for(int i = 0; i < node.getNumChildren(); i++)
			handleWhereSubquery(node.getChild(i), updnode, gu, opDB);
	}
	
	/**
	 * Processes the INSERT statement.
	 * 
	 * @param mainNode The parse tree with nodes describing the entire INSERT statement.
	 * @param gu The global update structure that is being constructed (signifies that an update operation
	 * 		is being executed).
	 * @throws SQLException
	 */
	private void processInsert(SimpleNode mainNode, GlobalUpdate gu) throws SQLException
	{
		LQInsertNode insNode = new LQInsertNode();
		SubQuery sq = new SubQuery();
		SimpleNode intoNode = (SimpleNode) mainNode.jjtGetChild(0);
		processTableReferences(intoNode, sq, MappingRule.Operation.INSERT);

		int numFields = 0;
		SimpleNode nextNode = (SimpleNode)mainNode.jjtGetChild(1);
		if (nextNode instanceof ASTInsertFields)
		{
			for (int j=0; j<nextNode.jjtGetNumChildren(); j++)
			{
				SimpleNode curNode = (SimpleNode)nextNode.jjtGetChild(j);
				String nodeText = curNode.toString();
				
				if (nodeText.startsWith("Identifier: "))
				{
					// 12 is the length of the "Identifier: " prefix removed from the node text.
					GQFieldRef gqfref = validateField(nodeText.substring(12, nodeText.length()), sq, null, curNode);
					insNode.addField(gqfref);
					numFields++;
				}
			}
			
			nextNode = (SimpleNode)mainNode.jjtGetChild(2);
		}

		// With no column list, all schema columns are used, but only with validation on; without
		// it, the value count is not checked.
		if (numFields == 0 && schemaValidation) 
		{
			// if there are no fields specified, we can use the schema to get the list of fields.
			addAllFieldsForTables(sq.getTableRefs(), sq);
			insNode.addFields(sq.getFirstTableRef(), sq.getFieldRefs());
			numFields = sq.getNumFieldRef();
		}

		insNode.setSourceTable(sq.getFirstTableRef());

		// Add the insert node to the query.
		sq.setLogicalQueryTree(new LQTree(insNode));
		gu.setPlan(sq);
		gu.setDatabase((AnnotatedSourceDatabase) insNode.getSourceTable().getTable().getParentDatabase());
		gu.setType(INSERT);

		if (nextNode instanceof ASTValues)
		{
			LQTreeBuilder treeBuilder = new LQTreeBuilder(sq, gs);
			addValues(nextNode, insNode, treeBuilder, numFields, sq, gu);
		}
		else
		{
			// Add nested query to the INSERT node.
			PTreeBuilderValidater ptbv = new PTreeBuilderValidater(gs, schemaValidation);
			// INSERT ... SELECT is built by a separate validater instance, so the nested query's
			// references are not mixed into the insert's subquery.
			GlobalQuery gq = ptbv.buildLQTree(nextNode, false);
			insNode.setNestedQuery(gq);
			
			gu.addSubQuery(gq);
			gu.checkGlobalQuery();
		}
	}
	
	/**
	 * Add values to the insert node.
	 * 
	 * @param currNode The current node where we need add values to.
	 * @param insNode The current insert node.
	 * @param treeBuilder The logical tree builder.
	 * @param numFields The number of fields provided.
	 * @param sq The current subquery.
	 * @param gu The global update operation (that is being processed).
	 * 
	 * @throws SQLException
	 */
	public void addValues(SimpleNode currNode, LQInsertNode insNode, LQTreeBuilder treeBuilder, int numFields, SubQuery sq, 
		GlobalUpdate gu) throws SQLException
	{
		int numValues = 0;
		for (int j=0; j<currNode.jjtGetNumChildren(); j++)
		{
			SimpleNode curNode = (SimpleNode)currNode.jjtGetChild(j);
			if (curNode instanceof ASTRowValues)
			{
				// The values are counted before any nested row, so a list that mixes rows and
				// plain values must match numFields at each row boundary.
				if (numFields != numValues && schemaValidation)
					throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch"));
				insNode.addRow();
				addValues(curNode, insNode, treeBuilder, numFields, sq, gu);
				// A multi-row VALUES list switches the statement type to 26 and marks the update
				// as having a global subquery.
				gu.setType(MULTI_INSERT);
				gu.setHasGlobalSubQuery(true);
			}
			else
			{
				LQExprNode en = treeBuilder.BuildExpressionNode(INSERT, curNode, null, sq.getFieldRefs());
				insNode.addValue(en);
				numValues++;
			}
		}

		if(numFields != numValues && schemaValidation)
			throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch"));
	}

	/**
	 * Processes the UPSERT statement.
	 * 
	 * @param mainNode The parse tree with nodes describing the entire UPSERT statement.
	 * @param gu The global update structure that is being constructed (signifies that an update operation
	 * 		is being executed).
	 * @throws SQLException
	 */
	private void processUpsert(SimpleNode mainNode, GlobalUpdate gu) throws SQLException
	{
		LQUpsertNode upsNode = new LQUpsertNode();
		SubQuery sq = new SubQuery();
		SimpleNode intoNode = (SimpleNode) mainNode.jjtGetChild(0);
		// UPSERT resolves its tables with the UPDATE mapping operation.
		processTableReferences(intoNode, sq, MappingRule.Operation.UPDATE);
		
		int numFields = 0;
		int numValues = 0;
		SimpleNode nextNode = (SimpleNode)mainNode.jjtGetChild(1);
		if (nextNode instanceof ASTInsertFields)
		{
			for (int j=0; j<nextNode.jjtGetNumChildren(); j++)
			{
				SimpleNode curNode = (SimpleNode)nextNode.jjtGetChild(j);
				String nodeText = curNode.toString();
				if (nodeText.startsWith("Identifier: "))
				{
					GQFieldRef gqfref = validateField(nodeText.substring(12, nodeText.length()), sq, null, curNode);
					upsNode.addField(gqfref);
					numFields++;
				}
			}
			
			nextNode = (SimpleNode)mainNode.jjtGetChild(2);
		}
	    
		// Unlike INSERT, UPSERT fills in the schema column list even when validation is off.
		if(numFields == 0)
		{
		    // if there are no fields specified, we can use the schema to get the list of fields.
		    addAllFieldsForTables(sq.getTableRefs(), sq);
		    upsNode.addFields(sq.getFirstTableRef(), sq.getFieldRefs());
		    numFields = sq.getNumFieldRef();
		}
		
		if (nextNode instanceof ASTValues)
		{
			LQTreeBuilder treeBuilder = new LQTreeBuilder(sq, gs);
			for (int j=0; j<nextNode.jjtGetNumChildren(); j++)
			{
				SimpleNode curNode = (SimpleNode)nextNode.jjtGetChild(j);
			
				LQExprNode en = treeBuilder.BuildExpressionNode(INSERT, curNode, null, sq.getFieldRefs());
				upsNode.addValue(en);
				numValues++;
			}
			
			if(numFields != numValues && schemaValidation)
				throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch"));
		}
		
		upsNode.setSourceTable(sq.getFirstTableRef());
		
		// Add the upsert node to the query.
		sq.setLogicalQueryTree(new LQTree(upsNode));
		gu.setPlan(sq);
		gu.setDatabase((AnnotatedSourceDatabase) upsNode.getSourceTable().getTable().getParentDatabase());
		gu.setType(UPSERT);
	}
	
	/**
	 * Processes the UPDATE statement.
	 * 
	 * @param mainNode The parse tree with nodes describing the entire UPDATE statement.
	 * @param gu The global update structure that is being constructed (signifies that an update operation
	 * 		is being executed).
	 * @throws SQLException
	 */
	private void processUpdate(SimpleNode mainNode, GlobalUpdate gu) throws SQLException
	{
		LQUpdateNode updNode = new LQUpdateNode();
		SubQuery sq = new SubQuery();
		GQTableRef tref;
		SimpleNode tableNode = (SimpleNode)mainNode.jjtGetChild(0);
		processTableReferences(tableNode, sq, MappingRule.Operation.UPDATE);
		
		if (sq.getNumTableRef() > 1)
			throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorOnlyOneFromTable"));
		
		tref = sq.getFirstTableRef();
		LQTreeBuilder treeBuilder = new LQTreeBuilder(sq, gs);
		boolean didFields = false;

		// Children after index 1 are an optional FROM followed by WHERE. The fields are validated
		// when WHERE is reached, so that the tables from FROM are visible.
		if (mainNode.jjtGetNumChildren() > 2)
		{
			for (int i=2; i<mainNode.jjtGetNumChildren(); i++)
			{
				SimpleNode n = (SimpleNode)mainNode.jjtGetChild(i);
				if (n instanceof ASTFrom)
				{
					processTableReferences(n, sq, MappingRule.Operation.UPDATE);
					// An UPDATE with a FROM that spans several databases becomes a multi-table
					// update, which is staged below as a separate global query.
					if(sq.getNumDBRef() > 1) // multiple databases in update with FROM statement
					{
						gu.setHasGlobalSubQuery(true);
						updNode.setMultiTable(true);
					}
				}
				else
				{
    				addAllFieldsForTables(sq.getTableRefs(), sq);
    				// Set the field references from the entire select node
    				ValidateFields(mainNode, sq);
    				didFields = true;
    				
    				// add WHERE clause
    				SimpleNode whereNode = n;
    				LQCondNode condNode = treeBuilder.buildConditionNode(
    					(SimpleNode)whereNode.jjtGetChild(0), UPDATE, null, sq.getFieldRefs());
    
    				updNode.setCondition(condNode);
    				GQDatabaseRef ref = condNode.setDatabase(null, false);
    
    				if(ref == GQDatabaseRef.UNITYJDBC_DBREF || ref != tref.getParentDB())
    					handleWhereSubquery(condNode, updNode, gu, tref.getParentDB()); // let's handle subquery in WHERE clause
                }
			}
		}
		
		if (!didFields)
		{
			addAllFieldsForTables(sq.getTableRefs(), sq);
			// Set the field references from the entire select node
			ValidateFields(mainNode, sq);
		}
		// Add the SET fields.
		SimpleNode setNode = (SimpleNode)mainNode.jjtGetChild(1);
		for (int j=0; j<setNode.jjtGetNumChildren(); j++)
		{
			SimpleNode curNode = (SimpleNode)setNode.jjtGetChild(j);
			// Every SET item must be an "=" comparison; its left child is the field and its right
			// child the new value.
			if (!curNode.toString().equals("Comparison_Op: ="))
				throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorInsertSetClauseSyntax"));
			
			LQExprNode field = treeBuilder.BuildExpressionNode(UPDATE, (SimpleNode)curNode.jjtGetChild(0), null, sq.getFieldRefs());
			LQExprNode expr = treeBuilder.BuildExpressionNode(UPDATE, (SimpleNode)curNode.jjtGetChild(1), null, sq.getFieldRefs());
			updNode.addSet(field, expr);
		}
		
		updNode.setTable(tref);
		sq.setLogicalQueryTree(new LQTree(updNode));
		gu.setPlan(sq);
		
		gu.setDatabase(tref.getParentDB().getDatabase());
		gu.setType(UPDATE);
		
		// A staged multi-table update is parsed again from SQL text generated by the update node.
		if(gu.hasGlobalSubQuery() && updNode.isMultiTable() && schemaValidation)
		{
			updNode.buildSQ(gu);
			if(UnityDriver.DEBUG)
				System.out.println("Staged execution for UPDATE.  Query: " + updNode.getSubqueryString());
			
			GlobalParser kingParser = new GlobalParser(false, schemaValidation);
			GlobalQuery gq = kingParser.parse(updNode.getSubqueryString(), gs);
			gu.addSubQuery(gq);
		}
	}
	
	/**
	 * Processes the CREATE statement.
	 * 
	 * @param mainNode The parse tree with nodes describing the entire CREATE statement.
	 * @param gu The global update structure that is being constructed (signifies that an update operation
	 * 		is being executed).
	 * @throws SQLException
	 */
	private void processCreate(SimpleNode mainNode, GlobalUpdate gu) throws SQLException
	{
		if(mainNode.jjtGetChild(0) instanceof ASTIndex)
			processCreateIndex(mainNode, gu);
		else if(mainNode.jjtGetChild(0) instanceof ASTView)
			processCreateView(mainNode, gu);
	}
	
	/**
	 * Process create index statement.
	 * @param mainNode
	 * @param gu
	 * @throws SQLException
	 */
	private void processCreateIndex(SimpleNode mainNode, GlobalUpdate gu) throws SQLException
	{
		LQCreateIndexNode ciNode = new LQCreateIndexNode();
		SubQuery sq = new SubQuery();
		
		SimpleNode indexNode = (SimpleNode) mainNode.jjtGetChild(0);
		
		if(indexNode instanceof ASTIndex)
		{
			String unique = ((ASTIndex)indexNode).getType();
			if(unique.equals("UNIQUE"))
				ciNode.setUnique(true);
		}
		
		SimpleNode idxNameNode = (SimpleNode) indexNode.jjtGetChild(0);
		// Identifier node text is cut after the 12-character "Identifier: " prefix.
		ciNode.setIndexName(idxNameNode.toString().substring(12));
		
    	SimpleNode tblNameNode = (SimpleNode) indexNode.jjtGetChild(1);
    	ciNode.setTableName(tblNameNode.toString().substring(12));
    	
    	SimpleNode idxFieldsNode = (SimpleNode) indexNode.jjtGetChild(2);
    	
    	for(int i = 0;i < idxFieldsNode.jjtGetNumChildren();i++)
    	{
    		LQExprNode en = new LQExprNode();
    		en.setContent(idxFieldsNode.jjtGetChild(i).toString().substring(12));
    		en.setType(STRING);
    		
    		String asc = "ASC";
    		// An optional ASC/DESC token after a field applies to that field and is consumed by
    		// skipping ahead one child; the default is ASC.
    		if(i < idxFieldsNode.jjtGetNumChildren() -1 
    				&& (idxFieldsNode.jjtGetChild(i + 1) instanceof ASTDscToken
    					|| idxFieldsNode.jjtGetChild(i + 1) instanceof ASTAscToken))
    		{
    			asc = idxFieldsNode.jjtGetChild(i + 1).jjtGetChild(0).toString().substring(12);
    			i++;
    		}
    		ciNode.addField(en, asc);
    	}
    	
    	if(indexNode.jjtGetNumChildren() > 3 )
    		ciNode.setIndexType(indexNode.jjtGetChild(3).toString().substring(12));
		
		sq.setLogicalQueryTree(new LQTree(ciNode));
		gu.setPlan(sq);
		gu.setType(CREATE_INDEX);
	}

	
	/**
	 * Process create view statement.
	 * @param mainNode
	 * @param gu
	 * @throws SQLException
	 */
	private void processCreateView(SimpleNode mainNode, GlobalUpdate gu) throws SQLException
	{
		LQCreateViewNode cvNode = new LQCreateViewNode();
		SubQuery sq = new SubQuery();
		
		SimpleNode viewNode = (SimpleNode) mainNode.jjtGetChild(0);
		SimpleNode nameNode = (SimpleNode) viewNode.jjtGetChild(0);
		String viewName = nameNode.toString().substring(12);
		cvNode.setViewName(viewName);
		
		// check if view exists
	    if(gs.tableExists("unity", viewName))
			throw new SQLException(UnityDriver.i18n.getString("Evaluator.ViewExists") + viewName);
		
		SimpleNode queryNode = (SimpleNode) viewNode.jjtGetChild(1);
		SimpleNode fieldsNode = queryNode;

		boolean hasFieldList = false;
		if(queryNode instanceof ASTInsertFields)
		{
			hasFieldList = true;
			queryNode = (SimpleNode)viewNode.jjtGetChild(2);
		}
		
		PTreeBuilderValidater ptbv = new PTreeBuilderValidater(gs, schemaValidation);
		// The view query is validated in subquery mode, so duplicate output columns are rejected.
		ptbv.setProcessAsSubquery(true);
		GlobalQuery gq = ptbv.buildLQTree(queryNode, false);
	   	Optimizer opt = new Optimizer(gq, false, null);
	   	gq = opt.optimize();
		cvNode.setNestedQuery(gq);
		gu.addSubQuery(gq);
		gu.setHasGlobalSubQuery(true);
		
		ArrayList<GQFieldRef> fieldList = gq.getSubQueries().get(0).getOutputFieldReferences();
		if(hasFieldList)
		{
			// An explicit column list must have exactly as many names as the query has output
			// columns; each name renames the output field at the same position.
			if(fieldList.size() != fieldsNode.jjtGetNumChildren())
				throw new SQLException(
						UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorCreateViewFieldList") 
						+ fieldList.size() 
						+ UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorCreateViewFieldList2") 
						+ fieldsNode.jjtGetNumChildren());
			
		    for (int j=0; j<fieldsNode.jjtGetNumChildren(); j++)
		    {
		        SimpleNode curNode = (SimpleNode)fieldsNode.jjtGetChild(j);
		        String nodeText = curNode.toString().substring(12);
		        
		        GQFieldRef viewfref = new GQFieldRef(fieldList.get(j));
		        viewfref.setReferenceName(nodeText);
		        cvNode.addField(viewfref);
		        
		        System.out.println("Added field name: " + nodeText + " field: " + viewfref);
		    }
		}
		else
		    cvNode.setFields(fieldList);
		
		sq.setLogicalQueryTree(new LQTree(cvNode));
		gu.setPlan(sq);
		gu.setType(CREATE_VIEW);
	}
	
	/**
	 * Process drop statement
	 * @param mainNode
	 * @param gu
	 * @throws SQLException
	 */
	private void processDrop(SimpleNode mainNode, GlobalUpdate gu) throws SQLException
	{
		if(mainNode.jjtGetChild(0) instanceof ASTIndex)
			processDropIndex(mainNode, gu);
		else
			processDropTable(mainNode, gu);
	}
	
	/**
	 * Process drop table statement
	 * @param mainNode
	 * @param gu
	 * @throws SQLException
	 */
	private void processDropTable(SimpleNode mainNode, GlobalUpdate gu) throws SQLException
	{
		LQDropNode dropNode = new LQDropNode();
		SubQuery sq = new SubQuery();
		
		SimpleNode tableNode = (SimpleNode) mainNode.jjtGetChild(0);
		SimpleNode nameNode = (SimpleNode) tableNode.jjtGetChild(0);
		String tableName = nameNode.toString().substring(12);
		
		dropNode.setName(tableName);
		
		sq.setLogicalQueryTree(new LQTree(dropNode));
		gu.setPlan(sq);
		gu.setType(DROP_TABLE);
	}
	
	/**
	 * Process drop index statement
	 * @param mainNode
	 * @param gu
	 * @throws SQLException
	 */
	private void processDropIndex(SimpleNode mainNode, GlobalUpdate gu) throws SQLException
	{
		LQDropIndexNode dropNode = new LQDropIndexNode();
		SubQuery sq = new SubQuery();
		
		SimpleNode tableNode = (SimpleNode) mainNode.jjtGetChild(0);
		SimpleNode nameNode = (SimpleNode) tableNode.jjtGetChild(0);
		String indexName = nameNode.toString().substring(12);
		
		dropNode.setIndexName(indexName);
		
		String tableName = tableNode.jjtGetChild(1).toString().substring(12);
		dropNode.setTableName(tableName);
		
		sq.setLogicalQueryTree(new LQTree(dropNode));
		gu.setPlan(sq);
		gu.setType(DROP_INDEX);
	}
	
	//----------------------------------------------------------------------------------------------------
	// Select section
	//----------------------------------------------------------------------------------------------------
	
	/**
	 * Handle parameters in the command
	 * @param gc
	 * @param node
	 */
	private void handleParameters(GlobalCommand gc, SimpleNode node)
	{
		for(int i = 0; i < node.jjtGetNumChildren(); i++)
		{
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);
			if(n instanceof ASTParam && n.getReference() == null)
				gc.addParameter(n);
			
			handleParameters(gc, n);
		}
	}
	
	/**
	 * BuildLQTree converts this parse tree (constructed in buildPTree) into a logical query tree.
	 * 
	 * @param root
	 * 		The parse node which will be used as the root for the logical tree.
	 * @throws SQLException
	 */
	public GlobalQuery buildLQTree(SimpleNode root, boolean localExecution) throws SQLException
	{
		GlobalQuery gq = new GlobalQuery();
		LQNode current = null;
		LQTree lqt = null;
		SubQuery sq = null;
		LQOrderByNode setOrder = null;
		boolean setOperation = false;
		
		// Handle parameters
		handleParameters(gq, root);
		
		for (int i=0; i<root.jjtGetNumChildren(); i++)
		{
			SimpleNode node = (SimpleNode)root.jjtGetChild(i);
			if(node instanceof ASTNP)
			{
				lqt = new LQTree(processNPNode(node));
				sq = new SubQuery();
				sq.setLogicalQueryTree(lqt);
				gq.addSubQuery(sq);
				current = lqt.getRoot();
			}
			else if(node instanceof ASTLimit)
			{
				LQExprNode start = null;
				LQExprNode count = null;
			
				Node child = null, offsetchild = null;
				// Limit type 0 gives the count first and an optional offset second; the other form
				// gives the offset first and the count second.
				if( ((ASTLimit) node).getType() == 0)
				{
					child = node.jjtGetChild(0);
					if(node.jjtGetNumChildren() > 1)
						offsetchild = node.jjtGetChild(1);
				}
				else
				{
					child = node.jjtGetChild(1);
					offsetchild = node.jjtGetChild(0);
				}
				
				if(child instanceof ASTParam)
				{
					GQFieldRef fref = (GQFieldRef) ((ASTParam)child).getReference();
					count = LQExprNode.buildParamExprNode(-1, Types.INTEGER, fref);
				}
				else
				{
					String exprText = child.toString();
					// A constant is read from the text after the first colon; Integer.parseInt
					// throws on non-numeric or overflowing values.
					String constantVal = exprText.substring(exprText.indexOf(":") + 1).trim();
					count = LQExprNode.buildIntExprNode(Integer.parseInt(constantVal)); 
				}
				
				if(node.jjtGetNumChildren() > 1)
				{
					if(offsetchild instanceof ASTParam)
					{
						GQFieldRef fref = (GQFieldRef) ((ASTParam)offsetchild).getReference();
						start = LQExprNode.buildParamExprNode(-1, Types.INTEGER, fref);
					}
					else
					{
						String exprText = offsetchild.toString();
						String constantVal = exprText.substring(exprText.indexOf(":") + 1).trim();
						start = LQExprNode.buildIntExprNode(Integer.parseInt(constantVal)); 
					}
				}
				
				LQLimitNode limitn = new LQLimitNode(start, count);
				limitn.addChild(current);
				current = limitn;
				
				// When no NP node has set lqt, the limit node becomes the running root and is used
				// at the end of this method. After set operations it runs in the engine.
				if(lqt != null && !setOperation)
					lqt.setRoot(limitn);
			}		
			else if(node instanceof ASTOrder && setOrder != null)
			{
				setOrder.addChild(current);
				current = setOrder;
			}
			else if(node instanceof ASTSelect || node instanceof ASTUnion || node instanceof ASTIntersect
					|| node instanceof ASTExcept)
			{
				sq = new SubQuery();
				sq.setGlobalQuery(gq);
				
				LQTreeBuilder lqtree = new LQTreeBuilder();
				lqtree.setSchemaValidation(schemaValidation);
				
				// Build logical query tree.
				SimpleNode n;
				SimpleNode subQueryRoot;
				if(node instanceof ASTSelect)
					subQueryRoot = (SimpleNode)((SimpleNode) root.jjtGetChild(i)).parent;
				else
					subQueryRoot = (SimpleNode) root.jjtGetChild(i);
					
				n = ParseQuery(subQueryRoot, sq, processAsSubquery);
				
				if(n instanceof ASTNP)
					lqt = new LQTree(processNPNode(n));
				else
					lqt = lqtree.BuildLQTree(sq, subQueryRoot, gs, localExecution);
				if(setOrder == null)
					setOrder = lqtree.setOrder;
				
				sq.setLogicalQueryTree(lqt);
				gq.addSubQuery(sq);
	
				if(node instanceof ASTSelect || node instanceof ASTNP)
					current = lqt.getRoot();
				else if (node instanceof ASTUnion || node instanceof ASTIntersect || node instanceof ASTExcept)
				{
					LQNode setNode = null;
					String opname = "";
					if (node instanceof ASTUnion)
					{
						boolean keepDuplicates = ((ASTUnion)node).getType().equals("ALL");
						setNode = new LQUnionNode(keepDuplicates);
						opname = "UNION";
					}
					else if (node instanceof ASTIntersect)
					{
						setNode = new LQIntersectNode();
						opname = "INTERSECT";
					}
					else if (node instanceof ASTExcept)
					{
						setNode = new LQExceptNode();
						opname = "EXCEPT";
					}
					
					setNode.addChild(current);
					setNode.addChild(lqt.getRoot());
			
					setNode.setDatabase(null, false);
					GQDatabaseRef dbref = setNode.getDatabase();
					
					// When the set operation is supported by a single source database, the right
					// subquery is merged into the previous one, so the whole operation runs as one
					// subquery on that database.
					if(dbref != GQDatabaseRef.UNITYJDBC_DBREF && DatabaseMapping.isSupported(opname, dbref, null) == 1)
					{
						ArrayList<SubQuery> sqlist = gq.getSubQueries();
						sqlist.remove(sqlist.size() - 1);
						SubQuery prevSQ = sqlist.get(sqlist.size() - 1);
						prevSQ.merge(sq);
						prevSQ.setParseNodeRoot(node);
						
						lqt = prevSQ.getLogicalQueryTree();
						lqt.setRoot(setNode);
					}
					
					current = setNode;
					setOperation = true;
				}
			}
		}

		gq.setLogicalQueryTree(new LQTree(current));
		
    	return gq;
	}
	
	/**
	 * Process NP node in select clause.
	 * 
	 * @param node
	 */
	private LQNPNode processNPNode(SimpleNode node) throws SQLException
	{
		// NP needs exactly three children: database name, query text and a number. Their texts are
		// cut at 9 characters, and the last character of the first two is dropped as well.
		if(node.jjtGetNumChildren() != 3)
    		throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPSyntax"));
		
    	String dbName = node.jjtGetChild(0).toString();
    	dbName = dbName.substring(9, dbName.length() - 1);
    	String text = node.jjtGetChild(1).toString();
    	text = text.substring(9, text.length() - 1);
    	String numStr = node.jjtGetChild(2).toString();
    	int num = Integer.parseInt(numStr.substring(9, numStr.length()));

    	AnnotatedSourceDatabase asd = gs.getDB(dbName.toLowerCase());
    	if(asd == null)
    		throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNonExistingDB") + dbName);
    	
    	GQDatabaseRef dbref = new GQDatabaseRef(asd, dbName);
    	return new LQNPNode(dbName, text, num, dbref);
	}
	
	/**
	 * ParseQuery recurses through the parse tree looking for only Select statements, and builds an SQ structure for
	 * that subquery.
	 * 
	 * @param snQueryRoot
	 * 		The root node to start ParseQuery (usually this is: ASTSelect, ASTUnion, ASTIntersect or ASTExcept).
	 * @param sq
	 * 		The SQ structure to which we add table references.
     * @param isSQLSubquery
     *      Boolean to indicate whether it is a SQL subquery or not
	 * 
	 * @return Returns ASTNP if it is raw SQL query, or the select node otherwise.
	 * 
	 * @throws SQLException
	 */
	public SimpleNode ParseQuery(SimpleNode snQueryRoot, SubQuery sq, boolean isSQLSubquery) throws SQLException
	{
		int k;
		SimpleNode selectNode = null;
		
		// Determine whether there is a From Clause.
		boolean fromFound = false;
		// The scan stops at FROM; a SELECT must come before it, and an NP node returns at once.
		for (k = 0; k < snQueryRoot.jjtGetNumChildren(); k++)
		{
			if (snQueryRoot.jjtGetChild(k) instanceof ASTSelect)
				selectNode = (SimpleNode)snQueryRoot.jjtGetChild(k);
			else if (snQueryRoot.jjtGetChild(k) instanceof ASTNP)
				return (SimpleNode)snQueryRoot.jjtGetChild(k);
				
			if (snQueryRoot.jjtGetChild(k) instanceof ASTFrom)
			{
				fromFound = true;
				break;
			}
		}

		// Process the table references in the From clause.
		if (fromFound)
		{
			SimpleNode fromClause = (SimpleNode)snQueryRoot.jjtGetChild(k);
			processTableReferences(fromClause, sq, MappingRule.Operation.SELECT);
		}

		// Set the field references from the entire select node
		ValidateFields(snQueryRoot, sq);
		
		if(isSQLSubquery) // compute output fields
			computeOutputFields(selectNode, sq);

		// *, * is always valid even without a from clause
		if(selectNode != null && ((ASTSelect)selectNode).getAll())
		{
			try
			{
				if (gs != null)
					addAllFieldsForTables(sq.getTableRefs(), sq);
			}
			catch (SQLException e)
			{
				if(schemaValidation)
					throw e;
			}
		}
		
		return selectNode;
	}
	
	/**
	 * For SQL subqueries, we need AS names.  This process requires that we look until after the last parse node to find
	 * the AS name.
	 *  
	 * @param node The node from which to look for an AS.
	 * @return Returns null if no name was found.  Otherwise, it returns an array of two strings. First index 
	 * 		contains the reference to the table, while second index contains the SQL name for the table that will
	 * 		be used in select statement.  If only the reference needs to be changed, then second index is null. 
	 */
	private String[] processAsRenaming(SimpleNode node)
	{
		SimpleNode parentNode = (SimpleNode)node.parent;
		if(parentNode == null)
			return null;
		
		// When an AS node follows this node in its parent, the table node is moved under the AS
		// node as child 0. The alias identifier is then at child 1, which the code reads next.
		int nodeLoc = parentNode.findChild(node); 
		if(nodeLoc < (parentNode.jjtGetNumChildren() - 1) 
				&& ((SimpleNode)parentNode.jjtGetChild(nodeLoc+1)).toString().equals("As"))
		{
			SimpleNode asNode = (SimpleNode)parentNode.jjtGetChild(nodeLoc+1);
			Node nMoveNode = parentNode.jjtGetChild(nodeLoc);
			nMoveNode.jjtSetParent(asNode);
			// The child is removed before the insert, so the parent's child count drops by one and
			// the AS node takes over the table node's slot.
			parentNode.jjtRemoveChild(nodeLoc);

			asNode.InsertChild(0, nMoveNode);
			
			String refName = asNode.jjtGetChild(1).toString();
			refName = refName.substring(12, refName.length());
			// A backquoted alias is rewritten with double quotes so that it hashes the same as a
			// double-quoted identifier.
			if(refName.charAt(0) == '`')
				refName = '"' + refName.substring(1, refName.length() - 1) + '"';
			
			String[] names = new String[2];
			names[0] = refName;
			names[1] = refName;
			// Both entries hold the alias, so the reference is named by the alias and is also
			// marked as explicitly renamed.
			return names;
		}
		else
			return null;
	}
	
	/**
	 * Add references to the passed table. Views of the "unity" database are processed as subqueries.
	 * 
	 * @param node
	 * @throws SQLException
	 */
	private void processTableRef(SimpleNode node, SubQuery sq) throws SQLException
	{
		AnnotatedSourceTable ast = parseTableIdentifier(node);
		AnnotatedSourceDatabase asd = (AnnotatedSourceDatabase) ast.getParentDatabase();
		
		// Views in the "unity" database are expanded from their stored SQL as subqueries; other
		// tables are referenced directly.
		if (asd.getDatabaseName().equals("unity") && ast instanceof SourceView)
		{
			String queryString = ((SourceView)ast).getQuery();
			PTreeBuilderValidater ptbv = new PTreeBuilderValidater(gs, schemaValidation);
			SimpleNode n = ptbv.buildPTree(queryString);
			
			String[] names = processAsRenaming(node);
			if(names == null)
			{
				names = new String[2];
				names[0] = ast.getSQLTableName();
				names[1] = null; // no explicit renaming
			}
			
			GQTableRef gqtref = processSubqueryRef(n, sq, names[0], ast);
			node.setReference(gqtref);
		}
		else
		{
			String dbName = ast.getParentDatabase().getDatabaseName();
			String dbkey = StringFunc.idHashKey(dbName);
			String[] names = processAsRenaming(node);
			
			if(names == null)
			{
				names = new String[2];
				names[0] = ast.getFullSQLTableName();
				names[1] = null; // no explicit renaming
			}
			
			// One database reference is shared by all tables of the same database in this
			// subquery.
			GQDatabaseRef dbref = sq.getDBRef(dbkey);
			if(dbref == null)
			{
				dbref = new GQDatabaseRef(asd, dbName);
				sq.addDatabaseRef(dbkey, dbref);
			} 
			
			GQTableRef gqt = new GQTableRef(ast, names[0], names[1], dbref);
			addTableReference(ast, names[1], gqt, sq, dbkey);
			node.setReference(gqt);
		}
	}
	
	/**
	 * Add table reference(s) to SQ object.
	 * 
	 * @param ast The reference used in SQL query.
	 * @param alias The alias used in SQL query.
	 * @param gqt The table reference that is constructed.
	 * @param sq The current subquery.
	 * @param dbkey The database key.
	 */
	private void addTableReference(AnnotatedSourceTable ast, String alias, GQTableRef gqt, SubQuery sq, String dbkey)
	{
		String dbTableNameKey;
		// An aliased table is keyed by its alias; otherwise it is keyed by the database key
		// followed by the table name components.
		if(alias != null)
		{
			dbTableNameKey = StringFunc.idHashKey(alias);
		}
		else
		{
			String tableName = ast.getTableName();
			if (ast.isCaseSensitive() && tableName.indexOf('\"') < 0)
				tableName = StringFunc.delimitName(tableName);
			
			String[] nameParts = new String[5];
			nameParts[0] = dbkey;
			int numNames = ast.getTableNameComponents(nameParts, 1);
			dbTableNameKey = StringFunc.idHashKey(nameParts, 0, numNames); 
		}
		
	   	sq.addTableRef(dbTableNameKey, gqt);
	}

	/**
	 * Process NP functions in the FROM clause.
	 * 
	 * @param node Parse tree for the NP function.
	 * @param sq Subquery
	 * @throws SQLException
	 */
	private void processNPFunc(SimpleNode node, SubQuery sq) throws SQLException
	{
	    String funcText = node.toString();
	    
	    // Only functions whose text contains "np" or "NP" are allowed in FROM.
	    if(!funcText.contains("np") && !funcText.contains("NP"))
	    	throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorOnlyNPInFrom") + funcText);
	    
		String[] names = processAsRenaming(node);
		if(names == null)
		{
			names = new String[2];
			// An NP function without an alias gets the generated name T<n+1>.
			names[0] = "T" + (sq.getNumTableRef() + 1);
			names[1] = null; // no explicit renaming
		}
		
	    LQTreeBuilder lqtb = new LQTreeBuilder(sq, gs);
	    LQExprNode en = lqtb.BuildExpressionNode(NONPARSE, node, null, null);
	    
    	LQExprNode endb = (LQExprNode)en.getChild(0);
    	if(endb == null)
    		throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPDBFirstParam"));
    	String dbName = StringFunc.idHashKey(StringFunc.removeQuotes(endb.generateSQL()));
    	AnnotatedSourceDatabase asd = gs.getDB(dbName);
    	if(asd == null)
    		throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPDBNotDefined") + dbName);

	    LQExprNode param2 = (LQExprNode)en.getChild(1);
	    if(param2 == null)
	    	throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPSQLSecondParam"));
	    
	    String sql = StringFunc.removeQuotes(param2.getContent().toString());
	    // "~" in the NP query text is converted to a single quote.
	    sql = sql.replaceAll("~", "'"); // replace ~ with '
    	
    	// build source table, so we can do the processing 
	    AnnotatedSourceTable ast = new AnnotatedSourceTable(null, null, sql, null, new HashMap<String, 
    		SourceField>(), null);

	    // all the fields are strings (but we only need names)
	    LQExprNode param3 = (LQExprNode)en.getChild(2);
	    if(param3 == null)
	    	throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNPAttrListThirdParam"));

	    StringTokenizer tokenizer = new StringTokenizer(StringFunc.removeQuotes(param3.getContent().toString()), ",");
    	
    	int fieldCount = 0;
    	while (tokenizer.hasMoreTokens())
    	{
    		String fieldName = tokenizer.nextToken();
    		// NP result columns are declared VARCHAR(50), numbered in list order from 1; only
    		// their names matter.
    		AnnotatedSourceField asf = new AnnotatedSourceField(null, null, names[0], fieldName, Types.VARCHAR, 
    			"VARCHAR", 50, 0, 0, 0, null, null, 0, ++fieldCount, null);
    		ast.addField(asf);
    	}
    	
    	// save the parent database to the table
    	GQDatabaseRef dbref = sq.getDBRef(dbName);
    	if(dbref == null) 
    	{
    		dbref = new GQDatabaseRef(asd, dbName);
    		sq.addDatabaseRef(dbName, dbref);
    	}  
    	
	   	GQTableRef gqt = new GQTableRef(ast, names[0], names[1], dbref);
	   	sq.addTableRef(StringFunc.idHashKey(names[0]), gqt);
		node.setReference(gqt);
	}

	/**
	 * Process a subquery reference.
	 * 
	 * The subquery is built, and its output fields become the fields of a virtual table that is referenced
	 * by the parent query. If the subquery comes from a view, the view's field names are used as the
	 * names of the field references.
	 * 
	 * @param node
	 * @throws SQLException
	 */
	private GQTableRef processSubqueryRef(SimpleNode node, SubQuery sq, String asRename, AnnotatedSourceTable viewTable) 
	    throws SQLException
	{
		// The nested query is built by this same instance, so it shares the schema, the validation
		// flag and the preselected database.
		boolean outerAsSubquery = processAsSubquery;
		this.processAsSubquery = true;
		GlobalQuery gq = buildLQTree(node, false);
		this.processAsSubquery = outerAsSubquery;
		SubQuery firstsq = gq.getSubQueries().get(0);
		
		// Create sq for this subquery.
		SubQuery childsq = new SubQuery();
		childsq.setOutputFieldReferences(firstsq.getOutputFieldReferences());
		childsq.setLogicalQueryTree(gq.getLogicalQueryTree());
		childsq.setParent(sq);
		childsq.setParseNodeRoot(node);
		
		// Collect the database references of all subqueries.
		for(SubQuery subq : gq.getSubQueries())
			childsq.addDatabaseRefs(subq.getDBRefs());
		
		// Get alias for this subquery set by AS statement (if any).
		String[] names = processAsRenaming(node);
		// Naming order: an explicit AS on the subquery wins, then the name passed in by the caller
		// (a view's name), and otherwise a generated name T<n+1>. For example, with two table
		// references already present the name is T3.
		if(names == null)
		{
			if(asRename == null)
			{
				names = new String[2];
				names[0] = "T" + (sq.getNumTableRef() + 1);
				names[1] = null; // No explicit renaming
			}
			else
			{
				names = new String[2];
				names[0] = asRename;
				names[1] = asRename;
			}
		}
		
		GQTableRef gqt = GQTableRef.createTemporaryTableRef(names[0], names[1]);
		gqt.setDatabase(firstsq.getFirstDatabaseRef());
		
		AnnotatedSourceTable ast = gqt.getTable();
		if(ast != null)
		{
			GQDatabaseRef dbref = gqt.getParentDB();
			if(dbref != null)
				ast.setParentDatabase(dbref.getDatabase());
		}
		
		gqt.setReference(childsq);
		
		// Add local view of fields to this sq.
		ArrayList<GQFieldRef> childOutputFields = childsq.getOutputFieldReferences();
		HashSet<String> outputFieldNames = new HashSet<String>();
		Iterator<SourceField> it = null;
		
		if(viewTable != null)
			it = viewTable.fieldIterator();
		
		LQNode proj = gq.getLogicalQueryTree().getRoot().findNodeType(PROJECTION);
		for(int l = 0; l < childOutputFields.size(); l++)
		{
			GQFieldRef gqref = childOutputFields.get(l);
			String fieldName = gqref.getName();
			
			// Add corresponding field to the virtual table (only add it for first reference).
			String orgFieldName = fieldName;
			if(fieldName.startsWith("`"))
			    fieldName = fieldName.replaceAll("`", "\"");
			
            String viewFieldName = fieldName;
            // The view's field iterator advances in step with the child output fields, so the
            // view's declared column names are matched to the columns by position.
            if(viewTable != null && it != null) // get actual view field name (if any)
			{
				viewFieldName = it.next().getColumnName();
			}

			gqref.setReferenceName(fieldName);
			AnnotatedSourceField inner = gqref.getField();
			if(inner == null && proj != null)
			{
				// An expression's field takes the type of the expression in the subquery's output.
				int type = ((LQExprNode) ((LQProjNode) proj).getExpressions().get(l).clone()).buildAttribute(new GlobalQuery()).getType();
				inner = new AnnotatedSourceField(null, null, null, null, type, Attribute.getTypeName(type), 0, 0, 0, 2, null, null, 0, 0, null);
			}
			AnnotatedSourceField asf = inner == null ? new AnnotatedSourceField() : new AnnotatedSourceField(null, null, null, null,
					inner.getDataType(), inner.getDataTypeName(), inner.getColumnDisplaySize(), inner.getDecimalDigits(), 0,
					inner.getNullable(), null, null, 0, 0, null);
			asf.setOrdinalPosition(l+1);
			asf.setColumnName(orgFieldName);
			asf.setParentTable(ast);
			
			ast.addFieldWithIndex(asf);
			
			// Add field ref (to be used in WHERE, SELECT, etc.).
			GQFieldRef gqrefParent = new GQFieldRef(asf, viewFieldName, gqt);
			childOutputFields.set(l, gqrefParent);
			
			// A second output column with the same hash key is not added again; the first
			// reference is marked with the Integer 2, and validateSubqueryReference rejects any
			// later use of that name as ambiguous.
			String hkey = StringFunc.idHashKey(viewFieldName); 
			boolean added = outputFieldNames.add(hkey);
			if(!added)
			{
			    GQFieldRef f = sq.getFieldRef(hkey);
			    f.setReference(new Integer(2));
			}
			else
			{
				sq.addFieldRef(hkey, gqrefParent);

				if(UnityDriver.DEBUG)
					System.out.println("\tAdded field reference: " + fieldName + " to parent query.");
				
				// Add original field name.
				boolean mustBeDelimited = true;
				String nonDelimitedName = fieldName;
				if(StringFunc.isDelimited(fieldName, '"'))
				{
					nonDelimitedName = StringFunc.undelimitName(fieldName, '"').toLowerCase();
					mustBeDelimited = StringFunc.delimitedIdentifier(nonDelimitedName);
					if(!mustBeDelimited)
					{
						nonDelimitedName = StringFunc.undelimitName(fieldName, '"').toLowerCase();
						sq.addFieldRef(StringFunc.idHashKey(nonDelimitedName), gqrefParent);
						
						if(UnityDriver.DEBUG)
							System.out.println("\tAdded field reference: " + nonDelimitedName + " to parent query.");
					}
				}
				
				// The qualified form alias.field is registered as well, so both the bare and the
				// table-qualified spelling find this column.
				fieldName = names[0] + '.' + fieldName;
				sq.addFieldRef(StringFunc.idHashKey(fieldName), gqrefParent);
				
				if(UnityDriver.DEBUG)
					System.out.println("\tAdded field reference: " + fieldName + " to parent query.");
				
				// Add field name with original alias.
				if(!mustBeDelimited)
				{
					nonDelimitedName = names[0] + '.' + nonDelimitedName;
					sq.addFieldRef(StringFunc.idHashKey(nonDelimitedName), gqrefParent);
					
					if(UnityDriver.DEBUG)
						System.out.println("\tAdded field reference: "
								+ nonDelimitedName  + " to parent query.");
				}
			}
		}
		
		// Add childsq as a subquery in sq.
		sq.addTableRef(StringFunc.idHashKey(names[0]), gqt);
		sq.addDatabaseRefs(childsq.getDBRefs());
		sq.addDatabaseRefs(firstsq.getDBRefs());
		node.setReference(gqt);
		
		return gqt;
	}
	
	/**
	 * ProcessTableReferences adds references into the passed-in sq structure for each table reference and its alias.
	 * 
	 * @param fromClause
	 * 		The root node tag for the from clause to be parsed.
	 * @param sq
	 * 		The data structure where we add table references (note: this is not the root of all subqueries).
	 * @throws SQLException
	 */
	private void processTableReferences(SimpleNode fromClause, SubQuery sq, MappingRule.Operation op) throws SQLException
	{
		for (int i = 0; i < fromClause.jjtGetNumChildren(); i++)
		{
			SimpleNode childNode = (SimpleNode)fromClause.jjtGetChild(i);
			if (childNode instanceof ASTMyID)
				processTableRef(childNode, sq);
			else if (childNode instanceof ASTFunction)
				processNPFunc(childNode, sq);
			else if (childNode instanceof ASTSubquery)
				processSubqueryRef(childNode, sq, null, null);
			else if (childNode instanceof ASTJoinExpr)
			{
				String joinType = childNode.toString().toUpperCase();
				// One OUTER join sets the level to 2; inner joins set it to 1 only if nothing is
				// set yet, so OUTER is never lowered.
				if(joinType.indexOf("OUTER") >= 0)
					sq.setOuterJoins(2);
				else if(sq.getOuterJoins() == 0)
					sq.setOuterJoins(1);
		
				processTableReferences(childNode, sq, op);
			}
		}
		
		// Mapping rules resolve ambiguous tables only after the whole FROM list has been read.
		if(gs != null && gs.getNumMappings() > 0)
			validateReferences(sq, op);
		
		if(UnityDriver.DEBUG && fromClause instanceof ASTFrom)
		{
			HashMap<String, GQTableRef> tableReferences = sq.getTableRefs();		
			Iterator<String> iIterate = tableReferences.keySet().iterator();
			while ( iIterate.hasNext()) 
			{
			    String strKey = iIterate.next();
			    GQTableRef tref = tableReferences.get(strKey);
			    if(tref.getParentDB() != null)
			    	System.out.println(strKey + " maps to " + tref.getParentDB().getName()
			    		+ '.' + tref.getTable().getFullName());
			    else
			    	System.out.println(strKey + " maps to subquery table: " + tref.getName());
			}
		}
	}
	
	/**
	 * This method apply rules to the references and validates them.
	 */
	private void validateReferences(SubQuery sq, MappingRule.Operation op) throws SQLException
	{
		HashMap<String, GQTableRef> tableReferences = sq.getTableRefs();

		// A copy of the keys is taken because the loop removes and re-adds entries in
		// tableReferences, which would break a live key iterator.
		Object[] keys = tableReferences.keySet().toArray();
		if(keys == null)
			return;
		
		for(int i = 0; i < keys.length; i++)
		{
			String strKey = keys[i].toString();
		    GQTableRef tref = tableReferences.get(strKey);
   		    SourceTable t = tref.getTable();
   		    
   		    Object val = t.getProperty("matches");
   		    if(val != null && val instanceof ArrayList)
   		    {
   		    	ArrayList<SourceTable> matches = (ArrayList<SourceTable>)val;
				// Apply all matching rules to the query of this table.
				ArrayList<SourceTable> result = gs.applyRules(matches, op, tableReferences);
				// The rules must narrow the candidates to exactly one table. An empty result and
				// several results are both reported as an ambiguous table.
				if(result.size() > 1 || result.size() == 0)
					throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorAmbiguousTable")
							+ t.getTableName());
		
				// modify tables to correspond to this table.
				tableReferences.remove(strKey);
				// Once a table matched by a mapping rule has been resolved, the placeholder
				// "unity" database reference that parseTableIdentifier created for it is dropped.
				sq.getDBRefs().remove("unity"); // remove the virtual view database _unity_
				
				AnnotatedSourceTable ast = (AnnotatedSourceTable)result.get(0);
				tref.setTable(ast);
				AnnotatedSourceDatabase asd = (AnnotatedSourceDatabase) ast.getParentDatabase();
				
				// add new database reference
				String dbName = ast.getParentDatabase().getDatabaseName();
				String dbkey = StringFunc.idHashKey(dbName);
				GQDatabaseRef dbref = sq.getDBRef(dbkey);
		    	if(dbref == null) {
					dbref = new GQDatabaseRef(asd, dbName);
					sq.addDatabaseRef(dbkey, dbref);
		    	}
		    	
		    	tref.setDatabase(dbref);
		    	
		    	if(tref.getAliasName() == null) // Add original full name as the name of table reference
		    		tref.setName(ast.getFullSQLTableName());
		
		    	// add the original table reference
				addTableReference(ast, tref.getAliasName(), tref, sq, dbkey);
   		    }
		}
	}

	/**
	 * Validate star identifiers such as t.*, db.*, db.t.*. This function tries to find the table 
	 * reference (if any), and adds all fields in that table to the subquery.
	 * 
	 * @param node Parse node for the star reference, to link to field (if any).
	 * @param components Identifier components (the last component is the star).
	 * @param sq Subquery to add fields to.
	 * @throws SQLException
	 */
	private void validateStarIdentifier(SimpleNode node, String[] components, String identifierName, SubQuery sq) throws SQLException
	{
		// With two components, a first component that is a database name means db.* and expands
		// every table of that database.
		if(components.length == 2)
		{
			GQDatabaseRef dbref = sq.getDBRef(StringFunc.idHashKey(components[0]));
			
			if(dbref != null)
			{
				HashMap<String, GQTableRef> dbTableRefs = sq.filterTableRefsByDB(dbref);
				addAllFieldsForTables(dbTableRefs, sq);

				String refName = StringFunc.idHashKey(components);
				GQFieldRef gqfref = new GQFieldRef(null, refName, null);
				gqfref.setReference(dbTableRefs);
				sq.addFieldRef(refName, gqfref);
				node.setReference(gqfref);
				return;
			}
		}

		GQTableRef tref = sq.getTableRef(StringFunc.idHashKey(components[components.length - 2]));
		GQDatabaseRef dbref = sq.getFirstDatabaseRef();
		
		// Further attempts prefix the first database name, then try a system-database-qualified
		// key with quotes removed.
		if(tref == null && dbref != null)
		{
			// check when database and tables are in the same database
			String key = dbref.getName().toLowerCase() + "." + 
					StringFunc.idHashKey(components, 0, components.length - 1);
			
			tref = sq.getTableRef(key);
			if(tref == null) // check if database names was delimited in reference
				tref = sq.getTableRef(key.replaceAll("\"",""));
		}
		
		if(tref == null)
			tref = sq.getTableRef(StringFunc.idHashKey(components, 0, components.length - 1));
		
		if(tref == null && dbref != null)
			tref = sq.getTableRef(dbref.getName() + "." + StringFunc.idHashKey(components, 0, components.length - 1));
		
		if(tref == null && dbref != null)
		{
			// or maybe we have db.system.table.*
			String key = dbref.getName() + "." + 
				sq.getFirstDatabaseRef().getDatabase().getSystemDatabaseName() + "." + 
				StringFunc.idHashKey(components, 0, components.length - 1);
			key = key.replaceAll("\"",""); // virtual tables do not keep \" in their names
			tref = sq.getTableRef(key);
		}

		if(tref == null)
			throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.IdentifierAmbiguous")
					+ identifierName + ' '
					+ UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNoTableFound")
					+ " Components: " + Arrays.toString(components)
					+ " Subquery tables: " + sq.getTableRefs());

		HashMap<String, GQTableRef> dbTableRefs = new HashMap<String, GQTableRef>();
		// The map is keyed by the table's reference name only to drive the field expansion.
		dbTableRefs.put(tref.getName(), tref);
		addAllFieldsForTables(dbTableRefs, sq);

		String refName = StringFunc.idHashKey(identifierName);
		GQFieldRef gqfref = new GQFieldRef(null, refName, null);
		gqfref.setReference(dbTableRefs);
		sq.addFieldRef(refName, gqfref);
		node.setReference(gqfref);
	}
	
	/**
	 * This function generates possible combinations of the supplied names, which are then looked up in field references
	 * of the subquery.
	 * 
	 * @param sq Subquery
	 * @param components Field names (already divided into components).
	 * @param start Index of the starting identifier to use.
	 * @param end Index after the ceasing identifier to be used.
	 * @return Returns the field reference.
	 */
	private GQFieldRef findFieldDelimited(SubQuery sq, String[] components, int start, int end)
	{
		String[] names = StringFunc.generateDelimitedNames(components, start, end);
		GQFieldRef gqfref = null;
		
		for(int i = 0; i < names.length; i++)
		{
			gqfref = sq.getFieldRef(names[i]);
			if(gqfref != null)
				return gqfref;
		}
		
		return null;
	}
	
	/**
	 * Searches the schema for all fields matching the field name.  In addition, if we find a single field, we add 
	 * it to the list of field references.
	 * 
	 * @param sq The subquery where we are searching and adding.
	 * @param fieldName The full field name.
	 * @param aliasName The alias name of the field (can be null).
	 * @return Returns the field reference if found, or null otherwise.
	 */
	private GQFieldRef searchSchemaForField(SubQuery sq, String fieldName, String components[], SimpleNode node, String aliasName) throws SQLException
	{
		if(gs == null)
			return null;
		
		String orgFldName = fieldName;
		ArrayList<AnnotatedSourceField> matches = null;
		matches = gs.findField(fieldName);
		ArrayList<Object> result = sq.findFieldWithTableRefs(matches);
		int numMatches = ((Integer)result.get(0)).intValue();
		
		// if we find multiple matches, we prefer the delimited version over the non-delimited one
		boolean isAmbiguous = numMatches > 1;
		if (isAmbiguous || numMatches == 0)
		{
			matches = gs.findField(StringFunc.delimitName(fieldName));
			result = sq.findFieldWithTableRefs(matches);
			numMatches = ((Integer)result.get(0)).intValue();
			// When the plain name gives several matches, only a single match on the delimited name
			// resolves the ambiguity; anything else is an error.
			if (numMatches != 1 && isAmbiguous)
				throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldAmbiguous")+ orgFldName);
		}
		
		if(numMatches == 0)
		{
			matches = gs.findField(fieldName);
			result = sq.findFieldWithTableRefs(matches);
			numMatches = ((Integer)result.get(0)).intValue();
			if(numMatches > 1)
				throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldAmbiguous")+ orgFldName);
		}

		if(numMatches == 0)
		{
			matches = gs.findField(StringFunc.delimitName(fieldName));
			result = sq.findFieldWithTableRefs(matches);
			numMatches = ((Integer)result.get(0)).intValue();
			if(numMatches > 1)
				throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldAmbiguous")+ orgFldName);
		}
		
		if(numMatches == 0)
		{
			matches = gs.findField(StringFunc.undelimitName(fieldName, '"'));
			result = sq.findFieldWithTableRefs(matches);
			numMatches = ((Integer)result.get(0)).intValue();
			if(numMatches > 1)
				throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldAmbiguous")+ orgFldName);
		}

		GQTableRef tref = null;
		if(numMatches == 0)
		{
			String[] delimitedChoices = StringFunc.generateDelimitedNames(components, 0, components.length);
			for(int c = 0; c < delimitedChoices.length; c++)
			{
				String lookupName = delimitedChoices[c];
				matches = gs.findField(lookupName);
				result = sq.findFieldWithTableRefs(matches);
				numMatches = ((Integer)result.get(0)).intValue();
				if(numMatches == 1)
					break;
			}
			
			// Returning null here lets the caller go on to search parent subqueries for a
			// correlated reference.
			if(numMatches == 0)
				return null;
		}
		
		tref = (GQTableRef)result.get(1);

		// If we find a field, we will get its full component parts, and try adding them to list of fields for this query.
		AnnotatedSourceField fieldRef = (AnnotatedSourceField)result.get(2);
		fieldName = StringFunc.idHashKey(fieldRef.getColumnName());
		GQFieldRef gqfref = new GQFieldRef(fieldRef, fieldName, tref);
		// The field is registered both by its column name and by table.column, so later lookups in
		// either form short-circuit.
		sq.addFieldRef(StringFunc.idHashKey(fieldName), gqfref);
		sq.addFieldRef(StringFunc.idHashKey(tref.getName(), fieldRef.getColumnName()), gqfref);

		if(aliasName != null)
		{
			gqfref.setReferenceName(aliasName);
			sq.addFieldRef(aliasName, gqfref);
		}
		
		return gqfref;
	}
	
	/**
	 * Looks up reference names for the table references.
	 * 
	 * This function will look in the table references maintained for this subquery, and if not found, it will search
	 * the schema for it. If found in schema, it will look up the reference by its full name.
	 *  
	 * @param tableName The name of the table being searched.
	 * @param fieldName The field name that is used for the search.
	 * @return Returns the table reference, or null if not found.
	 * @throws SQLException
	 */
	private GQTableRef findTable(SubQuery sq, String tableName, String fieldName) throws SQLException
	{
		// First check the table reference name
		GQTableRef gqtref = sq.getTableRef(tableName);
		if (gqtref != null)
			return gqtref;
	
		// Next we perform a search through the schema.
		if (gs != null)
		{
			ArrayList<AnnotatedSourceTable> tableMatches = gs.findTable(tableName);
			// Of several tables of this name (one picked by a mapping rule), the one this query
			// references is taken; if it references more than one, the name stays unresolved.
			for (int i = 0; tableMatches != null && i < tableMatches.size(); i++)
			{
				String[] nameParts = new String[5];
				AnnotatedSourceTable ast = tableMatches.get(i);
				int numNames = ast.getTableNameComponents(nameParts, 1);
				SourceDatabase d = ast.getParentDatabase();
				
				if(d != null)
					nameParts[0] = d.getDatabaseName();
				
				GQTableRef match = sq.getTableRef(StringFunc.idHashKey(nameParts, 0, numNames));
				if(match != null && gqtref != null)
					return null;
				if(match != null)
					gqtref = match;
			}
		}
		
		return gqtref;
	}
	
	/**
	 * This function checks whether func is a simple function, and if so, moves it into field list.
	 *  
	 * @param fName Function name.
	 * @param node Parse node.
	 * @return Returns true if a function was found, and false otherwise.
	 */
	private boolean checkFunction(String fName, SimpleNode node, SubQuery sq)
	{
		// Next check if this is a simple function.
		GlobalFunction gf = DatabaseMapping.getFunction(fName, null);
		// Only known functions with no parameters can be written without parentheses; such an
		// identifier is replaced in the tree by a function node.
		if(gf != null && node != null && gf.getNumParameters() == 0)
		{
			ASTFunction func = new ASTFunction(node.id);
			func.setName(fName);
			
			// Now modify parse tree to use "func" rather than identifier.
			SimpleNode parent = (SimpleNode)node.jjtGetParent();
			func.jjtSetParent(parent);
			if(parent != null)
				parent.replaceChild(node, func);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * The passed in subquery must be a correlated subquery.  We therefore search the parent subqueries to see if we
	 * can find the given field identifier.
	 * 
	 * @param sq The subquery for which we are searching the parent queries.
	 * @param components Field name divided into components.
	 * @return Returns the field reference, if found.
	 */
	private GQFieldRef findSubqueryRef(SubQuery sq, String fieldName, String[] components, int start, int end, SimpleNode node) throws SQLException
	{
		SubQuery parent = sq.getParent();
		GQFieldRef gqfref = null;

		while(parent != null)
		{
			gqfref = findFieldDelimited(parent, components, start, end);
			if(gqfref == null && components.length > 1)
			{
				GQTableRef gqtref = findTableRef(parent, fieldName, components);
				if(gqtref != null)
				{
					// Components after the table prefix form the field name; setNumComponents on
					// the table reference records where that prefix ends.
					String fName = StringFunc.idHashKey(components, gqtref.getNumComponents(), components.length);
					AnnotatedSourceField asf = (AnnotatedSourceField)gqtref.getTable().getField(fName);
					if(asf == null) // check if field name is not defined
					{
						String lookupName = StringFunc.idHashKey(StringFunc.undelimitName(fName, '"'));
						asf = (AnnotatedSourceField)gqtref.getTable().getField(lookupName);
					}
					
					if(asf == null) // check if field name is not defined
					{
						String lookupName = StringFunc.idHashKey(StringFunc.delimitName(fName));
						asf = (AnnotatedSourceField)gqtref.getTable().getField(lookupName);
					}
					
					if(asf != null)
					{
						gqfref = new GQFieldRef(asf, fName, gqtref);
						String fullKey = StringFunc.idHashKey(components);
						sq.addFieldRef(fullKey, gqfref);
						sq.addFieldRef(fName, gqfref);
						
						// The resolved outer field is also cached in the parent subquery, so
						// sibling references there hit the short-circuit lookup.
						parent.addFieldRef(fullKey, gqfref);
						parent.addFieldRef(fName, gqfref);
					}
				}
			}
			
			if(gqfref != null)
			{
				// Finding the name only in an outer query marks this subquery as correlated.
				sq.setCorrelated(true);
				node.setReference(gqfref);
				sq.addFieldRef(StringFunc.idHashKey(StringFunc.divideId(gqfref.getFullName())), gqfref);
				return gqfref;
			}
			
			parent = parent.getParent();
		}
		
		return gqfref;
	}
	
	/**
	 * To find a table reference, we will progressively try different combinations of the passed in identifier
	 * components (full field reference). If the table is found, we will set the number of components belonging to
	 * either database, or table names, while the remaining belong to field names.
	 * 
	 * @param sq The subquery being searched.
	 * @param fieldName The full name of the field.
	 * @param components The various name components separated out by '.'s in the full field name.
	 * @return Returns null if no table was found, and the table reference otherwise. 
	 * @throws SQLException
	 */
	private GQTableRef findTableRef(SubQuery sq, String fieldName, String[] components) throws SQLException
	{
		GQTableRef gqtref = null;
		// Prefixes are tried longest first, leaving at least one component for the field. For
		// a.b.c.d this tries a.b.c, then a.b, then a.
		for(int i = components.length - 2; i >= 0; i--)
		{
			String tableLookupName = StringFunc.idHashKey(components, 0, i + 1);
			gqtref = findTable(sq, tableLookupName, fieldName);
			if(gqtref != null)
			{
				gqtref.setNumComponents(i+1);
				return gqtref;
			}

			// Try out delimited combinations.
			String[] delimitedChoices = StringFunc.generateDelimitedNames(components, 0, i + 1);
	
			int c = 0;
			while(c < delimitedChoices.length && gqtref == null)
			{
				tableLookupName = delimitedChoices[c];
				gqtref = findTable(sq, tableLookupName, fieldName);
				c++;
			}
			
			if(gqtref != null)
			{
				gqtref.setNumComponents(i+1);
				return gqtref;
			}
		}
		
		// As a last resort for names with three or more components, the component just before the
		// field is tried alone as the table name. For db.t.f this tries t.
		if(components.length > 2)
		{
			String tableLookupName = StringFunc.idHashKey(components, components.length - 2, components.length - 1); 
			gqtref = findTable(sq, tableLookupName, fieldName);
			if(gqtref != null)
			{
				gqtref.setNumComponents(components.length - 1);
				return gqtref;
			}
		}
		
		return null;
	}
	
	/**
	 * If schemaValidation is disabled, then we handle fields by guessing their missing components from the
	 * table references of the subquery.
	 * 
	 * @param sq The current subquery.
	 * @param fieldName The full field name (as appearing in SQL query).
	 * @param components The array of components into which fieldName is split into.
	 * @param aliasName The alias name of the field in the query result (if any), or null if there is no alias name.
	 * @param node The parse node for the given field.
	 * @return Returns the field reference for the field, or null if it is a function.
	 * @throws SQLException
	 */
	private GQFieldRef checkFieldNoValidation(SubQuery sq, String fieldName, String[] components, String aliasName, SimpleNode node) 
	    throws SQLException
	{
		if(checkFunction(fieldName, node, sq))
			return null;
		
		GQTableRef tref;
		String fName;
		String tableRefName = null; // virtual reference name (which corresponds to correlated subqueries, AS renamed tables, views, etc.)
		// With one component the field is bound to the first table reference. This assumes the
		// subquery has at least one table reference.
		if(components.length == 1)
		{
			// no ambiguity possible here
			fName = components[0];
			tref = sq.getFirstTableRef();
			tableRefName = tref.getName();
		}
		else // lookup TABLE_OR_DB.FIELD names
		{
			String dbName = null;
			if(sq.getFirstDatabaseRef() != null)
				dbName = sq.getFirstDatabaseRef().getName();
			
			// There are two different cases: (1) if table and db.table are equal, we have dbName.tableName.fieldName.
			/// (2) They are different, so we proceed to check t.f, respectively.
			int startComponentIdx = 0; // first check case #1
			// With three or more components, a first component equal to the first database name
			// (compared after delimiting) is skipped as a database qualifier.
			if(components.length > 2)
			{
				String delimitedDB = StringFunc.delimitName(dbName);
				String delimitedComponent = StringFunc.delimitName(components[0]);
				
				if(delimitedComponent.equals(delimitedDB))
					startComponentIdx = 1;
			}

			// check table name
			tableRefName = components[startComponentIdx];
			tref = sq.getTableRef(StringFunc.idHashKey(tableRefName));
			if(tref == null)
			{
				String search = StringFunc.idHashKey(dbName, tableRefName);
				tref = sq.getTableRef(search);
			}
			
			if(tref == null)
			{
				String search = StringFunc.idHashKey(dbName, StringFunc.undelimitName(tableRefName, '"'));
				tref = sq.getTableRef(search);
			}
			
			if(tref == null)
			{
				String search = StringFunc.idHashKey(dbName, StringFunc.delimitName(tableRefName));
				tref = sq.getTableRef(search);
			}
			
			if(tref == null)
			{
				String search = StringFunc.idHashKey(dbName, dbName, StringFunc.delimitName(tableRefName));
				tref = sq.getTableRef(search);
			}
			
			// On a table match the table component is consumed; otherwise it stays part of the
			// field name. For example, x.y with no table x gives the field name "x.y".
			if(tref != null)
			{
				startComponentIdx++;
				tableRefName = tref.getName();
			}

			StringBuilder result = new StringBuilder(50);			
			result.append(components[startComponentIdx]);
			for(int f = startComponentIdx + 1; f < components.length; f++)
			{
				result.append('.');
				result.append(components[f]);
			}
			
			fName = result.toString();
		}
		
		AnnotatedSourceField asf = null;
		// asf is always null here, so a fresh field is always created with the derived name.
		if(asf == null)
		{
			asf = new AnnotatedSourceField();
			asf.setColumnName(fName);
		}

		GQFieldRef gqfref = new GQFieldRef(asf, fName, tref);
		if(tableRefName != null)
			sq.addFieldRef(StringFunc.idHashKey(tableRefName, fName), gqfref);
		sq.addFieldRef(StringFunc.idHashKey(fName), gqfref);
		node.setReference(gqfref);
		return gqfref;
	}
	
	/**
	 * Check if this field reference is ambiguous or multiply defined within its parent subquery.
	 *  
	 * @param fref The field reference.
	 * @throws SQLException
	 */
	private void validateSubqueryReference(GQFieldRef fref) throws SQLException
	{
		Object obj = fref.getReference();
		// The Integer 2 is set by processSubqueryRef on a column name that appears twice in the
		// subquery's output.
		if(obj != null && obj instanceof Integer && ((Integer)obj).intValue() == 2)
			throw new SQLException(UnityDriver.i18n.getString(
					"PTreeBuilderValidater.ErrorFieldSubqueryMultipleTimes") + fref.getName());
	}

	/**
	 * ValidateField makes sure that the full field name (which can contain a table and database qualifiers as well)
	 * is valid. To do this, it has to resolve any ambiguities about the field name.  Fields can appear:
	 * (1) without table prefix.
	 * (2) with a table name, database name, or database.table name prefix.
	 * (3) as fields of parent subqueries (correlated queries).
	 * (4) as AS renamed fields.
	 * 
	 * @param fieldName
	 * 		The full name of the field.
	 * @param sq
	 * 		The subquery holding the field references.
	 * @param aliasName
	 * 		The alias name of the field in the query result (if any).
	 * @param node
	 * 		The parse tree node that will be modified to contain a reference to the field if found.
	 * @return
	 * 		Returns the field reference if the field was found, or null otherwise.  It throws an execption if field
	 * 		is ambiguous, or it does not exist.
	 * @throws SQLException
	 */
	private GQFieldRef validateField(String fieldName, SubQuery sq, String aliasName, SimpleNode node) throws SQLException
	{
		String[] components = StringFunc.divideId(fieldName);
		if(components[components.length - 1].equals("*"))
		{
			validateStarIdentifier(node, components, fieldName, sq);
			return null;
		}
		
		// Check if field name is already defined (short circuit check).
		GQFieldRef gqfref = sq.getFieldRef(StringFunc.idHashKey(components));
		if(gqfref != null)
		{
			validateSubqueryReference(gqfref);
			node.setReference(gqfref);
			return gqfref;
		}
		
		try
		{
			// Try the last component first, and check whether this field has been mentioned before.
			gqfref = findFieldDelimited(sq, components, components.length - 1, components.length);
			if(gqfref != null)
			{
				// A match on the last component is accepted only for an unqualified name, or when
				// its table equals the first component.
				if((components.length <= 1) || (gqfref.getTable() != null && gqfref.getTable().equals(components[0])))
				{
					validateSubqueryReference(gqfref);
					node.setReference(gqfref);
					return gqfref;
				}
					
				// The qualifier does not match, so the hit is discarded and the full-name lookups
				// below are tried.
				gqfref = null;
			}

			// Try the full name.
			gqfref = findFieldDelimited(sq, components, 0, components.length);
			if(gqfref != null)
			{
				validateSubqueryReference(gqfref);
				node.setReference(gqfref);
				return gqfref;
			}
		    
			// Now lets work progressively through leading components of full names to see whether we can compose
			// them and match them with table identifiers (in view of ambiguities). 
			GQTableRef gqtref = findTableRef(sq, fieldName, components);
			String fName = "";
			if(gqtref == null)
			{
				// Check to see if this is a function.
				if(checkFunction(fieldName, node, sq))
					return null;
			
				// Search the global schema.
				gqfref = searchSchemaForField(sq, fieldName, components, node, aliasName);
				if(gqfref == null) // Now look in the parent subqueries
					gqfref = findSubqueryRef(sq, fieldName, components, 0, components.length, node);
				
				// Throw exception if we could not find it.
				if(gqfref == null)
				{
					// The schema is searched a second time right before the error is raised; the
					// result is replaced by the exception.
					gqfref = searchSchemaForField(sq, fieldName, components, node, aliasName);
					throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldNotValid") + fieldName);
				}
			}
			else
			{
				// Check the field name.
				fName = StringFunc.idHashKey(components, gqtref.getNumComponents(), components.length); // skip components comprising table/db name
				AnnotatedSourceField fieldRef = (AnnotatedSourceField)gqtref.getTable().getField(fName);
				if (fieldRef == null) 
				{
					// check default delimited name as well
					fName = StringFunc.delimitName(fName);
					fieldRef = (AnnotatedSourceField)gqtref.getTable().getField(fName);
				}
				
				if (fieldRef == null)
				{
					String[] names = StringFunc.generateDelimitedNames(components, gqtref.getNumComponents(), components.length);
					
					for(int i = 0; i < names.length; i++)
					{
					    fieldRef = (AnnotatedSourceField)gqtref.getTable().getField(names[i]);
					    if (fieldRef != null)
					        break;
					}
				
					if(fieldRef == null)
					{
					    // Search the global schema without the first component
						gqfref = searchSchemaForField(sq, fieldName, Arrays.copyOfRange(components, 1, components.length), node, aliasName);
						if(gqfref == null)
							throw new SQLException(UnityDriver.i18n.getString("Field") + fieldName + ' '
								+ UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldNotInTable") + gqtref.getName());
					}
				}
				
				// Add the field reference to the sq.
				if(gqfref == null)
				{
					String refName = fieldRef.getColumnName();
					if (aliasName != null)
						refName = aliasName;
	
					gqfref = new GQFieldRef(fieldRef, refName, gqtref);
					sq.addFieldRef(StringFunc.idHashKey(refName), gqfref);
					String fieldNameInQuery = StringFunc.idHashKey(components, 0, components.length);
					sq.addFieldRef(fieldNameInQuery, gqfref);
					// The reference is registered under its name or alias, under the name as
					// written, and under table.name, so any of these spellings resolves later.
					sq.addFieldRef(StringFunc.idHashKey(gqtref.getName(), refName), gqfref);
				}
			}
			
			validateSubqueryReference(gqfref);
			node.setReference(gqfref);
			if (aliasName != null)
			{
				// An alias gets a separate, unbound field reference under the alias name; the
				// parse node keeps the real field.
				gqfref = new GQFieldRef(null, aliasName, null);
				sq.addFieldRef(aliasName, gqfref);
			}
		}
		catch(SQLException e)
		{
			if(schemaValidation)
				throw e;
		}
    
	    if(gqfref == null && !schemaValidation)
	    	return checkFieldNoValidation(sq, fieldName, components, aliasName, node);
	    
	    return gqfref;
	}

	/**
	 * The goal of addAllFieldsForTable is to add a reference to all the fields included in a given table. Used in 
	 * SELECT *, UPDATE (no where clause), and DELETE (no where clause) statements.
	 * 
	 * @param tableRefs
	 * 		The table references.
	 * @param sq
	 * 		The complete list of subquery field references.
	 * @throws SQLException
	 */
	public void addAllFieldsForTables(HashMap<String, GQTableRef> tableRefs, SubQuery sq) throws SQLException
	{
		// Add every output field of each table, keyed by table reference name and field name.
		Iterator<String> iIterate = tableRefs.keySet().iterator();
		while ( iIterate.hasNext()) 
		{
		    String strKey = iIterate.next();
		    GQTableRef tref = tableRefs.get(strKey);
		    String tableRefName = tref.getName();
		    AnnotatedSourceTable ast = tref.getTable();
		    Iterator<SourceField> iterator = ast.fieldIterator();
		    
		    // Create virtual field reference (if it does not already exist).
		    while(iterator.hasNext())
		    {
		        AnnotatedSourceField asf = (AnnotatedSourceField)iterator.next();
		        
		        String inOutput = (String) asf.getProperty("output");
		        // Fields whose "output" property is "false" are left out of a * expansion.
		        if(inOutput != null && inOutput.equalsIgnoreCase("false"))
		        	continue;
		        
		        String fieldName = asf.getColumnName();
				String strFieldFullName = StringFunc.idHashKey(tableRefName, fieldName);
				GQFieldRef gqfref = sq.getFieldRef(strFieldFullName);

				// In subquery mode, expanding * onto a field that is already an output field means
				// the column would appear twice, so it is rejected.
				if(processAsSubquery && sq.getOutputFieldReferences().contains(gqfref))
					throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldSubqueryMultipleTimes") + fieldName);
				
				if (gqfref == null)
				{
					gqfref = new GQFieldRef(asf, fieldName, tref);
					sq.addFieldRef(strFieldFullName, gqfref);
				}
				
					// The field is added to the output list even when its reference already
					// existed; only the reference map avoids duplicates.
					sq.addOutputFieldRef(gqfref);
		    }
		}
	}

	/**
	 * ValidateFields traverses the parse tree and for each field, validates it using validateField.
	 * 
	 * @param root
	 * 		The parse node that will be used as the starting root for validate fields.
	 * @throws SQLException
	 */
	public void ValidateFields(SimpleNode root, SubQuery sq) throws SQLException
	{
		ArrayList<ParsedIdentifier> identifiers = new ArrayList<ParsedIdentifier>();
		GQFieldRef gqfr = null;
		
		for(int k = 0; k < root.jjtGetNumChildren(); k++)
		{
			SimpleNode node = (SimpleNode)root.jjtGetChild(k);
			// The INSERT column list and the operands of set operations are not validated here;
			// they are handled elsewhere or as separate subqueries.
			if(node instanceof ASTInto || node instanceof ASTUnion || node instanceof ASTExcept || 
					node instanceof ASTIntersect) // ignore field list for INSERT and set operations
				continue;
			
			// Collect leaf identifiers.
			identifiers.clear();
			getIdentifiers(node, identifiers);
		    
			for(int i = 0; i < identifiers.size(); i++)
			{
				ParsedIdentifier id = identifiers.get(i);
				// An alias that is not attached to an identifier gets an unbound reference that
				// wraps the previous field reference. This lets an expression alias be looked up
				// by name.
				if (id.parseNode instanceof ASTAs)
				{
					GQFieldRef old = gqfr;
					gqfr = new GQFieldRef(null, id.name, null);
					gqfr.setReference(old);
					sq.addFieldRef(StringFunc.idHashKey(id.aliasName), gqfr);
				}
				else
					gqfr = validateField(id.name, sq, id.aliasName, id.parseNode);
			}
		}
	}
	
	/**
	 * Adds the fields listed in the SELECT part to the output fields of the subquery.
	 * 
	 * @param selectNode
	 * @param sq
	 */
	private void computeOutputFields(SimpleNode selectNode, SubQuery sq)
	{
		GQFieldRef gqfr = null;

		for(int k = 0; k < selectNode.jjtGetNumChildren(); k++)
		{
			SimpleNode node = (SimpleNode)selectNode.jjtGetChild(k);
			if (node instanceof ASTAs)
				continue;
			
			if(node.getReference() != null)
			{
				gqfr = ((GQFieldRef)node.getReference());
				sq.addOutputFieldRef(gqfr);
			}
			else // in this case, we have to assign a name to it. col1, col2, etc.
			{
				// An unnamed select item gets a name from its position, col<k+1>. If no AS node
				// follows, a synthetic AS is inserted after it, which shifts the later children by
				// one.
				String name = "col" + (k+1);
				if(k+1 < selectNode.jjtGetNumChildren() 
					&& selectNode.jjtGetChild(k+1) instanceof ASTAs)
				{
					name = selectNode.jjtGetChild(k+1).jjtGetChild(0).toString().substring(12);
				}
				else
				{
					ASTAs as = new ASTAs(uqlTreeConstants.JJTAS);
					ASTMyID id = new ASTMyID(uqlTreeConstants.JJTMYID);
					id.setName(name);
					as.jjtAddChild(id, 0);
					selectNode.InsertChild(k+1, as);
				}

				gqfr = new GQFieldRef(null, name, null);
				sq.addOutputFieldRef(gqfr);
			}
		}
	}
	

	/**
	 * GetIdentifiers traverses the parse tree looking for identifiers.
	 * 
	 * Each subtree is searched for node strings such as "Identifier: ..." which are appended to the identifiers
	 * list. Identifiers in FROM clauses, joins, sort tokens and parameters are skipped. An AS node following an
	 * identifier sets the alias of that identifier; otherwise the alias itself is added as an identifier.
	 * 
	 * @param root The root node from which to traverse.
	 * @param identifiers The list of identifier names.
	 */
	private void getIdentifiers(SimpleNode root, ArrayList<ParsedIdentifier> identifiers)
	{
		if(root == null)
			return;

		String nodeText = root.toString();
		String lowerNodeText = nodeText.toLowerCase();

		// Add the node if it is an identifier.
		SimpleNode parent = (SimpleNode)root.jjtGetParent();
		// Identifiers are skipped when they are table names in FROM or joins, table aliases, sort
		// direction tokens or parameters, and inside subqueries other than expression lists.
		if (!(parent instanceof ASTFrom) && !(parent instanceof ASTJoinExpr) 
			&& !(parent.jjtGetParent() instanceof ASTFrom && parent instanceof ASTAs)
			&& !(parent instanceof ASTAscToken) && !(parent instanceof ASTDscToken)
			&& !(root instanceof ASTParam) 
			&& !(parent instanceof ASTSubquery && !(root instanceof ASTExprList))
			&& (lowerNodeText.startsWith("identifier: ") || lowerNodeText.startsWith("string: \"")))
		{
			// The prefix length is cut to match the prefix found: "Identifier: " is 12 characters
			// and "String: " is 8.
			if (lowerNodeText.startsWith("ident"))
				nodeText = nodeText.substring(12, nodeText.length());
			else
				nodeText = nodeText.substring(8, nodeText.length());
			
			ParsedIdentifier id = new ParsedIdentifier();
			id.name = nodeText;
			id.parseNode = root;
			identifiers.add(id);
		}

		// handle children, including ASTAs (but without previous identification)
		if (root.jjtGetNumChildren() > 0 && !lowerNodeText.startsWith("as"))
		{
			for (int i=0; i<root.jjtGetNumChildren(); i++)
			{
				if( !(root instanceof ASTSubquery) || (root instanceof ASTSubquery && root.jjtGetChild(0) instanceof ASTExprList))
				{
					SimpleNode sn = (SimpleNode)root.jjtGetChild(i);
					if (sn instanceof ASTAs && !(root instanceof ASTFrom) && !(root instanceof ASTJoinExpr))
					{
						// if this is last option after AS in SELECT clause, then Identifer is processed before
						String alias = sn.jjtGetChild(0).toString();
						if (alias.toLowerCase().startsWith("identifier: "))
						{
							alias = alias.substring(12, alias.length());
							if(alias.startsWith("`"))
							    alias = alias.replaceAll("`", "\"");
							
							// This reads the sibling before the AS node, which assumes AS is never
							// the first child.
							String lastNodeText = root.jjtGetChild(i-1).toString().toLowerCase();
							if (lastNodeText.contains("identifier:"))
							{
								// An AS that follows an identifier sets that identifier's alias;
								// an AS that follows an expression adds the alias as an identifier
								// of its own.
								if(identifiers.size() > 0)
									identifiers.get(identifiers.size() - 1).aliasName = alias;
							}
							else
							{
								ParsedIdentifier id = new ParsedIdentifier();
								id.name = alias;
								id.parseNode = sn;
								id.aliasName = alias;
								identifiers.add(id);
							}
						}
					}
					else
						getIdentifiers((SimpleNode)root.jjtGetChild(i), identifiers);
				}
			}
		}
	}
	
	/**
	 * Resolves a table identifier against the global schema. If schema validation is disabled and the table
	 * cannot be resolved, a table in the selected (or a default) database is created.
	 * 
	 * @param node The parse node for this table reference.
	 * @return The AnnotatedSourceTable that is identified.
	 */
	public AnnotatedSourceTable parseTableIdentifier(SimpleNode node) throws SQLException
	{
		String tableName = node.toString().substring(12);
		String[] components = StringFunc.divideId(tableName);
		AnnotatedSourceTable ast = null;
		
		try
		{
			if (gs != null)
			{
				ArrayList<AnnotatedSourceTable> matches = gs.findTable(components);
				if (matches == null || matches.size() == 0)
					throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNonExistingTable")
							+ tableName);
				else if (matches.size() > 1)
				{
					// Without mapping rules, several matching tables is an error. With rules, the
					// candidates are stored in a placeholder table in a "UNITY" database and
					// resolved later by validateReferences.
					if(gs.getNumMappings() == 0)
						throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorAmbiguousTable")
								+ tableName);
					else 	// save matches as a property, and then we will detect it later.
					{
						ast = new AnnotatedSourceTable(null, null, tableName, null, new HashMap<String, SourceField>(), null);
						ast.setProperty("matches", matches);
						ast.setParentDatabase(new AnnotatedSourceDatabase("UNITY", "", "", "", "", "", '"'));
					}
				}
				else
					ast = matches.get(0);
			}
		}
		catch(SQLException e)
		{
			if(schemaValidation)
				throw e;
		}

		// handle schema free cases
		if(ast == null && !schemaValidation)
		{
			AnnotatedSourceDatabase asd = null;
			if(database != null)
				asd = database;
			else if (gs != null)
			{
				ArrayList<SourceDatabase> dbs = gs.getAnnotatedDatabases();
				if(dbs != null && dbs.size() >= 1)
				{
					// Without a preselected database, the first database of the schema is chosen
					// and cached for later tables.
					database = (AnnotatedSourceDatabase) dbs.get(0);
					asd = database;
				}
			}
				
			// set a default DB
			if(database == null)
				asd = new AnnotatedSourceDatabase("\"DB\"", "", "", "", "", "", '"');
			
			// set the real table name
			if(components.length > 1)
			{	
				String dbName = StringFunc.undelimitName(asd.getDatabaseName(), '"');
				String firstComponent = StringFunc.undelimitName(components[0], '"');
				// A leading component equal to the chosen database's name is stripped, so db.t
				// becomes t.
				if(dbName.equals(firstComponent))
				{
					int idx = tableName.indexOf('.');
					tableName = tableName.substring(idx + 1);
				}
			}

			ast = new AnnotatedSourceTable(null, null, tableName, null, 
					new HashMap<String, SourceField>(), null);
			
			ast.setCaseSensitive(true);
			ast.setParentDatabase(asd);
		}
			
		return ast;
	}
}
