package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;

/**
 * Logical node for DROP TABLE. It renders SQL only; buildOperator returns null and the cost is
 * zero.
 */
public class LQDropNode extends LQNode implements Cloneable{
	private static final long serialVersionUID = 1L;
	private String name;
	public LQDropNode() {
		super();
		type=DROP_TABLE;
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
		buf.append("DROP TABLE ");
		buf.append(name);
		return buf.toString();
	}
	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException{
		return null;
	}
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name=name;
	}
	public void computeCost(){
		super.setCost(0);
		return;
	}
}
