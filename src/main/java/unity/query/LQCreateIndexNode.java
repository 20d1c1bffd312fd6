/*
 * Holds the parts of a CREATE INDEX statement in a query tree node and turns them back into SQL
 * text. Callers set the name, table, uniqueness and optional index method, and add key expressions
 * in order through addField. generateSQL, which toString also uses, then builds the statement.
 * buildOperator returns null and computeCost sets a cost of 0.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.operators.Operator;

public class LQCreateIndexNode extends LQNode implements Cloneable{
	private static final long serialVersionUID = 1L;
	private ArrayList<LQExprNode> expressions;
	private ArrayList<String> orderings;
	private String tableName;
	private String indexName;
	private String indexType;
	private boolean unique;
	
	public LQCreateIndexNode() {
		super();
		type=CREATE_INDEX;
	}
	
    public ArrayList<LQExprNode> getExpressions() {
        return expressions;
    }    
	public ArrayList<String> getOrderings(){
		return orderings;
	}

	/**
	 * Keeps expressions and orderings as parallel lists that are created together on the first
	 * call, so entry i of one always matches entry i of the other; a null ordering is allowed and
	 * is simply left out of the SQL.
	 */
	public void addField(LQExprNode expr, String asc) {
        if(expressions == null){
		    expressions=new ArrayList<LQExprNode>();
		    orderings=new ArrayList<String>();
        }
		expressions.add(expr);
		orderings.add(asc);
	}	
    
    public String toString(){
        return generateSQL();
    }    
    
	/**
	 * Example: unique, name idx, table t, fields (a,"ASC") and (b,null), type BTREE gives CREATE
	 * UNIQUE INDEX idx ON t (a ASC, b ) USING BTREE; with no fields added the column list is
	 * omitted entirely.
	 */
	public String generateSQL(){
		StringBuffer buf = new StringBuffer(100);
		buf.append("CREATE ");
		if(unique)
			buf.append("UNIQUE ");
		buf.append("INDEX ");
		buf.append(indexName);
		buf.append(" ON ");
		buf.append(tableName);
        if(expressions != null){
            buf.append(" (");
            int i;
            // Every field except the last gets a trailing comma; the last field is written after
            // the loop, where i already equals size-1.
            for(i=0;i<expressions.size()-1;i++){
                buf.append(expressions.get(i));
                buf.append(" ");
                String ord = orderings.get(i);
                if(ord != null)
                    buf.append(ord);
                buf.append(", ");
            }
            buf.append(expressions.get(i));
            buf.append(" ");
            String ord = orderings.get(i);
            if(ord != null)
                buf.append(ord);
            buf.append(')');
        }
        if(indexType != null){
            buf.append(" USING " );
            buf.append(indexType);
        }
		return buf.toString();
	}
	
	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException{
		return null;
	}
	
	public String getTableName(){
		return tableName;
	}	
	
	public void setTableName(String tableName){
		this.tableName=tableName;
	}
	
	public String getIndexType(){
		return indexType;
	}
    
	public void setIndexType(String type){
		this.indexType = type;
	}
    
	public String getIndexName(){
		return indexName;
	}
	
	public void setIndexName(String indexName){
		this.indexName=indexName;	
	}
	public void computeCost(){
		super.setCost(0);
		return;
	}
	
	public boolean isUnique(){
		return unique;
	}
	
	public void setUnique(boolean unique){
		this.unique = unique;
	}
}
