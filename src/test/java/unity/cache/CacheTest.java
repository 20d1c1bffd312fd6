/*
 * Exercises the query result cache as a caller would. Caching rules are matched against SQL text
 * on a CheckCacheRuleThread to find each query's time to live. Entries holding the same three rows
 * are added with an absolute expiry, then read back through CachedTableData and sliced into
 * sub-entries. The test then waits for the short-lived entry to expire and for an invalidated
 * table to remove the entry that reads it. Because expiry and invalidation happen in the
 * background, the checks poll with await instead of testing straight away.
 */
package unity.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import unity.annotation.CachingRule;
import unity.annotation.CheckCacheRuleThread;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.engine.CachedTableData;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.parser.GlobalParser;

/**
 * The result cache used as a caller would: a caching rule picks the query, its rows are cached
 * and read back, entries expire and are dropped when a table they use changes.
 */
class CacheTest
{
    /**
     * join waits for the thread to finish, so getRule is read only after matching is done.
     */
    static CachingRule rule(HashMap<String, CachingRule> rules, String sql) throws InterruptedException
    {
        CheckCacheRuleThread check = new CheckCacheRuleThread(sql, rules);
        check.start();
        check.join();
        return check.getRule();
    }

    /**
     * Polls up to 100 times, 50 ms apart, so background expiry or invalidation gets about five
     * seconds before the final assert fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void cachedQueriesExpireAndAreInvalidatedByTable() throws Exception
    {
        GlobalSchema gs = new GlobalSchema();
        SourceDatabase db = gs.importSchema(new ByteArrayInputStream(("<database name='db1'>"
                + "<table name='items'><field name='id' type='INTEGER'/><field name='name' type='VARCHAR'/></table>"
                + "<table name='orders'><field name='oid' type='INTEGER'/></table></database>").getBytes()));
        gs.addDatabase(db);

        HashMap<String, CachingRule> rules = new HashMap<String, CachingRule>();
        // Rules are stored under their own getKey, the map the check thread searches.
        for (CachingRule r : new CachingRule[] {new CachingRule("(?i)from\\s+items\\b", 1000), new CachingRule("orders", 60000)})
            rules.put(r.getKey(), r);
        String q1 = "SELECT id, name FROM items WHERE id > 0";
        String q2 = "SELECT oid FROM orders WHERE oid IN (SELECT id FROM db1.items)";
        String q3 = "SELECT oid FROM orders";
        assertEquals(1000, rule(rules, q1).getTime());
        assertEquals(60000, rule(rules, q3).getTime());
        // q2 reads items only as db1.items, so the pattern that wants FROM followed directly by
        // items does not match and only the orders rule applies.
        assertEquals(60000, rule(rules, q2).getTime());
        // \b fails before the underscore in items_old and the text has no orders, so no rule
        // matches and the result is null.
        assertNull(rule(rules, "SELECT id FROM items_old"));
        CachingRule changed = new CachingRule("items", 1);
        assertTrue(changed.matches(q1));
        // setPattern replaces what the rule matches: after it, q1 no longer matches but q3 does.
        changed.setPattern("orders");
        assertFalse(changed.matches(q1));
        assertTrue(changed.matches(q3));

        Cache cache = new Cache();
        Relation rel = new Relation(db.getTable("items"));
        ArrayList<Tuple> rows = new ArrayList<Tuple>();
        // The second row's name is null, to show that nulls survive caching and slicing.
        for (int i = 1; i <= 3; i++)
            rows.add(new Tuple(new Object[] {i, i == 2 ? null : "n" + i}, rel));
        ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
        for (String sql : new String[] {q1, q2, q3})
        {
            // The rule's time in milliseconds is stored as the entry's expiry for now; it is
            // turned into an absolute time before the entry is added.
            CacheEntry e = new CacheEntry(sql, rule(rules, sql).getTime());
            e.setQuery(new GlobalParser(false, true).parse(sql, gs));
            e.setTuples(rows);
            e.setStartTupleNum(1);
            e.setLastTupleNum(rows.size());
            entries.add(e);
        }
        for (CacheEntry e : entries)
        {
            // For example, q1's 1000 becomes now + 1000, so q1 expires about a second after it is
            // added.
            e.setExpiryTime(System.currentTimeMillis() + e.getExpiryTime());
            cache.add(e);
        }

        CachedTableData data = new CachedTableData(cache.get(q1).getTuples());
        Tuple t = new Tuple(rel);
        ArrayList<Object> read = new ArrayList<Object>();
        while (data.next(t))
            read.add(t.getObject(0) + ":" + t.getObject(1));
        assertEquals("[1:n1, 2:null, 3:n3]", read.toString());
        // Positions passed to get count from 1: 2 is the second row, while 0 and 4 fall outside
        // the three rows and return false.
        assertTrue(data.get(2, t));
        assertEquals(2, t.getObject(0));
        assertFalse(data.get(4, t));
        assertFalse(data.get(0, t));
        // afterLast gives 4, one past the last of the three rows.
        assertEquals(4, data.afterLast(t));

        // A sub-entry keeps the rows from position 2 to position 3, inclusive.
        CacheEntry part = new CacheEntry(cache.get(q1), 2, 3);
        assertEquals("[[2, null], [3, n3]]", part.getTuples().toString());
        // The relation is set only now, so the next checks show that sub-entries and copies made
        // after it carry the same Relation object.
        cache.get(q1).setRelation(rel);
        // Positions are those of the original rows, not of the slice: taking 3 to 3 of the 2 to 3
        // slice leaves row 3.
        assertEquals("[[3, n3]]", new CacheEntry(new CacheEntry(cache.get(q1), 2, 3), 3, 3).getTuples().toString());
        assertSame(rel, new CacheEntry(cache.get(q1), 2, 3).getRelation());
        assertSame(rel, new CacheEntry(cache.get(q1)).getRelation());

        // q1 has the 1000 ms rule, so it is the one to expire, leaving q2 and q3.
        await(() -> cache.get(q1) == null);
        assertEquals(2, cache.size());

        cache.addInvalidTable(db.getTable("items"));
        // q2 reads items through its subquery, so invalidating items removes it, while q3, which
        // reads only orders, stays.
        await(() -> cache.get(q2) == null);
        assertNotNull(cache.get(q3));
        assertFalse(cache.get(q3).usesInvalidatedTable(db.getTable("items")));
        assertTrue(cache.get(q3).usesInvalidatedTable(db.getTable("orders")));
        // Closing the cache drops every entry, so its size falls to 0.
        cache.close();
        assertEquals(0, cache.size());
    }
}
