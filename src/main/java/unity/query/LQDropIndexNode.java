package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;

/**
 * Logical node for DROP INDEX. Its SQL is rendered only, with no executable operator and zero
 * cost.
 */
public class LQDropIndexNode extends LQNode implements Cloneable{
	private static final long serialVersionUID = 1L;
	private String indexName;
	private String tableName;
	public LQDropIndexNode() {
		super();
		type=DROP_INDEX;
	}
	public String toString(){
		StringBuffer buf=new StringBuffer(100);
		buf.append(generateSQL());
		return buf.toString();
	}
	
	/**
	 *This method will generate and return the SQL for this part of the query tree.
	 *@returns SQL statement for the current query processing situation.
	 */
	public String generateSQL(){
		StringBuffer buf=new StringBuffer(100);
		buf.append("DROP INDEX ");
		buf.append(indexName);
		// The ON clause is appended only when a table name was set. Without one, the output is
		// just "DROP INDEX name".
		if(tableName != null) {
			buf.append(" ON ");
			buf.append(tableName);
		}
		return buf.toString();
	}
	
	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException{
		return null;
	}
	public String getTableName(){
		return this.tableName;
	}
	public void setTableName(String name){
		this.tableName=name;
	}
	public String getIndexName(){
		return this.indexName;
	}
	public void setIndexName(String name){
		this.indexName=name;	
	}
	public void computeCost(){
		super.setCost(0);
		return;
	}
}
