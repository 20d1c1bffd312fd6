/*
 * Computes SQL RANK over the rows of a partition that TableFunction.calculate has already sorted,
 * which calls init before each partition and then this method once per row.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import unity.engine.Relation;
import unity.engine.Tuple;

public class T_Rank extends TableFunction
{
	private static final long serialVersionUID = 1L;
	private long count;
	private long rank;
	private Object[] lastVals;

	public T_Rank() {
		returnType=Types.INTEGER;
		tableExpression=true;
		rank=0;
	}

	public Object evaluateTableExpression(Tuple t, int idx, List<Object[]> rows)  throws SQLException
	{
		// With no ORDER BY the result is just the 1-based position of the row.
		if (sortComparator==null){
			return idx+1;
		}
		count++;
		if (idx==0)
			rank=1;
		else  {
			// A row equal to the previous one keeps its rank, while a changed row takes the
			// running count, so sort values 10, 10, 20 rank 1, 1, 3.
			if (sortComparator.compare(t, lastVals)!=0)
				rank=count;
		}
		lastVals=t.getValues();
		return rank;
	}

	@Override
	public void init(Tuple t, List<Object[]> rows) {
		rank=0;
		count=0;
	}

	public static int[] getParamListTypes()
	{
			return new int[0];
	}

	public static String getFunctionName()
	{
		return "RANK";
	}

	@Override
	public String toString(Relation relation)
	{
		return "RANK() "+super.toString();
	}
}
