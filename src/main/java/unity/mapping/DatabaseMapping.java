package unity.mapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.CommonMethods;
import unity.query.GQDatabaseRef;
import unity.query.LQExprNode;
import unity.query.LQNode;
import unity.query.LQTreeConstants;

/**
 * The registry of SQL dialects, read once from the resource unity/mapping/mapping.xml. Each
 * Database element there is a dialect (read by Database.importXML) with Map elements giving the
 * keys it supports (functions, operators and the #...# constructs the optimizer asks about) and
 * the text it writes for them (see DatabaseFunction). A dialect also has every mapping of its
 * InheritedDialectId that it does not map itself. Top-level Function elements define the
 * GlobalFunctions. A source database uses the dialect with its database id, else the one named
 * like its product, else the generic dialect (id 1), which also serves nodes without a source
 * database (those the engine evaluates).
 */
public class DatabaseMapping {
    private static final int GENERIC_DIALECT = 1;
    private static final Pattern PARAMETER = Pattern.compile("\\$(\\d+)");
    /**
     * These maps are filled only by the static block below.
     */
    private static HashMap<Integer, Database> dialects = new HashMap<Integer, Database>();
    private static HashMap<String, DatabaseFunction> mappings = new HashMap<String, DatabaseFunction>();
    private static HashMap<String, GlobalFunction> functions = new HashMap<String, GlobalFunction>();

    static {
        try {
            // The resource is resolved relative to the unity.mapping package.
            Node root = CommonMethods.parse(DatabaseMapping.class.getResourceAsStream("mapping.xml"));
            for (Node n : CommonMethods.getChildren(root, "Function")) {
                GlobalFunction f = new GlobalFunction();
                f.importXML(n);
                // A later Function with the same name replaces an earlier one.
                functions.put(f.getName(), f);
            }
            for (Node n : CommonMethods.getChildren(root, "Database")) {
                Database d = new Database();
                d.importXML(n);
                dialects.put(d.getDatabaseId(), d);
                for (Node m : CommonMethods.getChildren(n, "Map")) {
                    DatabaseFunction df = new DatabaseFunction();
                    df.importXML(m);
                    // The key is the dialect id and the signature, e.g. "3:#LIMIT#". A dialect's
                    // own mapping is found before an inherited one.
                    mappings.put(d.getDatabaseId() + ":" + df.getSignature(), df);
                }
            }
        } catch (IOException e) {
            // A read error fails class initialisation, so every later use of DatabaseMapping
            // throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The dialect of db, or of the node's database when db is null.
     */
    private static Database getDialect(GQDatabaseRef db, LQNode node) {
        // db takes precedence over the node's database.
        if (db == null && node != null)
            db = node.getDatabase();
        AnnotatedSourceDatabase source = db == null ? null : db.getDatabase();
        if (source != null) {
            // A match on database id wins over a match on product name. Product names are compared
            // ignoring case.
            Database d = dialects.get(source.getDatabaseId());
            if (d != null)
                return d;
            for (Database dialect : dialects.values()) {
                if (dialect.getProductName().equalsIgnoreCase(source.getDatabaseProductName()))
                    return dialect;
            }
        }
        return dialects.get(GENERIC_DIALECT);
    }

    /**
     * The mapping of key (compared in upper case) in the dialect or the dialects it inherits
     * from, or null.
     */
    private static DatabaseFunction find(String key, Database dialect) {
        String signature = key.toUpperCase();
        // The walk goes from the dialect to its parents and stops when a parent id has no dialect.
        // The nearest mapping wins.
        for (Database d = dialect; d != null; d = dialects.get(d.getParentDialect())) {
            DatabaseFunction df = mappings.get(d.getDatabaseId() + ":" + signature);
            if (df != null)
                return df;
        }
        return null;
    }

    /**
     * Writes the text of a mapping with $n replaced by the n-th parameter, or the default form
     * KEY(p1, p2, ...) when the text is empty.
     */
    private static String apply(String text, String key, ArrayList<String> params) {
        // Empty text gives the default form: key "ABS" with ["x"] gives "ABS(x)".
        if (text.isEmpty())
            return key + '(' + String.join(", ", params) + ')';
        Matcher m = PARAMETER.matcher(text);
        StringBuffer buf = new StringBuffer();
        // $n is 1-based: "LIMIT $1" with ["10"] gives "LIMIT 10". quoteReplacement keeps a $ or \
        // inside a parameter literal.
        while (m.find())
            m.appendReplacement(buf, Matcher.quoteReplacement(params.get(Integer.parseInt(m.group(1)) - 1)));
        m.appendTail(buf);
        return buf.toString();
    }

    /**
     * Returns 1 if the dialect of db (or of node, when db is null) supports key, else -1.
     */
    public static int isSupported(String key, GQDatabaseRef db, LQNode node) {
        return find(key, getDialect(db, node)) == null ? -1 : 1;
    }

    /**
     * The mapping of key in the dialect of db (or of node, when db is null), or null.
     */
    public static DatabaseFunction getMapping(String key, GQDatabaseRef db, LQNode node) {
        return find(key, getDialect(db, node));
    }

    /**
     * The text the dialect of db (or of node, when db is null) writes for key, e.g. " AS " for
     * "#AS#"; null if the dialect does not map key.
     */
    public static String getMappingText(String key, GQDatabaseRef db, LQNode node) {
        DatabaseFunction df = find(key, getDialect(db, node));
        return df == null ? null : df.getExprText();
    }

    /**
     * The text the dialect of node (or of parent, when node has no database) writes for key with
     * these parameters, e.g. "LIMIT 10" for "#LIMIT#"; null if the dialect does not map key.
     */
    public static String convert(String key, LQNode node, ArrayList<String> params, LQNode parent) {
        // Passing parent as the node makes getDialect use parent's database only when node has
        // none.
        DatabaseFunction df = find(key, getDialect(node.getDatabase(), parent));
        return df == null ? null : apply(df.getExprText(), key, params);
    }

    /**
     * As convert, but a key the dialect does not map is written in the default form
     * KEY(p1, p2, ...), which the engine uses to name what it evaluates itself.
     */
    public static String convertUnity(String key, LQExprNode node, ArrayList<String> params, LQExprNode parent) {
        DatabaseFunction df = find(key, getDialect(node.getDatabase(), parent));
        // An unmapped key is given empty text, which apply writes in the default form.
        return apply(df == null ? "" : df.getExprText(), key, params);
    }

    /**
     * The SQL for a function or aggregate node: its name is the key and its expression children
     * are the parameters. An aggregate without parameters is COUNT(*), so it gets "*"; a
     * DISTINCT aggregate (type 124) has DISTINCT before its first parameter.
     */
    public static String convert(LQExprNode node) {
        ArrayList<String> params = new ArrayList<String>();
        if (node.getChildren() != null) {
            for (LQNode child : node.getChildren()) {
                // Children that are not expressions are not parameters.
                if (child instanceof LQExprNode)
                    params.add(child.generateSQL());
            }
        }
        if (node.getType() == LQTreeConstants.AGGREGATEFUNCTION && params.isEmpty())
            params.add("*");
        // ["x"] becomes ["DISTINCT x"], e.g. "COUNT(DISTINCT x)" in the default form.
        if (node.getType() == LQTreeConstants.DISTINCTAGGREGATEFUNCTION && !params.isEmpty())
            params.set(0, "DISTINCT " + params.get(0));
        // node is passed as its own parent, so a node without a database falls back to the generic
        // dialect.
        return convertUnity(node.getContent().toString(), node, params, node);
    }

    /**
     * The SQL for a table function node, written like other functions. No dialect maps a table
     * function, so the engine always evaluates it and this text names its result.
     */
    public static String convertTableFunction(LQExprNode node) {
        return convert(node);
    }

    /**
     * The GlobalFunction with this name, or null. When db is not null the function must also be
     * supported by the dialect of db.
     */
    public static GlobalFunction getFunction(String name, GQDatabaseRef db) {
        GlobalFunction f = functions.get(name.toUpperCase());
        // A null db skips the dialect check. Both lookups compare names in upper case.
        if (f == null || (db != null && isSupported(name, db, null) != 1))
            return null;
        return f;
    }

    /**
     * True for a MongoDB source, whose nested fields and references limit what its sort can do.
     */
    public static boolean isMongo(AnnotatedSourceDatabase db) {
        return db != null && "MongoDB".equalsIgnoreCase(db.getDatabaseProductName());
    }
}
