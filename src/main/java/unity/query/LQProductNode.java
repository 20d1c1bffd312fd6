/*
 * Represents an unconditioned cross product of two child plans in the logical query plan. Locally
 * it is run as a nested-loop join with an empty join predicate over a merged output relation of
 * both children's columns. Planning sends it to UnityJDBC when the assigned database does not
 * support cross joins. Bit sets for the tables on each side and a replaced flag are stored here
 * for other planning steps to set and read.
 */
package unity.query;

import java.util.BitSet;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseMapping;
import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.predicates.JoinPredicate;

public class LQProductNode extends LQNode {
	private static final long serialVersionUID = 1;
	private boolean isReplaced;
    private BitSet leftTables;
    private BitSet rightTables;

    public LQProductNode() {
        type = CROSSPRODUCT;
        isReplaced = false;
    }
     
    public String generateSQL() {
        return null;       
    }

    public String toString() {
        return "CROSS-PRODUCT: ";
    }

    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) {
        // Columns of the first child come first, then those of the second.
        outputRelation = new Relation(children.get(0).getOutputRelation());
        outputRelation.mergeRelation(children.get(1).getOutputRelation());
        // The nested-loop join buffers up to this many tuples at a time.
        int bufferSizeTuples = 50001;
        return new NestedLoopJoin(childrenOperators, new JoinPredicate(), bufferSizeTuples, this);
    }

	@Override
	public int numTuples() {
		// The estimate is the product of the two children's tuple counts, capped at Integer.MAX_VALUE.
		return (int) Math.min((long) children.get(0).numTuples() * children.get(1).numTuples(), Integer.MAX_VALUE);
	}

	@Override
	public int tupleSize() {
		return children.get(0).tupleSize() + children.get(1).tupleSize();
	}

	public void setLeftTables(BitSet left) {
		leftTables = left;
	}
	
	public void setRightTables(BitSet right) {
		rightTables = right;
	}
	
	public BitSet getLeftTables() {
		return leftTables;
	}
	
	public BitSet getRightTables() {
		return rightTables;
	}

	public boolean isReplaced() {
		return isReplaced;
	}
	
	public void replace() {
		// Nothing shown here clears the flag once set.
		isReplaced = true;
	}

	@Override
	public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(2);
		if (DatabaseMapping.isSupported("#CROSSJOIN#", database, null) != 1) { 
			database = GQDatabaseRef.UNITYJDBC_DBREF;
			refs.add(database);
			return refs;
		}
		// When the database supports cross joins, the set is returned empty.
		return refs;
	}

	public void computeCost() {
		long inputRows1 = getChild(0).getRows(); 
        long inputRows2 = getChild(1).getRows(); 
		int inputTupleSize1 = getChild(0).tupleSize();
		int inputTupleSize2 = getChild(1).tupleSize();
		cost = 3 * (inputRows1 + inputRows2) * (1 + ROW_IO_COST_PER_BYTE * (inputTupleSize1 + inputTupleSize2));
		// Output rows are the product of the inputs: 100 rows joined with 20 rows gives 2000.
		rows = inputRows1 * inputRows2;
	}
}
