/*
 * Base for every node of the logical query tree. Each node keeps a type code, a parent link and
 * ordered children, a content payload, the data source it runs on, cost and row estimates, and the
 * physical Operator built from it. The edit methods addChild, setChild, replaceChild and
 * swapParentChild set the new child's parent link when they place it. Data sources are assigned
 * bottom-up by setDatabase and costs bottom-up by calculateCosts, while subclasses supply the SQL
 * text, the operator and their own cost.
 */
package unity.query;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import unity.engine.Relation;
import unity.operators.Operator;
import unity.util.StringFunc;

/**
 *This class is the super class of the other Logical Query classes. 
 */

public abstract class LQNode implements LQTreeConstants, Serializable{
	private static final long serialVersionUID = 1L;
	protected int type;
	protected LQNode parent;
	protected ArrayList<LQNode> children;
	protected Object content;
	protected Object reference;
	protected GQDatabaseRef database;
	protected Relation outputRelation;
	protected long memorySize;
	protected Operator op;
	protected boolean isHGRootCandidate;
	protected long rows;
	protected double cost;
	protected long iobytes;
	protected boolean hasDistributedJoin;
	protected ArrayList<LQNode> joinNodes;

    public LQNode(){
		type=-1;
		parent=null;
        outputRelation = null;
        isHGRootCandidate = false;
	}
	/**
	 * Copies only the tree links and the payload: the children list is new but holds the same
	 * child objects, whose parent links still point at n, and the output relation, costs, rows and
	 * operator stay at their defaults.
	 */
	public LQNode(LQNode n){
		type =n.type;
		if(n.children != null)
			children =new ArrayList<LQNode>(n.children);
		parent =n.parent;
		content =n.content;
		reference =n.reference;
		database =n.database;
	}
    public void setOperator(Operator o){
        op = o;
    }
    public Operator getOperator(){
        return op;
    }
    /**
     * PARAMETER nodes are returned as themselves, so every copy shares them; other nodes get
     * Object's shallow field copy, and if the class does not implement Cloneable the stack trace
     * is printed and null is returned.
     */
    public Object clone(){
        try{
            if(getType()==PARAMETER){
                return this;
            }
            return super.clone();
        }
        catch(CloneNotSupportedException e){
            e.printStackTrace();
        }
        return null;
    }
    public void setMemorySize(long l){
        memorySize =l;
    }
    /**
     * Enforces a floor of 1,000,000: a node set to 500,000, or never set (0), reports 1,000,000,
     * while 4,000,000 is returned unchanged.
     */
    public long getMemorySize(){
        if(memorySize < 1000000L)
            return 1000000L;
        else
            return memorySize;
    }
    public void setType(int t){
        type=t;
    }

    public int getType(){
        return type;
    }

    public LQNode getParent(){
        return parent;
    }
	public void setParent(LQNode parent){
		this.parent=parent;
	}

    public boolean hasChildren(){
		if(getNumChildren()==0)
			return false;
		return true;
    }
    public int getNumChildren(){
		return children==null?0:children.size();
    }
    /**
     * An index outside 0..size-1, or a node with no children, gives null rather than an exception.
     */
    public LQNode getChild(int index){
		return index<getNumChildren()&&index>=0?children.get(index):null;
    }
    /**
     * Unlike the indexed form, this one throws if the list exists but is empty.
     */
    public LQNode getChild(){
		if(children!=null)
		    return children.get(0);
		return null;
    }
    
    public ArrayList<LQNode> getChildren(){
    	return children;
    }
	public int indexOfChild(LQNode child){
		return children==null?-1:children.indexOf(child);
	}
	public boolean containsChild(LQNode child){
		return children==null?false:children.contains(child);
	}
    /**
     * The list is created lazily with room for two; a null child is stored but gets no parent
     * link.
     */
    public void addChild(LQNode child){
        if(children == null){
            children = new ArrayList<LQNode>(2);
        }
        children.add(child);
        if(child != null)
            child.setParent(this);
    }
    public void addChildNoParent(LQNode child){
        if(children == null){
            children = new ArrayList<LQNode>(2);
        }
        children.add(child);
        //don't set the parent
    }
    
    /**
     * An index at or past the end is ignored, and the removed node keeps its parent link.
     */
    public void removeChild(int index){
        if(children != null && index < children.size()){
            children.remove(index);
        }
    }
    public Object getContent(){
		return content;
    }
    public void setContent(Object content){
        this.content=content;
    }
    public Object getReference() {
        return reference;
    }
    public void setReference(Object ref) {
        reference=ref;
    }
	/**
	 * Does nothing when oldChild is not found; the replaced child's parent link is left as it was.
	 */
	public void replaceChild(LQNode oldChild, LQNode newChild){
		int idx=indexOfChild(oldChild);
		if(idx==-1)
			return;
		children.set(idx,newChild);
		if(newChild != null)
			newChild.setParent(this);
	}

    /* Use this method to swap a parent with a child of the parent.
       If the parent is a child of another node, the child is put there.
    */
    public static void swapParentChild(LQNode parent, LQNode child, LQTree lqt){
        // Example: G -> P -> C -> X becomes G -> C -> P -> X. Only slot 0 of P and of C is
        // rewired, so both must already have a children list, and if P was the tree's root the
        // root becomes C.
        LQNode grandParent = parent.getParent();
        if(grandParent != null){
            int grandParentChildNum = grandParent.indexOfChild(parent);
            grandParent.setChild(grandParentChildNum, child);
        } else {
            child.setParent(null);
        }
        LQNode grandChild = child.getChild();
        child.setChild(0, parent);
        parent.setChild(0, grandChild);
        if(lqt != null && lqt.getRoot() == parent)
            lqt.setRoot(child);
    }

	/**
	 * Requires an existing children list and an index within it; unlike addChild, it replaces an
	 * entry instead of appending one.
	 */
	public void setChild(int idx, LQNode newChild){
		children.set(idx,newChild);
		if(newChild != null)
			newChild.setParent(this);
	}
    
    /**
     * Collects the required fields of all descendants in child order; the base node adds none of
     * its own.
     */
    public ArrayList<Object> getRequiredFields(){
        ArrayList<Object> a=new ArrayList<Object>();
        ArrayList<Object> b=null;
        if(children!=null){
            for(int i=0;i<children.size();i++){
                b=children.get(i).getRequiredFields();
                a.addAll(b);
            }
        }
        return a;
    }

    public int numTuples(){
		return 0;
    }
    public int tupleSize(){
		return 0;
    }
    public Relation getOutputRelation(){
        return outputRelation;
    }
    public void setOutputRelation(Relation r) {
        outputRelation = r;
    }
    
    public abstract String generateSQL();
	/**
	 * This function will be used to produce the pig expression
	 *  for this subtree.
	 */
	public String generatePig(Relation inputRelation){
		return "PIG OP NOT TRANSLATED";
	}
    public abstract Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException;
    
    /**
     * A group-by node gives its expressions and function list, and a projection gives its
     * expressions, without looking below them. An identifier gives itself, an AS alias gives its
     * first child's nodes, and any other node gives the results of all its children. A null node
     * gives an empty list.
     */
    public static ArrayList<LQExprNode> getAllExprNodes(LQNode node){
        ArrayList<LQExprNode> a = new ArrayList<LQExprNode>();
        if(node != null){
            if(node instanceof LQGroupByNode){
                LQGroupByNode gn = (LQGroupByNode)node;       
                a.addAll(gn.getExpressions());
                a.addAll(gn.getFunctionList());
            }
            else if(node instanceof LQProjNode){
                LQProjNode pn = (LQProjNode)node;
                a.addAll(pn.getExpressions());         
            }
            else if(node instanceof LQExprNode && node.type == IDENTIFIER){
                a.add((LQExprNode)node);
            }
            else if(node instanceof LQExprNode && node.type == AS_IDENTIFIER){
                a.addAll(getAllExprNodes(node.getChild(0)));
            }
            else{
                for(int i=0; i < node.getNumChildren(); i++){
                    a.addAll(getAllExprNodes(node.getChild(i))); 
                }
            }
        }
        return a;
    }
    
    public void setHGRootCandidate(){
        isHGRootCandidate = true;
    }
    
	public String toString(){
    	if(database!=null){
            StringBuffer buf=new StringBuffer(100);
    		buf.append(" (source: ");
			buf.append(database.getName());
			buf.append(')');
    		return buf.toString();
    	}
    	return "";
	}
      /**
       * A node counts as its own descendant, and nodes are compared by reference.
       */
      public static boolean isDescendant(LQNode parent, LQNode node){
          if(parent == node) {
              return true;
          } else if(parent == null) {
              return false;
          } else {
              for(int i = 0; i < parent.getNumChildren(); i++){
                  if(isDescendant(parent.getChild(i), node))
                      return true;
              }
              return false;
          }
      }
    public GQDatabaseRef getDatabase(){
        return database;
    }
    public void setDatabase(GQDatabaseRef database){
        this.database=database;
    }
		
	/**
	 * First assigns sources to every child recursively, then sets this node from the distinct
	 * child sources: two or more give UNITYJDBC_DBREF, exactly one gives that one, and none leaves
	 * the field unchanged. For example, children on sources A and B make this node
	 * UNITYJDBC_DBREF.
	 */
	public GQDatabaseRef setDatabase(GQDatabaseRef parentDB, boolean localExecution){
		HashSet<GQDatabaseRef> refs = getChildDatabaseReferences(parentDB, localExecution);
		
		setDatabaseByRefs(refs);
				
		HashSet<GQDatabaseRef> refs2 = getDatabaseRefs(parentDB, localExecution);

		//only add this node's ref if was not already included by the kids
		Iterator<GQDatabaseRef> it = refs2.iterator();
		while(it.hasNext()){
			GQDatabaseRef gqref = it.next();
			if(gqref==null){
				continue;
			}
			Iterator<GQDatabaseRef> it2 = refs.iterator();
			boolean found = false;
			while(it2.hasNext()){
				if(it2.next().getDatabase()==gqref.getDatabase()){
					found = true;
					break;
				}
			}
			if(!found){
				refs.add(gqref);
			}
		}
		setDatabaseByRefs(refs);
		
		return database;
	}
	
	private void setDatabaseByRefs(HashSet<GQDatabaseRef> refs){
		
		if(refs.size()>1){
			database=GQDatabaseRef.UNITYJDBC_DBREF;
		}
		else if(refs.size()==1){
			database=refs.iterator().next();			
		}
	}
	
	public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB){
		return getDatabaseRefs(parentDB, false);
	}
	
    /**
     * The base node adds no sources of its own and returns an empty set.
     */
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution){
        return new HashSet<GQDatabaseRef>(1);
    }

	/**
	 * Duplicates are found by comparing the underlying database objects by reference, so two refs
	 * to one database count once.
	 */
	protected HashSet<GQDatabaseRef> getChildDatabaseReferences(GQDatabaseRef parentDB, boolean localExecution){
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
		for(int i = 0; i < getNumChildren(); i++){
		    GQDatabaseRef dbref = getChild(i).setDatabase(parentDB,localExecution);
		    if(dbref != null){
				boolean found = false;
				Iterator<GQDatabaseRef> it = refs.iterator();
				while(it.hasNext()){
					if(it.next().getDatabase()==dbref.getDatabase()){
			    		found = true;
			    		break;
					}
		    	}
		    	if(!found){
					refs.add(dbref);
		    	}
			}
		}
		return refs;
	}
	
	public boolean contains(int nodetype)
	{
		if(getType() == nodetype)
			return true;
		if(getChildren() != null)
		{
			for(LQNode n : getChildren())
			{
				if(n.contains(nodetype))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Depth-first pre-order search that returns the first node of the given type, this node
	 * included; null children are skipped.
	 */
	public LQNode findNodeType(int nodetype)
	{
		if(getType() == nodetype)
			return this;
		if(getChildren() != null)
		{
			for(LQNode n : getChildren())
			{
                if(n == null)
                    continue;
				LQNode n1 = n.findNodeType(nodetype);
				if(n1 != null) {
					return n1;
                }
			}
		}
		return null;
	}	

    /**
     * Looks for an equality comparison that has an identifier named attrName as one operand, and
     * returns the other operand's content text passed through StringFunc.removeQuotes, trying the
     * left side first. The search stops at OR nodes without descending, so an equality under a
     * disjunction is never returned; null means no match.
     */
    public String containsEqualAttr(String attrName)
    {
        if(getType() == OR)
            return null;
        if(getType() == COMPARISON_OP && getContent().equals("=")){
            LQNode child1 = getChild(0);
            LQNode child2 = getChild(1);
            
            if(child1.getType() == IDENTIFIER && ((GQFieldRef) child1.getContent()).getName().equals(attrName))
                return StringFunc.removeQuotes(child2.getContent().toString());
            else if ( child2.getType() == IDENTIFIER && ((GQFieldRef) child2.getContent()).getName().equals(attrName))
                return StringFunc.removeQuotes(child1.getContent().toString());
        }
        if(getChildren() != null){
            for(LQNode n : getChildren()){
        		String val = n.containsEqualAttr(attrName);
                if(val != null)
                    return val;
        	}
        }
        return null;
    }
        
        
    public long getRows(){
        return rows;
    }
    public void setRows(long rows){
        this.rows = rows;
    }

    /**
     * Computes lazily while cost is still 0, so a node whose computed cost is 0 recomputes on
     * every call.
     */
    public double getCost(){
        if(cost == 0)
            computeCost();
        return cost;
    }
	/**
	 * Adds this node's stored cost field, without computing it, to each direct child's getCost.
	 */
	public double getSubtreeCost(){
		double subtreeCost = cost;
		for(int i=0; i<getNumChildren(); i++){
			subtreeCost += getChild(i).getCost();
		}
		return subtreeCost;
	}
    public void setCost(double cost){
        this.cost = cost;
    }
    public abstract void computeCost();
    /**
     * Post-order: children are costed first, so computeCost can read their rows, as LQExceptNode
     * does.
     */
    public void calculateCosts(){
        for(int i=0; i<getNumChildren(); i++){
            getChild(i).calculateCosts();
        }
        computeCost();
    }

    public long getIO(){
        return iobytes;
    }
    public void setIO(long bytes){
        iobytes = bytes;
    }        
    
    public boolean hasDistributedJoin(){
        return hasDistributedJoin;
    }
    public void setHasDistributedJoin(boolean hasDistributedJoin){
        this.hasDistributedJoin = hasDistributedJoin;
    }
    public ArrayList<LQNode> getJoinNodes(){
        return joinNodes;
    }
    public void addJoinNodes(LQNode node){
        if(joinNodes == null){
            joinNodes = new ArrayList<LQNode>(1);
        }
        joinNodes.add(node);
    }
    /**
     * For a projection, returns the table of the first expression's field reference; for an
     * expression node holding a field reference, returns that field's table; in any other case, or
     * when there is no reference, returns null.
     */
    public GQTableRef getFirstTableReference(){
		if(this instanceof LQProjNode){
			LQProjNode pnode = (LQProjNode)this;
			ArrayList<LQExprNode> exprList = pnode.getExpressions();
			if(exprList != null){
				LQExprNode exprNode = exprList.get(0);
				GQFieldRef gqfref = exprNode.getFieldReference();
				if(gqfref != null){
					return gqfref.getTableReference();
				}
			}
		}
		else if(this instanceof LQExprNode && getContent() instanceof GQFieldRef && this != null){
			return ((GQFieldRef)getContent()).getTable();
		}
		return null;
    }
	public GQFieldRef getFieldReference(){
		Object obj = getContent();
		if(obj==null){
			return null;
		}
        if(obj instanceof GQFieldRef)
	        return (GQFieldRef)obj;
        return null;
    }
}
