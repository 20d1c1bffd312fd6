/*
 * Parses SQL against a one-table schema and builds the engine's runtime objects from the logical
 * query tree: projection expressions, GROUP BY aggregates, WHERE predicates and ORDER BY
 * comparators. Each is evaluated on rows made straight from value arrays whose positions follow
 * the items fields. Result types, SQL null handling, aggregate reset and LIKE, IN and sort
 * semantics are checked against worked values. The constructor builds a fresh schema for every
 * test.
 */
package unity.functions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.parser.GlobalParser;
import unity.predicates.SelectionPredicate;
import unity.predicates.SortComparator;
import unity.query.GlobalQuery;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;

/**
 * Expressions, aggregates, predicates and sort comparators built from parsed SQL the way the
 * engine builds them (LQExprNode.buildExpression, LQCondNode.buildSelectionPredicate,
 * LQOrderByNode.buildSortComparator) over a row of items(id, name, price, qty, cost).
 */
class ExpressionTest
{
    /**
     * Field order id, name, price, qty, cost is the order of the values passed to row.
     */
    static final String SCHEMA = "<database name='db1' productName='H2'><table name='items'>"
            + "<field name='id' type='INTEGER'/><field name='name' type='VARCHAR' size='20'/>"
            + "<field name='price' type='DOUBLE'/><field name='qty' type='BIGINT'/>"
            + "<field name='cost' type='DECIMAL' size='10' decimalDigits='2'/></table></database>";

    GlobalSchema gs = new GlobalSchema();
    Relation items;

    ExpressionTest() throws Exception
    {
        SourceDatabase db = gs.importSchema(new ByteArrayInputStream(SCHEMA.getBytes()));
        gs.addDatabase(db);
        items = new Relation(db.getTable("items"));
    }

    /**
     * The values must follow the order of the items fields; no relation is attached to the tuple.
     */
    static Tuple row(Object... v)
    {
        return new Tuple(v, null);
    }

    /**
     * Walks down the first child until a node of the class is found; a tree without one ends in a
     * failure when a node has no child.
     */
    static <T> T find(LQNode n, Class<T> c)
    {
        return c.isInstance(n) ? c.cast(n) : find(n.getChild(0), c);
    }

    @Test
    void scalarAndArithmeticExpressions() throws Exception
    {
        GlobalQuery gq = new GlobalParser(false, true).parse(
                "SELECT UPPER(name), id + qty, price * 2 + id, cost + id, id % 3, id & 6, id ^ 5, qty * 1000000000 / 2,"
                + " SIGN(cost - 1), CASE qty WHEN 1 THEN 'one' WHEN 10 THEN 'ten' END FROM items", gs);
        ArrayList<LQExprNode> list = find(gq.getLogicalQueryTree().getRoot(), LQProjNode.class).getExpressions();
        Expression[] e = new Expression[list.size()];
        Attribute[] out = new Attribute[list.size()];
        for (int i = 0; i < e.length; i++)
            e[i] = list.get(i).buildExpression(items, out[i] = new Attribute(), gq, null, null);

        assertInstanceOf(F_Upper.class, e[0]);
        // Types widen to the wider operand: INTEGER plus BIGINT gives BIGINT, DOUBLE with INTEGER
        // gives DOUBLE, DECIMAL with INTEGER gives DECIMAL, and the CASE result is VARCHAR.
        assertArrayEquals(new int[] {Types.VARCHAR, Types.BIGINT, Types.DOUBLE, Types.DECIMAL, Types.INTEGER, Types.INTEGER, Types.INTEGER,
                Types.BIGINT, Types.INTEGER, Types.VARCHAR},
                Arrays.stream(out).mapToInt(a -> a.getType()).toArray());
        Tuple t = row(7, "ann", 2.5, 10L, new BigDecimal("1.25"));
        assertEquals("ANN", e[0].evaluate(t));
        // 7 + 10 gives the Long 17; price * 2 + id gives 2.5 * 2 + 7 = 12.0; cost + id gives 1.25
        // + 7 = 8.25; and 7 % 3 = 1.
        assertEquals(17L, e[1].evaluate(t));
        assertEquals(12.0, e[2].evaluate(t));
        assertEquals(new BigDecimal("8.25"), e[3].evaluate(t));
        assertEquals(1, e[4].evaluate(t));
        // 7 & 6 = 6, 7 ^ 5 = 2 as bitwise XOR, 10 * 1000000000 / 2 = 5000000000, which needs a
        // long, SIGN(0.25) = 1, and qty 10 picks 'ten'.
        assertEquals(Arrays.asList(6, 2, 5000000000L, 1, "ten"), Arrays.asList(e[5].evaluate(t), e[6].evaluate(t), e[7].evaluate(t),
                e[8].evaluate(t), e[9].evaluate(t)));
        // Only price is set, so every expression, including price * 2 + id, must be null once any
        // operand it uses is null.
        Tuple nulls = row(null, null, 2.5, null, null);
        for (Expression x : e)
            assertNull(x.evaluate(nulls), x.toString(items));
    }

    @Test
    void varargsFunctionGetsConvertedArguments() throws Exception
    {
        GlobalQuery gq = new GlobalParser(false, true).parse("SELECT ADDALL('2', id) FROM items", gs);
        LQExprNode e = find(gq.getLogicalQueryTree().getRoot(), LQProjNode.class).getExpressions().get(0);
        // The string '2' is converted to the integer 2 before ADDALL runs, so the sum is 2 + 7 =
        // 9.
        assertEquals(9, e.buildExpression(items, new Attribute(), gq, null, null).evaluate(row(7, "ann", 2.5, 10L, null)));
    }

    /** Builds the aggregates of the query's GROUP BY node. */
    Aggregate_Function[] aggregates(String sql) throws Exception
    {
        GlobalQuery gq = new GlobalParser(false, true).parse(sql, gs);
        ArrayList<LQExprNode> list = find(gq.getLogicalQueryTree().getRoot(), LQGroupByNode.class).getFunctionList();
        Aggregate_Function[] a = new Aggregate_Function[list.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = (Aggregate_Function) list.get(i).buildExpression(items, new Attribute(), gq, null, null);
        return a;
    }

    @Test
    void aggregatesOverSeveralTuples() throws Exception
    {
        // COUNT(name) skips the null name and gives 2, COUNT(*) gives 3, AVG(price) skips the null
        // and gives (1.0 + 2.0) / 2 = 1.5, and AVG(id) stays an integer: (1 + 2 + 6) / 3 = 3.
        Aggregate_Function[] a = aggregates("SELECT COUNT(name), COUNT(*), AVG(price), AVG(id) FROM items");
        assertInstanceOf(A_Count.class, a[0]);
        assertInstanceOf(A_Avg.class, a[2]);

        Tuple[] rows = {row(1, "a", 1.0, 1L, null), row(2, null, null, 1L, null), row(6, "c", 2.0, 1L, null)};
        // Running the same rows twice shows that reset clears the totals of the first pass.
        for (int pass = 0; pass < 2; pass++)
        {
            for (Aggregate_Function f : a)
            {
                f.reset();
                for (Tuple t : rows)
                    f.add(t);
            }
            assertEquals(Arrays.asList(2, 3, 1.5, 3), Arrays.asList(a[0].compute(), a[1].compute(), a[2].compute(), a[3].compute()));
        }
        for (Aggregate_Function f : a)
            f.reset();
        // With no rows, counts are 0 and averages null; evaluate(null) gives the same result as
        // compute.
        assertEquals(Arrays.asList(0, 0, null, null), Arrays.asList(a[0].compute(), a[1].compute(), a[2].compute(), a[3].evaluate(null)));
    }

    @Test
    void aggregatesOfEqualValuesOrOneValue() throws Exception
    {
        // Three equal prices must give variance exactly 0.0; the ids 3, 5 and 6 give BIT_OR 7 and
        // BIT_AND 0.
        Aggregate_Function[] a = aggregates("SELECT VAR_SAMP(price), VAR_SAMPL(price), VAR_POP(price), BIT_OR(id), BIT_AND(id) FROM items");
        Tuple[][] groups = {{row(3, "a", 0.07, 1L, null), row(5, null, 0.07, 1L, null), row(6, "c", 0.07, 1L, null)},
                {row(null, "d", 2.5, 1L, null)}};
        Object[] results = new Object[2 * a.length];
        for (int g = 0; g < 2; g++)
            for (int i = 0; i < a.length; i++)
            {
                a[i].reset();
                for (Tuple t : groups[g])
                    a[i].add(t);
                results[g * a.length + i] = a[i].compute();
            }
        // For the one-row group, both sample variances are null, the population variance is 0.0,
        // and the bit aggregates are null because that row's id is null.
        assertEquals(Arrays.asList(0.0, 0.0, 0.0, 7L, 0L, null, null, 0.0, null, null), Arrays.asList(results));
    }

    @Test
    void likeAndInPredicates() throws Exception
    {
        GlobalQuery gq = new GlobalParser(false, true).parse(
                "SELECT id FROM items WHERE name LIKE 'A_n%' AND id IN (1, 3) AND id NOT IN (5, NULL) AND name NOT LIKE '%x'", gs);
        HashMap<Object, SelectionPredicate> p = new HashMap<Object, SelectionPredicate>();
        // Each condition of the AND chain sits in a selection node of its own down the first-child
        // path, keyed here by its operator text.
        for (LQNode n = gq.getLogicalQueryTree().getRoot(); n.getNumChildren() > 0; n = n.getChild(0))
            if (n instanceof LQSelNode)
                p.put(((LQSelNode) n).getCondition().getContent(), ((LQSelNode) n).getCondition().buildSelectionPredicate(items, gq, null, null));
        SelectionPredicate like = p.get("LIKE"), notLike = p.get("NOT LIKE"), in = p.get("IN"), notIn = p.get("NOT IN");
        // 'A_n%' matches Anna: A, one character of any kind, n, then the rest; ann fails because
        // the match is case-sensitive, and An is too short.
        assertTrue(like.evaluate(row(9, "Anna", 0.0, 0L, null)));
        assertFalse(like.evaluate(row(9, "ann", 0.0, 0L, null)));
        assertFalse(like.evaluate(row(9, "An", 0.0, 0L, null)));
        assertTrue(notLike.evaluate(row(9, "Anna", 0.0, 0L, null)));
        assertFalse(notLike.evaluate(row(9, "Annax", 0.0, 0L, null)));
        assertTrue(in.evaluate(row(3, null, 0.0, 0L, null)));
        assertFalse(in.evaluate(row(2, null, 0.0, 0L, null)));
        // _ also matches a newline, and % matches the trailing " b".
        assertTrue(like.evaluate(row(2, "A\nn b", 0.0, 0L, null)));
        assertFalse(like.evaluate(row(2, "Bnn", 0.0, 0L, null)));
        for (SelectionPredicate s : p.values())
            assertFalse(s.evaluate(row(null, null, null, null, null)));
        // NOT IN a list holding NULL is unknown for any value that is not in it
        assertFalse(notIn.evaluate(row(2, "x", 0.0, 0L, null)));
        // 5 is in the list, so NOT IN is false there as well.
        assertFalse(notIn.evaluate(row(5, "x", 0.0, 0L, null)));
    }

    @Test
    void sortComparatorOrdersRowsWithNulls() throws Exception
    {
        Object[][] rows = {{1, "b", 0.0, 5L, null}, {2, null, 0.0, 1L, null}, {3, "a", 0.0, 2L, null}, {4, "b", 0.0, null, null},
                {5, null, 0.0, null, null}};
        GlobalQuery gq = new GlobalParser(false, true).parse("SELECT id FROM items ORDER BY name DESC, qty", gs);
        SortComparator c = find(gq.getLogicalQueryTree().getRoot(), LQOrderByNode.class).buildSortComparator(items, gq, null);
        // clone leaves rows in its first order, so rows[1] is still the row with id 2 for
        // sqlcompare below.
        Object[][] sorted = rows.clone();
        Arrays.sort(sorted, c);
        // Nulls sort as the lowest value: under name DESC the b rows come first and the null names
        // last, and within each name the null qty comes before the set ones.
        assertEquals("[4, 1, 3, 5, 2]", Arrays.toString(Arrays.stream(sorted).map(r -> r[0]).toArray()));
        // The id, price and qty arguments differ from rows[1] where not sorted on, but both names
        // are null and both qty are 1, so the sort keys compare equal and the result is 0.
        assertEquals(0, c.sqlcompare(rows[1], new Object[] {9, null, 7.0, 1L, null}));

        gq = new GlobalParser(false, true).parse("SELECT id FROM items ORDER BY qty * -1, id DESC", gs);
        c = find(gq.getLogicalQueryTree().getRoot(), LQOrderByNode.class).buildSortComparator(items, gq, null);
        Arrays.sort(sorted, c);
        // The qty * -1 keys are -5, -1, -2, null and null, so the two null rows lead, ordered 5
        // then 4 by id DESC, followed by -5, -2 and -1.
        assertEquals("[5, 4, 1, 3, 2]", Arrays.toString(Arrays.stream(sorted).map(r -> r[0]).toArray()));
    }
}
