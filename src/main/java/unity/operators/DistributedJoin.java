package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.AttrJoinPredicate;
import unity.predicates.JoinPredicate;
import unity.query.GlobalQuery;
import unity.util.StringFunc;

/**
 * Joins a relation read here with a result set scan whose SQL is completed with the relation's
 * join key values (join type 302).
 * <p>
 * The scan (the right input, or the left one when swap is set) must have been marked for delayed
 * execution; its SQL holds the condition "field IN ?". init reads the other input (the first
 * relation), replaces the ? with the list of its distinct join key values, executes the
 * scan's query and joins both with a DynamicHashJoin. If the first relation has no join key
 * values, the remote query is not executed and the join is empty.
 * The output relation is the left input's attributes followed by the right's.
 */
public class DistributedJoin extends Operator
{
    private static final long serialVersionUID = 1L;

    protected GlobalQuery globalQuery;
    protected JoinPredicate pred;
    /** True if the scan is the left input of the join. */
    protected boolean swap;
    /** Relation of the input read here (input[0]) and of the scan (input[1]). */
    protected Relation firstRelation, secondRelation;
    /** Locations of the join attributes in the first and the second relation. */
    protected int[] firstRelationJoinAttrs, secondRelationJoinAttrs;
    /** The join of the buffered first relation with the scan (null if empty). */
    private Operator join;

    /**
     * @param in the left and the right input
     * @param p the join predicate
     * @param swap true if the left input is the result set scan
     * @param gq the global query (gives the connection)
     */
    public DistributedJoin(Operator[] in, JoinPredicate p, boolean swap, GlobalQuery gq)
    {
        // With swap the scan is moved to input[1]. So input[0] is always the relation read here,
        // and input[1] is always the scan.
        super(swap ? new Operator[] { in[1], in[0] } : in, 0L);
        pred = p;
        this.swap = swap;
        globalQuery = gq;
        firstRelation = input[0].getOutputRelation();
        secondRelation = input[1].getOutputRelation();
        // The output is built from in as given, not the swapped array, so it is always the left
        // attributes followed by the right ones.
        Relation out = new Relation(in[0].getOutputRelation());
        out.mergeRelation(in[1].getOutputRelation());
        setOutputRelation(out);
        if (p instanceof AttrJoinPredicate)
        {
            int[] leftAttrs = ((AttrJoinPredicate) p).getAttr1Locs();
            int[] rightAttrs = ((AttrJoinPredicate) p).getAttr2Locs();
            // Attr1 locations belong to the predicate's left side. With swap that side is the
            // scan, so the two arrays trade places.
            firstRelationJoinAttrs = swap ? rightAttrs : leftAttrs;
            secondRelationJoinAttrs = swap ? leftAttrs : rightAttrs;
        }
    }

    public void init() throws SQLException
    {
        input[0].init();
        ArrayList<Tuple> rows = new ArrayList<Tuple>();
        // The set drops repeated keys and keeps first-seen order. Rows with keys 5, 3, 5 add two
        // values to the IN list.
        LinkedHashSet<String> values = new LinkedHashSet<String>();
        Tuple t = new Tuple(firstRelation);
        while (input[0].next(t))
        {
            rows.add(t);
            // Only the first join attribute feeds the IN list. The hash join below still evaluates
            // the full predicate. NULL keys are left out because they equal no value in SQL.
            Object key = t.getObject(firstRelationJoinAttrs[0]);
            if (key != null)
                values.add(StringFunc.formatSQLValue(key));
            // rows keeps a reference to each tuple, so every row needs a fresh Tuple.
            t = new Tuple(firstRelation);
        }
        join = null;
        // With no key values the remote query is never run. join stays null, so next returns
        // false.
        if (values.isEmpty())
            return;

        ResultSetScan scan = (ResultSetScan) input[1];
        // Every placeholder is replaced. quoteReplacement keeps any $ or \ in the formatted values
        // literal in replaceAll.
        scan.sqlQueryString = scan.sqlQueryString.replaceAll(StringFunc.PLACEHOLDER, Matcher.quoteReplacement("(" + String.join(",", values) + ")"));
        scan.query.setSQLQueryString(scan.sqlQueryString);
        scan.delayedExecution = false;
        scan.query.execute(globalQuery.getConnection());

        Operator first = new ArrayListScan(rows, firstRelation);
        Operator[] in = swap ? new Operator[] { scan, first } : new Operator[] { first, scan };
        // The inputs go back to their original left/right order, so the hash join's output matches
        // this operator's output relation.
        join = new DynamicHashJoin(in, pred, MEMORY_SIZE_IN_BYTES, false, false, null);
        join.init();
    }

    public boolean next(Tuple t) throws SQLException
    {
        // join is null when the first relation gave no key values.
        if (join == null || !join.next(t))
            return false;
        incrementRowsOut();
        return true;
    }

    public void close() throws SQLException
    {
        super.close();
        if (join != null)
            join.close();
        join = null;
    }

    public String getName()
    {
        return "DISTRIBUTED JOIN";
    }

    public String toString()
    {
        return getName() + ": " + (swap ? pred.toString(secondRelation, firstRelation)
                : pred.toString(firstRelation, secondRelation));
    }
}
