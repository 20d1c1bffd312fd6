package unity.util;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import unity.query.LimitInfo;

/**
 * String helpers for identifiers and SQL text.
 * <p>
 * Identifiers follow the SQL case rules: an undelimited name is case-insensitive, a name
 * delimited with double quotes keeps its case and its quotes. {@link #idHashKey(String)} gives
 * the canonical lookup key of a (possibly dotted) identifier under these rules.
 */
public class StringFunc
{
    /** Matches a '?' placeholder outside string literals: an even number of quotes follows it. */
    public static final String PLACEHOLDER = "\\?(?=([^']*'[^']*')*[^']*$)";

    /**
     * Returns the lookup key of an identifier such as <code>db.t."Col"</code>: every character
     * outside double quotes is lower-cased, quoted parts are kept as they are. Applying it to a
     * key gives the same key.
     */
    public static String idHashKey(String id)
    {
        // id must not be null. Quote characters are copied too, so a key still marks its quoted
        // parts.
        StringBuilder buf = new StringBuilder(id.length());
        boolean quoted = false;
        for (int i = 0; i < id.length(); i++)
        {
            char ch = id.charAt(i);
            if (ch == '"')
                quoted = !quoted;
            buf.append(quoted ? ch : Character.toLowerCase(ch));
        }
        return buf.toString();
    }

    public static String idHashKey(String first, String second)
    {
        return idHashKey(new String[] {first, second}, 0, 2);
    }

    public static String idHashKey(String first, String second, String third)
    {
        return idHashKey(new String[] {first, second, third}, 0, 3);
    }

    public static String idHashKey(String[] components)
    {
        return idHashKey(components, 0, components.length);
    }

    /**
     * Returns the lookup key of the identifier made of components start to end-1 joined by dots.
     */
    public static String idHashKey(String[] components, int start, int end)
    {
        StringBuilder buf = new StringBuilder(50);
        for (int i = start; i < end; i++)
        {
            if (i > start)
                buf.append('.');
            // Components are joined as given: db, T and "Col" give db.t."Col". A dot inside an
            // undelimited component cannot be told apart from a separator.
            buf.append(components[i]);
        }
        return idHashKey(buf.toString());
    }

    /**
     * Splits a dotted identifier into its components. Dots inside double quotes do not split.
     */
    public static String[] divideId(String id)
    {
        ArrayList<String> components = new ArrayList<String>(3);
        boolean quoted = false;
        int begin = 0;
        for (int i = 0; i < id.length(); i++)
        {
            char ch = id.charAt(i);
            // Dots inside quotes stay in the component, and the quotes are kept: a."b.c".d gives
            // a, "b.c" and d. An empty id gives one empty component, and an unbalanced quote
            // leaves the rest unsplit.
            if (ch == '"')
                quoted = !quoted;
            else if (ch == '.' && !quoted)
            {
                components.add(id.substring(begin, i));
                begin = i + 1;
            }
        }
        components.add(id.substring(begin));
        return components.toArray(new String[components.size()]);
    }

    public static boolean isDelimited(String name, char delimiter)
    {
        // Requiring a length above 1 keeps a lone delimiter character from counting as delimited.
        return name != null && name.length() > 1 && name.charAt(0) == delimiter
                && name.charAt(name.length() - 1) == delimiter;
    }

    /**
     * Removes the given delimiter from both ends of the name, if it is there.
     */
    public static String undelimitName(String name, char delimiter)
    {
        if (isDelimited(name, delimiter))
            return name.substring(1, name.length() - 1);
        return name;
    }

    public static String delimitName(String name)
    {
        return delimitName(name, '"');
    }

    /**
     * Wraps the name in the given delimiter. A name already delimited with double quotes has them
     * replaced by the delimiter.
     */
    public static String delimitName(String name, char delimiter)
    {
        if (isDelimited(name, delimiter))
            return name;
        // Quotes inside the name are not doubled. With a backquote as delimiter, "Col" in double
        // quotes becomes `Col`.
        return delimiter + undelimitName(name, '"') + delimiter;
    }

    /**
     * Returns true if the name is not a regular identifier (letter or underscore, then letters,
     * digits, underscores or dollar signs), so it can only be written delimited.
     */
    public static boolean delimitedIdentifier(String name)
    {
        // Only ASCII letters count, so a name with other letters or a space gives true; reserved
        // words give false.
        return !name.matches("[A-Za-z_][A-Za-z0-9_$]*");
    }

    /**
     * Returns the lookup keys of every spelling of the identifier made of components start to
     * end-1 in which each undelimited component is written either undelimited or delimited with
     * its case kept. The all-undelimited spelling comes first.
     */
    public static String[] generateDelimitedNames(String[] components, int start, int end)
    {
        ArrayList<String> names = new ArrayList<String>();
        // Building starts from one empty prefix, so start equal to end gives one empty key. n
        // undelimited components give 2^n keys: db and T give db.t, db."T", "db".t and "db"."T".
        names.add("");
        for (int i = start; i < end; i++)
        {
            ArrayList<String> longer = new ArrayList<String>(names.size() * 2);
            String sep = (i == start) ? "" : ".";
            for (String prefix : names)
            {
                // The undelimited spelling is lower-cased and the delimited one keeps its case, as
                // idHashKey would key them.
                longer.add(prefix + sep + idHashKey(components[i]));
                if (!isDelimited(components[i], '"'))
                    longer.add(prefix + sep + delimitName(components[i]));
            }
            names = longer;
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Removes the single quotes around an SQL string literal.
     */
    public static String removeQuotes(String s)
    {
        return undelimitName(s, '\'');
    }

    /**
     * Writes a value as an SQL literal: NULL, a number or boolean as is, bytes as X'hex', anything
     * else quoted.
     */
    public static String formatSQLValue(Object value)
    {
        if (value == null)
            return "NULL";
        if (value instanceof Number || value instanceof Boolean)
            return value.toString();
        if (value instanceof byte[])
            return "X'" + HexFormat.of().formatHex((byte[]) value) + "'";
        // Single quotes are doubled, so O'Brien becomes 'O''Brien'. Dates and other objects are
        // written as their toString text.
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * Joins the lines of an SQL text into one line.
     */
    public static String oneLineSQL(String sql)
    {
        // Only whitespace around line breaks is collapsed into one space. Line breaks inside
        // string literals are joined as well.
        return sql.replaceAll("\\s*[\\r\\n]+\\s*", " ");
    }

    public static String spaces(int n)
    {
        return " ".repeat(n);
    }

    /**
     * Converts an SQL LIKE pattern (optionally still in its quotes) into a Java regular
     * expression: % matches any characters, _ one character.
     */
    public static String convertSQLPatternToJavaPattern(String pattern)
    {
        // The quotes are removed and doubled quotes undone before the pattern is read, and no
        // ESCAPE character is recognised. (?s) lets % and _ match line breaks. 'a_b%' gives
        // (?s)a.b.*, which has no anchors, so it covers the whole value only with Matcher.matches.
        String p = removeQuotes(pattern).replace("''", "'");
        StringBuilder buf = new StringBuilder(p.length() + 10);
        buf.append("(?s)");
        for (int i = 0; i < p.length(); i++)
        {
            char ch = p.charAt(i);
            if (ch == '%')
                buf.append(".*");
            else if (ch == '_')
                buf.append('.');
            else
            {
                // Regular expression metacharacters are escaped so they match themselves.
                if ("\\^$.|?*+()[]{}".indexOf(ch) >= 0)
                    buf.append('\\');
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * Ends the statement with a semicolon if it has none.
     */
    public static String verifyTerminator(String sql)
    {
        String s = sql.trim();
        // Surrounding whitespace is removed even when a semicolon is already there.
        return s.endsWith(";") ? s : s + ";";
    }

    /**
     * Writes the LIMIT clause described by the limit information into the statement, in place of
     * the clause it was parsed from, or removes the clause if the information has no limit.
     */
    public static String replaceLimit(String sql, LimitInfo li)
    {
        String clause = "";
        if (li.hasLimit)
            clause = " LIMIT " + li.rowCount + (li.offset > 0 ? " OFFSET " + li.offset : "");
        // li.start and li.end are character positions of the old clause in this sql text. Take
        // SELECT * FROM t LIMIT 5, with start 16 and end 23, row count 10 and offset 20. The
        // result is SELECT * FROM t LIMIT 10 OFFSET 20.
        return sql.substring(0, li.start).stripTrailing() + clause + sql.substring(li.end);
    }

    /**
     * Decodes a property list written as <code>name=value</code> pairs separated by semicolons.
     * The values are strings; the order of the text is kept.
     */
    public static LinkedHashMap<String, Object> decodeProperties(String text)
    {
        LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
        StringTokenizer tokenizer = new StringTokenizer(text, ";");
        while (tokenizer.hasMoreTokens())
        {
            String pair = tokenizer.nextToken();
            int eq = pair.indexOf('=');
            // Pairs without '=' or with nothing before it are skipped. A value may contain '=' but
            // not ';'. A repeated name keeps its first position and its last value.
            if (eq > 0)
                properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return properties;
    }
}
