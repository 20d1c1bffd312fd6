package unity.predicates;

import java.sql.SQLException;
import java.util.regex.Pattern;

import unity.engine.Tuple;
import unity.functions.Expression;
import unity.util.StringFunc;

/**
 * Matches a value against a LIKE pattern. The pattern expression gives a Java regular expression
 * (a LIKE literal is converted when the expression is built), or an SQL pattern that is converted
 * here when sqlPattern is true. The result is unknown when the value or the pattern is null.
 */
public class LikePredicate extends SelectionPredicate
{
    private static final long serialVersionUID = 1L;
    private Expression value;
    private Expression pattern;
    private boolean sqlPattern;
    /** The last pattern text and its compiled form, so a constant pattern is compiled once. */
    private String lastPattern;
    private Pattern compiled;

    public LikePredicate(Expression value, Expression pattern, boolean sqlPattern)
    {
        this.value = value;
        this.pattern = pattern;
        this.sqlPattern = sqlPattern;
    }

    public boolean evaluate(Tuple t) throws SQLException
    {
        return Boolean.TRUE.equals(evaluateSQL(t));
    }

    public Boolean evaluateSQL(Tuple t) throws SQLException
    {
        Object v = value.evaluate(t);
        Object p = pattern.evaluate(t);
        if (v == null || p == null)
            return null;
        String st = p.toString();
        // lastPattern starts null, so the first call compiles. Patterns that alternate between
        // tuples recompile every time.
        if (!st.equals(lastPattern))
        {
            // DOTALL makes '.' match line breaks as well, so values that span lines can match.
            compiled = Pattern.compile(sqlPattern ? StringFunc.convertSQLPatternToJavaPattern(st) : st, Pattern.DOTALL);
            lastPattern = st;
        }
        // matches() requires the whole value to match, as LIKE does. A non-string value is matched
        // by its toString, so 123 matches '12%'.
        return Boolean.valueOf(compiled.matcher(v.toString()).matches());
    }
}
