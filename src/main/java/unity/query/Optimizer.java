package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Stack;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.engine.Relation;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.mapping.DatabaseMapping;
import unity.operators.BufferedResultSetScan;
import unity.operators.MemoryManager;
import unity.operators.Operator;
import unity.operators.ResultSetJoinScan;
import unity.operators.ResultSetScan;
import unity.predicates.SelectionPredicate;

/**
 * This class is used for generating and optimizing query plans.  Queries that
 * span more than one database are optimized by cost using a hyper-graph of
 * their joins.
 * <p>
 * Several more optimizations are applied on the Logical Query Tree:
 * <p>
 * <ul>
 * <li> Heuristic optimization: Selections on a single table are pushed down right
 * above the node for that table.  Projection nodes are placed on top of the local
 * query nodes so that the local query can be built from the LQProjNode if there
 * are multiple local query trees.
 * </ul>
 */

public class Optimizer implements LQTreeConstants
{
    private GlobalQuery globalQuery;
    /**
     * Local query roots of the subquery most recently passed to findLocalQueries. postOptimization
     * works on this list, so findLocalQueries must run on the same subquery first.
     */
    private ArrayList<LQNode> localQueryRootNodes;
    private boolean localExecution = false;

    /**
     * Null when the optimizer is created by basicOptimization, which never reaches
     * buildExecutionTree, where the statement is used for memory allocation.
     */
    private UnityStatement statement;

    /**
     * Constructor.
     * @param gq The GlobalQuery to be optimized.
     * @param localExecution Boolean specifying whether this query was local-execution.
     * @param statement The statement executing the query.
    */
    public Optimizer(GlobalQuery gq, boolean localExecution, UnityStatement statement)
    {
        globalQuery = gq;
        this.localExecution = localExecution;
	this.statement = statement;
    }

    /**
     * Optimize the logical query tree of each subquery and build the execution
     * tree from the optimized LQT.
     *
     * @throws SQLException if optimization or building the execution tree fails.
     */
    public GlobalQuery optimize() throws SQLException
    {
        ArrayList<SubQuery> sqs = globalQuery.getSubQueries();
        for ( int i = 0; i < sqs.size(); i++ ) {
            SubQuery sq = sqs.get(i);
            optimizeSubQuery(sq);
        }

	// With a single subquery and no forced local execution, the subquery's local queries become
	// the global query's. Unity has to combine results only when there is more than one local
	// query.
	if (sqs.size() == 1 && localExecution == false) {
            globalQuery.setLocalQueries(sqs.get(0).getLocalQueries());
            globalQuery.setLocalProcessing(sqs.get(0).numLocalQueries() > 1);
        }

	if ( UnityDriver.DEBUG ) {
                System.out.println("\nStarting build execution tree.");
	    	globalQuery.getLogicalQueryTree().print();
	}

	// Build the execution tree from the optimized LQT.
	buildExecutionTree();

	 // Printing happens only in debug mode. A null node met while printing the execution tree is
	 // reported as an SQLException rather than a runtime error.
	 try {
            if ( UnityDriver.DEBUG ) {
                System.out.println("\n\nExecution tree:\n");
                Operator.printTree(globalQuery.getExecutionTree(),0);
                System.out.println("\n\n");
                }
	 }
	 catch ( NullPointerException e ) {
		throw new SQLException(UnityDriver.i18n.getString("Optimizer.InternalError") + e.toString());
	 }

        return globalQuery;
    }


    /**
     * Push down multi-table selections, find the local queries and run
     * post-optimization on each subquery, without cost optimization.
     */
    public GlobalQuery optimizeOne() throws SQLException
    {
        ArrayList<SubQuery> sqs = globalQuery.getSubQueries();
        for ( int i = 0; i < sqs.size(); i++ ) {
            SubQuery sq = sqs.get(i);
            // move all selection expressions that involve the same table under
            // one selection node.
            pushMultipleTableSelectsDown(sq);
            // findLocalQueries must come before postOptimization, because it rebuilds the root
            // list that postOptimization walks.
            findLocalQueries(sq);
            postOptimization(sq);
        }

        return globalQuery;
    }

    /**
     * This is where the cost-based optimizer happens.  Typically the
     * heuristicOptimization for the subquery should be invoked.  See that method
     * for further details.
     * @param subQuery Subquery to be optimized.
     * @throws SQLException SQLException thrown if the subquery cannot be executed.
     */
    public void optimizeSubQuery(SubQuery subQuery) throws SQLException
    {
	/* NOTE:  if there is only one JDBC connection that needs to be executed
	   on, it's not worth it to perform optimization.  It's better to skip
	   all of the extra optimization that we may try and just push down
	   the query to the target database.  Perform heuristic optimization
	   to push projection/selections down through joins. */

	GQDatabaseRef  ref = subQuery.getFirstDatabaseRef();

	// Cost optimization runs when the subquery spans several databases, or when its single
	// database answers 2 to the "#EQUIJOIN#" capability check. Any other subquery gets only the
	// heuristic pass, unless it is marked to skip optimization.
	if (subQuery.getNumDBRef() > 1 ||
		(ref != null && ref.getDatabase() != null
		&& DatabaseMapping.isSupported("#EQUIJOIN#", ref, null) == 2))
	{
	    if ( UnityDriver.DEBUG ) {
	        System.out.println("\n\n------BEGINNING OPTIMIZATION----- Starting tree:\n");
	        subQuery.getLogicalQueryTree().print();
	        System.out.println("\nStarting cost optimization.");
	     }

	    try {
	        // A failure other than an SQLException is printed and ignored, and the later steps run
	        // on the tree as costOptimization left it. An SQLException is rethrown wrapped in a
	        // new SQLException.
	        costOptimization(subQuery);
	    } catch ( Exception e ) {
		e.printStackTrace();
		if (e instanceof SQLException)
		    throw new SQLException(e);
		if ( UnityDriver.DEBUG ) {
	    	    System.out.println("WARNING: Cost optimization failed.  Executing default plan.");
		}
	    }

	    if ( UnityDriver.DEBUG ) {
	        System.out.println("Done cost optimization. Resulting tree:\n");
		subQuery.getLogicalQueryTree().print();
	        System.out.println("\nStarting to push down multi-table selections.");
	     }

	    // move all selection expressions that involve the same table under
	    // one selection node.
	    pushMultipleTableSelectsDown(subQuery);

	    if ( UnityDriver.DEBUG ) {
	        System.out.println("Done pushing down multi-table selections. Resulting tree:\n");
		subQuery.getLogicalQueryTree().print();
	     }

	    // Only the cost-optimized path tries the COUNT(*) rewrite.
	    countStarOptimization(subQuery);

	} else if (!subQuery.isSkipOptimization()) {
	    heuristicOptimization(subQuery);
	}

	    if ( UnityDriver.DEBUG )
		System.out.println("\nStarted grouping.");
	    // Runs on every path, even when optimization was skipped; it assigns each node a database
	    // and resets localQueryRootNodes.
	    findLocalQueries(subQuery);

	    if ( UnityDriver.DEBUG ) {
	    	System.out.println("Done grouping.");
	    	subQuery.getLogicalQueryTree().print();
	    	System.out.println("Done.");
	    }

	/* This is the global query processor.  Only perform post-optimization
	   if we have more than one JDBC connection to combine information
	   from, or if we must execute the original user query locally. */

	if (subQuery.getNumDBRef() > 1 || localExecution == true
	    || subQuery.getLogicalQueryTree().getRoot().getDatabase()
		== GQDatabaseRef.UNITYJDBC_DBREF) {

	    // Post-optimization runs only when Unity must combine results: several databases, forced
	    // local execution, or a root assigned to Unity itself.
	    if ( UnityDriver.DEBUG )
		System.out.println("\nStarted post-optimization.");
	    postOptimization(subQuery);

    	    if ( UnityDriver.DEBUG ) {
	    	System.out.println("Finished post-optimization.  Resulting tree:\n");
	    	subQuery.getLogicalQueryTree().print();
	    	System.out.println("\nSearching for distributed joins.");
			
	    }
    	    // May turn joins into distributed or pushdown joins; if it does, it computes the local
    	    // queries again itself.
    	    findDistributedJoins(subQuery);
	}
    }

    /**
     * Handle window and table functions.  If the top projection has a table
     * expression and a group by below it is executed by Unity, a projection
     * is inserted below that group by so that the needed expressions are
     * computed in the local query.
     *
     * @param subQuery The SubQuery perform the optimization on.
     */
    private void optimizeTableFunctions(SubQuery subQuery) throws SQLException {

	UnityDriver.debug("Optimizing window/table functions...");
	LQTree lqt = subQuery.getLogicalQueryTree();
	
	// find a projection above
	LQNode root = lqt.getRoot();
	while (root != null && (root.getType() != PROJECTION ))
		root = root.getChild(0);

	// root is a projection with a table expression
	if (root != null && ((LQProjNode)root).hasTableExpression()) {

	LQProjNode proj = (LQProjNode)root;

	// find a groupby below
	while (root != null && (root.getType() != GROUPBY ))
		root = root.getChild(0);

	// only a group by executed by Unity is handled
	if (root != null &&
		root.getDatabase() == GQDatabaseRef.UNITYJDBC_DBREF) {
	LQGroupByNode gn = (LQGroupByNode)root;

	// find a proj below
	while ( root != null && root.getType() != PROJECTION)
		root = root.getChild(0);

	LQProjNode proj2 = null;
	if (root != null && root.getType() == PROJECTION)
		proj2 = (LQProjNode)root;

	// construct new projection node
	ArrayList <LQExprNode> grouplist = gn.getGroupList();
        	ArrayList <LQExprNode> projlist = new ArrayList <LQExprNode> ();

		projlist.addAll(grouplist);

		LQProjNode pn = new LQProjNode();
		pn.setProjectionExpressions(projlist);

		// grab attributes from old projection to pass up
		ArrayList <LQExprNode> orgProjlist = proj.getExpressions();

		// unwrap aliases and function expressions of the original projection
		for(LQExprNode en: orgProjlist) {
	
			if (en.getType() == AS_IDENTIFIER)
				en = (LQExprNode)en.getChild(0);
			if (en.getType() == EXPRESSION)
				en = (LQExprNode)en.getContent();
			if (en != null  && en.getType() == AGGREGATEFUNCTION
			|| en.getType() == EXPRESSION)
				en = (LQExprNode)en.getChild(0);
			pn.addNoDupExpression(en);
		}

		ArrayList <LQExprNode > belowProjlist = proj2.getExpressions();
		for(LQExprNode en: belowProjlist)
			pn.addNoDupExpression(en);
			
		pn.setTableExpression(true);

		LQNode child2 = gn.getChild();
		pn.addChild(child2);
		gn.setChild(0, pn);
		System.out.println("HERE");
		}
	}
    }

    /**
     * Perform some basic optimizations on the subquery.<br>
     * - Find single table selections and run them as early as possible.
     * @param subQuery The SubQuery to be optimized.
     * @throws SQLException SQLException thrown if the SQL is bad.
     */
    private void heuristicOptimization(SubQuery subQuery) throws SQLException
    {

	// Both roots are kept so that, when this subquery's tree is the global tree and its root is
	// replaced during this pass, the global tree can be pointed at the new root at the end.
	LQNode rootGlobalQueryTree = globalQuery.getLogicalQueryTree().getRoot();
	LQNode orginalRootSubqueryTree  = subQuery.getLogicalQueryTree().getRoot();
	int loc = -1;

	LQTree lqt = subQuery.getLogicalQueryTree();
        ArrayList<LQProjNode> projectList = new ArrayList<LQProjNode>();
        ArrayList<LQSelNode> selectList = new ArrayList<LQSelNode>();
        ArrayList<LQNode> tableList = new ArrayList<LQNode>();
	ArrayList<LQJoinNode> joinList = lqt.getJoinList();

        // findProjectSelect also repairs child-to-parent links, which the moves below rely on
        // through getParent.
        findProjectSelect(lqt.getRoot(), projectList, selectList, tableList, new ArrayList<LQJoinNode>());

	for(int i=0; i < selectList.size(); i++ ) {

          // For all selections that involve one table:
          // Push these selection expressions down, right below the node for the one table.
          // This will save the most attributes possible.

	  LQSelNode sn = selectList.get(i);
	  // A type 129 condition names a database in its first child. The selection is moved to sit
	  // directly above the table of that database.
	  if (sn.getCondition().getType() == NPFUNCTION) {
String dbName = sn.getCondition().getChild(0).getContent().toString();
// Drops the first and last character and lowercases before the database lookup, e.g. 'Sales'
// becomes sales.
dbName = dbName.substring(1, dbName.length()-1).toLowerCase(); //remove quotes, lowercase
	    GQDatabaseRef dbref = subQuery.getDBRef(dbName);
	    if (dbref == null) {
		    throw new SQLException(UnityDriver.i18n.getString("Optimizer.ErrorDBNoTablesOrFields") + dbName);
	    }
	    GQTableRef gtref = subQuery.getTableRef(dbref);
	    LQNode cn = sn.getChild(0);
	    LQNode pn = sn.getParent();
	    // The selection is unlinked first by giving its parent the selection's child; it is
	    // reattached above the table below.
	    pn.replaceChild(sn, cn);

	    // Move the selection directly above the table of that database.


	    for (loc = 0; loc  < tableList.size(); loc++) {
		GQTableRef nodeTableRef = (GQTableRef)tableList.get(loc).getContent();
		if (gtref == nodeTableRef) {
			break;
		}
	    }
		
	    LQNode tableNode = tableList.get(loc);
	    pn = tableNode.getParent();
	    pn.replaceChild(tableNode, sn);
	    sn.removeChild(0);
	    sn.addChild(tableNode);

	  } else  if(sn.bHavingCondition == false ) {

	  	ArrayList<Object>  snFieldRefs = sn.getRequiredFields();
	  	ArrayList<GQTableRef> snTableRefs = new ArrayList<GQTableRef>();
		int j = 0;
		for(j=0; j < snFieldRefs.size(); j++) {
			GQTableRef gtref = ((GQFieldRef)(snFieldRefs.get(j))).getTable();
			if (!snTableRefs.contains(gtref))
		  		snTableRefs.add(gtref);
		}

		// A selection with no field references is constant and is evaluated once with no row. When
		// true, the selection is dropped by linking its child into the parent's first slot, so it
		// must be the parent's child 0. When false, it stays in place.
		if (snFieldRefs.size() == 0) {
			LQCondNode cn = sn.getCondition();
			SelectionPredicate pred = cn.buildSelectionPredicate (null, globalQuery, subQuery, null);
			boolean val = pred.evaluate(null);
			if (val == true) {
				LQNode parent = sn.getParent();
				LQNode child = sn.getChild(0);
				parent.setChild(0, child);
			} 
		}

	  	// Only selections over exactly one table are pushed down here; selections over several
	  	// tables are handled by pushMultipleTableSelectsDown.
	  	if (snTableRefs.size() == 1) {

			boolean outerJoin = false;
			LQSelNode newSelNode = null;

			// With an outer join in the subquery (level 2) and an outer join below this
			// selection, a clone of the condition stays in the selection's old place while the
			// selection itself is pushed down. The filter then still applies above the outer join.
			if (subQuery.getOuterJoins() > 1 && outerJoinBelow(sn)) {
				// A selection on the null-supplying side of an outer join stays above the join.
				if (nullSupplied(getTableRef(sn).getNode(), sn)) {
					continue;
				}
				outerJoin = true;
				newSelNode = new LQSelNode();
				newSelNode.setCondition((LQCondNode)sn.getCondition().clone());
				newSelNode.setParent(sn.getParent());
				newSelNode.addChild(sn.getChild());
			}

	          // For all selections that involve one table:
	          // Push these selection expressions down, right below the node for the one table.
	          // This will save the most attributes possible.

		  GQTableRef attrTableRef = getTableRef(sn);

		  // Table nodes are matched by identity of their GQTableRef.
		  for (loc = 0; loc  < tableList.size(); loc++) {
			GQTableRef nodeTableRef = (GQTableRef)tableList.get(loc).getContent();
			if (attrTableRef == nodeTableRef) {
		  		break;
			}
		  }

		  // Attribute table of a selection, and push this selection down under that table.
		  
		  if (loc < tableList.size()) {
			  LQNode cn = sn.getChild(0);
			  LQNode pn = sn.getParent();
			  LQNode tableNode = tableList.get(loc);
			  // For a subquery table, the selection may be sent inside it. The returned node is
			  // the inner table node to place it above, or the same node if no projected field
			  // matches.
			  LQNode newTableNode = pushDownSelectSubquery(tableNode, tableList, snFieldRefs, sn);
			  // null means the selection was pushed into the branches of a union.
			  if (newTableNode == null) {
				// pushDownSelectSubquery has already inserted per-branch copies and removed this
				// selection from the tree, so nothing more is done for it.
				continue;
			  }
			  tableNode = newTableNode;

			  // In the outer join case the clone takes the selection's old place; otherwise the
			  // gap is closed by linking the parent to the child.
			  if (outerJoin) {
				pn.replaceChild(sn, newSelNode);
			  } else {
			  	pn.replaceChild(sn, cn);
			  }
			  pn = tableNode.getParent();
			  pn.replaceChild(tableNode, sn);
		          sn.removeChild(0);
		          sn.addChild(tableNode);
		   }

		  // For equatable attributes:
		  // Copy selection conditions that
		  // involve only one column from one table and which are equated to a column
		  // in another table using join conditions to the other table.
		  // Put the cloned selection conditions between the table and the join.
		  // Local DBMS can apply selection without transferring data.
		  // If outer joins, move selection above always instead of substituting.

		  if (snFieldRefs.size() <= 1 && outerJoin == false) {
			  GQFieldRef attrFieldRef = (GQFieldRef)snFieldRefs.get(0);
			  for(j=0; j < joinList.size(); j++) {
				  LQJoinNode jn = joinList.get(j);
				  // Example: with selection A.x = 5 and join condition A.x = B.y, a copy B.y = 5
				  // is placed above table B, and that join is kept from becoming a distributed
				  // join.
				  LQNode equatedExprNode = findEquatedFieldInJoinCondition(jn.getCondition(), attrFieldRef);
				  if(equatedExprNode != null) {
					  // equatedExprNode is the expression equated to the attribute in the selection condition.
					  // Clone the selection condition with that expression and place it above its table.
				          newSelNode = new LQSelNode();
					  newSelNode.setCondition((LQCondNode)sn.getCondition().clone());
					  // The equated side must be a field reference; every occurrence of the
					  // selection's field in the copy is swapped for it.
					  replaceFieldInCondition(newSelNode.getCondition(), attrFieldRef, (GQFieldRef)equatedExprNode.getContent());
					  addSelectionNodeAboveTable(newSelNode, tableList);
					  // Set flags in join node saying that it should be a local join.
					  jn.setNoDistributedJoin(true);
					  if ( UnityDriver.DEBUG )
					 	 System.out.println("Cloning a selection equated through a join.  New selection is: " + newSelNode.generateSQL());
				  }
			  }
		  }
	    }
	  }
    }

	// ORDER BY and LIMIT are pushed down only through projection nodes; see pushDownOrder.
	pushDownOrderLimit(subQuery);

	// The global tree root is replaced only when the subquery tree was the global tree and its
	// root changed during this pass.
	if (rootGlobalQueryTree == orginalRootSubqueryTree 
	    && orginalRootSubqueryTree != subQuery.getLogicalQueryTree().getRoot()) {
		globalQuery.getLogicalQueryTree().setRoot(subQuery.getLogicalQueryTree().getRoot());
	}
    }

    /**
     * Optimize SELECT COUNT(*) query.
     */
    private void countStarOptimization(SubQuery subQuery) throws SQLException {
	// Applies only when the root is a projection marked as SELECT COUNT(*).
	LQNode parentRoot = subQuery.getLogicalQueryTree().getRoot();

	if (parentRoot instanceof LQProjNode) {

	    LQProjNode parentProjNode = (LQProjNode)parentRoot;

	    if (parentProjNode.isSelectCountStar()) {

    		ArrayList<Object>  fields = parentRoot.getRequiredFields();

		LQNode current = parentRoot.getChild();
		// Walks down while each node has exactly one child, collecting the fields every node on
		// the way needs. The walk ends at the first node with no children or with several.
		while (current != null && current.getNumChildren() == 1) {
			fields.addAll(current.getRequiredFields());
			// Only the first subquery met is considered; the method returns after it in every
			// case.
			if (current instanceof LQSubQueryNode) { 
				LQNode subQueryNode = current;
				current = current.getChild();
				if (current instanceof LQProjNode) {
					LQProjNode topProjNode = (LQProjNode)current;
					// A projection with aggregates changes the row count, so it cannot be dropped.
					if (hasAggregateExpression(topProjNode)) {
						return;
					}    
					// Both the inner projection and the subquery node are removed: the
					// projection's child takes the subquery node's place as child 0 of its parent.
					// The projections below then keep only the fields still needed.
					LQNode projChild = topProjNode.getChild();
					projChild.setParent(subQueryNode.getParent());
					subQueryNode.getParent().setChild(0, projChild);
					updateProjectionNodesRequiredFields(projChild, fields);
					return;
				} else if (current instanceof LQUnionNode) {

					LQUnionNode unionNode = (LQUnionNode)current;
					// Only UNION ALL of two projections qualifies. A plain UNION removes
					// duplicates, so counting each branch separately would overcount.
					if (!unionNode.isUnionAll() || !(unionNode.getChild(0) instanceof LQProjNode)
						|| unionNode.getChild(1) instanceof LQProjNode == false) {
						return;
					}

					LQProjNode proj1 = (LQProjNode)unionNode.getChild(0);
					LQProjNode proj2 = (LQProjNode)unionNode.getChild(1);

					if (hasAggregateExpression(proj1)) {
						return;
					}    
					if (hasAggregateExpression(proj2)) {
						return;
					}    

					// The outer COUNT(*) must come from a group-by node directly under the root
					// projection; that node is turned into SUM(cnt) below.
					current = parentRoot.getChild();
					if (!(current instanceof LQGroupByNode)) {
						return;
					}

					LQGroupByNode outerGroupNode = (LQGroupByNode)current;

					// Example: branches of 3 and 4 rows each return one count, 3 as cnt and 4. The
					// outer SUM(cnt) gives 7, the same as COUNT(*) over all 7 rows.
					LQGroupByNode groupNode = LQGroupByNode.createCountStarGroupNode();
								
					// move count to both children
					proj1.clearExpressions();
				
					// change count(*) to "cnt" in projection
					// select count(*) as cnt
					LQExprNode count1As = new LQExprNode();
					count1As.setType(AS_IDENTIFIER);
					count1As.setContent("AS");

	     				LQExprNode count1 =  groupNode.getFunctionList().get(0);	
					count1As.addChild(count1);	 
					LQExprNode cntName = new LQExprNode();
					cntName.setType(IDENTIFIER);
					cntName.setContent("cnt");
					count1As.addChild(cntName);

					proj1.addExpression(count1As);
				
					LQNode childNode = proj1.getChild();

					groupNode.addChild(childNode);
					childNode.setParent(groupNode);
					groupNode.setParent(proj1);
					proj1.setChild(0, groupNode);

					groupNode = LQGroupByNode.createCountStarGroupNode();
						
					// Only the first branch gets the alias, because a UNION takes its column names
					// from its first branch.
					proj2.clearExpressions();

					LQExprNode count2 = groupNode.getFunctionList().get(0);	
					proj2.addExpression(count2);
					
					childNode = proj2.getChild();
					groupNode.addChild(childNode);
					childNode.setParent(groupNode);
					groupNode.setParent(proj2);
					proj2.setChild(0, groupNode);
					// Only the second branch is passed in. It prunes the projections under that
					// branch to the fields gathered from the nodes above.
					updateProjectionNodesRequiredFields(groupNode, fields);
					ArrayList<LQExprNode> aggfuncs = outerGroupNode.getFunctionList();

					// the outer aggregate becomes SUM(cnt)
					aggfuncs.get(0).setContent("SUM");
					// The reference to cnt is the same LQExprNode used inside the first branch's
					// alias, not a copy.
					aggfuncs.get(0).setChild(0, cntName);

					((LQSubQueryNode)subQueryNode).getSq().setOutputFieldReferences(new ArrayList(1));
					return;
				}
				return;
			}
			current = current.getChild();
		}
	    }
	}
    }
    /**
     * Remove any unneeded fields from projection nodes after a countstar optimization.
     * @param current The current node at which to start.
     * @param requiredFields The list of fields which are still required at the current node.
     */
    protected void updateProjectionNodesRequiredFields(LQNode current, ArrayList<Object> requiredFields) {
	// Only plain field expressions (type 100) that are not in requiredFields are removed; all
	// other expressions are kept.
	if (current == null) {
		return;
	}
	if (current instanceof LQProjNode) {
		LQProjNode projNode = (LQProjNode)current;
		ArrayList<LQExprNode> projList = projNode.getExpressions();
		for (Iterator<LQExprNode> it = projList.iterator();it.hasNext(); ) {
			LQExprNode en = it.next();
			if (en.getType() == IDENTIFIER
			    && !requiredFields.contains(en.getContent())) {
				it.remove();
			}
		}
	}
	// A node's own required fields are added after it is pruned and before its children are
	// visited, so they protect the projections below it. The list only grows and is shared by all
	// branches, so a field needed in one branch is kept in the others too.
	requiredFields.addAll(current.getRequiredFields());
	if (current.hasChildren()) {
		for (LQNode child: current.getChildren()) {
			updateProjectionNodesRequiredFields(child, requiredFields);
		}
	}
	return;
    }

    /**
     * Returns true if the LQProjNode has an aggregate expression, directly or under an alias.
     * @param proj The LQProjNode to check.
     * @return true If the LQProjNode has an aggregate expression.
     * false Otherwise.
     */
    protected boolean hasAggregateExpression(LQProjNode proj) {
    ArrayList<LQExprNode> projList = proj.getExpressions();
	for (Iterator<LQExprNode> it = projList.iterator();it.hasNext(); ) {
		LQExprNode en = it.next();

		int type = en.getType();

		// True for a type 125 expression, or an alias whose child is of type 125 or 120; no other
		// wrapper is looked through.
		if (type == AGGREGATEFUNCTION
			|| en.getType() == AS_IDENTIFIER
			&& (en.getChild().getType() == AGGREGATEFUNCTION
			|| en.getChild().getType() == EXPRESSION)) {
				return true;
		}
	}
	return false;
    }

    /**
     * Recursively searches through the given tree for an outer join node.
     * @param node The node to start at.
     * @return true if there is an outerjoin in the tree.
     * false if there isn't an outerjoin in the tree.
     */
    protected boolean outerJoinBelow(LQNode node) {

	if (node == null)
		return false;

	// The start node itself is checked too, and every child is searched, not only the first.
	if (node.getType() == JOIN 
		&& node instanceof LQJoinNode
		&& ((LQJoinNode)node).isOuterJoin()) {
		return true;
	}
	for (int i = 0; i < node.getNumChildren(); i++) {
		if (outerJoinBelow(node.getChild(i))) {
			return true;
		}
	}
	return false;
    }

    /**
     * Returns true if every field the selection reads is of a table in tableList. A condition on a
     * table of the outer query (in a correlated subquery) is no join.
     */
    private static boolean inTables(LQSelNode sel, ArrayList<GQTableRef> tableList) {
	for (Object f : sel.getRequiredFields()) {
		if (!tableList.contains(((GQFieldRef)f).getTable())) {
			return false;
		}
	}
	return true;
    }

    /**
     * Returns true if node lies on the null-supplying side of an outer join below top.
     */
    private static boolean nullSupplied(LQNode node, LQNode top) {
	for (LQNode p = node.getParent(); p != null && node != top; node = p, p = p.getParent()) {
		if (p instanceof LQJoinNode && (p.getChild(1) == node ? ((LQJoinNode)p).isLeftOuterJoin() : ((LQJoinNode)p).isRightOuterJoin())) {
			return true;
		}
	}
	return false;
    }

    /**
     * Pushdown any LQSelNodes that involve a subquery.  Example query:
     * select * from (select a,b from x) s where s.a = 1;
     * @param tableNode Starting node.
     * @param tableList The list of tables.
     * @param snFieldRefs The list of references for the selection node.
     * @param sn The selection node.
     * @return The table node to place the selection above, or null if the
     * selection was pushed into the branches of a union.
     */
    private LQNode pushDownSelectSubquery(LQNode tableNode, ArrayList<LQNode>tableList, ArrayList<Object> snFieldRefs, LQSelNode sn) {
	// Only subquery table nodes are looked into. The selection's first field must be a GQFieldRef,
	// and it is matched by name against the inner projection.
	if (!(tableNode instanceof LQSubQueryNode)) {
		return tableNode;
	}
	if (!(snFieldRefs.get(0) instanceof GQFieldRef)) {
		return tableNode;
	}

	GQFieldRef subqueryFieldRef = (GQFieldRef)snFieldRefs.get(0);

	String fieldReferenceName = snFieldRefs.get(0).toString();

	LQNode subqueryChildNode = tableNode.getChild(0);

	if (subqueryChildNode instanceof LQProjNode) {
		LQProjNode projNode = (LQProjNode)subqueryChildNode;
		ArrayList<LQExprNode> attrList = projNode.getExpressions();
		for (LQExprNode en: attrList) {
			if (en.getContent() instanceof GQFieldRef &&
				fieldReferenceName.equals(((GQFieldRef)en.getContent()).getName())) {

				GQTableRef tref = ((GQFieldRef)en.getContent()).getTable();
				for (LQNode n: tableList) {
					if (n.getContent() == tref) {
						tableNode = n;
						// The condition gets a copy naming the inner table, as the outer select
						// list may share the reference.
						GQFieldRef innerRef = new GQFieldRef(subqueryFieldRef);
						innerRef.setTableReference(tref);
						for (LQExprNode expr: LQNode.getAllExprNodes(sn.getCondition())) {
							if (expr.getContent() == subqueryFieldRef)
								expr.setContent(innerRef);
						}
						snFieldRefs.set(0, innerRef);

						if (tableNode instanceof LQSubQueryNode) {
							// Nested subqueries are followed until a node that is not a subquery
							// is reached.
							return pushDownSelectSubquery(tableNode, tableList, snFieldRefs, sn);
						} else {
							return tableNode;
						}
					}
				}
			}
		}
	} else if (subqueryChildNode instanceof LQUnionNode) {
		// Each union branch whose projection exposes the field gets its own copy of the condition,
		// placed above the table that supplies the field.
		for (int i = 0; i < subqueryChildNode.getNumChildren(); i++) {
			LQNode childNode = subqueryChildNode.getChild(i);
			if (childNode instanceof LQProjNode) {
				LQProjNode projNode = (LQProjNode)childNode;
				ArrayList<LQExprNode> attrList = projNode.getExpressions();
				for (LQExprNode en: attrList) {
					if (en.getContent() instanceof GQFieldRef &&
						fieldReferenceName.equals(((GQFieldRef)en.getContent()).getName())) {
		
						GQTableRef tref = ((GQFieldRef)en.getContent()).getTable();

						for (LQNode n: tableList) {		
							if (n.getContent() == tref) {
								LQSelNode newSelNode = new LQSelNode();
								newSelNode.setCondition((LQCondNode)sn.getCondition().clone());

								for (LQNode expr: newSelNode.getCondition().getChildren()) {
									if (expr instanceof LQExprNode && 
										expr.getContent() instanceof GQFieldRef) {
										// A new GQFieldRef is made for each copy, so retargeting
										// one branch leaves the other copies and the selection's
										// own condition unchanged. Only direct children of the
										// condition are rewritten.
										GQFieldRef gqfref = new GQFieldRef((GQFieldRef)expr.getContent());
										gqfref.setTableReference(tref);
										((LQExprNode)expr).setContent(gqfref);
									}
								}

								LQNode pn = n.getParent();
								pn.replaceChild(n, newSelNode);
								newSelNode.setParent(pn);
								newSelNode.addChild(n);
								n.setParent(newSelNode);
							}
						}
					}
				}
		LQTree.printTree(subqueryChildNode, 0);
		
			}
		}
		// The selection that was above the subquery is then removed from the tree.
		LQNode pn = sn.getParent();
		pn.replaceChild(sn, sn.getChild(0));
		sn.getChild(0).setParent(pn);
		return null;
	}
	return tableNode;
    }

    public void pushDownOrderLimit(SubQuery subQuery) {
	LQTree lqt = subQuery.getLogicalQueryTree();
	// An order-by node (type 4) and a limit node (type 18) are each looked up from the root and
	// pushed below projection nodes.
	LQNode onode = lqt.getRoot().findNodeType(ORDERBY);
	if (onode != null) {
		pushDownOrder((LQOrderByNode)onode, onode.getChild(0), lqt);
	}

	LQNode lnode = lqt.getRoot().findNodeType(LIMIT);
	if (lnode != null) {
		pushDownLimit((LQLimitNode)lnode, lnode.getChild(0), lqt);
	}
    }

    /**
     * Swaps the order-by with the projection below it, repeating while the node below is a
     * projection. It stops when that projection's child is a table node, so a projection directly
     * over a table stays below the order-by.
     */
    public void pushDownOrder(LQOrderByNode orderByNode, LQNode current, LQTree lqt) {
	if (current == null)
		return;
	int type = current.getType();
	if (type == PROJECTION) {
		LQNode child = orderByNode.getChild();
		LQNode grandChild = child.getChild(0);
		if (grandChild != null && grandChild.getType() == TABLE) {
			return;
		}
		orderByNode.getRequiredFields();
		LQNode.swapParentChild(orderByNode, child, lqt);
		pushDownOrder(orderByNode, orderByNode.getChild(), lqt);
	}
    }

    /**
     * Works the same way as pushDownOrder, for the limit node.
     */
    public void pushDownLimit(LQLimitNode limitNode, LQNode current, LQTree lqt) {
	if (current == null)
		return;
	int type = current.getType();
	if (type == PROJECTION) {
		LQNode child = limitNode.getChild();
		LQNode grandChild = child.getChild(0);
		if (grandChild != null && grandChild.getType() == TABLE) {
			return;
		}
		LQNode.swapParentChild(limitNode, child, lqt);
		pushDownLimit(limitNode, limitNode.getChild(), lqt);
	}
    }

    /**
     * Search for a field reference in a join condition.  If the field is equated to
     * another field, then return that other field.  This can be used to duplicate
     * selection conditions that retrieve from a column equated through a join.
     * @param root The root of the subtree (in join condition) to search in.
     * @param fieldRef The field reference to search for.
     * @return The field which the given field is equated to.
     */
    private LQNode findEquatedFieldInJoinCondition(LQNode root, GQFieldRef fieldRef) {

	if (root == null)
		return null;

	if (root instanceof LQExprNode) {
		// Fields are matched by object identity, not by name, and only a direct "=" parent counts.
		// In A.x = B.y, a search for A.x returns the B.y node.
		if (root.getContent() == fieldRef) {
			LQNode parentNode = root.getParent();
			if (parentNode != null && parentNode.getContent().equals("=")) {
				if (parentNode.getChild(0) == root) {
					return parentNode.getChild(1);
				} else {
					return parentNode.getChild(0);
				}
			} 
		}
	}

	// Subtrees under a type 112 node are not searched.
	if (root.getType() == NOT) {
		return null;
	}

	int i;
	for (i=0; i < root.getNumChildren(); i++) {
		LQNode retVal = findEquatedFieldInJoinCondition(root.getChild(i), fieldRef);
		if (retVal != null)
			return retVal;
	}

	return null;
    }

    /**
     * Internal function used for replacing the selection condition of a cloned
     * conditional node for cloning selection nodes which reference columns equated
     * through joins.
     * @param root The root of the subtree to replace the field reference in.
     * @param oldField The old field reference.
     * @param newField The new field reference.
     */
    private void replaceFieldInCondition(LQNode root, GQFieldRef oldField, GQFieldRef newField) {

    	if (root == null)
		return;

	if (root instanceof LQExprNode) {
		// Matching is by identity, and every occurrence is replaced.
		if (root.getContent() == oldField) {
			root.setContent(newField);
		}
	}

	int i;
	for (i=0; i < root.getNumChildren(); i++) {
		replaceFieldInCondition(root.getChild(i), oldField, newField);
	}
    }

    private void costOptimization(SubQuery subQuery) throws SQLException
    {
        LQNode root = subQuery.getLogicalQueryTree().getRoot();
	ArrayList<LQJoinNode> joinList = new ArrayList<LQJoinNode>();
	ArrayList<GQTableRef> tableList = new ArrayList<GQTableRef>();
	ArrayList<LQSelNode> selList = new ArrayList<LQSelNode>();
	ArrayList<LQProductNode> prodList = new ArrayList<LQProductNode>();
	ArrayList<LQSelNode> complexSelList = new ArrayList<LQSelNode>();
	ArrayList<LQNode> rootList = new ArrayList<LQNode>();

	// find all joins, selects, table nodes
	findTableSelJoinProd(subQuery.getLogicalQueryTree().getRoot(), tableList, selList, joinList, prodList);

	// optimize the subqueries that reference more than one database.

      for (int i = 0; i < tableList.size(); i++) {
	GQTableRef tref = tableList.get(i);	
	if (tref.isSubquery()) {
	  Object obj = tref.getReference();
          if (obj instanceof SubQuery) {
	    SubQuery sq = (SubQuery)obj;
	    if (sq.getNumDBRef() > 1) {
	      if ( UnityDriver.DEBUG ) {
	        System.out.println("Optimizing subquery: " + tref.getReference());
	      }
	      costOptimization((SubQuery)tref.getReference());
	    }
	  }
	}
      }

        // Simplify left, right and full outer joins.  An outer join
        // below a selection that rejects nulls on its null-supplying side
        // can be converted to an inner join.
        // Propagate information about rejected nulls from the top
        // to the bottom of the tree.

	int numProds = prodList.size();
	// Bit i of every table BitSet below stands for tableList entry i, so positions are assigned in
	// tableList order before any table sets are computed.
	if (subQuery.getOuterJoins() > 0 || numProds > 0) {
        	for(int i=0; i < tableList.size(); i++) {
			tableList.get(i).setPosition(i);
        	}
		// Fills the left and right table sets of joins, complex-join selections and cross products
		// from the positions just assigned.
		calcLRTables(subQuery.getLogicalQueryTree().getRoot(), tableList.size(), false);
	}
	if (subQuery.getOuterJoins() > 0) {
    		BitSet nullRejected = new BitSet(tableList.size());
        	simplifyOuterJoins(root, nullRejected, tableList.size());
	}

	ArrayList<LQSelNode> complexSelLists[];

	// An "=" selection whose two sides use disjoint, non-empty table sets can serve as a join
	// condition. If a cross product has the left tables on one side and the right tables on the
	// other, it is replaced by a join with that condition. Otherwise the selection goes into the
	// complex list. Example: a product of {A} and {B,C} with A.x = C.y gives left {A} and right
	// {C}, so the product becomes a join.
	if (numProds > 0) {
		for(int i=0; i < selList.size(); i++ ) {		
			LQSelNode sel = selList.get(i);
			if (sel.getCondition().getContent().equals("=") && inTables(sel, tableList)) { // only do equijoin
				BitSet leftTables = new BitSet(tableList.size());
				BitSet rightTables = new BitSet(tableList.size());
				findCondTables(sel.getCondition().getChild(0), leftTables, false);
				findCondTables(sel.getCondition().getChild(1), rightTables, false);
				sel.setLeftTables(leftTables);
				sel.setRightTables(rightTables);

		        	// Search for a cross product whose sides contain the left and the right
			        // tables of this selection.
				// If found, replace the cross product with a join with this selection's condition.
				// If not found, add this selection to a list of complex equijoin selections.

				if (leftTables.cardinality() > 0 && rightTables.cardinality() > 0
				     && !leftTables.intersects(rightTables)) {

					boolean replacedCrossProduct = false;
					for (int j = 0; j < prodList.size(); j++) {
						LQProductNode prod = prodList.get(j);
						if (!prod.isReplaced()) {
							BitSet left = null;
							BitSet right = null;
							// A product's sides are compared in the orientation where its left
							// side overlaps the selection's left tables.
							if (prod.getLeftTables().intersects(leftTables)) {
								left = (BitSet)prod.getLeftTables().clone();
								right = (BitSet)prod.getRightTables().clone();
							} else {
								left = (BitSet)prod.getRightTables().clone();
								right = (BitSet)prod.getLeftTables().clone();
							}
							left.and(leftTables);
							// The AND followed by equals checks that this product side contains
							// all of the selection's left tables.
							if (left.equals(leftTables)) {
								right.and(rightTables);
								if (right.equals(rightTables)) {
									// found join
					          			prod.replace();
									numProds--;
									LQJoinNode jn = new LQJoinNode();
									jn.setLeftTables(prod.getLeftTables());
									jn.setRightTables(prod.getRightTables());
									jn.setCondition(sel.getCondition());
									// The selection stays in the tree, linked to the new join; it
									// is unlinked after the hypergraphs are solved.
									jn.setComplex();
									sel.setComplexJoin(jn);

									jn.setParent(prod.getParent());
									jn.addChild(prod.getChild(0));
									jn.addChild(prod.getChild(1));
									if (jn.getParent() != null) {
										if (jn.getParent().getChild(0) == prod) {
											jn.getParent().setChild(0, jn);
										} else  {
											jn.getParent().setChild(1, jn);
										}
									}
									replacedCrossProduct = true;
									break;
								}
							}
						}
					}
					if (replacedCrossProduct == false) {
					    complexSelList.add(sel);
					}
				}
			}
		}
		// Roots are collected from the first product in prodList. When every product was replaced,
		// the root is the first join on the child-0 path from the root, and such a join must
		// exist.
		if (numProds > 0) {
			findHGRoots(prodList.get(0), rootList, false);
		} else {
			LQNode current = root;
			while (current.getType() != JOIN) {
				current = current.getChild(0);
			}
			rootList.add(current);
		}
		complexSelLists = new ArrayList[rootList.size()];
		for (int i=0; i < complexSelLists.length; i++) {
			complexSelLists[i] = new ArrayList<LQSelNode>();
		}
		// Each complex selection goes to the first join root whose below-tables cover all of its
		// tables. A selection that no root covers is left out of every hypergraph.
		for (int i=0; i < complexSelList.size(); i++) {
			LQSelNode sel = complexSelList.get(i);
			BitSet tables = (BitSet)sel.getLeftTables().clone();
			tables.or(sel.getRightTables());
			for (int j = 0; j < rootList.size(); j++) {
				if (rootList.get(j).getType() == JOIN) {
					BitSet rootTables = (BitSet)((LQJoinNode)rootList.get(j)).getBelowTables().clone();
					rootTables.and(tables);
					if (rootTables.equals(tables)) {
						complexSelLists[j].add(sel);
						break;
					}
				}
			}
		}
	} else {
	    // Without products there is one hypergraph, rooted at the first join found, holding every
	    // equality selection with disjoint sides. With no joins at all, no hypergraph is built.
	    for (int i = 0; i < selList.size(); i++) {
		LQSelNode sel = selList.get(i);
		if (sel.getCondition().getContent().equals("=") && inTables(sel, tableList)) {
			BitSet leftTables = new BitSet(tableList.size());
			BitSet rightTables = new BitSet(tableList.size());
			findCondTables(sel.getCondition().getChild(0), leftTables, false);
			findCondTables(sel.getCondition().getChild(1), rightTables, false);
			sel.setLeftTables(leftTables);
			sel.setRightTables(rightTables);
			if (leftTables.cardinality() > 0 && rightTables.cardinality() > 0
			     && !leftTables.intersects(rightTables)) {
				complexSelList.add(sel);
			}
		}
	    }
	    complexSelLists = new ArrayList[1];
	    complexSelLists[0] = complexSelList;
	    if (joinList.size() >= 1) {
		rootList.add(joinList.get(0));
	    }
	}

	for(int i=0; i < joinList.size(); i++ ) {
		LQJoinNode jn = joinList.get(i);
		if (jn.isComplex()) {
			jn.setComplex();
		}
	}

	// There is one hypergraph per root; rootList and complexSelLists share indexes.
	HyperGraph[] hyperGraphs = new HyperGraph[rootList.size()];
	for (int i=0; i < rootList.size(); i++) {
		hyperGraphs[i] = buildHyperGraph(rootList.get(i), complexSelLists[i]);
	}

	if ( UnityDriver.DEBUG ) {
                System.out.println("\n\n Done LQT simplification. Resulting tree:\n");
		subQuery.getLogicalQueryTree().print();
                System.out.println("\nStarting heuristic optimization.");
        }

        // push down any selection conditions.
        heuristicOptimization(subQuery);

        if ( UnityDriver.DEBUG ) {
                System.out.println("Done heuristic optimization.  Resulting tree:\n");
		subQuery.getLogicalQueryTree().print();
                System.out.println("Resuming cost optimization. ");
        }

	// The hypergraphs were built before heuristicOptimization moved the single-table selections,
	// and are solved only now.
	LQNode[] plans = new LQNode[hyperGraphs.length];
	for (int i=0; i < hyperGraphs.length; i++) {
			plans[i] = hyperGraphs[i].solve();
	}

	if (rootList.size() > 0) {
		// The solved plan replaces the tree root only when the first hypergraph's root had no
		// parent, that is, when it covered the whole tree.
		if ((hyperGraphs[0].getRoot()).getParent() == null) {
			subQuery.getLogicalQueryTree().setRoot(plans[0]);
		}
		// Selections that became complex joins are now part of the plan and are unlinked. Each
		// must be its parent's child 0.
		for (int i = 0; i < selList.size(); i++) {
			LQSelNode sel = selList.get(i);
			if (sel.getComplexJoin() != null) {
				LQNode child = sel.getChild(0);
				child.setParent(sel.getParent());
				if (sel.getParent() != null) {
					sel.getParent().setChild(0, child);
				}
			}
		}
	}
    }

    /**
     * Split up a conditional node if it contains ANDs into multiple join nodes,
     * so it can be split up into as many edges as possible in the hypergraph.
     * @param cond The condition node to split up.
     * @param splitJoins The list to add newly created join nodes to.
     * @param currentJoin The join to clone.
     */
    private void splitAndCondition ( LQCondNode cond, ArrayList<LQJoinNode> splitJoins, LQJoinNode currentJoin ) {
	// Both operands are split recursively, so (a AND b) AND c gives three joins. Each one is a
	// childless clone of the current join carrying a single conjunct.
	LQCondNode left = (LQCondNode)cond.getChild(0);
	LQCondNode right = (LQCondNode)cond.getChild(1);
	if (left.getType() == AND) {
		splitAndCondition(left, splitJoins, currentJoin);
	} else {
		LQJoinNode jn = currentJoin.clone();
		jn.setChild(0, null); jn.setChild(1, null);
		jn.setCondition(left);
		splitJoins.add(jn);
	}
	if (right.getType() == AND) {
		splitAndCondition(right, splitJoins, currentJoin);
	} else {
		LQJoinNode jn = currentJoin.clone();
		jn.setChild(0, null); jn.setChild(1, null);
		jn.setCondition(right);
		splitJoins.add(jn);
	}
    }

    /** Outer join simplification, top down:
     * tables null-rejected by selections and inner join sides above
     * are passed down; an outer join whose null-supplying side is
     * null-rejected loses that outer side.
     */
    private void simplifyOuterJoins(LQNode node, BitSet nullRejected, int size) {

	// A selection adds every table it rejects nulls for to the set passed down.
	if (node instanceof LQSelNode) {
		nullRejected.or(condNullRejects(((LQSelNode)node).getCondition(), size));
	} else if (node instanceof LQJoinNode) {
		LQJoinNode jn = (LQJoinNode)node;

		BitSet left = (BitSet)jn.getLeftTables().clone();
		BitSet right = (BitSet)jn.getRightTables().clone();
		BitSet predTables = new BitSet(size);
		findCondTables(jn.getCondition(), predTables, false);
		// Only tables named in the join predicate are compared with the rejected set.
		left.and(predTables);
		right.and(predTables);

		// Example: A LEFT JOIN B ON A.k = B.k under WHERE B.z = 1. The selection rejects nulls of
		// B, which is on the null-supplying right side, so the join loses its left outer flag.
		if (jn.isLeftOuterJoin() && right.intersects(nullRejected)) {
			jn.setLeftOuterJoin(false);
		}
		if (jn.isRightOuterJoin() && left.intersects(nullRejected)) {
			jn.setRightOuterJoin(false);
		}

	 	// tables on the non-null-supplying sides reject nulls for joins below.
		if (!jn.isLeftOuterJoin()) {
			nullRejected.or(left);
		}
		if (!jn.isRightOuterJoin()) {
			nullRejected.or(right);
		}
	}

	// Each child gets its own copy, so what one branch rejects never reaches its sibling.
	if (node.getChild(0) != null)
		simplifyOuterJoins(node.getChild(0), (BitSet)nullRejected.clone(), size);
	if (node.getChild(1) != null)
		simplifyOuterJoins(node.getChild(1), (BitSet)nullRejected.clone(), size);
    }

    private BitSet condNullRejects(LQCondNode cond, int size) {

	BitSet nullRejected = new BitSet(size);

	// For type 111, a table rejected by either operand counts. For type 110, only tables rejected
	// by both operands count.
	if (cond.getType() == AND) {
		nullRejected = condNullRejects((LQCondNode)cond.getChild(0), size);
    		nullRejected.or(condNullRejects((LQCondNode)cond.getChild(1), size));
	} else if (cond.getType() == OR) {
		nullRejected = condNullRejects((LQCondNode)cond.getChild(0), size);
		nullRejected.and(condNullRejects((LQCondNode)cond.getChild(1), size));
	} else if (cond.getContent().equals("IS")) {
		// Check for "X IS NULL".
		boolean isnull = false;
		// An IS test names no rejected table. IS NULL keeps nulls, and any other IS form falls
		// through to an empty set.
		if (cond.getChild(0).getContent().equals("NULL") || cond.getChild(1).getContent().equals("NULL")) {
			isnull = true;
		}
   		if (isnull) {
		  // IS NULL does not reject nulls.
		  return nullRejected;
		}
	} else {
		// Any other predicate rejects nulls for every table it references, except references
		// inside IFNULL, which findCondTables skips.
		findCondTables(cond, nullRejected, false);
		return nullRejected;
	}
	
	return nullRejected;
    }

    /* Collects in rootList the root nodes of the subtrees that get their own
       hypergraph.  Returns true if the subtree below a complex join can be
       joined as a whole, in which case its roots are only marked as candidates. */
    private boolean findHGRoots(LQNode current, ArrayList<LQNode> rootList, boolean isDependent) {

	// A complex join's subtrees are searched as dependent. If both sides can be joined whole, the
	// join becomes a root, or only a candidate when it is itself dependent. If only the left side
	// can, the highest candidates inside it become roots. If the left side cannot, the right side
	// is searched on its own.
	if (current.getType() == JOIN) {
		if (((LQJoinNode)current).isComplexJoin == true) {
			if (findHGRoots(current.getChild(0), rootList, true)) {
				if (findHGRoots(current.getChild(1), rootList, true)) {
					if (isDependent) {
						current.setHGRootCandidate();
					} else {
						rootList.add(current);
					}
					return true;
				} else {
					findHighestRootCandidates(current.getChild(0), rootList);
				}
			} else {
				findHGRoots(current.getChild(1), rootList, false);
			}
		} else {
			if (isDependent) {
				current.setHGRootCandidate();
			} else {
				rootList.add(current);
			}
			return true;
		}
	} else if (current.getType() == CROSSPRODUCT) {
		// don't search for join roots below cross products
		findHGRoots(current.getChild(0), rootList, false);
		findHGRoots(current.getChild(1), rootList, false);
	} else {
		if (isDependent) {
			current.setHGRootCandidate();
		} else {
			rootList.add(current);
		}
	}
	return false;
    }

    private void findHighestRootCandidates(LQNode current, ArrayList<LQNode> rootList) {

	// Stops at the first candidate on each path and descends only through joins.
	if (current.isHGRootCandidate) {
		rootList.add(current);
	} else if (current.getType() == JOIN) {
		findHighestRootCandidates(current.getChild(0), rootList);
		findHighestRootCandidates(current.getChild(1), rootList);
	}
    }

    /**
     * Tries to form transitive join conditions joining the same three tables:
     * A.a=B.b, A.a=C.d -> B.b=C.d etc.
     */
    private void computeTransitiveJoins(LQNode root, ArrayList<LQJoinNode> joinList) {

	if (joinList.size() <= 1)
		return;

	if ( UnityDriver.DEBUG ) {
		System.out.println("Computing transitive joins..");
	}

	ArrayList<LQJoinNode> newTransitiveJoins = null;

	for(int i=0; i < joinList.size(); i++) {

		LQJoinNode jn = joinList.get(i);
		LQCondNode joinCondition1 = jn.getCondition();
		if (joinCondition1.getContent().equals("=")) { // only do equijoin

			LQNode jn1Child1 = joinCondition1.getChild(0);
			LQNode jn1Child2 = joinCondition1.getChild(1);
			System.out.println(jn);
			for(int j=0; j < joinList.size(); j++) {

				if (i == j) continue;

				LQJoinNode jn2 = joinList.get(j);
				LQCondNode joinCondition2 = jn2.getCondition();
				if (joinCondition2.getContent().equals("=")) {

					LQNode jn2Child1 = joinCondition2.getChild(0);
					LQNode jn2Child2 = joinCondition2.getChild(1);

					LQJoinNode newJoin = null;

					// Operands are matched by identity of their content. Example: A.a = B.b and
					// A.a = C.d share A.a, which gives B.b = C.d between the second child of each
					// join.
					if (jn1Child1.getContent() == jn2Child1.getContent()) {
			
						newJoin = new LQJoinNode();
						newJoin.addChild(jn.getChild(1));
						newJoin.setLeftTables(jn.getRightTables());
						newJoin.addChild(jn2.getChild(1));
						newJoin.setRightTables(jn2.getRightTables());
						LQCondNode newJoinCondition = (LQCondNode)joinCondition1.clone();
						newJoinCondition.setChild(0, (LQNode)jn1Child2.clone());
						newJoinCondition.setChild(1, (LQNode)jn2Child2.clone());
						newJoin.setCondition(newJoinCondition);

					} else if (jn1Child1.getContent() == jn2Child2.getContent()) {
			
                        	                newJoin = new LQJoinNode();
                        	                newJoin.addChild(jn.getChild(1));
                        	                newJoin.setLeftTables(jn.getRightTables());
                        	                newJoin.addChild(jn2.getChild(0));
                        	                newJoin.setRightTables(jn2.getLeftTables());
                        	                LQCondNode newJoinCondition = (LQCondNode)joinCondition1.clone();
                        	                newJoinCondition.setChild(0, (LQNode)jn1Child2.clone());
                        	                newJoinCondition.setChild(1, (LQNode)jn2Child1.clone());
                        	                newJoin.setCondition(newJoinCondition);

                        	        } else if (jn1Child2.getContent() == jn2Child1.getContent()) {
			
                        	                newJoin = new LQJoinNode();
                        	                newJoin.addChild(jn.getChild(0));
                        	                newJoin.setLeftTables(jn.getLeftTables());
                        	                newJoin.addChild(jn2.getChild(1));
                        	                newJoin.setRightTables(jn2.getRightTables());
                        	                LQCondNode newJoinCondition = (LQCondNode)joinCondition1.clone();
                        	                newJoinCondition.setChild(0, (LQNode)jn1Child1.clone());
                        	                newJoinCondition.setChild(1, (LQNode)jn2Child2.clone());
                        	                newJoin.setCondition(newJoinCondition);

                        	        } else if (jn1Child2.getContent() == jn2Child2.getContent()) {
			
                        	                newJoin = new LQJoinNode();
                        	                newJoin.addChild(jn.getChild(0));
                        	                newJoin.setLeftTables(jn.getLeftTables());
                        	                newJoin.addChild(jn2.getChild(0));
                        	                newJoin.setRightTables(jn2.getLeftTables());
                        	                LQCondNode newJoinCondition = (LQCondNode)joinCondition1.clone();
                        	                newJoinCondition.setChild(0, (LQNode)jn1Child1.clone());
                        	                newJoinCondition.setChild(1, (LQNode)jn2Child1.clone());
                        	                newJoin.setCondition(newJoinCondition);
                        	        }
					// Each pair is visited in both orders, so the second visit gives a join
					// equivalent to the first, and it is dropped here.
					if (newJoin != null) {

						// make sure it isn't a duplicate
						boolean found = false;
						if (newTransitiveJoins != null) {
							for (LQJoinNode joinNode : newTransitiveJoins) {
								if (LQJoinNode.equivalentJoin(joinNode, newJoin)) {
									found = true;
									break;
								}
							}
							if (found) {
								continue;
							}
						}
						for (LQJoinNode joinNode: joinList) {
								if (LQJoinNode.equivalentJoin(joinNode, newJoin)) {
									found = true;
									break;
								}
						}

						// add this join only if it is not already present
						if (found == false) {
							// The new join and the two it came from each record the other two.
							newJoin.setTransitiveJoin(true);
							ArrayList<LQJoinNode> joins = new ArrayList(2); 
							joins.add(jn); joins.add(jn2);
							newJoin.setTransitiveJoins(joins);
							joins = new ArrayList(2);
							joins.add(newJoin); joins.add(jn2);
							jn.setTransitiveJoins(joins);
							joins = new ArrayList(2);
							joins.add(newJoin); joins.add(jn); 
							jn2.setTransitiveJoins(joins);

        						if ( UnityDriver.DEBUG ) {
								System.out.println("New transitive join: " + newJoin);
        						}
							if (newTransitiveJoins == null)
								newTransitiveJoins = 
									new ArrayList<LQJoinNode>(2);
							newTransitiveJoins.add(newJoin);
						}
					}
				}
			}
		}
	}
	// New joins are appended after the loop, so the loop never pairs them with each other.
	if (newTransitiveJoins != null)
		joinList.addAll(newTransitiveJoins);
    }

    /**
     * Build the join graph from the logical query tree.  This method is only
     * used for cost optimization.
     * @param root Root of the logical query tree.
     * @param selList The complex selections to add as hyperedges.
     */
    private HyperGraph buildHyperGraph(LQNode root, ArrayList<LQSelNode> selList)
    {
	ArrayList<LQJoinNode> joinList = new ArrayList<LQJoinNode>();
	ArrayList<GQTableRef> tableList = new ArrayList<GQTableRef>();
	ArrayList<LQProductNode> prodList = new ArrayList<LQProductNode>();

	findTableSelJoinProd(root, tableList, new ArrayList<LQSelNode>(), joinList, prodList);

	// The graph has one node per table, in tableList order.
	HyperGraph hg = new HyperGraph(tableList.size(), joinList, root);

	// create nodes for the hypergraph
	for(int i=0; i < tableList.size(); i++) {
		hg.insert(new HGNode(tableList.get(i), tableList.size()));
	}

        int size = joinList.size();

	for (int i=0; i < size; i++) {

		LQCondNode cond = joinList.get(i).getCondition();
		// AND conditions are split so that each conjunct can become its own edge.
		if (cond.getType() == AND) {

			 // split up into individual hypergraph edges
			 ArrayList<LQJoinNode> splitJoins = new ArrayList<LQJoinNode>();
			 splitAndCondition(cond, splitJoins, joinList.get(i));
			 joinList.get(i).setSplitJoins(splitJoins);

		} else if (joinList.get(i).isComplexJoin) {
	
			 // For a complex join, the tables on each side of its condition are recorded in
			 // hypergraph positions.
			 BitSet left = new BitSet(tableList.size());
			 BitSet right = new BitSet(tableList.size());
			 findCondTables(cond.getChild(0), left, true);
			 findCondTables(cond.getChild(1), right, true);
			 joinList.get(i).setLRTablesTES(left, right);
		}
	}

	// set left and right tables.
	calcLRTables(root, tableList.size(), true);

	boolean containsOuterJoins = containsOuterJoins(joinList);

	// Transitive joins are added only when there are no outer joins.
	if (containsOuterJoins == false)
		computeTransitiveJoins(root, joinList);

	// Each complex selection becomes an extra joinList entry. Its index is used as the edge id, so
	// joinList is not reordered once edges are added. Its sides span the root join's left and
	// right tables.
	for ( int i = 0; i < selList.size(); i++ ) {
		LQSelNode sel = selList.get(i);
		LQJoinNode jn = new LQJoinNode();
		jn.setCondition(sel.getCondition());
		joinList.add(jn);
		sel.setComplexJoin(jn);

		BitSet leftTables = new BitSet(tableList.size());
		BitSet rightTables = new BitSet(tableList.size());
		findCondTables(sel.getCondition().getChild(0), leftTables, true);
		findCondTables(sel.getCondition().getChild(1), rightTables, true);

		jn.setLRTablesTES(leftTables, rightTables);

		jn.setLeftTables(((LQJoinNode)root).getLeftTables());
		jn.setRightTables(((LQJoinNode)root).getRightTables());

		jn.setComplex();
		jn.setMayConflict(true);
	}

	// With outer joins, the eligibility sets from calcTES decide the edges. Sides with at most one
	// table each give a simple edge; larger sides give a hyperedge.
	if (containsOuterJoins) {
		calcTES(root, selList, tableList.size());
		hg.updateJoins();

		for (int i=0; i < joinList.size(); i++) {
			LQJoinNode jn = joinList.get(i);
			if (jn.isComplexJoin && !jn.getTES().equals(jn.getRequiredTables())) {
				if (jn.getTES().equals(jn.getRequiredTables())) {
					jn.getSelNode().setComplexJoin(null);
					joinList.set(i, null);
					continue;
				} else {
					hg.addHyperEdge(new HGHyperEdge(jn.getLCondTables(), jn.getRCondTables(), i));
					hg.setAllConnected(false);
					continue;
				}
			} 

			BitSet left = (BitSet)jn.getLeftTables().clone();
			left.and(jn.getTES());
			BitSet right = (BitSet)jn.getRightTables().clone();
			right.and(jn.getTES());

			if  (left.cardinality() <= 1 && right.cardinality() <= 1) {
				HGNode leftNode = hg.getNodeAt(left.nextSetBit(0));
				HGNode rightNode = hg.getNodeAt(right.nextSetBit(0));
				hg.addEdge(leftNode, rightNode, i);
			} else {
				HGHyperEdge edge = new HGHyperEdge(left, right, i);
				edge.setLeftConnected();
				edge.setRightConnected();
				hg.addHyperEdge(edge);
			}

	       	}
	} else {

		// Complex selections mean the graph is not fully connected by simple edges.
		if (selList.size() > 0) {
		   hg.setAllConnected(false);
		}
		hg.updateJoins();
	
        	for(int i=0; i < joinList.size(); i++ ) {

            		// insert the edge into the HG corresponding to this join.
			if (joinList.get(i).isComplexJoin) {
				// build hyperedge
				hg.addHyperEdge(new HGHyperEdge(joinList.get(i).getLCondTables(),
						joinList.get(i).getRCondTables(), i));
			} else {

				LQCondNode cond = joinList.get(i).getCondition();
				Object objLeft = cond.getChild(0).getContent();
				Object objRight = cond.getChild(1).getContent();

				// A join whose operands are not both field references gets no simple edge.
				if ((objLeft instanceof GQFieldRef && objRight instanceof GQFieldRef) == false)
					continue;

				HGNode left = ((GQFieldRef)cond.getChild(0).getContent()).
				getTable().getHGNode();
				HGNode right = ((GQFieldRef)cond.getChild(1).getContent()).
					       getTable().getHGNode();

				hg.addEdge(left, right, i);
			}
		}
	}

        hg.findAndRemoveUnconnectedHypEdges();
        hg.removeConflictingHyperEdges();
	hg.updateComplexJoins();

	return hg;
    }

    private boolean containsOuterJoins(ArrayList<LQJoinNode> joinList) {
    
	for (int i=0; i < joinList.size(); i++) {
		if (joinList.get(i).isOuterJoin()) {
			return true;
		}
	}
	return false;
    }

    /* Calculate each node's TES (Total Eligibility Set). */
    /* Check for outer join conflicts with the joins below each join and
       add their eligibility sets to the join's TES. */
    private ArrayList<LQJoinNode> calcTES(LQNode node, ArrayList<LQSelNode> selList, int size)  {

	// Post-order: the children are handled first and return the joins below them. A join's TES
	// starts as the tables of its condition, or as the union over its split conjuncts, each of
	// which also records its own set.
	ArrayList<LQJoinNode> stoLeft = new ArrayList<LQJoinNode>();
	ArrayList<LQJoinNode> stoRight = new ArrayList<LQJoinNode>();

	if (node.getChild(0) != null)
		stoLeft = calcTES(node.getChild(0), null, size);
	if (node.getChild(1) != null)
		stoRight = calcTES(node.getChild(1), null, size);

	LQJoinNode jn = null;	 
	ArrayList<LQJoinNode> splitList = null;
	BitSet tes = new BitSet(size);

	if (node instanceof LQJoinNode) {
		jn = (LQJoinNode)node;
		splitList = jn.getSplitJoins();
		if (splitList == null) {
			findCondTables(jn.getCondition(), tes, true);
		} else {
			BitSet splitTES = new BitSet(size);
			for (int i=0; i < splitList.size(); i++) {
				findCondTables(splitList.get(i).getCondition(), splitTES, true);
				splitList.get(i).setReqTablesTES(splitTES);
				tes.or(splitTES); 
				splitTES = new BitSet(size);
			}
		}
		jn.setReqTablesTES((BitSet)tes.clone());
	} else if (node instanceof LQSelNode) {
		jn = ((LQSelNode)node).getComplexJoin();
		if (jn != null)
			tes = (BitSet)jn.getTES().clone();
	}

	/* check them again against the current join. */
        LQNode left = node.getChild(0);
        LQNode right = node.getChild(1);

	if (left != null) {
		if (left instanceof LQJoinNode) {
             		stoLeft.add((LQJoinNode)left);
		} else if (left instanceof LQSelNode) {
			if (((LQSelNode)left).getComplexJoin() != null)
				stoLeft.add(((LQSelNode)left).getComplexJoin());
         	}
	}
	if (right != null) {
		if (right instanceof LQJoinNode) {
            		stoRight.add((LQJoinNode)right);
		} else if (right instanceof LQSelNode) {
			if (((LQSelNode)right).getComplexJoin() != null)
				stoRight.add(((LQSelNode)right).getComplexJoin());
		}
	}

	if (jn != null) {

	for (int i=0; i < stoLeft.size(); i++) {

		// NOTE:  must check each node in split join against conflicting predicate.

   		LQJoinNode jn2 = stoLeft.get(i);
		// For a conflict on the left the lower join is passed first; on the right the current join
		// is passed first. outerJoinConflict expects this order.
		if (outerJoinConflict(jn2, jn)) {
			BitSet pathTables = new BitSet(size);
			lrTables(jn, jn2, pathTables, 0);
			// A conflicting join below is folded in only when the current TES meets a table on the
			// path between the two joins.
			if (tes.intersects(pathTables)) {
					jn.addTES(jn2.getTES());
					if (splitList != null) {
						for (int j=0; j < splitList.size(); j++) {
							LQJoinNode sjn = splitList.get(j);
							if (sjn.getRequiredTables().intersects(pathTables)) {
								sjn.addTES(jn2.getTES());
							}
						}
					}
				if (selList != null) {
					for (int j=0; j < selList.size(); j++) {
						LQJoinNode cjn = selList.get(j).getComplexJoin();
						if (cjn.getRequiredTables().intersects(pathTables)) {
							cjn.addTES(jn2.getTES());
						}
                                        }
                                }
			}
		}
	}

	for (int i=0; i < stoRight.size(); i++) {

   		LQJoinNode jn2 = stoRight.get(i);
		stoLeft.add(jn2);  // add to left list for higher joins
		if (outerJoinConflict(jn, jn2)) {
			BitSet pathTables = new BitSet(size);
			lrTables(jn, jn2, pathTables, 1);
			if (tes.intersects(pathTables)) {
					jn.addTES(jn2.getTES());
					if (splitList != null) {
						for (int j=0; j < splitList.size(); j++) {
							LQJoinNode sjn = splitList.get(j);
							if (sjn.getRequiredTables().intersects(pathTables)) {
								sjn.addTES(jn2.getTES());
							}
						}
					}
				if (selList != null) {
					for (int j=0; j < selList.size(); j++) {
						LQJoinNode cjn = selList.get(j).getComplexJoin();
						 if (cjn.getRequiredTables().intersects(pathTables)) {
							 cjn.addTES(jn2.getTES());
						 }
                        		}
                        	}
			}
		}
	}
    }
	for (int i=0; i < stoRight.size(); i++) {
   		LQJoinNode jn2 = stoRight.get(i);
   		stoLeft.add(jn2);
	}

	// The returned list holds the joins below this node, for the parent to check.
	return stoLeft;
    }

    private BitSet calcLRTables(LQNode node, int size, boolean posFromHGNode)  {

	int type = node.getType();
	// Table and table function nodes give one bit, taken from the table's position or from its
	// hypergraph node's position. Example: join(A, join(B, C)) with positions 0, 1, 2 gets left
	// {0} and right {1, 2}, and returns {0, 1, 2}.
	if (type == TABLE || type == SUBQUERY) {
		BitSet tables = new BitSet(size);
		if (posFromHGNode) {
			tables.set(((GQTableRef)(node.getContent())).getHGNode().getPosition());
		} else {
			tables.set(((GQTableRef)(node.getContent())).getPosition());
		}
		return tables;
	}
	
	BitSet left = new BitSet(size);
	BitSet right = new BitSet(size);

	if (node.getChild(0) != null)
		left = calcLRTables(node.getChild(0), size, posFromHGNode);
	if (node.getChild(1) != null)
		right = calcLRTables(node.getChild(1), size, posFromHGNode);

	LQJoinNode jn = null;	 
	BitSet tables = null;

	// Cross product sides are recorded only in table-position mode, not when hypergraph positions
	// are used.
	if (type == JOIN) {
		if (node instanceof LQJoinNode) {
			jn = (LQJoinNode)node;
		}
	} else if (node instanceof LQSelNode) {
		jn = ((LQSelNode)node).getComplexJoin();
	} else if (node instanceof LQProductNode && posFromHGNode == false) {
		((LQProductNode)node).setLeftTables(left);
		((LQProductNode)node).setRightTables(right);
	}

	if (jn != null) {
		jn.setLeftTables(left);
		jn.setRightTables(right);
		ArrayList<LQJoinNode> splitJoins = jn.getSplitJoins();
		// Split conjuncts share the table sets of the join they came from.
		if (splitJoins != null) {
			for (int i=0; i < splitJoins.size(); i++) {
				LQJoinNode sjn = splitJoins.get(i);
				sjn.setLeftTables(left);
				sjn.setRightTables(right);
			}
		}
	}

	// set tables beneath the current node.
	tables = (BitSet)left.clone();
	tables.or(right);

	return tables;
    }

    /*
     * Check if two joins are in conflict according to their outer join types.
     * jn1 is the lower join when called for the left side and the upper join
     * when called for the right side.
     */
    private boolean outerJoinConflict(LQJoinNode jn1, LQJoinNode jn2) {

	// A join is full outer when both flags are set. There is no conflict for two left-only outer
	// joins, or when jn1 is full outer and jn2 is left outer. Otherwise any outer jn1 conflicts,
	// and an inner jn1 conflicts only with a right outer jn2.
	boolean innerAboveRightOuter = !jn1.isOuterJoin() && jn2.isRightOuterJoin();
	boolean bothLeftOuter = jn1.isLeftOuterJoin() && !jn1.isRightOuterJoin()
		&& jn2.isLeftOuterJoin() && !jn2.isRightOuterJoin();
	boolean fullAndLeftOuter = jn1.isLeftOuterJoin() && jn1.isRightOuterJoin() && jn2.isLeftOuterJoin();

     	return innerAboveRightOuter || jn1.isOuterJoin() && !bothLeftOuter && !fullAndLeftOuter;
    }

   /** 
     * Moves each selection that references more than one table down to just
     * above the lowest node that is common to all of those tables.
     */
    private void pushMultipleTableSelectsDown(SubQuery subQuery) {
	
	LQTree lqt = subQuery.getLogicalQueryTree();
        ArrayList<LQSelNode> selectList = new ArrayList<LQSelNode>();
        ArrayList<LQNode> tableList = new ArrayList<LQNode>();

	findProjectSelect(lqt.getRoot(), new ArrayList<LQProjNode>(), selectList, tableList, new ArrayList<LQJoinNode>());

	for(int i=0; i < selectList.size(); i++ ) {

          // For all selections that involve more than one table:
          // Push these selection expressions down until they are one node above
          // the join / product that glues together these tables.
          // This will reduce the # of tuples produced.

	  LQSelNode sn = selectList.get(i);
	  ArrayList<Object> tmp = sn.getRequiredFields();
	  ArrayList<GQTableRef> tableRefList = new ArrayList<GQTableRef>();
int j = 0;
	  for(j=0; j < tmp.size(); j++) {
		GQTableRef tref = ((GQFieldRef)tmp.get(j)).getTable();
		if (!tableRefList.contains(tref))
			tableRefList.add(tref);
	  }
	  // Single-table selections are left to heuristicOptimization.
	  if (tableRefList.size() <= 1) continue;

	  ArrayList ancestorLists[] = new ArrayList[tableRefList.size()];
	  boolean goon = true;

	  // Each table gets its path from the root down to its node. A table whose node is not in the
	  // tree leaves the selection where it is.
	  for(j=0; j < tableRefList.size(); j++) {
		int loc;
		for (loc = 0; loc  < tableList.size(); loc++) {
			GQTableRef tref = tableRefList.get(j);
			GQTableRef nodeTableRef = (GQTableRef)tableList.get(loc).getContent();
			if (tref == nodeTableRef) {
		  		break;
			}
		}
		if (loc >= tableList.size()) {
			goon = false;
			break;
		}
		
		ArrayList<LQNode> ancestors = new ArrayList<LQNode>();		

		LQNode curNode = tableList.get(loc);
		ancestors.add(curNode);
		while (curNode.getParent() != null) {

			curNode = (LQNode)curNode.getParent();
						
			ancestors.add(0, curNode);
			
		}
		ancestorLists[j] = ancestors;
	  }

	  if (goon) {
		LQNode insertNode = null;
try {
		// Walks down the first path while every path has the same node at depth k, so insertNode
		// ends as the deepest shared node. Example: the paths P,S,J1,J2,A and P,S,J1,B differ at
		// depth 3, so the selection goes right above J1.
		for (int k = 0; k < ancestorLists[0].size(); k++) {

			LQNode curNode = (LQNode)ancestorLists[0].get(k);

			for (j = 1; j < ancestorLists.length; j++) {
				if (ancestorLists[j].get(k) == curNode)
					continue;
				// A difference at depth 0 means there is no shared node, so the selection is left
				// where it is.
				if (k != 0 && goon) {
					insertNode = (LQNode)ancestorLists[0].get(k-1);
					k = ancestorLists[0].size();
					break;
				} else {
					goon = false;
					break;
				}
			}
			if (!goon) {
				break;
			}
		}
	} catch (Exception e) {
		System.out.println("Exception in push-down: " + e);
	}
		if (!goon) 
			continue;

		LQNode cn = sn.getChild(0);
		// Nothing to do when the selection already sits right above that node or is that node
		// itself.
		if (insertNode.getParent() == sn || insertNode == sn) {
			continue;
		}
		LQNode pn = sn.getParent();
		pn.replaceChild(sn, cn);
		LQNode pn2 = insertNode.getParent();
		pn2.replaceChild(insertNode, sn);
	        sn.removeChild(0);
	        sn.addChild(insertNode);
	  }
	}
    }

    /**
     * Collects the projection, selection, table and join nodes of the subtree
     * into the given lists, fixing child parent links on the way.
     *
     * @param root Root of logical query tree to search.
     * @param projectList List of projection nodes found.
     * @param selectList List of selection nodes found.
     * @param tableList List of table and table function nodes found.
     * @param joinList List of join nodes found.
     */
    private void findProjectSelect(LQNode root, ArrayList<LQProjNode> projectList, ArrayList<LQSelNode> selectList, ArrayList<LQNode> tableList, ArrayList<LQJoinNode>joinList)
    {

        if (root == null)
            return;

	if (root.getType() == PROJECTION) {
		projectList.add((LQProjNode)root);
        } else if (root.getType() == SELECTION) {
	    selectList.add((LQSelNode)root);
	} else if (root.getType() == TABLE) {
		tableList.add(root);
	} else if (root.getType() == SUBQUERY) {
		tableList.add(root);
	} else if (root.getType() == JOIN) {
		joinList.add((LQJoinNode)root);
	}

	int i=0;
        for (i=0; i < root.getNumChildren(); i++) {
		// Parent links are repaired here so that callers can rely on getParent after a tree
		// rewrite.
		if (root.getChild(i).getParent() != root) {
			root.getChild(i).setParent(root);
		}
		findProjectSelect(root.getChild(i), projectList, selectList, 
				tableList, joinList);
	}
     }

    /**
     * Collects the table references, selections, joins and cross products
     * of the subtree into the given lists.
     *
     */
    public static void findTableSelJoinProd(LQNode root, ArrayList<GQTableRef> tableList, ArrayList<LQSelNode> selList, ArrayList<LQJoinNode> joinList, ArrayList<LQProductNode>prodList) {

	if (root == null)
		return;

	if (root.getType() == TABLE) {
		tableList.add((GQTableRef)root.getContent());
	} else if (root.getType() == SUBQUERY) {
		tableList.add((GQTableRef)root.getContent());
		return;
	} else if (root.getType() == SELECTION) {
		selList.add((LQSelNode)root);
	} else if ( root.getType() == JOIN) {
		joinList.add((LQJoinNode)root);
	} else if (root instanceof LQProductNode) {
		prodList.add((LQProductNode)root);
	}

        for (int i=0; i < root.getNumChildren(); i++) {
		findTableSelJoinProd(root.getChild(i), tableList, selList, joinList, prodList);
	}
    }

    /**
     * Searches for all table references in the given subtree.
     * @param root The subtree to search in
     * @param tableList The list to place all tables in.
     */
    public static void findTables(LQNode root, ArrayList<GQTableRef> tableList) {

        if (root == null) {
            return;
	}

	if (root.getType() == IDENTIFIER) {
		Object obj = root.getContent();
		if (obj != null && obj instanceof GQFieldRef) {
			GQTableRef tref = ((GQFieldRef)obj).getTable();
			// Tables come from field references as well as from table nodes, without duplicates.
			if (!tableList.contains(tref)) {
		 		tableList.add(tref);
			}
		}
	} else if (root.getType() == TABLE) {
		GQTableRef tref = (GQTableRef)root.getContent();
		if (!tableList.contains(tref)) {
		 	tableList.add(tref);
		}
	}
	int i=0;
	for (i=0; i < root.getNumChildren(); i++)
            findTables(root.getChild(i), tableList);
     }

    /**
     * Searches the subtree represented by the conditional selection for a list of tables.
     * @param root The subtree to search in
     * @param tables The list of tables found.
     */
    private void findCondTables(LQNode root, BitSet tables, boolean posFromHGNode) {

    	if (root == null)
		return;

	if (root.getType() == IDENTIFIER) {
		if (posFromHGNode) {
			tables.set(((GQFieldRef)root.getContent()).getTable().getHGNode().getPosition());
		} else {
			tables.set(((GQFieldRef)root.getContent()).getTable().getPosition());
		}
	}

	int i=0;
	for (i=0; i < root.getNumChildren(); i++) { 
		// Arguments of IFNULL are not collected. IFNULL(B.z, 0) = 0 holds for a null B.z, so B
		// must not be treated as rejecting nulls.
		if (root.getContent() != null && root.getContent().toString().equalsIgnoreCase("IFNULL")) {
			continue;	
		}
		findCondTables(root.getChild(i), tables, posFromHGNode);
	}
    }

    /* Collect the tables of the joins on the path from current up to root. */
    private void lrTables(LQJoinNode current, LQNode root, BitSet tables, int side) {

	// A one-sided outer join adds only the side given by side (0 left, 1 right); any other join
	// adds both sides. The walk climbs through non-join nodes and stops before reaching root.
	if (current.isOuterJoin() == true && 
		(!current.isLeftOuterJoin || !current.isRightOuterJoin())) {
		if (side == 0) { // conflict on left side
			tables.or(current.getLeftTables());
		} else {  // conflict on right side
			tables.or(current.getRightTables());
		}
	} else {
		tables.or(current.getLeftTables());
		tables.or(current.getRightTables());
	}

        LQNode tmp = current.getParent();

	if (tmp == root) {
		return;
	}

	while (tmp != null && !(tmp instanceof LQJoinNode)) {
		tmp = tmp.getParent();
		if (tmp == root)
			return;
	}
	if (tmp != null) {
		lrTables((LQJoinNode)tmp, root, tables, side);
	}
	return;    
    }

    /**
     * Go through each of the LQ plan nodes and assign them to a local query,
     * or mark them as processed by unity if they cannot be sent to a local
     * query.
     */
    public void findLocalQueries(SubQuery subQuery)
    {
        localQueryRootNodes = new ArrayList<LQNode>();
        LQTree lqtree = subQuery.getLogicalQueryTree();
        LQNode root = lqtree.getRoot();

	// An LQNPNode root is sent as a single local query and is not split.
	if (root instanceof LQNPNode) {
	    localQueryRootNodes.add(root);
	    subQuery.setLocalQueryNodes(localQueryRootNodes);
	    return;
	}
		    
	// assign the databases of the nodes in the tree.
	root.setDatabase(null, localExecution);

        // Databases must be assigned first, because findLQ reads them.
        findLQ(root, localQueryRootNodes);
	if ( UnityDriver.DEBUG ) {
		System.out.println("Number of roots: " + localQueryRootNodes.size());
		for ( int i = 0; i < localQueryRootNodes.size(); i++ ) {
	 		System.out.println ("Root "+ i + ": " + localQueryRootNodes.get(i) );
		}
	}

        subQuery.setLocalQueryNodes(localQueryRootNodes);
     }


    /**
     * Recursive method to find LQNodes which have associated databases
     * and put them in a list.  This list will be used for generating local queries.
     */
    private void findLQ(LQNode root, ArrayList<LQNode> lqs)
     {

        if (root == null)
            return;

	// The topmost node with a source database becomes a local query root, and its subtree is not
	// searched further. Nodes run by Unity or with no database are descended through.
	if (root.getDatabase() != GQDatabaseRef.UNITYJDBC_DBREF && root.getDatabase() != null) {
		lqs.add(root);
		return;
	}
	for (int i=0; i < root.getNumChildren(); i++)
		findLQ(root.getChild(i), lqs);
     }

    private void postOptimization(SubQuery subQuery) {

		LQTree.validateTree(subQuery.getLogicalQueryTree().getRoot());

	    // For each Local Query, move down project & select nodes to produce local query

	  for(int i=0; i < localQueryRootNodes.size(); i++ ) {

	     LQNode root = localQueryRootNodes.get(i);
	     if ( UnityDriver.DEBUG )
	     	System.out.println("Processing local root: " + root);

	     LQNode curr = root;

	    // Looks for a projection on the child-0 path; a group-by met first ends the search.
	    while (curr != null && !(curr instanceof LQProjNode)) {
		if (curr instanceof LQGroupByNode) {
			break;
		}
		curr = curr.getChild(0);
	     }
    		
	    // A projection of the group and function expressions is put under the group-by so that the
	    // local query computes them. The group-by then stands in as the root for the search below,
	    // while the list entry stays unchanged.
	    if (curr instanceof LQGroupByNode) {

		root = curr;

		LQGroupByNode gn = (LQGroupByNode)root;

       		ArrayList <LQExprNode> grouplist = gn.getGroupList();
		ArrayList <LQExprNode> funclist = gn.getFunctionList();
        	ArrayList <LQExprNode> projlist = new ArrayList <LQExprNode> ();

		projlist.addAll(grouplist);
		projlist.addAll(funclist);

		LQProjNode pn = new LQProjNode();
		pn.setProjectionExpressions(projlist);

		LQNode child2 = gn.getChild();
		pn.addChild(child2);
		gn.setChild(0, pn);


		if ( UnityDriver.DEBUG ) 
	     		subQuery.getLogicalQueryTree().print();

		} 

	     ArrayList<LQProjNode> projectList = new ArrayList<LQProjNode>();
	     
	     findProjectSelect(root, projectList, new ArrayList<LQSelNode>(), new ArrayList<LQNode>(), new ArrayList<LQJoinNode>());

	     if ( UnityDriver.DEBUG )
	     	System.out.println("PROJECT LIST: " + projectList);

int p = 0;
	for ( p = 0; p < projectList.size(); p++ ) {
		LQProjNode pn = projectList.get(p);
		// An empty projection gets "*" so that the generated SQL always has a select list.
		if (pn.getNumColumns() == 0) {
			LQExprNode en = new LQExprNode();
			en.setContent("*");
			en.setType(CONSTANTEXPRESSION);
			pn.addExpression(en);
		}
	}
		
	    // With no projection inside the local tree, the nearest projection above it is moved to
	    // sit directly over the local root and becomes the new local root. The local root must
	    // have a parent.
	    if (projectList.size() == 0) {
		// make sure Proj node is above the tree.

		curr = root;
		while (curr != null && !(curr instanceof LQProjNode)) {
			curr = curr.getParent();
		}
		if (curr != null) {

			LQNode parentNode = root.getParent();
			LQNode parentNodeProj = curr.getParent();
			LQNode projChild =  curr.getChild(0);
			projChild.setParent(parentNodeProj);
			if (parentNodeProj != null)
				parentNodeProj.replaceChild(curr, projChild);
			
			parentNode.replaceChild(root, curr);
			curr.setParent(parentNode);
			root.setParent(curr);
			curr.replaceChild(projChild, root);
			localQueryRootNodes.set(i, curr);
			curr.setDatabase(root.getDatabase());
		} 
	     } else if (projectList.size() > 1) {

		LQNode firstProj = projectList.get(0);

		boolean passed = true;
		for (p = 1; p < projectList.size(); p++) {
			if (!LQNode.isDescendant(firstProj, projectList.get(p))) {
				passed = false;
				break;
			}
		}
		if (passed) continue;

		// Otherwise all projections are merged into one new projection placed above the local
		// root.
		LQProjNode newNode  = new LQProjNode();
		ArrayList<Object> requiredFields = new ArrayList<Object>();

		// Collects the fields needed by every ancestor of the local root.
		LQNode cur = root.getParent();
		while (cur != null) {
			ArrayList<Object> flds = cur.getRequiredFields();
			requiredFields.addAll(flds);
			cur = cur.getParent();
		}

		ArrayList<Object> subqueryParents = null;
		ArrayList<GQFieldRef> sqOutputFieldReferences = null;

		boolean subqueryParent = false;

		for (p = 0; p < projectList.size(); p++) {
	   		LQProjNode pNode = projectList.get(p);
			ArrayList<LQExprNode> exprList = pNode.getExpressions();
			LQNode parent = pNode.getParent();

			subqueryParent = false;
			if (parent instanceof LQSubQueryNode) {
				subqueryParent = true;
				if (subqueryParents == null)
					subqueryParents = new ArrayList(2);

				sqOutputFieldReferences = ((LQSubQueryNode)parent).getSq().getOutputFieldReferences();
			}

			int k = 0;
			for (k=0; k < exprList.size(); k++) {
				LQExprNode child = exprList.get(k);
				int type = child.getType();

				LQExprNode childExpr = child;

				if (type == AS_IDENTIFIER) {
					childExpr = (LQExprNode)childExpr.getChild(0);
					type = childExpr.getType();
				}

				if ( type == IDENTIFIER ) {
					GQFieldRef fref = (GQFieldRef)childExpr.getContent();
					// Under a subquery node, the field at position k is rewritten to the
					// subquery's output field k, and only the first projection met under each
					// subquery node is rewritten. Example: output fields s.a and s.b with inner
					// expression t.y at position 1 give s.b.
					if (subqueryParent && !subqueryParents.contains(parent)
					    && sqOutputFieldReferences != null
					    && k < sqOutputFieldReferences.size()) {
						// transform into reference for projection.
						fref = sqOutputFieldReferences.get(k);
						if (requiredFields.contains(fref)) {
							LQExprNode newExpr = (LQExprNode)child.clone();
							if (newExpr.getType() == AS_IDENTIFIER){
								childExpr = (LQExprNode)childExpr.clone();
								newExpr.setChild(0, childExpr);
								childExpr.setContent(fref);
							} else {
								newExpr.setContent(fref);
							}
							// Field expressions are kept only if needed above; all other
							// expressions are always kept.
							newNode.addNoDupExpression(newExpr);
						}
					} else if (requiredFields.contains(fref)) {
						newNode.addNoDupExpression(child);
					}
				} else {
					newNode.addExpression(child);
				}
			}

			parent = pNode.getParent();
			if (parent != null) {
				// Each merged projection is cut out. A projection with no parent hands its child
				// to the new node.
				parent.replaceChild(pNode, pNode.getChild(0));
				pNode.getChild(0).setParent(parent);
				if (subqueryParent) {
					subqueryParents.add(parent);
				}
			} else {
				// attach to the new projection
				newNode.addChild(pNode.getChild(0));
				pNode.getChild(0).setParent(newNode);
			}
			
		}

		LQNode parent = root.getParent();
		newNode.setParent(parent);
		// When none of the projections was at the top, the new node sits directly over the local
		// root.
		if (newNode.getNumChildren() == 0) {
			newNode.addChild(root);
		}
		if (parent != null) {
			parent.replaceChild(root, newNode);
		} else {
			subQuery.getLogicalQueryTree().setRoot(newNode);
		}

		localQueryRootNodes.set(i, newNode);
		newNode.setReference(root.getReference());
		newNode.setDatabase(root.getDatabase());
	    }
	 }

    }

    /**
     * Search the logical query tree for joins which should be
     * performed using the pushdown distributed joins.
     */
     private void findDistributedJoins(SubQuery subQuery) {

	// Example: 500 rows against 10,000 gives a ratio of 0.05. The larger side has more than 1,000
	// rows and the smaller fewer than 2,000,000, so the join qualifies.
	double MAX_RATIO = 0.2;
	int MAX_SMALLER_SIZE = 2000000;
	int MIN_LARGER_SIZE = 1000;

	UnityConnection con = globalQuery.getConnection();
	if (con == null)
		return;
	String pushdown  = con.getProperty("pushdownjoin");
	// An absent, empty or "0" "pushdownjoin" property turns this off. Any other value must parse
	// as an integer, the highest join type allowed (1 distributed, 2 pushdown).
	if (pushdown == null || pushdown.equals("") || pushdown.equals("0")) {
	     if ( UnityDriver.DEBUG ) {
	     	System.out.println("Push-down joins disabled.");
	     }
	     return;
	}
	int allowDistributedJoin = Integer.parseInt(pushdown);

	LQNode leftChildNode, rightChildNode = null;
	boolean leftSmallest = true;

        /* For each Join Node, if one of the sides is
        ** from non-Unity database then turn it to distributed join if
        ** the smaller side is smaller than the larger by the ratio limit.
        */

	LQTree lqt = subQuery.getLogicalQueryTree();

	ArrayList<LQJoinNode> joinList = new ArrayList<LQJoinNode>();
	findProjectSelect(lqt.getRoot(), new ArrayList<LQProjNode>(), new ArrayList<LQSelNode>(), new ArrayList<LQNode>(), joinList);
	boolean changedQueryPlan = false;

	for(int i=0; i < joinList.size(); i++ ) {
		LQJoinNode join_node = joinList.get(i);
		// Joins flagged when a selection was copied through them, and complex joins, are never
		// changed.
		if (join_node.getNoDistributedJoin() || join_node.isComplexJoin) {
			if ( UnityDriver.DEBUG ) {
				 System.out.println("Flag set to avoid distributed join for node: " + join_node);
			}
			continue;
		}

		ArrayList<LQNode> children = join_node.getChildren();
		leftChildNode = children.get(0);
		rightChildNode = children.get(1);

		GQDatabaseRef lchildDB, rchildDB;
		lchildDB = leftChildNode.getDatabase();
		rchildDB = rightChildNode.getDatabase();

		int ltuples = leftChildNode.numTuples();
		int rtuples = rightChildNode.numTuples();

		ArrayList<LQNode> localQueryRoots = globalQuery.getLocalQueryRootNodes();

		// Only joins executed by Unity with at least one child from a source database are
		// candidates.
		if (join_node.getDatabase() == GQDatabaseRef.UNITYJDBC_DBREF && 
		   (lchildDB != GQDatabaseRef.UNITYJDBC_DBREF || 
		    rchildDB != GQDatabaseRef.UNITYJDBC_DBREF )) {

		   // Ties count as left smallest. When the left side is the smaller and is run by Unity,
		   // the join is skipped.
		   leftSmallest = ltuples <= rtuples;

		   if (leftSmallest && lchildDB == GQDatabaseRef.UNITYJDBC_DBREF) {
			continue;
		   } 

		   int smallestTuples;
		   int largestTuples;
		   double ratio;

		   if (leftSmallest) {
			smallestTuples =  ltuples;
			largestTuples = rtuples;
			ratio = 1.0*ltuples/rtuples;
		   } else {
			smallestTuples =  rtuples;
			largestTuples = ltuples;
			ratio = 1.0*rtuples/ltuples;
		   }

      	           // the larger side must be a local query.
		   if ((leftSmallest && !localQueryRoots.contains(rightChildNode)) ||
			(!leftSmallest && !localQueryRoots.contains(leftChildNode))) {
			continue;
		   }
		   if ( UnityDriver.DEBUG ) {
		   	System.out.println("Distributed join info: " + "Left tuples: " + ltuples + " Right tuples: " + rtuples + " Ratio: " + ratio);
		   }

		   if (ratio < MAX_RATIO && largestTuples > MIN_LARGER_SIZE && smallestTuples < MAX_SMALLER_SIZE) { 
	
			// 1 = distributed join, 2 = pushdown join
		      	int requiredDistributedJoinType = 1;
			// Outer joins always need a pushdown join. An inner join needs one when the query root
			// requires any field from the smaller side's database.
			if (!join_node.isOuterJoin()) {

				GQDatabaseRef smallestDBRef = lchildDB;
				if (!leftSmallest)
					smallestDBRef = rchildDB;

				// check if any projected/function attributes are from the smallest table.
				ArrayList<Object> requiredFields = lqt.getRoot().getRequiredFields();
				Iterator it = requiredFields.iterator();
				while (it.hasNext()) {
					Object obj = it.next();
					if (obj instanceof GQFieldRef) {
						GQFieldRef fref = (GQFieldRef)obj;
						if (fref.getTable().getParentDB() == smallestDBRef) {
							requiredDistributedJoinType = 2;
							break;
						}
					}
		     		}
			} else {
				requiredDistributedJoinType = 2;
			}
			// only if the allowed join level permits the required type.

			if (allowDistributedJoin >= requiredDistributedJoinType) {
				boolean change = false;
				if (requiredDistributedJoinType == 1) {
					change = modifyPlanForDistributedJoin(join_node, leftSmallest, lqt, rchildDB, 
											leftChildNode, rightChildNode);
				} else if (join_node.joinSupported(leftSmallest ? rchildDB : lchildDB)) {
					change = modifyPlanForPushDownJoin(join_node, leftSmallest, lqt, 
								lchildDB, rchildDB, leftChildNode, rightChildNode);
				}
				if (change) {
 			 		if ( UnityDriver.DEBUG ) {
 						 System.out.println(" Join type is changed to Distributed Join. Type: " + requiredDistributedJoinType);
 			 		}
					if (requiredDistributedJoinType == 1) {
						join_node.setJoinType(DISTRIBUTEDJOIN);
					} else {
						join_node.setJoinType(DISTRIBUTEDJOIN_PUSHDOWNDATA);
					}
					changedQueryPlan = true;
				}
			}
					
		    }
		}
	}
	// The tree changed, so the local queries are computed again.
	if (changedQueryPlan) {
		findLocalQueries(subQuery);
	}
    }

    /**
     * This modifies the local query plan for a distributed join by
     * adding an LQSelNode with a condition of the form: right.attribute
     * IN ?. Note that this method appends a SelectionNode to the
     * plan, but does not move any other plan nodes.  This modifies the
     * LQNode tree passed in.
      * @param join_node The JoinNode that needs to be evaluated as a distributed join.
     * @param rchildDB The database of the right child.
     * @param leftSmallest true if the left child is the smallest
     * @param lqt The LQTree associated with the join node (for the root node)
     * @return true if the plan was modified, false otherwise.
     */
    private boolean modifyPlanForDistributedJoin(LQJoinNode join_node, boolean leftSmallest, LQTree lqt, GQDatabaseRef rchildDB, LQNode leftChildNode, LQNode rightChildNode) {


	join_node.computeCost();

	if (!leftSmallest) {
		join_node.setSwap();
	}

	// build an LQCondNode of form attr IN ?

	LQCondNode cond = new LQCondNode();
	// Builds "field IN ?" on the right side's join field and inserts it as the right child's new
	// child, above its old child. The right child must have a child.
	cond.setType(COMPARISON_OP);
	cond.setContent("IN");
	LQExprNode lcn = new LQExprNode();
	lcn.setType(IDENTIFIER);

	LQExprNode rightJoinField = LQCondNode.getJoinField(join_node.getCondition(), rchildDB);
	// Without a join field from the right database, no selection is inserted and false is
	// returned.
	if (rightJoinField == null) {
		UnityDriver.debug("Error when building distributed join.");
		return false;
	}
	String joinFieldName = rightJoinField.getContent().toString();

	lcn.setContent(joinFieldName);
	LQExprNode rcn = new LQExprNode();
	rcn.setContent("?");
	rcn.setType(PARAMETER);
	cond.addChild(lcn);
	cond.addChild(rcn);

	// build Selection node
	LQSelNode selnode = new LQSelNode();
	selnode.setCondition(cond);

        LQNode child = rightChildNode.getChild();
        selnode.addChild(child);
        rightChildNode.setChild(0, selnode);

	lqt.getRoot().setHasDistributedJoin(true);

	join_node.setHasDistributedJoin(true);
	lqt.getRoot().addJoinNodes(join_node);

	return true;
    }

    /**
     * Modifies the local query plan for a pushdown join.  The smaller side
     * is placed on the left, and the left child is replaced by a subquery
     * node over a temporary table built from the left child's SQL.  The
     * left projection's expressions are added to the right projection.
     *
     * @param lqt The LQ plan
     * @param join_node The join node [containing information about the join node's children].
     * @param rchildDB the database of the right child.
     */
    private boolean modifyPlanForPushDownJoin(LQJoinNode join_node, boolean leftSmallest, LQTree lqt, GQDatabaseRef lchildDB, GQDatabaseRef rchildDB, LQNode leftChildNode, LQNode rightChildNode)  {

	join_node.computeCost();

	// The smaller side is moved to the left. A one-sided outer join is mirrored: left-only becomes
	// right-only and right-only becomes left-only.
	if (!leftSmallest) {
		join_node.setChild(0, rightChildNode);
		join_node.setChild(1, leftChildNode);

		if (join_node.isOuterJoin()) {
			if (join_node.isRightOuterJoin() && !join_node.isLeftOuterJoin()) {
				join_node.setLeftOuterJoin(true);
				join_node.setRightOuterJoin(false);
			} else  if (join_node.isLeftOuterJoin() && !join_node.isRightOuterJoin()) {
				join_node.setRightOuterJoin(true);
				join_node.setLeftOuterJoin(false);
			} 
		}

		// The local variables follow the swap, so from here on the left side is always the smaller
		// one.
		LQNode tmp = leftChildNode;
		leftChildNode = rightChildNode;
		rightChildNode = tmp;

		GQDatabaseRef tmpdb = lchildDB;
		lchildDB = rchildDB;
		rchildDB = tmpdb;
	}

		// build query (A join B)

	LQNode leftProjNode = leftChildNode;

	GQTableRef tref;
	if (leftChildNode instanceof LQSubQueryNode) {

	    tref = ((LQSubQueryNode)leftChildNode).getTableReference();
	    leftProjNode = leftChildNode.getChild(0);

	    // the subquery did not correspond to a single table.
	    if (tref == null) {
		    // A subquery without its own table reference falls back to its first table.
		    tref = leftChildNode.getFirstTableReference(); 
	    }

	} else {

	    tref = leftChildNode.getFirstTableReference();

	}

	String alias = tref.getAliasName();
	if (alias == null) {
		alias = tref.getName();
	}

		lqt.getRoot().setHasDistributedJoin(true);

		join_node.setHasDistributedJoin(true);
		lqt.getRoot().addJoinNodes(join_node);

		LQSubQueryNode sqNode = new LQSubQueryNode();

		StringBuffer aliasWithFields = new StringBuffer();
		aliasWithFields.append(alias);
		aliasWithFields.append('(');

		boolean useAlias = false;
		// The left SQL is generated with "usetablealias" forced to "false". The property is set
		// back to "true" only if it was absent or "true" before, so an absent property ends up as
		// "true".
		Object val = lchildDB.getDatabase().getProperty("usetablealias");
		if (val == null || val.toString().equalsIgnoreCase("true")) {
			useAlias = true;
		}
		lchildDB.getDatabase().setProperty("usetablealias", "false");
		aliasWithFields.append(leftProjNode.generateSQL());
		if (useAlias) {
			lchildDB.getDatabase().setProperty("usetablealias", "true");
		}
		aliasWithFields.append(')');


		// build the table reference for the subquery
	        sqNode.setContent(GQTableRef.
					createTemporaryTableRef(alias, aliasWithFields.toString()));

		LQProjNode projNode = new LQProjNode();
		
		ArrayList<LQExprNode> list = new ArrayList<LQExprNode>();
		LQExprNode expr = new LQExprNode();
		expr.setType(PARAMETER);
		// The dummy projection's only expression is the join SQL wrapped in "?" markers.
		expr.setContent("?" + join_node.generateSQL() + "?");
		list.add(expr);
		projNode.setProjectionExpressions(list);
		SubQuery sq = new SubQuery();
		LQTree lqtree = new LQTree(projNode);
		sq.setLogicalQueryTree(lqtree);
		sqNode.setSq(sq);

		sqNode.addChild(projNode); // this is a dummy query
		join_node.setChild(0, sqNode);
		sqNode.setReference(leftChildNode);
	

		// rewrite left child's projection list and add to right side 
		tref.setDatabase(rchildDB);
		// The left table and the left projection's fields are moved to the right side's database,
		// and the left fields are added to the right projection, so the right-side query also
		// returns them.
		if (leftProjNode instanceof LQProjNode && rightChildNode instanceof LQProjNode) {  // left proj node
		    LQProjNode rightProjNode = (LQProjNode)rightChildNode;
		    LQProjNode leftPNode = (LQProjNode)leftProjNode;
		    ArrayList<LQExprNode> ll = leftPNode.getExpressions();

		    Iterator it = ll.iterator();
			while (it.hasNext()) {
				LQExprNode en = (LQExprNode)it.next();
				rightProjNode.addNoDupExpression(en);
				GQTableRef gtref = en.getFirstTableReference();
				gtref.setAliasName(tref.getAliasName());
				gtref.setDatabase(rchildDB);
			}
		}
		return true;
    }

    private GQTableRef getTableRef(LQSelNode sn) {

	// Returns the table of the first required field; the selection must reference at least one
	// field.
	ArrayList<Object>  tmp = sn.getRequiredFields();
	return ((GQFieldRef)tmp.get(0)).getTable();
    }

    /**
     * Insert a selection node above a table reference in the tree. 
     * @param sn New selection node to insert (with condition).
     * @param tableList The list of table references to find a table in.
     */
    private void addSelectionNodeAboveTable(LQSelNode sn, ArrayList<LQNode> tableList) {

	GQTableRef attrTableRef = getTableRef(sn);

	int loc;
	// If the table is not in tableList, the selection is not inserted anywhere.
	for (loc = 0; loc  < tableList.size(); loc++) {
		GQTableRef nodeTableRef = (GQTableRef)tableList.get(loc).getContent();
		if (attrTableRef == nodeTableRef) {
		  	break;
		}
	}

	// Attribute table of a selection, and push this selection down under that table.
		  
	if (loc < tableList.size()) {

		LQNode tableNode = tableList.get(loc);
		LQNode pn = tableNode.getParent();
		pn.replaceChild(tableNode, sn);
	        sn.removeChild(0);
	        sn.addChild(tableNode);
	}
    }

    /*  Once the logical query tree has been optimized, build the physical
      * query tree that we will use for executing the query.*/

    public void buildExecutionTree() throws SQLException {

        // lqs is set on the global query while still empty and is filled by buildExecTree, so the
        // global query ends up holding every local query.
        ArrayList<LocalQuery> lqs = new ArrayList<LocalQuery>();
        LQNode root = globalQuery.getLogicalQueryTree().getRoot();
        ArrayList<LQNode> localQueryRootNodes = globalQuery.getLocalQueryRootNodes();
        
        // Set the local query databases in the constructed global query.
        
        globalQuery.setLocalQueries(lqs);

	// Memory is allocated before the operators are built, and only when Unity processes results
	// itself.
	if (globalQuery.getLocalProcessing()) {
		MemoryManager.allocateQueryMemory(root, localQueryRootNodes, statement);
	}
        Operator execTree = buildExecTree(root, lqs, localQueryRootNodes, globalQuery, null);

        globalQuery.setExecutionTree(execTree);
    }

    /**
     * Method to build and return the resulting execution tree from the LQT.
     *
     * @param root Root of the logical query tree to build the execution tree from.
     * @param lqs The list of local queries.
     * @param localQueryRootNodes The list of local query nodes in the logical query tree.
     * @param globalQuery The GlobalQuery associated with this query plan.
     * @param sq The Subquery associated with this query plan.
     * @return The root operator of the execution tree.
     */
    public static Operator buildExecTree(LQNode root, ArrayList<LocalQuery> lqs, ArrayList<LQNode>localQueryRootNodes, GlobalQuery globalQuery, SubQuery sq ) throws SQLException {

        if (root == null)
            return null;

        LocalQuery lq;        

	// A local query root becomes a scan over SQL sent to its database; nodes above it become Unity
	// operators built over their children.
	if (localQueryRootNodes.contains(root)) { 

           LQNode lqnode = localQueryRootNodes.get(localQueryRootNodes.indexOf(root));

	   lq = new LocalQuery(lqnode.getDatabase(), globalQuery);

	   // An LQNPNode supplies its own SQL and output relation.
	   if (root instanceof LQNPNode) {

		lq.setSQLQueryString(root.generateSQL());
		ResultSetScan op = new ResultSetScan(lq, root);
		lq.setResultSetScanOp(op);
		lqnode.setOperator(op);
		op.setSubquery(sq);
		op.setOutputRelation(root.getOutputRelation());
		lqs.add(lq);
		if ( UnityDriver.DEBUG ) {
       			System.out.println("\nGenerated a local query: \n" + lq.getSQLQueryString());
		}
            	return op;
	   }

	   lq.setSQLQueryString(buildSQL(root));

	   ResultSetScan op;

           // A distributed join root gets a join scan, and a correlated subquery gets a buffered
           // scan; anything else gets a plain scan.
           if (root.hasDistributedJoin()) {
		op = new ResultSetJoinScan(globalQuery, lq, root, null);
	   } else {
		if (sq != null && sq.isCorrelated()) {
			op = new BufferedResultSetScan(lq, root);
		} else {
			op = new ResultSetScan(lq, root);
		}

		// The output relation comes from the first projection or subquery node on the child-0
		// path; if there is none, an SQLException is thrown.
		Relation outputRelation = buildOutputRelationProjSubquery(root, globalQuery);
	
		if (outputRelation == null) {
			throw new SQLException(UnityDriver.i18n.getString("Optimizer.ErrorQueryGeneration"));
		}
		op.setOutputRelation(outputRelation);
	   } 

	   op.setSubquery(sq);
           lq.setResultSetScanOp(op);
           root.setOutputRelation(op.getOutputRelation());
           lqnode.setOperator(op);
           lqs.add(lq);
		  
           if ( UnityDriver.DEBUG ) {
           	System.out.println("\nGenerated a local query: \n" + lq.getSQLQueryString());
           }

	   // For a subquery root, the subquery operator is built over the scan only to take its output
	   // relation; the scan itself is returned.
	   if (root instanceof LQSubQueryNode) {
		Operator sqop = root.buildOperator(new Operator[]{op}, globalQuery, null);
	   	op.setOutputRelation(sqop.getOutputRelation());
	   	root.setOutputRelation(sqop.getOutputRelation());
	   } else if (root instanceof LQJoinNode) {
		// For a join root, the right child's relation is merged into the scan's and the scan is
		// returned at once.
		Relation rightRelation = buildOutputRelationProjSubquery(root.getChild(1), globalQuery);
	   	op.getOutputRelation().mergeRelation(rightRelation);
	   	return op;
	   }

	   if (root.getChild(0) instanceof LQSubQueryNode) {
	   	Operator sqop = root.getChild(0).buildOperator(new Operator[]{op}, globalQuery, null);
	   	op.setOutputRelation(sqop.getOutputRelation());
	   	root.setOutputRelation(sqop.getOutputRelation());
	   }
            
           return op;
	} else {
          Operator[] children = new Operator[root.getNumChildren()];

	   int i=0;
           for (i=0; i < root.getNumChildren(); i++) {
		// Children are built first, and the same subquery is passed down to them.
		children[i] = buildExecTree(root.getChild(i), lqs, localQueryRootNodes, globalQuery, sq);
	  }
	 Operator op = root.buildOperator(children, globalQuery, sq);
	 op.setSubquery(sq);
	 return op;
	}
   }

    // General method to build output relation for node's subtree which may
    // include a subquery.

    protected static Relation buildOutputRelationProjSubquery(LQNode node, GlobalQuery globalQuery) throws SQLException {

	LQNode tmp = node;
	while (tmp != null && !(tmp instanceof LQProjNode) && !(tmp instanceof LQSubQueryNode)) {
		tmp = tmp.getChild(0);
	}
 	// With no projection or subquery node on the path, a node holding a table reference gives a
 	// relation over that table; otherwise null is returned.
 	if (tmp == null && node instanceof LQExprNode) {
    		GQTableRef tref = (GQTableRef)node.getContent();
		return new Relation(tref.getTable());
	} else if (tmp instanceof LQProjNode){
		return ((LQProjNode)tmp).buildOutputRelation(globalQuery);
	} else if (tmp instanceof LQSubQueryNode){
		return ((LQSubQueryNode)tmp).buildOutputRelation(globalQuery, tmp.getOperator());
	}
	return null;
   }

    public static void processOuterJoin(LQNode root, StringBuffer JOIN_clause, 
			ArrayList<Object> tableList, StringBuffer WHERE_clause) {

        if (root == null)
            return;

	// need to traverse tree in-order
        Stack<LQNode> opStack = new Stack<LQNode>();
	LQNode curNode;
	opStack.push(root);

	String onFilterClause = null;
	boolean firstJoin = true;

	while (!opStack.empty()) {

	    curNode = opStack.pop();
	    int nodeType = curNode.getType();

	    // projection nodes only pass on to their children
	    if (nodeType == SELECTION) {
		// The selection's SQL goes into WHERE and is also kept for the ON clause of the next join
		// handled in this call.
		onFilterClause = curNode.generateSQL();
        	if (WHERE_clause.length() == 0 ) {
			WHERE_clause.append(" WHERE " + onFilterClause);
		} else {
			WHERE_clause.append(" AND " + onFilterClause);
		}
	     } else if ( nodeType == JOIN) { 

		// Every join after the first in this call is wrapped in parentheses.
		if (!firstJoin) {
			JOIN_clause.append('(');
		} 
		
		// Join children are emitted by recursion in order: left side, join keyword, right side,
		// then ON. They are not pushed on the stack.
		processOuterJoin(curNode.getChild(0), JOIN_clause, tableList, WHERE_clause);
        	
		LQJoinNode jn = (LQJoinNode)curNode;
		JOIN_clause.append(jn.generateJoinSQL());

		processOuterJoin(curNode.getChild(1), JOIN_clause, tableList, WHERE_clause);
           		
		JOIN_clause.append(" ON ");
        	JOIN_clause.append(curNode.generateSQL());

		if (onFilterClause != null) {
			JOIN_clause.append(" AND " + onFilterClause);
			onFilterClause = null;
		}

		if (!firstJoin) {
			JOIN_clause.append(" )");
		}
		firstJoin = false;
		continue;

     	     } else if ( nodeType == TABLE ||
			nodeType == IDENTIFIER) {

             	JOIN_clause.append(curNode.generateSQL());
                tableList.add(curNode.getContent());
			
	     } else if ( nodeType == SUBQUERY) { 
             	JOIN_clause.append(curNode.generateSQL());
                tableList.add(curNode.getContent());
		// Table function nodes are not descended into.
		continue;
	     }
		
	     int i=0;
	     for (i=0; i < curNode.getNumChildren(); i++) {
		opStack.push(curNode.getChild(i));
	    }
	}
	return;
    }

    /**
     * Convenience function for building logical query subTree into sql string.
     * This way we don't have to produce the sql statement with an LQProjNode.
     * @param root The given subtree to build the SQL statement from.
     */
    public static String buildSQL(LQNode root) {

	if (root instanceof LQSubQueryNode) {
		return ((LQSubQueryNode)root).generateSQLNoAlias();
	}
	
	if (root instanceof LQUnionNode || root instanceof LQIntersectNode
		|| root instanceof LQExceptNode) {
		// Set operations are built from each side in turn, joined by the operator's SQL.
		return buildSQL(root.getChild(0)) + ' '
			+ root.generateSQL() + ' '
			+ buildSQL(root.getChild(1));
	}

	StringBuffer SELECT_clause = new StringBuffer();
	StringBuffer FROM_clause = new StringBuffer();
	StringBuffer WHERE_clause = new StringBuffer();
	StringBuffer JOIN_clause = new StringBuffer();
	StringBuffer ORDERBY_clause = new StringBuffer();
	StringBuffer GROUPBY_clause = new StringBuffer();
	StringBuffer HAVING_clause = new StringBuffer();
	StringBuffer LIMIT_clause = new StringBuffer();
	StringBuffer sqlString = new StringBuffer();
	ArrayList<Object> tableList = new ArrayList<Object>();

	int i=0;
	boolean hasOuterJoins = false;
	boolean limitOnSelect = false;
	int limitType = 0;
	LQLimitNode limitNode = null;
	LQOrderByNode orderByNode = null;

	int numSelections = 0;

        if (root == null) {
            return "";
	}

        Stack<LQNode> opStack = new Stack<LQNode>();

	LQNode curNode;
	opStack.push(root);

	// first find the outerjoins
	while (!opStack.empty()) {

	    // The first pass only finds out whether there are outer joins and counts the selections;
	    // the second pass builds the clauses.
	    curNode = opStack.pop();

	    int nodeType = curNode.getType();

	     if ( nodeType == JOIN) { 
	         LQJoinNode jn = (LQJoinNode)curNode;
		 if (jn.isLeftOuterJoin || jn.isRightOuterJoin) {
			hasOuterJoins = true;
		 }
	    } else if (nodeType == SELECTION) {
		numSelections++;
	    }
	    
	    for (i=0; i < curNode.getNumChildren(); i++) {
		opStack.push(curNode.getChild(i));
	    }
	}
	opStack = new Stack<LQNode>();
	opStack.push(root);

	boolean doneProjectionNode = false;
	// need to traverse tree in-order
	while (!opStack.empty()) {

	    curNode = opStack.pop();
	    int nodeType = curNode.getType();

            if ( nodeType == PROJECTION) { 
		// Only the first projection popped, the one nearest the root, sets the select list.
		if (!doneProjectionNode ||limitOnSelect ) {
			String st = curNode.generateSQL();
			// A type 2 limit may already have started the clause with "SELECT " and its text; the
			// projection is then appended after it.
			if (SELECT_clause.length() != 0) {
				SELECT_clause.append(st);
			} else {
	            		SELECT_clause.append("SELECT " + st);
			}
			limitOnSelect = false;
			doneProjectionNode = true;
		}
	    } else if ( nodeType == DUPLICATE_ELIMINATION) { 
			if (SELECT_clause.length() == 0) {
                                SELECT_clause.append("SELECT " + curNode.generateSQL() + " ");
                        } else {
                                // Index 7 is just after "SELECT ", so the text goes before the
                                // column list.
                                SELECT_clause.insert(7, curNode.generateSQL() + " ");
			}
	    } else if (nodeType == SELECTION) {
		if (!((LQSelNode)curNode).bHavingCondition) {
			String st = curNode.generateSQL();
			// An OR condition is parenthesized when other conditions are ANDed with it, since AND
			// binds tighter: a OR b AND c means a OR (b AND c).
			if (((LQSelNode)curNode).hasOR() && numSelections > 1) {
				st = "(" + st + ")";
			}
        		if (WHERE_clause.length() == 0 ) {
				WHERE_clause.append(" WHERE " + st);
			} else {
				WHERE_clause.append(" AND " + st);
			}
		} else {
			// Having
			HAVING_clause.append(" HAVING " + curNode.generateSQL());
		}
     	    } else if ( nodeType == CROSSPRODUCT) { 
		// With outer joins, joins and products are written as explicit join syntax by
		// processOuterJoin, and their children are not pushed.
		if (hasOuterJoins) {
	            	processOuterJoin(curNode.getChild(0), JOIN_clause, tableList, WHERE_clause);
			JOIN_clause.append(", ");
	            	processOuterJoin(curNode.getChild(1), JOIN_clause, tableList, WHERE_clause);
			continue;
		}
     	     } else if ( nodeType == JOIN) { 
		if (hasOuterJoins) {
                	processOuterJoin(curNode, JOIN_clause, tableList, WHERE_clause);
			continue;
		} else {

			boolean processed = false;

			if (curNode instanceof LQJoinNode)
			{
				LQJoinNode jn = (LQJoinNode)curNode;
				int joinType = jn.getJoinType();

				// For join type 302 only the right child is traversed. Neither the join condition
				// nor the left child goes into this query.
				if ( joinType == DISTRIBUTEDJOIN)
				{
					opStack.push(curNode.getChild(1));
					processed = true;
					continue;
				}
			}

			if (!processed) {	
				if (JOIN_clause.length() == 0) {
					JOIN_clause.append(curNode.generateSQL());
				} else {
					// Without outer joins, join conditions are ANDed together and end up in WHERE.
					JOIN_clause.append(" AND " + curNode.generateSQL());
				}
			}
                }
	     } else if ( nodeType == TABLE ||
			 nodeType == IDENTIFIER ||
			 nodeType == SUBQUERY) {

		if (FROM_clause.length() == 0) {
	             	 FROM_clause.append(" FROM " + curNode.generateSQL());
		} else {
	             	 FROM_clause.append(", " + curNode.generateSQL());
		}
                 tableList.add(curNode.getContent());
		 if (nodeType == SUBQUERY) {
			continue;
		 }
             } else if (nodeType == ORDERBY) {
		orderByNode = (LQOrderByNode)curNode;
		if (ORDERBY_clause.length() == 0) {
			ORDERBY_clause.append(" ORDER BY " + curNode.generateSQL());
		} else {
			ORDERBY_clause.append(", " + curNode.generateSQL());
		}
	    } else if (nodeType == GROUPBY) {
		// An empty grouping adds no GROUP BY.
		if (!(((LQGroupByNode)curNode).isEmptyGrouping())) {
		if (GROUPBY_clause.length() == 0) {
			GROUPBY_clause.append(" GROUP BY " + curNode.generateSQL());
		} else {
			GROUPBY_clause.append(", " + curNode.generateSQL());
		}
		}
	    }  else if (nodeType == LIMIT) {
		limitNode = (LQLimitNode)curNode;
		String st = limitNode.generateSQL_Limit();
		if (limitNode.getLimitType() == LQLimitNode.TYPE_TOP) {
	        	if (SELECT_clause.length() == 0) {
                                SELECT_clause.append("SELECT " + st + " ");
                        } else {
                                SELECT_clause.insert(7, st + ' ');
			}
			limitOnSelect = false;
		} else if (limitNode.getLimitType() == LQLimitNode.TYPE_OVER) {
			limitType = LQLimitNode.TYPE_OVER;
			LIMIT_clause.append(st);
			limitNode = (LQLimitNode)curNode;
		} else if (limitNode.getLimitType() == LQLimitNode.TYPE_ROWNUM) {
			limitType = LQLimitNode.TYPE_ROWNUM;
			LIMIT_clause.append(st);
			limitNode = (LQLimitNode)curNode;
		} else {
			LIMIT_clause.append(st);
		}
	     }
		
	     // The stack pops the last child first, so sibling tables appear in FROM in reverse child
	     // order; a product of A and B gives FROM B, A.
	     for (i=0; i < curNode.getNumChildren(); i++) {
		opStack.push(curNode.getChild(i));
	     }
	}
	// With no projection, the select list names every column of every table collected, e.g. SELECT
	// a,b,c for tables with columns a, b and c.
	if (SELECT_clause.length() == 0) {
		SELECT_clause.append("SELECT ");
		for (i=0; i<tableList.size(); i++) {
			Object obj = tableList.get(i);
			AnnotatedSourceTable ast;
			if (obj instanceof GQTableRef) {
				ast = ((GQTableRef)obj).getTable();
			} else {
				ast = (AnnotatedSourceTable)tableList.get(i);
			}
			Iterator<SourceField> fields = ast.fieldIterator();
			while (fields.hasNext()) {
				AnnotatedSourceField asf = (AnnotatedSourceField)fields.next();
				SELECT_clause.append(asf.getColumnName());
				if (fields.hasNext()) {
					SELECT_clause.append(',');
				}
			}
			if (i < tableList.size()-1) {
				SELECT_clause.append(',');
			}
		}
	 }

	 if ( JOIN_clause.length() > 0) {
		// With outer joins the join text goes into FROM; otherwise the join conditions go into
		// WHERE.
		if (hasOuterJoins) {
        		if (FROM_clause.length()> 0)  {
				FROM_clause.append(", " + JOIN_clause);
			} else {
				FROM_clause.append("FROM " + JOIN_clause);
			}
		} else {
		    	if (WHERE_clause.length() > 0) {
	    			WHERE_clause.append(" AND " + JOIN_clause);
		    	} else {
	    			WHERE_clause.append("WHERE " + JOIN_clause);
			}
		}
	 }

	// Limit type 2 text is already in SELECT, and any other limit text is in LIMIT_clause, so both
	// are written by this plain form.
	if (limitType == 0) {
		sqlString.append(SELECT_clause.toString() + "\n" + FROM_clause);
		if (WHERE_clause.length() > 0)
			sqlString.append("\n" + WHERE_clause);
		if (GROUPBY_clause.length() > 0)
			sqlString.append("\n" + GROUPBY_clause);
		if (HAVING_clause.length() > 0)
			sqlString.append("\n" + HAVING_clause);
		if (ORDERBY_clause.length() > 0)
			sqlString.append("\n" + ORDERBY_clause);
		if (LIMIT_clause.length() > 0)
			sqlString.append("\n" + LIMIT_clause);
	} else if (limitType == LQLimitNode.TYPE_OVER) {

				// build query pieces sql base on order bys
				// or no order bys
    				sqlString.append("SELECT * " +
					"FROM (" +
				             "SELECT R.*, ");

				// Type 3 wraps the query so that each row gets a number rn from the window
				// function text. Only rows with start < rn <= start + count are kept. Example:
				// start 10 and count 5 keep rn 11 to 15.
				sqlString.append(LIMIT_clause.toString() + " OVER (");

				if (ORDERBY_clause.length() > 0) {
					ArrayList<LQExprNode> exprList = orderByNode.getExprList();
					StringBuilder oclause = new StringBuilder();
					oclause.append("ORDER BY ");
					// ORDER BY expressions are added to the inner select as oby_0, oby_1, ... so
					// the window can order by them; the inner query itself gets no ORDER BY.
					for (i=0; i < exprList.size(); i++) {
						String flname = "oby_" + i;		
						SELECT_clause.append(", " + exprList.get(i).generateSQL() + " AS " + flname);
						if (i > 0) oclause.append(", ");
						oclause.append(flname + " ");
						oclause.append(orderByNode.getDirection(i));
					}
					sqlString.append(oclause);
				} else {
					// Without ORDER BY, the window orders by a value that is the same for every
					// row, so the numbering follows no defined order.
					sqlString.append("ORDER BY CURRENT_TIMESTAMP");
				}
				sqlString.append(
				              ") as rn ");

				// build original query
				sqlString.append("FROM (");
				sqlString.append(SELECT_clause);
				sqlString.append("\n" + FROM_clause);
				if (WHERE_clause.length() > 0)
					sqlString.append("\n" + WHERE_clause);
				if (GROUPBY_clause.length() > 0)
					sqlString.append("\n" + GROUPBY_clause);
				if (HAVING_clause.length() > 0)
					sqlString.append("\n" + HAVING_clause);
				sqlString.append(") as R ) R2 ");
    				sqlString.append("WHERE rn > " + limitNode.getStart() + 
						" AND rn <= " + (limitNode.getStart() + limitNode.getCount()));
	} else if (limitType == LQLimitNode.TYPE_ROWNUM) {

        			// Type 4 uses rownum. With a start offset, the numbered rows are filtered in
        			// an outer query; without one, a single filter is enough. Example: start 0 and
        			// count 5 give rownum <= 5.
        			if (limitNode.getStart() > 0) {

					sqlString.append("SELECT *");
					sqlString.append(" FROM (");
					sqlString.append("SELECT R.*");
					sqlString.append(", rownum rn");
					sqlString.append(" FROM (");
				    	sqlString.append(SELECT_clause);
				    	sqlString.append("\n" + FROM_clause);
		    			if (WHERE_clause.length() > 0)
			    			sqlString.append("\n" + WHERE_clause);
		    			if (GROUPBY_clause.length() > 0)
			    			sqlString.append("\n" + GROUPBY_clause);
		    			if (HAVING_clause.length() > 0)
			    			sqlString.append("\n" + HAVING_clause);
		    			if (ORDERBY_clause.length() > 0)
			    			sqlString.append(ORDERBY_clause);
					sqlString.append(") R" +
					") WHERE rn > " + limitNode.getStart() + 
					" AND rn <= " + (limitNode.getStart() + limitNode.getCount()));
				} else {
					sqlString.append("SELECT *");
					sqlString.append(" FROM (");
				    	sqlString.append(SELECT_clause);
				    	sqlString.append("\n" + FROM_clause);
		    			if (WHERE_clause.length() > 0)
			    			sqlString.append("\n" + WHERE_clause);
		    			if (GROUPBY_clause.length() > 0)
			    			sqlString.append("\n" + GROUPBY_clause);
		    			if (HAVING_clause.length() > 0)
			    			sqlString.append("\n" + HAVING_clause);
		    			if (ORDERBY_clause.length() > 0)
			    			sqlString.append(ORDERBY_clause);
					sqlString.append(") WHERE rownum <= " + limitNode.getCount());
				}
	}
	return sqlString.toString();
    }

    /**
     * Perform basic optimization on an original query without using
     * subqueries. This is the optimizer to use to prepare the queries for 
     * getting keys (for key matching) etc.
     * @param gq The original global query to optimize.
     */
    public static void basicOptimization(GlobalQuery gq) throws SQLException {
	// Only the heuristic pushdown runs; no local queries or execution tree are built, so a null
	// statement is enough.
	Optimizer opt = new Optimizer(gq, false, null);
	ArrayList<SubQuery> sqs = gq.getSubQueries();
        for ( int i = 0; i < sqs.size(); i++ ) {
            SubQuery sq = sqs.get(i);
	    opt.heuristicOptimization(sq);
	}
    }
}
