package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;
import unity.operators.Scan;

/**
 * A logical query node representing a SubQuery.
 * <p>
 * content is the GQTableRef for this subquery.
 * numTuples is the same as its child.
 */
public class LQSubQueryNode extends LQNode
{
	private static final long serialVersionUID = 1L;
	private SubQuery sq;
	
	public LQSubQueryNode() {
		super();		
		type = SUBQUERY;
	}

        public SubQuery getSq() {
          return sq;
        }

	public void setSq(SubQuery sq) {
		this.sq = sq;
	}

        /**
         * Generates the SQL of the subquery without its alias.
         */
        public String generateSQLNoAlias() {
           // Unlike generateSQL, this gives only the inner query text, with no parentheses and no
           // alias.
           return Optimizer.buildSQL(sq.getLogicalQueryTree().getRoot());
        }

	/**
	 * Generates a SQL query string from the GlobalQuery rooted at this
         * SubQueryNode, followed by the alias of the subquery.
	 */
	public String generateSQL() 
        {
                StringBuffer buf = new StringBuffer(100);
                buf.append('(');
                buf.append(unity.query.Optimizer.buildSQL(sq.getLogicalQueryTree().getRoot()));
                buf.append(") ");
                // The content must be a GQTableRef here, since its alias names the derived table;
                // other content throws a ClassCastException.
                GQTableRef gqtref = (GQTableRef) getContent();
                buf.append( gqtref.getAliasName() );
                return buf.toString();
        }
        
	public String toString() {

		StringBuilder buf = new StringBuilder(100);
		buf.append("SUBQUERY");
		buf.append(super.toString());
		buf.append(" (size: ");
		buf.append(numTuples());
		buf.append(")");
		return buf.toString();
	}

        /**
         * buildOperator
         *   Builds the output relation and adds a scan over the first child operator.
         * @param childrenOperators is the array of the child operators
         * @param gq
         * @param sq
         * @return The operator created by this logical node.
         * @throws SQLException    If there are any problems creating the operator.
         */
        public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
          // The output relation must exist before the Scan is built, since the Scan is constructed
          // with it and renames the child's columns to the subquery's attributes.
          this.buildOutputRelation(gq, childrenOperators[0]);
          // A Scan is used even over a non-scan child so that the renaming to this subquery's
          // output relation happens in one operator.
          Scan scanop = new Scan(childrenOperators[0], outputRelation); // even though the child is not a scan we have to do the renaming in the  scanop
          setOperator(scanop);
          scanop.setQueryNode(this);
          return scanop;
        }

    /**
     * buildOutputRelation
     *
     * <p>
     * Builds the output relation from the child operator's relation or, if there is no
     * child operator, from the projection node below it.
     *
     * @param gq        is the global query
     * @param childOperator is the child operator, may be null
     * @return The new output relation.
     * @throws SQLException      If a global schema relation cannot be created
     */
    public Relation buildOutputRelation( GlobalQuery gq, Operator childOperator ) throws SQLException {
      Relation inputRelation = null;
      if(childOperator==null){
        // DISTINCT, ORDER BY and LIMIT nodes above the projection keep its columns.
        LQNode child = getChild(0);
        while( child != null && !(child instanceof LQProjNode) ) {
          child = child.getChild(0);
        }
        if(child instanceof LQProjNode){
          LQProjNode pnode = (LQProjNode) child;
          inputRelation = pnode.buildOutputRelation(gq);
        }
      }
      else{
        inputRelation = childOperator.getOutputRelation();
      }

      int num = inputRelation.getNumAttributes();
      Attribute[] attr = new Attribute[num];
      Expression[] exprList = new Expression[attr.length];

      ArrayList<GQFieldRef> frefs = sq.getOutputFieldReferences();

      for (int i = 0; i < num; i++) {
        attr[i] = new Attribute();
        ExtractAttribute extrAttr = new ExtractAttribute(i);
        exprList[i] = extrAttr;

        Attribute inAttribute = inputRelation.getAttribute(i);
        exprList[i].setReturnType(inAttribute.getType());

        attr[i].setType(inAttribute.getType());
        attr[i].setName(inAttribute.getName());
        attr[i].setLength(inAttribute.getLength());
        // Output field references attach by position; attributes beyond the subquery's reference
        // list keep no reference.
        if (i < frefs.size())
          attr[i].setReference(frefs.get(i));
      }

      outputRelation = new Relation(attr);
      return outputRelation;
    }

    /**
     * Get a list of all the database refs related to this node.
     * used to set the call frame of the node.
     *
     * @param parentDB For many nodes this is needed to determine the call frame of the optimization, esp. true for pushdown nodes.
     * @param localExecution A boolean to indicate whether we want the query to be executed locally or if we want the call frame for mediator execution.
     * @return HashSet
     */
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
       HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
       // if SUBQUERY are not supported then we will resolve subquery nodes at the mediator
       int supported = DatabaseMapping.isSupported("#SUBQUERY#", database, null);
       if(supported!=1){
         database = GQDatabaseRef.UNITYJDBC_DBREF;
         refs.add(database);
         return refs;
       }

       // With several source databases every one is returned so the call frame spans them all;
       // with one, only it; with none, the set stays empty.
       HashMap<String,GQDatabaseRef> dbrefs = getSq().getDBRefs();

       // more than one database: add all of them
       if(dbrefs.size()>1){
        Iterator<Map.Entry<String,GQDatabaseRef>> it = dbrefs.entrySet().iterator();
        Map.Entry<String,GQDatabaseRef> entry;
        while(it.hasNext()){
          entry = it.next();
          refs.add(entry.getValue());
        }
      }

       else if(dbrefs.size()>0)
         refs.add( dbrefs.entrySet().iterator().next().getValue() );

       return refs;
     }


	/**
	 * Computes the total cost of this node and its children.
	 */
	public void computeCost() {
                // A subquery node with no child has no input, so cost and rows keep their previous
                // values.
                if ( getNumChildren() == 0 )
                        return;
		long inputRows = getChild(0).numTuples();
		// Cost is the child's cost plus one predicate evaluation per input row, e.g. child cost
		// 500 and 1000 rows gives 1500.
		cost = Math.round(getChild(0).getCost() +
						  inputRows * PREDICATE_EVALUATE_COST);
		rows = inputRows;
	}

	/**
	 * Returns the number of tuples generated by this node.
	 */
	public int numTuples() {
		// Row count and tuple size pass straight through from the single child, and are 0 when no
		// child is set.
		if ((children == null) || (getChild(0) == null))
			return 0;
		int numTuples = getChild(0).numTuples();
		return numTuples;
	}

	/**
	 * Returns the size in bytes of the tuples generated by this node.
	 */
	public int tupleSize() {
		if ((children == null) || (getChild(0) == null))
			return 0;
		return getChild(0).tupleSize();
	}

        public GQTableRef getTableReference() {
          if ((content != null) && (content instanceof GQTableRef))
                return (GQTableRef) content;
          return null;
        }

        /**
         * Return the fields required to perform this operation.
         */
        public ArrayList<Object> getRequiredFields() {
                // A subquery needs no fields from its parent, so the list is always empty.
                ArrayList<Object> v = new ArrayList<Object>(1);
                return v;
        }
}
