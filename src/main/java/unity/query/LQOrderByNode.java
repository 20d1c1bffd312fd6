/*
 * Holds the ORDER BY list of a logical plan node as two parallel lists, one of sort expressions
 * and one of direction strings, which addExpression keeps the same length. The list is rendered as
 * SQL or Pig text, or turned into a MergeSort operator over the single child for local execution.
 * The comparator compares by attribute position when every sort key is a plain identifier and
 * evaluates built expressions otherwise. During planning the node decides whether the sort is
 * pushed to the source database or performed in UnityJDBC, and it charges a merge-sort cost.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.mapping.DatabaseMapping;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.predicates.ExprSortComparator;
import unity.predicates.SortComparator;

public class LQOrderByNode extends LQNode {
	private static final long serialVersionUID = 1;
    private ArrayList<LQExprNode> orderList;          // LQExprNode expressions
    private ArrayList<String> sortOrderList;   // The sort direction for an expression
    private boolean projectLast;

    public LQOrderByNode() {
        type = ORDERBY;
        orderList = new ArrayList<LQExprNode>();
        sortOrderList = new ArrayList<String>();
        projectLast = false;
    }

    public void addExpression(LQExprNode exprNode, String direction) {
        orderList.add(exprNode);
        sortOrderList.add(direction);
    }

    /**
     * Pairs each expression with its direction and joins the pairs with commas, for example "a
     * ASC, b DESC".
     */
    public String generateSQL() {
        if ((orderList==null)||(orderList.size() == 0))
            return "";
        else {
            String result;

            LQExprNode child;
            child = orderList.get(0);
            String sorttype;
            sorttype = sortOrderList.get(0);
            result = child.generateSQL() + ' ' + sorttype;
          
            for (int i = 1; i < orderList.size(); i++) {
                child = orderList.get(i);
                sorttype = sortOrderList.get(i);
                result = result + ", " + child.generateSQL() + ' ' + sorttype;                
            }
           return result;
        }
    }
     
	@Override
	public String generatePig(Relation inputRelation) {
		if ((orderList==null)||(orderList.size() == 0))
            return "";
        else {
            String result;
            LQExprNode child;
            child = orderList.get(0);
            String sorttype;
            sorttype = sortOrderList.get(0);
            result = child.generatePig(inputRelation) + ' ' + sorttype;
            for (int i = 1; i < orderList.size(); i++) {
                child = orderList.get(i);
                sorttype = sortOrderList.get(i);
                result = result + ", " + child.generatePig(inputRelation) + ' ' + sorttype;                
            }
           return result;
        }
	}

	public String toString() {
        return "ORDER BY: " + generateSQL() + super.toString();
    }

    public boolean getProjectLast() {
        return projectLast;
    }

    public void setProjectLast(boolean b) {
        projectLast = b;
    }

    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
		Relation inputRelation = childrenOperators[0].getOutputRelation();
		SortComparator sorter = buildSortComparator(inputRelation, gq, sq);
		// The sort uses the node's memory budget; the node is registered as the operator so later
		// steps can find it.
		MergeSort mergeSortOp = new MergeSort(childrenOperators[0], getMemorySize(), sorter, this);
		setOperator(mergeSortOp);
		outputRelation = new Relation(inputRelation);
		return mergeSortOp;
    }

	public SortComparator buildSortComparator(Relation inputRelation, GlobalQuery gq, SubQuery sq)
			throws SQLException {
		int[] fieldLocs = new int[orderList.size()];
		boolean[] ascDesc = new boolean[orderList.size()];
		// Becomes false at the first non-identifier key and stays false, after which field
		// positions are no longer looked up because expressions are used instead.
		boolean simpleFieldOnlySort = true;
		for(int i=0; i<orderList.size(); i++) {
			LQExprNode en = orderList.get(i);
			if (en.getType()!=IDENTIFIER)
				simpleFieldOnlySort = false;
			else if (simpleFieldOnlySort) {
				fieldLocs[i] = inputRelation.getAttributeIndex(en.getContent());
			}
			String sorttype = sortOrderList.get(i);
			// Only the exact string "ASC" sorts ascending; any other direction text, including
			// lowercase "asc", sorts descending.
			ascDesc[i] = sorttype.equals("ASC");
		}
		SortComparator sorter = null;
		if (!simpleFieldOnlySort) {
			Expression[] exprList = new Expression[orderList.size()];
			for(int i=0; i<orderList.size(); i++) {
				LQExprNode en = orderList.get(i);
				// Every key is built as an expression here, including plain identifiers, so that
				// one comparator type covers the whole list.
				exprList[i] = en.buildExpression(inputRelation, new Attribute(), gq, sq, null);
			}
			sorter = new ExprSortComparator(exprList, ascDesc);
		}
		else 
			sorter = new SortComparator(fieldLocs, ascDesc);
		return sorter;
	}
	
	public String getDirection(int index) {
		// The constructor always creates the list, so this returns the stored direction and an
		// out-of-range index throws.
		if (sortOrderList != null)
			return sortOrderList.get(index);
		return "ASC";
	}
	
	public int getOrderNumChildren() {
		return orderList.size();
	}
	
    public LQNode getOrderChild(int index) {
        if ((index >= getOrderNumChildren()) || (index < 0))
            return null;
        else
            return orderList.get(index);
    }

	@Override
	public int numTuples() {
        // Sorting keeps every row, so the tuple count is the child's.
        return children.get(0).numTuples();
			}

	@Override
	public ArrayList<Object> getRequiredFields() {
		ArrayList<Object> fields = new ArrayList<Object>();
		for(int i=0; i<orderList.size(); i++) {
			LQExprNode child = orderList.get(i);
			// Only plain identifiers are reported; fields used inside computed sort expressions
			// are not added.
			if (child.getType() == IDENTIFIER)
				fields.add(child.getContent());
		}
		return fields;
	}

	/**
	 * Determines where the sort can be executed. Falls back to UnityJDBC if the database does not support
	 * ORDER BY, or if a Mongo sort field is nested or its table has foreign keys.
	 */
	@Override
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
		// An unassigned node inherits its parent's database before support is checked.
		if (database == null)
			database = parentDB;
		if (DatabaseMapping.isSupported("#ORDERBY#", database, null) != 1) {
			database = GQDatabaseRef.UNITYJDBC_DBREF;
			refs.add(database);
			return refs;
		}
		if (DatabaseMapping.isMongo(database.getDatabase())) {
			boolean needsUnity = false;
			for(int i=0; i<orderList.size(); i++) {
				LQExprNode en = orderList.get(i);
				Object o = en.getContent();
				if (o!=null && o instanceof GQFieldRef) {
					SourceField sf = ((GQFieldRef)o).getField();
					if (sf != null) {
						SourceTable parentTable = sf.getParentTable();
						if (parentTable != null && (parentTable.isNestedField(sf) || parentTable.getForeignKeys().size() > 0)) {
							needsUnity = true;
							break;
						}
					}
				}
			}
			if (needsUnity) {
				database = GQDatabaseRef.UNITYJDBC_DBREF;
				refs.add(database);
				return refs;
			}
		}
		// Once the sort stays at the source, each sort expression is assigned to the same database
		// and any references those expressions return are collected.
		if (orderList != null) {
			for(int i=0; i<orderList.size(); i++) {
				GQDatabaseRef ref = orderList.get(i).setDatabase(getDatabase(), localExecution);
				if (ref != null)
					refs.add(ref);
			}
		}
		return refs;
	}

	public void computeCost() {
		long inputRows = getChild(0).getRows(); 
		int inputTupleSize = getChild(0).tupleSize();
		// cost estimate for merge sort
		cost = 3 * inputRows * (1 + ROW_IO_COST_PER_BYTE * inputTupleSize);
		rows = inputRows;
	}

	public ArrayList<LQExprNode> getExprList() {
		return this.orderList;
	}

}
