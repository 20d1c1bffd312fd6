package unity.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The LIMIT clause at the end of an SQL statement text, found without parsing the statement.
 * The forms are "LIMIT count", "LIMIT count OFFSET start" and "LIMIT start, count". start and end
 * give the character range of the clause in the text; without a clause both are the position
 * after the statement (before a closing ';'), so a new clause can be put there.
 */
public class LimitInfo
{
    /**
     * The lookahead only accepts a clause at the very end of the text, optionally followed by ';'
     * and whitespace. \b stops a match inside a longer word. A second number after a comma marks
     * the "start, count" form.
     */
    private static final Pattern LIMIT_PATTERN = Pattern.compile(
            "\\blimit\\s+(\\d+)(?:\\s*,\\s*(\\d+))?(?:\\s+offset\\s+(\\d+))?(?=\\s*;?\\s*$)",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern END_PATTERN = Pattern.compile("\\s*;?\\s*$");

    public boolean hasLimit;
    public int rowCount;
    /** number of rows skipped, 0 when the clause has none */
    public int offset;
    public int start;
    public int end;

    /**
     * Finds the LIMIT clause closing the given statement text.
     */
    public static LimitInfo parse(String sql)
    {
        LimitInfo li = new LimitInfo();
        Matcher m = LIMIT_PATTERN.matcher(sql);
        if (m.find())
        {
            li.hasLimit = true;
            li.start = m.start();
            li.end = m.end();
            if (m.group(2) != null)
            {
                // "LIMIT 20, 10" gives offset 20 and rowCount 10. parseInt throws
                // NumberFormatException for a number beyond the int range.
                li.offset = Integer.parseInt(m.group(1));
                li.rowCount = Integer.parseInt(m.group(2));
            }
            else
            {
                // "LIMIT 10 OFFSET 20" gives rowCount 10 and offset 20.
                li.rowCount = Integer.parseInt(m.group(1));
                if (m.group(3) != null)
                    li.offset = Integer.parseInt(m.group(3));
            }
        }
        else
        {
            Matcher e = END_PATTERN.matcher(sql);
            // The pattern can match empty at the end, so find always succeeds. For "SELECT 1;"
            // start is 8, the position of ';'.
            e.find();
            li.start = e.start();
            li.end = li.start;
        }
        return li;
    }
}
