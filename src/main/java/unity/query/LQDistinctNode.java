/*
 * Builds the duplicate-elimination step of a plan by wrapping the Distinct operator around the
 * single child's operator. Columns, row count and tuple size all pass through from the child, and
 * the cost grows linearly with the input rows.
 */
package unity.query;

import java.sql.SQLException;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseMapping;
import unity.operators.Distinct;
import unity.operators.Operator;

/**
 * Logical duplicate elimination (SELECT DISTINCT), type 16. It sits directly above the
 * projection whose rows it makes distinct. In SQL it is the word inserted after "SELECT ".
 */
public class LQDistinctNode extends LQNode
{
    private static final long serialVersionUID = 1L;

    public LQDistinctNode()
    {
        type = DUPLICATE_ELIMINATION;
    }

    public String generateSQL()
    {
        return "DISTINCT";
    }

    public String toString()
    {
        return "DISTINCT" + super.toString();
    }

    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException
    {
        // The output relation is a copy of the child's, since removing duplicates leaves the
        // columns unchanged.
        outputRelation = new Relation(childrenOperators[0].getOutputRelation());
        Distinct op = new Distinct(childrenOperators[0], this);
        setOperator(op);
        return op;
    }

    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
    {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(1);
        // When the mapping does not report the keyword as supported (a result other than 1) for
        // this node's database, UnityJDBC is added so the elimination runs locally.
        if (DatabaseMapping.isSupported("#DISTINCT#", database, null) != 1)
            refs.add(GQDatabaseRef.UNITYJDBC_DBREF);
        return refs;
    }

    public int numTuples()
    {
        return getChild(0).numTuples();
    }

    public int tupleSize()
    {
        return getChild(0).tupleSize();
    }

    public void computeCost()
    {
        long inputRows = getChild(0).getRows();
        // One unit per input row, e.g. 1000 rows cost 1000.0; rows keeps the input count, as no
        // duplicate fraction is estimated.
        cost = inputRows * 1.0;
        rows = inputRows;
    }
}
