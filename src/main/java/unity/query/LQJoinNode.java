package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;

import unity.engine.Relation;
import unity.mapping.DatabaseMapping;
import unity.operators.DistributedJoin;
import unity.operators.DistributedJoinSQL;
import unity.operators.DynamicHashJoin;
import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.predicates.JoinPredicate;

/**
 * An internal node in the query parse tree that represents a join of two input
 * nodes. This node can execute as a JDBC SQL operation or it can execute using a 
 * dynamic hash join algorithm.
 */
public class LQJoinNode extends 	LQNode
{	
	private static final long serialVersionUID = 1L;
	
	protected LQCondNode conditionRoot;	
	/** The number of output tuples from this join. Used by the query optimizer. */
	protected int numTuples;
	/** The number of bytes of the output tuples from this join. Used by the query optimizer. */
	protected int tupleSize;
	
	/** Cost is multiplied by this factor when crossing databases */
	protected static double penaltyFactor=2;
	
	/** The join algorithm used for this join */
	protected int joinType;
	/** The left and right input relation should be swapped when doing this join */
	protected boolean swapChildren=false;
	/** True if this join should not be executed as a distributed join */
	protected boolean noDistributedJoin = false;	
	protected int oneSideRelation;
	/** Fields of this join that are on the left side */
	protected ArrayList<GQFieldRef> leftFields;
	/** Fields of this join that are on the right side */
	protected ArrayList<GQFieldRef> rightFields;
	/** The join from the right table is an outer join */
	protected boolean isRightOuterJoin;
	/** The join from the left table is an outer join */
	protected boolean isLeftOuterJoin;
	
	/** Bits of the tables that are required by this join */
	protected BitSet tes;	
	/** The required tables for this join. This is the same as TES, unless this is a hypergraph node. */
	protected BitSet requiredTables;
	/** The actual joins in the hypergraph node */
	protected ArrayList<LQJoinNode> splitJoins;
	
	/** The left tables of this node */
	protected BitSet leftTables;
	/** The right tables of this node */
	protected BitSet rightTables;	
	
	/** bits of the tables required for the left join */
	protected BitSet lCondTables;
	/** bits of the tables required for the right join */
	protected BitSet rCondTables;
	
	/** True if this node is a complex join */
	protected boolean isComplexJoin;
	/** Selection node pushed down the inner side of an outer join to here */
	protected LQSelNode selNode;
	
	/** All tables below (left or right) this join node */	
	protected BitSet belowTables;
	
	protected boolean mayConflict;
	
	/** This condition contains all non-join conditions implied by this node */
	protected LQCondNode filterCondition;
	
	/** True if this is an inferred join using the transitivity graph */
	protected boolean transitiveJoin;
	/** List of all joins that implied this transitive join */
	protected ArrayList<LQJoinNode> transitiveJoins;
	
	
	public LQJoinNode()
	{	type = JOIN;			// join node
		joinType=DYNAMICHASHJOIN;		// dynamic hash join
		isComplexJoin=false;
		mayConflict=false;
	}
	
	/**
	 * Children are compared by reference, in either order. Conditions match if their SQL text is
	 * equal, or if the left and right sides are swapped. Both conditionRoots must be non-null and
	 * have two children.
	 */
	public static boolean equivalentJoin(LQJoinNode join1, LQJoinNode join2)
	{	if((join1.getChild(0)==join2.getChild(0) && join1.getChild(1)==join2.getChild(1)) ||
			(join1.getChild(1)==join2.getChild(0) && join1.getChild(0)==join2.getChild(1)))
		{	if(join1.conditionRoot.toString().equals(join2.conditionRoot.toString()))
				return true;	
			
			String join1Left=join1.conditionRoot.getChild(0).toString();
			String join1Right=join1.conditionRoot.getChild(1).toString();
			String join2Left=join2.conditionRoot.getChild(0).toString();
			String join2Right=join2.conditionRoot.getChild(1).toString();
			if(join1Left==null || join1Right==null || join1Left==null || join1Right==null)
				return false;
			
			if(join1Left.equals(join2Right) && join1Right.equals(join2Left))
				return true;
		}	
		
		return false;
	}
	
    public void setLeftFields(ArrayList<GQFieldRef> a)
	{	leftFields = a;
	}
	
	public void setRightFields(ArrayList<GQFieldRef> a)
	{	rightFields = a;
	}
	
	public ArrayList<GQFieldRef> getLeftFields()
	{	return leftFields;
	}
	
	public ArrayList<GQFieldRef> getRightFields()
	{	return rightFields;
	}
	
	
	
	public void setNoDistributedJoin(boolean b)
	{	noDistributedJoin = b;
	}
	
	public boolean getNoDistributedJoin()
	{	return noDistributedJoin;
	}
	
	public void setSwap()
	{	swapChildren = true;
	}
	
	public void setJoinType(int jtype)
	{	joinType = jtype;
	}
	
	public int getJoinType()
	{	return joinType;
	}
	
	
	public void setCondition(LQCondNode cond)
	{	conditionRoot=cond;
	}
	
	public void setFilterCondition(LQCondNode cond)
	{	filterCondition=cond;
	}
	
	public LQCondNode getFilterCondition()
	{	return filterCondition;
	}
	
	public LQCondNode getCondition()
	{	return conditionRoot;
	}
	
	/**
	 * conditionRoot must be non-null here, unlike toString.
	 */
	public String generateSQL()
	{	String st = conditionRoot.generateSQL();	
		
		if(filterCondition!=null)
			st+=" AND "+filterCondition.generateSQL();
		
		return st;
	}
	
	public String generateJoinSQL()
	{	String joinType = " JOIN ";
		if (isLeftOuterJoin && isRightOuterJoin)
			joinType =  " FULL OUTER JOIN ";
		else if (isLeftOuterJoin)
			joinType =  " LEFT OUTER JOIN ";
		else if (isRightOuterJoin)
			joinType =  " RIGHT OUTER JOIN ";

		return joinType;
	}
	
	public boolean isComplex()
	{	// A join whose condition contains an expression is complex
		
		LQCondNode cn = conditionRoot;
		return cn.hasExpression();		
	}
	
	/**
	 * The output relation holds the left child's attributes followed by the right child's. With no
	 * condition, an empty JoinPredicate is used.
	 */
	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException
	{	outputRelation = new Relation (children.get(0).getOutputRelation());			
		outputRelation.mergeRelation (children.get(1).getOutputRelation());
		
		JoinPredicate predicate=null;
		
		if(conditionRoot!=null)
		{	predicate = conditionRoot.buildJoinPredicate(childrenOperators,this,gq,sq);	
			
			// If the join predicate cannot be built, the whole condition is evaluated as a
			// selection over the merged relation. joinType is then forced to nested loop,
			// overriding any earlier choice.
			if(predicate==null)
			{	// The buildJoinPredicate method cannot build this join predicate
				// We let the selection build it, but we will need to set the join type to nested loop join.
				
				predicate=new JoinPredicate(conditionRoot.buildSelectionPredicate(outputRelation,gq,sq,null));
				joinType=NESTEDLOOPJOIN;
			}		
			if (filterCondition != null)
			{	predicate.setFilterPredicate(filterCondition.buildSelectionPredicate(outputRelation,gq,sq,null));
			}
		} else
		{	predicate=new JoinPredicate();
		}
		
		if(joinType==DYNAMICHASHJOIN)
		{	DynamicHashJoin dhj=new DynamicHashJoin(childrenOperators,predicate,getMemorySize(),isLeftOuterJoin,isRightOuterJoin,this);
			setOperator(dhj);
			return dhj;
		} else if(joinType==DISTRIBUTEDJOIN||joinType==DISTRIBUTEDJOIN_PUSHDOWNDATA)
		{	// Distributed join or distributed push down data join
			// The inner side is child 1, or child 0 when swapped. It must be a ResultSetScan,
			// otherwise the cast throws ClassCastException.
			ResultSetScan rsop;
			if(swapChildren)
				rsop=(ResultSetScan)childrenOperators[0];
			else
				rsop=(ResultSetScan)childrenOperators[1];
			
			if(joinType==DISTRIBUTEDJOIN_PUSHDOWNDATA)
			{}
			rsop.setDelayedExecution(true);
			Operator dhj;
			
			if(joinType==DISTRIBUTEDJOIN_PUSHDOWNDATA)
				dhj=new DistributedJoinSQL(childrenOperators,predicate,swapChildren,gq,database);
			else
				dhj=new DistributedJoin(childrenOperators,predicate,swapChildren,gq);
			setOperator(dhj);
			return dhj;
		}
		else
		if(joinType==NESTEDLOOPJOIN)
		{	int bufferSizeTuples=50001;
			NestedLoopJoin nlj=new NestedLoopJoin(childrenOperators,predicate,bufferSizeTuples,isLeftOuterJoin,isRightOuterJoin,this);
    	
			nlj.setOutputRelation(outputRelation);
			return nlj;
		}
    	
		return null;    			
	}

	public String toString()
	{	String joinString = "";
		
		if(joinType==DYNAMICHASHJOIN)
			joinString="Dynamic Hash";
		else if(joinType==DISTRIBUTEDJOIN)
			joinString="Distributed";
		else if(joinType==DISTRIBUTEDJOIN_PUSHDOWNDATA)
			joinString="Distributed Push Down Data";
		else if(joinType==EARLYHASHJOIN)
			joinString="Early Hash";
		else if (joinType==EARLYHASHJOIN_NOBUFFER)
			joinString = "Early Hash (not buffered)";
		else if (joinType == NESTEDLOOPJOIN)
		    joinString = "Nested Loop Join";
		
		String conditionString="";
		if(conditionRoot!=null)
			conditionString=conditionRoot.generateSQL();
		if(filterCondition!=null)
			conditionString+=" AND "+filterCondition.generateSQL();
		
		String outerType="";
		if(isRightOuterJoin && isLeftOuterJoin)
			outerType="FULL OUTER";
		else
		if(isRightOuterJoin)
			outerType="RIGHT OUTER";
		else
		if(isLeftOuterJoin)
			outerType="LEFT OUTER";
					
		return (outerType+" JOIN:    "+conditionString+" type: "+ joinString+super.toString());
	}
	
	public ArrayList<Object> getRequiredFields()
	{	ArrayList<Object> reqFields = conditionRoot.getRequiredFields();

		return reqFields;
	}
	
	/**
	 * Cost model. A missing child tuple size (0) defaults to 20 bytes. A local join with under
	 * 1000 left tuples is costed as an index join: ltuples*ln(rtuples), e.g. 500*ln(10000) ≈ 4605.
	 * Otherwise the cost is ltuples*3+rtuples.
	 */
	public void computeCost()
	{	int ltuples=getChild(0).numTuples();
		int rtuples=getChild(1).numTuples();
		
		// Tuple size is unknown value
		int ltuplesSize=getChild(0).tupleSize();
		if(ltuplesSize==0)
			ltuplesSize = 20;	// default tuple size
		int rtuplesSize=getChild(1).tupleSize();
		if(rtuplesSize==0)
			rtuplesSize = 20;	// default tuple size
		tupleSize = ltuplesSize+rtuplesSize;
		
		numTuples=numTuples();
		
		
		boolean crossDBJoin=false;
		
		GQDatabaseRef dbref= getDatabase();
		// No database assigned yet, so resolve it now; the cross-database check below depends on
		// it.
		if(dbref==null)
		{	setDatabase(null,false);
			dbref= getDatabase();
		}
		
		if (dbref== GQDatabaseRef.UNITYJDBC_DBREF)
		{	crossDBJoin=true;
		}
		
		int buildTupleCost=3;
		long transferCost=0;
		boolean indexJoin=false;
		
		if(!crossDBJoin)
		{	if(ltuples<1000)
			{	indexJoin=true;
				cost=Math.round(ltuples*(Math.log(rtuples)*1.0));
			} else
				cost=(ltuples*buildTupleCost+rtuples)*1.0;
		}
		else
		{	// We take out a factor for joins over different databases
			// Cross-database joins use the hash formula scaled by the static penaltyFactor, which
			// all joins share.
			cost=(ltuples*buildTupleCost+rtuples)*1.0;
			cost=penaltyFactor*cost;
			// Transfer costs 100 per 1000 bytes from each child not already in UNITYJDBC. Integer
			// division drops small inputs: 20 bytes*40 tuples = 800, and 800/1000 = 0.
			if(!(getChild(0).getDatabase() == GQDatabaseRef.UNITYJDBC_DBREF))
				transferCost+=((ltuplesSize*ltuples/1000) * ROW_REMOTE_RETRIEVE_COST_PER_KB);
			if(!(getChild(1).getDatabase() == GQDatabaseRef.UNITYJDBC_DBREF))
				transferCost+=((rtuplesSize*rtuples/1000) * ROW_REMOTE_RETRIEVE_COST_PER_KB);
		}
		
		rows=numTuples;
		double leftCost=getChild(0).getCost();
		double rightCost=0.0;
		
		// For an index join, the probe cost ltuples*rtuplesSize*0.005 replaces the right child's
		// full cost.
		if(indexJoin)
		{	// If we index join each tuple costs us something in the right hand side.
			// This does not get transfered over the network!
			rightCost=(ltuples*rtuplesSize)*ROW_IO_COST_PER_BYTE;
			
		} else
			rightCost=getChild(1).getCost();
		
		cost=cost+leftCost+rightCost+transferCost;		
	}
	
	public int getNumTuples() 
	{	return numTuples;
	}
	
	public int getTupleSize() 
	{	return tupleSize;
	}	
	
	/**
	 *	Computes foreign key related joins (by looking up foreign key constraints
	 *  for both join fields).
	 *
	 *  @param int leftChildTuples the number of tuples in the left child node
	 *  @param int rightChildTuples the number of tuples in the right child node
	 *
	 *  @return int The number of tuples in the join (if the join fields are related
	 *               by a primary key/foreign key and the join is an outer join) or -1 otherwise
	 */				
	public int computeNumTuplesForeignKeyJoins(int leftChildTuples, int rightChildTuples)
	{	LQExprNode[] joinFields = LQCondNode.getJoinFields(conditionRoot);
		if(!(joinFields[0].getContent() instanceof GQFieldRef && joinFields[1].getContent() instanceof GQFieldRef))
		{	return -1;
		}
		
		int related = GQFieldRef.isRelatedByPrimaryKeyForeignKey((GQFieldRef)joinFields[0].getContent(),
					(GQFieldRef)joinFields[1].getContent());
		if(related>0)
		{					
			int estimate=0;
			
			if (isLeftOuterJoin && isRightOuterJoin)
			{	if(estimate<(leftChildTuples+rightChildTuples))
					return (leftChildTuples+rightChildTuples);
			} else if (isLeftOuterJoin)
			{	if(estimate<leftChildTuples)
					return leftChildTuples;
			} else if (isRightOuterJoin)
			{	if(estimate<rightChildTuples)
					return rightChildTuples;
			}				
		}				
		
		return -1;
	}
	
	/**
	 * Once hasDistributedJoin is set, the cached numTuples is returned without recomputation.
	 */
	public int numTuples()
	{	if(hasDistributedJoin)
		{	return numTuples;
		}
		
		int ltuples=getChild(0).numTuples();
		int rtuples=getChild(1).numTuples();
		
		if(conditionRoot==null)
		{	// No join conditions means cartesian product ->  r1*r2
			return (int)Math.min((long)ltuples*rtuples, Integer.MAX_VALUE);
		}
		
		// Foreign key join estimate, or -1 if it does not apply
		int num=computeNumTuplesForeignKeyJoins(ltuples,rtuples);
		if(num!=-1)
			return num;
		
		
		double selectivity=conditionRoot.getSelectivity();
		
		long maxTuples = ltuples>rtuples ? ltuples : rtuples;
		
		// Example: 1000 and 200 tuples at selectivity 0.001 give 200. An inner join returns 200,
		// while a left outer join returns 1000. A selectivity of 1.0, or an estimate at or above
		// the larger input, falls back to the larger input.
		if(selectivity!=1.0)
		{	long selectivityEstimate = (long)((double)ltuples*(double)rtuples*selectivity);
		
			if(selectivityEstimate<maxTuples)
			{	if (isLeftOuterJoin && isRightOuterJoin)
				{	if(selectivityEstimate<(ltuples+rtuples))
						return (ltuples+rtuples);
				} else if (isLeftOuterJoin)
				{	if(selectivityEstimate<ltuples)
						return ltuples;
				} else if (isRightOuterJoin)
				{	if(selectivityEstimate<rtuples)
						return rtuples;
				}
			
				return (int)selectivityEstimate;
			}
		}
			
		return (int)maxTuples;
	}
	
	public int tupleSize()
	{	return (getChild(0).tupleSize() + getChild(1).tupleSize());
	}
	
//	 ================  ACCESS METHODS  ================
	public boolean isOuterJoin(){return isRightOuterJoin || isLeftOuterJoin;}
	public boolean isRightOuterJoin(){return isRightOuterJoin;}
	public void setRightOuterJoin(boolean isRightOuterJoin){this.isRightOuterJoin=isRightOuterJoin;}
	public boolean isLeftOuterJoin(){return isLeftOuterJoin;}
	public void setLeftOuterJoin(boolean isLeftOuterJoin){this.isLeftOuterJoin=isLeftOuterJoin;	}
	
	public BitSet getTES(){return tes;}
	public BitSet getRequiredTables(){return requiredTables;}	
	/**
	 * tes is the union of both sides. requiredTables is a separate copy, so later addTES calls
	 * widen tes only.
	 */
	public void setLRTablesTES(BitSet left, BitSet right)
	{	lCondTables = left;
		rCondTables = right;
		
		tes=(BitSet)left.clone();
		tes.or(right);
		
		requiredTables=(BitSet)tes.clone();
	}	
	/**
	 * The given BitSet itself becomes tes, so addTES also changes the caller's set.
	 */
	public void setReqTablesTES(BitSet tes)
	{	this.tes = tes;
		requiredTables=(BitSet)tes.clone();
	}
	public void addTES(BitSet tes)
	{	this.tes.or(tes);		
	}
	
	public ArrayList<LQJoinNode> getSplitJoins(){return splitJoins;}
	public void setSplitJoins(ArrayList<LQJoinNode> splitJoins){this.splitJoins = splitJoins;}	
	public BitSet getLeftTables(){return leftTables;}
	public BitSet getRightTables(){return rightTables;}
	public void setLeftTables(BitSet left){leftTables=left;}
	public void setRightTables(BitSet right){rightTables=right;}
	public void setComplex(){this.isComplexJoin = true;}
	public LQSelNode getSelNode(){return selNode;}
	public void setSelNode(LQSelNode sel){selNode=sel;}
	public BitSet getLCondTables(){return lCondTables;}
	public BitSet getRCondTables(){return rCondTables;}
	public void setMayConflict(boolean conflict){this.mayConflict = conflict;}
	/**
	 * Built on first call from leftTables and rightTables, which must both be set by then. Later
	 * changes to either are not reflected.
	 */
	public BitSet getBelowTables()
	{	if(belowTables==null)
		{	belowTables = (BitSet)leftTables.clone();
			belowTables.or(rightTables);
		}
		return belowTables;
	}
	
	/**
	 * Shallow copy: the child list is new, but child nodes, conditions and the table BitSets are
	 * shared. With no children, two null slots keep getChild(0) and getChild(1) valid. tes,
	 * requiredTables, splitJoins, the condition table bits, selNode, belowTables and mayConflict
	 * keep their defaults.
	 */
	public LQJoinNode clone()
	{	LQJoinNode jn=new LQJoinNode();
		
		// Copy
		if(children!=null)
			jn.children=(ArrayList<LQNode>)children.clone();
		else
		{	jn.children=new ArrayList<LQNode>();
			for(int i=0;i<2;i++)
				jn.children.add(null);
		}
		
		jn.conditionRoot=conditionRoot;
		jn.filterCondition=filterCondition;
		
		jn.content=content;
		jn.cost=cost;
		jn.isLeftOuterJoin=isLeftOuterJoin;
		jn.isRightOuterJoin=isRightOuterJoin;
		jn.joinType=joinType;
		jn.leftFields=leftFields;
		jn.memorySize=memorySize;
		jn.noDistributedJoin=noDistributedJoin;
		jn.numTuples=numTuples;
		jn.oneSideRelation=oneSideRelation;
		jn.op=op;
		jn.outputRelation=outputRelation;
		jn.parent=parent;
		jn.reference=reference;
		jn.rightFields=rightFields;
		jn.swapChildren=swapChildren;
		jn.tupleSize=tupleSize;
		jn.type=type;
		jn.isComplexJoin=isComplexJoin;
		jn.leftTables=leftTables;
		jn.rightTables=rightTables;
		jn.transitiveJoin=transitiveJoin;		
		jn.transitiveJoins=transitiveJoins;
		
		return jn;
	}	
	
	/**
	 * Reports a database only when the join cannot run in its assigned database. In that case it
	 * forces this node to UNITYJDBC; otherwise the set is empty.
	 */
	public HashSet<GQDatabaseRef>getDatabaseRefs(GQDatabaseRef parentDB,boolean localExecution)
	{	HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(2);
		
		if(!joinSupported(database))
		{	// Force the join to UNITYJDBC since the database does not support it
			database=GQDatabaseRef.UNITYJDBC_DBREF;
			
			refs.add(database);
			return refs;
		}
		
		return refs;
	}
	
	/**
	 * Children are de-duplicated by identity of getDatabase(), not by set equality. In a
	 * distributed join pushing down data (306), child 0's database is not added.
	 */
	protected HashSet<GQDatabaseRef> getChildDatabaseReferences(GQDatabaseRef parentDB,boolean localExecution)
	{
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
	
		for(int i = 0; i<getNumChildren(); i++)
		{	
			GQDatabaseRef dbref=getChild(i).setDatabase(parentDB,localExecution);
			
			if (dbref != null)
			{	boolean found = false;
				Iterator<GQDatabaseRef> it = refs.iterator();
				while(it.hasNext())
				{	if (it.next().getDatabase() == dbref.getDatabase())
					{
						found = true;
						break;
					}
				}
				
				// If this child is the outer relation in a distributed join pushing down data
				// then do not add its database to our required databases
				if((i!= 0 || joinType!=DISTRIBUTEDJOIN_PUSHDOWNDATA) && !found)
					refs.add(dbref);
			}
		}
		
		return refs;
	}
	
	/**
	 * Complex joins must first pass the "#NONEQUIJOIN#" check. Then the key for the join kind is
	 * checked, and only a result of exactly 1 counts as supported.
	 */
	public boolean joinSupported(GQDatabaseRef database)
	{	if (isComplexJoin)
		{	if (DatabaseMapping.isSupported("#NONEQUIJOIN#",database,null) != 1)
			{
				return false;
			}
		}
		
		String numAttr = "-1#";
		numAttr = "-N#";
		
		if (isLeftOuterJoin && isRightOuterJoin)	
			return (DatabaseMapping.isSupported("#FULLOUTERJOIN"+numAttr,database,null) == 1);
		else if (isLeftOuterJoin)	
			return (DatabaseMapping.isSupported("#LEFTOUTERJOIN"+numAttr,database,null) == 1);
		else if (isRightOuterJoin)	
			return (DatabaseMapping.isSupported("#RIGHTOUTERJOIN"+numAttr,database,null) == 1);
			
		return (DatabaseMapping.isSupported("#EQUIJOIN"+numAttr,database,null) == 1);
	}
	
	public boolean isTransitiveJoin(){return transitiveJoin;}
	public void setTransitiveJoin(boolean transitiveJoin){this.transitiveJoin = transitiveJoin;}
	public ArrayList<LQJoinNode> getTransitiveJoins(){return transitiveJoins;}
	public void setTransitiveJoins(ArrayList<LQJoinNode> transitiveJoins){this.transitiveJoins = transitiveJoins;}
	
	/**
	 * Checks both directions, since either join may list the other.
	 */
	public static boolean relatedByTransitivity(LQJoinNode join1, LQJoinNode join2)
	{	if(join1.transitiveJoins!=null && join1.transitiveJoins.contains(join2))
			return true;				
		if(join2.transitiveJoins!=null && join2.transitiveJoins.contains(join1))
			return true;				
		return false;
	}
	
}
