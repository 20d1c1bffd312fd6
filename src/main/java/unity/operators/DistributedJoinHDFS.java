package unity.operators;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import pig.jdbc.PigStatement;
import pig.query.PigOperation;
import pig.query.PigQuery;

import unity.engine.Tuple;
import unity.predicates.JoinPredicate;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.LQExprNode;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQTree;
import unity.query.LQTreeConstants;

/**
 * Unity join operator for joins between a relation and a result set.
 * The relation is written to a temporary file on the HDFS. The join is
 * executed with LOAD statements with Pig.
 * 
 */

public class DistributedJoinHDFS extends DistributedJoin 
{
	
	private static final long serialVersionUID = 1L;
	/** Contains the current tuple of the left relation. **/
	private Tuple leftTuple;
	/** Indicates whether the left relation is not empty. **/
	private boolean	hasLeft;
	/** Name of the temporary file where the tuples are written to. **/
	private String temporaryTableName;
	/** Complete path to the temporary file. **/
	private String temporaryFilePath;
	/** The output path of Pig. **/
	private String outputPath;
	
	/** Information one needs to access HDFS. **/
	private FileSystem fileSystem;
	/** Operator for the join results. */
	private Operator scan;
	
	public DistributedJoinHDFS(Operator input[], JoinPredicate pred, boolean swap, GlobalQuery gq) 
	{
		super(input, pred, swap, gq);
	}
	
	@Override
    public void init() throws SQLException 
    {
    	int index = 0;
    	int scanIndex = 1;
    	
    	/* Initialize left tuple. */
    	input[index].init();
    	leftTuple	= new Tuple(firstRelation);
    	hasLeft 	= true;
    	
    	/* Is the "left" relation empty? */
    	if(false == input[index].next(leftTuple))
    	{
    		hasLeft = false;
    		return;
    	}
    	
    	/* Create a unique name for the temporary file. */
    	temporaryTableName = "TEMP_TABLE";
    	/* Create logical table reference for the temporary relation. */
    	int relIndex = (swap==true ? 1 : 0);
    	// With swap, the first relation sits in the predicate's right child.
    	GQFieldRef fieldref = (GQFieldRef) pred.getQueryNode().getChild(relIndex).getContent();
    	GQTableRef tableref = fieldref.getTable();
    	String aliasName = tableref.getAliasName();
    	// The name ends up as "TEMP_TABLE_" plus the alias plus the millisecond count. Renaming
    	// the alias makes the join predicate refer to the temporary table.
    	temporaryTableName += '_' + aliasName;
    	temporaryTableName += new Date().getTime();
    	tableref.setAliasName(temporaryTableName);
    	GQTableRef gtref = this.createTemporary(temporaryTableName);
    	/* Stream results of first relation and write them. */
    	this.writeTuples(index);
    	/* Initialize second relation. */
    	ResultSetScan scan = (ResultSetScan) input[scanIndex]; 
    	scan.init();
    	// Get information about the original invocation of Pig.
    	PigStatement stmt = (PigStatement) scan.getResultSet().getStatement();
    	outputPath = stmt.getOutputPath();
    	/* Create new LQTree that contains a join node between the original tree and the
    	 * temp table scan. */
    	LQNode queryNode = scan.getQueryNode();
    	/* Set the attributes of the original table in the projection node.
    	 * Note: The projection node is the input node, and the real node is the first child. */
    	LQProjNode projNode = (LQProjNode) queryNode; 
    	// The first relation's attributes are added to the projection so that its columns appear
    	// in the result. Duplicates are skipped.
    	for(int i=0; i < firstRelation.getNumAttributes(); i++)
    	{
    		LQExprNode pNode = new LQExprNode();
    		pNode.setType(LQTreeConstants.IDENTIFIER);
    		pNode.setContent(firstRelation.getAttribute(i).getReference());
    		projNode.addNoDupExpression(pNode);
    	}
    	/* Create TableName node with the GQTableRef object. */
    	LQExprNode node1 = new LQExprNode();
    	node1.setType(LQTreeConstants.TABLE);
    	node1.setContent(gtref);
    	/* Create new join node with both relations. */
    	LQJoinNode joinNode = new LQJoinNode();
    	joinNode.setCondition(pred.getQueryNode());
    	// The original child has to be taken before it is replaced at position 0. After the
    	// rewiring it becomes the second input of the new join.
    	LQNode child = queryNode.getChild();
    	joinNode.addChild(node1);
    	joinNode.addChild(child);
    	child.setParent(joinNode);

    	queryNode.setChild(0, joinNode);
    	joinNode.setParent(queryNode);
    	LQTree.printTree(queryNode, 0);
    	// Do the distributed join with Pig
    	this.scan = this.doPigJoin();
    	// Initialize results
    	this.scan.init();
    }
	
	@Override
	public boolean next(Tuple resultTuple) throws SQLException 
	{		
		return hasLeft && this.scan.next(resultTuple);
	}
	
	@Override
	public void close() throws SQLException 
	{
		super.close();
		if(hasLeft==false) return;
		try {
			this.scan.close();
			// deleteOnExit only marks the file. It is removed when the file system is closed, not
			// here.
			this.fileSystem.deleteOnExit(new Path(this.temporaryFilePath));
		} catch (Exception e) {
			// Failures while cleaning up are ignored.
		}
		return;
	}
	
	protected void writeTuples(int index) throws SQLException
	{
		try {
			StringBuilder stringBuilder = new StringBuilder();
			/* Get file system where files should be stored. */
			fileSystem = FileSystem.get(new Configuration());
			/* Build a string that describes the complete output path. */
			stringBuilder.append("/tmp/");
			stringBuilder.append(temporaryTableName);
			this.temporaryFilePath = stringBuilder.toString();
			/* Create the buffered writer. */
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
											fileSystem.create(new Path(this.temporaryFilePath), true)));
			// A do-while is needed because init already read the first tuple. The loop writes that
			// tuple before it fetches the next one, so a plain while loop would drop it.
			do 
			{
				stringBuilder.setLength(0);
				/* Tuple contains only attributes!!! we don't need table names. */
				stringBuilder.append(leftTuple.getObject(0));
				for(int i=1; i<firstRelation.getNumAttributes(); i++)
				{
					stringBuilder.append("\t");
					stringBuilder.append(leftTuple.getObject(i));
				}
				stringBuilder.append("\n");
				System.out.println(stringBuilder.toString());
				writer.write(stringBuilder.toString());
			} while(true==input[index].next(leftTuple));
			/* Close the buffered writer. */
			writer.close();
		} catch (Exception e) {
			// Any file system or read failure reaches callers as an SQLException.
			throw new SQLException(e);
		}
	}
	
	private GQTableRef createTemporary(String rTableName)
	{
		return GQTableRef.createTemporaryTableRef(rTableName, rTableName);
	}
	
	public String toString() 
	{
		StringBuffer sBuffer = new StringBuffer(250);
    	sBuffer.append("DISTRIBUTED JOIN (temp. table): ");
    	if(swap) sBuffer.append(pred.toString(this.secondRelation, this.firstRelation));
    	else	sBuffer.append(pred.toString(this.firstRelation, this.secondRelation));
	    return sBuffer.toString();
	}
	  
	public String getName() 
	{
		return "DISTRIBUTED JOIN (with temp. table)";
	}

	public String getDescription() 
	{
		return "";
	}
	
	private Operator doPigJoin() throws SQLException
	{
		ArrayList<PigOperation> pigOperations = new ArrayList<PigOperation>();
		// PigStorage's default tab separator matches the tabs written by writeTuples. The
		// positional $n fields in the JOIN rely on the file keeping firstRelation's attribute
		// order.
		pigOperations.add(new PigOperation("A = LOAD '"+this.temporaryFilePath+"';",
												"A", firstRelation));
		pigOperations.add(new PigOperation("B = LOAD '"+outputPath+"';",
												"B", secondRelation));
		// The side named first in the JOIN contributes the leading output columns, so swap decides
		// the order that must match outputRelation.
		if(this.swap)
			pigOperations.add(new PigOperation("C = JOIN B BY $"+this.secondRelationJoinAttrs[0]
			                                   +", A BY $"+this.firstRelationJoinAttrs[0]+";"
							,"C", outputRelation));
		else
			pigOperations.add(new PigOperation("C = JOIN A BY $"+this.firstRelationJoinAttrs[0]
			                           +", B BY $"+this.secondRelationJoinAttrs[0]+";"
							,"C", outputRelation));

		PigQuery pig = new PigQuery(pigOperations);
		System.out.println(pig.toString());
		pig.execute();
		// The join result is read back from Pig's output using the outputRelation schema.
		this.scan = new HadoopScan(pig.getOutputPath(), outputRelation);
		return this.scan;
	}
}
