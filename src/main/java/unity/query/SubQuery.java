package unity.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import unity.annotation.AnnotatedSourceField;
import unity.engine.Tuple;
import unity.operators.Operator;
import unity.parser.SimpleNode;

/**
 * One query block (a SELECT, or set operations run in one database) of a global query. It holds
 * the block's logical query tree and the table, field and database references found while
 * validating the block, keyed by StringFunc.idHashKey names, in the order they were added. After
 * optimization it holds the roots of its local queries and, for a subquery in an expression, the
 * local queries built for it.
 */
public class SubQuery
{
    private LQTree logicalQueryTree;
    /**
     * LinkedHashMap keeps insertion order. getFirstTableRef, getTableRef(GQDatabaseRef) and
     * filterTableRefsByDB therefore return the earliest added references first.
     */
    private HashMap<String, GQTableRef> tableRefs = new LinkedHashMap<String, GQTableRef>();
    private HashMap<String, GQFieldRef> fieldRefs = new LinkedHashMap<String, GQFieldRef>();
    private HashMap<String, GQDatabaseRef> dbRefs = new LinkedHashMap<String, GQDatabaseRef>();
    private ArrayList<GQFieldRef> outputFieldRefs = new ArrayList<GQFieldRef>();
    private int outerJoins;
    private SubQuery parent;
    private GlobalQuery globalQuery;
    private SimpleNode parseNodeRoot;
    private boolean correlated;
    private boolean skipOptimization;
    private ArrayList<LQNode> localQueryNodes;
    private ArrayList<LocalQuery> localQueries = new ArrayList<LocalQuery>();
    private Operator operator;
    private Tuple parentTuple;

    public LQTree getLogicalQueryTree()
    {
        return logicalQueryTree;
    }

    public void setLogicalQueryTree(LQTree lqt)
    {
        logicalQueryTree = lqt;
    }

    /**
     * The live map is returned; changes to it change this block.
     */
    public HashMap<String, GQTableRef> getTableRefs()
    {
        return tableRefs;
    }

    public GQTableRef getTableRef(String key)
    {
        return tableRefs.get(key);
    }

    /** Returns the first table reference of the given database, or null. */
    public GQTableRef getTableRef(GQDatabaseRef dbref)
    {
        for (GQTableRef tref : tableRefs.values())
        {
            // dbref must not be null. A reference whose parent database is null never matches.
            if (dbref.equals(tref.getParentDB()))
                return tref;
        }
        return null;
    }

    public void addTableRef(String key, GQTableRef tref)
    {
        tableRefs.put(key, tref);
    }

    public GQTableRef getFirstTableRef()
    {
        // The first reference added, or null if there is none.
        return tableRefs.isEmpty() ? null : tableRefs.values().iterator().next();
    }

    public int getNumTableRef()
    {
        return tableRefs.size();
    }

    /** Returns the table references of the given database. */
    public HashMap<String, GQTableRef> filterTableRefsByDB(GQDatabaseRef dbref)
    {
        // A new map in the same order; changing it leaves this block's references unchanged.
        HashMap<String, GQTableRef> refs = new LinkedHashMap<String, GQTableRef>();
        for (Map.Entry<String, GQTableRef> e : tableRefs.entrySet())
        {
            if (dbref.equals(e.getValue().getParentDB()))
                refs.put(e.getKey(), e.getValue());
        }
        return refs;
    }

    public HashMap<String, GQFieldRef> getFieldRefs()
    {
        return fieldRefs;
    }

    public GQFieldRef getFieldRef(String key)
    {
        return fieldRefs.get(key);
    }

    public void addFieldRef(String key, GQFieldRef fref)
    {
        fieldRefs.put(key, fref);
    }

    public int getNumFieldRef()
    {
        return fieldRefs.size();
    }

    public HashMap<String, GQDatabaseRef> getDBRefs()
    {
        return dbRefs;
    }

    public GQDatabaseRef getDBRef(String key)
    {
        return dbRefs.get(key);
    }

    public void addDatabaseRef(String key, GQDatabaseRef dbref)
    {
        dbRefs.put(key, dbref);
    }

    /**
     * Entries of refs replace existing ones under the same key, unlike merge, which keeps the
     * existing ones.
     */
    public void addDatabaseRefs(HashMap<String, GQDatabaseRef> refs)
    {
        dbRefs.putAll(refs);
    }

    public GQDatabaseRef getFirstDatabaseRef()
    {
        return dbRefs.isEmpty() ? null : dbRefs.values().iterator().next();
    }

    public int getNumDBRef()
    {
        return dbRefs.size();
    }

    public ArrayList<GQFieldRef> getOutputFieldReferences()
    {
        return outputFieldRefs;
    }

    public void setOutputFieldReferences(ArrayList<GQFieldRef> refs)
    {
        // The given list is kept, not copied, so addOutputFieldRef also adds to the caller's list.
        outputFieldRefs = refs;
    }

    public void addOutputFieldRef(GQFieldRef fref)
    {
        outputFieldRefs.add(fref);
    }

    /**
     * Looks for the given schema fields among the tables of this block. The result holds the
     * number of matches (an Integer), then the table reference and the field of the last match.
     */
    public ArrayList<Object> findFieldWithTableRefs(ArrayList<AnnotatedSourceField> fields)
    {
        // Every matching pair of field and table reference is counted. Say one field's table is
        // referenced as a and then as b. The result is then 2, b and the field, and a count above
        // 1 means the match is not unique.
        int num = 0;
        GQTableRef tref = null;
        AnnotatedSourceField field = null;
        if (fields != null)
        {
            for (AnnotatedSourceField f : fields)
            {
                for (GQTableRef t : tableRefs.values())
                {
                    // Tables are compared by identity; references with no table never match.
                    if (t.getTable() != null && t.getTable() == f.getParentTable())
                    {
                        num++;
                        tref = t;
                        field = f;
                    }
                }
            }
        }
        ArrayList<Object> result = new ArrayList<Object>(3);
        result.add(Integer.valueOf(num));
        result.add(tref);
        result.add(field);
        return result;
    }

    /** Returns 0 without JOIN syntax, 1 with inner JOIN syntax and 2 with an outer join. */
    public int getOuterJoins()
    {
        return outerJoins;
    }

    public void setOuterJoins(int outerJoins)
    {
        this.outerJoins = outerJoins;
    }

    /** Returns the enclosing block of a nested block, searched for correlated references. */
    public SubQuery getParent()
    {
        return parent;
    }

    public void setParent(SubQuery parent)
    {
        this.parent = parent;
    }

    public GlobalQuery getGlobalQuery()
    {
        return globalQuery;
    }

    public void setGlobalQuery(GlobalQuery gq)
    {
        globalQuery = gq;
    }

    public void setParseNodeRoot(SimpleNode node)
    {
        parseNodeRoot = node;
    }

    public boolean isCorrelated()
    {
        return correlated;
    }

    public void setCorrelated(boolean correlated)
    {
        this.correlated = correlated;
    }

    public boolean isSkipOptimization()
    {
        return skipOptimization;
    }

    /** Returns the roots of the subtrees sent to the sources as local queries. */
    public ArrayList<LQNode> getLocalQueryNodes()
    {
        return localQueryNodes;
    }

    public void setLocalQueryNodes(ArrayList<LQNode> nodes)
    {
        localQueryNodes = nodes;
    }

    /** Returns the number of local queries, known from the local query roots once they are found. */
    public int numLocalQueries()
    {
        // Counts the local query roots, not the entries of localQueries, and is 0 until the roots
        // are set.
        return localQueryNodes == null ? 0 : localQueryNodes.size();
    }

    public ArrayList<LocalQuery> getLocalQueries()
    {
        return localQueries;
    }

    public void setLocalQueries(ArrayList<LocalQuery> lqs)
    {
        localQueries = lqs;
    }

    /** Returns the operator under which a subquery expression is evaluated. */
    public Operator getOperator()
    {
        return operator;
    }

    public void setOperator(Operator op)
    {
        operator = op;
    }

    /** Returns the outer row a correlated subquery is being evaluated for. */
    public Tuple getParentTuple()
    {
        return parentTuple;
    }

    public void setParentTuple(Tuple t)
    {
        parentTuple = t;
    }

    /**
     * Folds another block into this one when a set operation runs in a single database. Its
     * references are added where this block has none under the same key.
     */
    public void merge(SubQuery sq)
    {
        // putIfAbsent keeps this block's reference on a key clash, and new keys follow the
        // existing ones in order. Only the references and the correlated flag are taken from sq.
        sq.tableRefs.forEach(tableRefs::putIfAbsent);
        sq.fieldRefs.forEach(fieldRefs::putIfAbsent);
        sq.dbRefs.forEach(dbRefs::putIfAbsent);
        correlated = correlated || sq.correlated;
    }

    public String toString()
    {
        if (logicalQueryTree == null || logicalQueryTree.getRoot() == null)
            return "SUBQUERY";
        // The SQL text is rebuilt from the root of the tree; without a tree only the word is
        // returned.
        return "SUBQUERY (" + Optimizer.buildSQL(logicalQueryTree.getRoot()) + ')';
    }
}
