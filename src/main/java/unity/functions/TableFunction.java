package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unity.engine.Tuple;
import unity.predicates.SortComparator;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQOrderByNode;

/**
 * Base for window functions that compute one value per row from its partition, writing the results
 * into each row's result array.
 */
public abstract class TableFunction extends Function
{
	private static final long serialVersionUID = 1L;
	protected List<Object[]> inputRows;
	protected int index;
	protected SortComparator partitionComparator;
	protected SortComparator sortComparator;
	protected LQOrderByNode orderby;
	protected LQGroupByNode partitionby;
	
	public static boolean isTableFunction(Object function){
		return (function instanceof TableFunction);
	}
	
	/**
	 * Function names map to classes named "T_" plus the formatted name; only TableFunction
	 * subclasses count, and KMEANS is always accepted.
	 */
	public static boolean isTableFunction(String function) { 
		if (function.equalsIgnoreCase("KMEANS"))
			return true;
		Class<?> clazz=LQExprNode.findClass("T_"+LQExprNode.formatFunctionName(function));	
		if (clazz!=null){
			try{
				clazz.asSubclass(TableFunction.class);
			} catch (ClassCastException z) {
				return false;
			}
		}
		return (clazz!=null);
	}
	
	/**
	 * Evaluating a single row treats it as a one-row partition at index zero.
	 */
	@Override
	public Object evaluate(Tuple t) throws SQLException {
		ArrayList<Object[]> rows=new ArrayList<Object[]>(1);
		rows.add(t.getValues());
		init(t, rows);
		return evaluateTableExpression(t, 0, rows);
	}
	
	/** Return a correctly partitioned list of rows.  Used as 
	 * input to evaluateTableExpression method */
	public List<Object[]> partition(Tuple t, ArrayList<Object[]> rows) {
		// Rows are copied so sorting does not reorder the caller's list.
		inputRows=(ArrayList<Object[]>)rows.clone();
		//PARTITION rows before calling evaluateTableExpression
		if (partitionComparator!=null)
			inputRows.sort(partitionComparator);
		return inputRows;
	}
	
	/** Initializes internal data based on the type of function
	 * and input rows */
	public void init(Tuple t, List<Object[]> rows) {}
		
	@Override
	public int getReturnType() {
		return returnType;
	}
	
	/**
	 * Sorts rows by partition key, then for each run of equal keys sorts it by the order key,
	 * calls init and stores one value per row at the given slot of the row's result array.
	 */
	public void calculate(Tuple t, ArrayList<Object[]> rows, int index) throws SQLException {
		this.index=index;
		inputRows=(ArrayList<Object[]>)rows.clone();
		//PARTITION rows before calling evaluateTableExpression
		if (partitionComparator!=null)
			inputRows.sort(partitionComparator);
		Object[] lastvals=null;
		int startIdx=0;
		// The first row starts the first partition; an empty input gives an empty final run.
		if (inputRows.size()>=1){
			lastvals=inputRows.get(0);
		}	
		for (int r=1;r<inputRows.size();r++){
			Object[] vals=inputRows.get(r);
			// A key change closes the run from startIdx up to this row.
			if (partitionComparator!=null && partitionComparator.sqlcompare(vals, lastvals)!=0){
				System.out.println("End of group: "+Arrays.toString(vals));
				t.setValues(vals);
				List<Object[]> subList=inputRows.subList(startIdx, r);
				//SORT rows before calling evaluateTableExpression
				if (sortComparator!=null)
					subList.sort(sortComparator);
				//INITIALIZE internal data values given the type of function and input rows
				init(t, subList);
				for (int i=0;i<subList.size();i++){
					Object[] v=subList.get(i);
					t.setValues(v);
					// The last element of each row must be the Object array that collects results.
					v=(Object[]) v[v.length-1];  //fetch the result array used for temp storage
					v[index]=evaluateTableExpression(t, i, subList);
				}
				startIdx=r;
			}
			lastvals=vals;
		}
		// The last partition has no following key change, so it is processed after the loop.
		List<Object[]> subList=inputRows.subList(startIdx, inputRows.size());
		//SORT rows before calling evaluateTableExpression
		if (sortComparator!=null)
			subList.sort(sortComparator);
		//INITIALIZE internal data values given the type of function and input rows
		init(t, subList);
		for (int i=0;i<subList.size();i++){
			Object[] v=subList.get(i);
			t.setValues(v);
			v=(Object[]) v[v.length-1];  //fetch the result array used for temp storage
			v[index]=evaluateTableExpression(t, i, subList);
		}
	}

	public boolean isPartitioning() {
		return (partitionComparator!=null);
	}

	public boolean isSorting() {
		return (sortComparator!=null);
	}

	public String getPartitionKey() {
		if (partitionComparator==null) return "";
		return partitionComparator.toString();
	}

	public String getSortKey() {
		if (sortComparator==null) return "";
		return sortComparator.toString();
	}

	@Override
	public String toString()
	{
		StringBuffer buf=new StringBuffer();
		buf.append("OVER (");
		if (partitionby!=null)
			buf.append(partitionby.toStringPartitionBy());
		if (orderby!=null){
			buf.append("ORDER BY ");
			buf.append(orderby.generateSQL());
		}
		buf.append(")");
		return buf.toString();
	}

	public void setOrderBy(LQOrderByNode orderby) {
		this.orderby = orderby;
	}

	public void setPartitionBy(LQGroupByNode partitionby) {
		this.partitionby = partitionby;
	}

	public void setSortComparator(SortComparator comparator) {
		this.sortComparator=comparator;
	}

	public void setPartitionComparator(SortComparator comparator) {
		this.partitionComparator=comparator;
	}
}
