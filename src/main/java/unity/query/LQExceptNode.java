/*
 * Plans a set difference of two subqueries. generateSQL yields the EXCEPT keyword as mapped for
 * the node's database, and buildOperator builds the executable plan. That plan first aligns both
 * inputs to a common union-compatible schema. It then sorts each input on every column in
 * ascending order with one shared comparator and passes the two sorted streams to SetExcept.
 */
package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.functions.Expression;
import unity.mapping.DatabaseMapping;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.operators.SetExcept;
import unity.predicates.SortComparator;

public class LQExceptNode extends LQNode {
    private static final long serialVersionUID = 1L;
	public LQExceptNode() {
		super();
		type=DIFFERENCE;
	}
	public String generateSQL(){
		return DatabaseMapping.getMappingText("EXCEPT", database, null);
	}
	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException{
		Relation leftRelation  =childrenOperators[0].getOutputRelation();
		Relation rightRelation =childrenOperators[1].getOutputRelation();
		Expression[] leftExpr =new Expression[leftRelation.getNumAttributes()];
		Expression[] rightExpr =new Expression[rightRelation.getNumAttributes()];
		boolean[] typeConvert =new boolean[2];	
		//get output relation
		outputRelation = Relation.unionCompatible(leftRelation, rightRelation, leftExpr, rightExpr, typeConvert);
		//create projection operators (if necessary)
		if(typeConvert[0]){
			// unionCompatible fills leftExpr and rightExpr and sets a typeConvert flag for each
			// side that needs its columns converted; only flagged sides are wrapped in a
			// Projection, and the wrapper is written back into the caller's childrenOperators
			// array.
			childrenOperators[0] =new Projection(childrenOperators[0], leftExpr, leftRelation, this);
		}
		if(typeConvert[1]){
			childrenOperators[1] =new Projection(childrenOperators[1], rightExpr, rightRelation, this);
		}
		//build merge sort
    	boolean[] ascDesc =new boolean[outputRelation.getNumAttributes()];
		// The sort keys are every output column in position order (locs 0,1,2,...), so rows are
		// ordered on all columns with the first column most significant.
		int [] locs = new int[ascDesc.length];
    	for(int i=0;i<ascDesc.length;i++){
    	    ascDesc[i] =true;
			locs[i] = i;
    	}
		SortComparator sorter = new SortComparator(locs, ascDesc);
    	MergeSort mergeSortOpLeft =new MergeSort(childrenOperators[0], getMemorySize(),sorter, this);
    	MergeSort mergeSortOpRight =new MergeSort(childrenOperators[1], getMemorySize(),sorter, this);
		//build except set operator
    	return new SetExcept(new Operator[]{mergeSortOpLeft,mergeSortOpRight}, sorter, outputRelation);
	}
	public String toString(){
		StringBuilder buf=new StringBuilder(50);
		buf.append("EXCEPT ");
		buf.append(super.toString());
		return buf.toString();
	}
	public void computeCost(){
		long inputRows1 = getChild(0).getRows();
		long inputRows2 = getChild(1).getRows();
		// Cost and the row estimate are both the sum of the two inputs' row counts, so 100 and 40
		// rows give 140; the child counts must already be set, which calculateCosts ensures by
		// visiting children first.
		cost = (inputRows1 +inputRows2)*1;
		rows = inputRows1 +inputRows2;
		return;
	}
	
}
