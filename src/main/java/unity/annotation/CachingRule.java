/*
 * Holds a regular expression and a cache time in milliseconds. Text is tested against a pattern
 * that is compiled on first use and then kept.
 */
package unity.annotation;

import java.util.regex.Pattern;

public class CachingRule {
    private transient Pattern p;
    private String pattern;
    private int time;
    
    public CachingRule() {
    }

    public CachingRule(String pattern, int time) {
        this.pattern = pattern;
        this.time = time;
    }

    public String getKey() {
        return pattern;
    }

    public String toString() {
        return "Pattern: " + pattern + " cache time (ms): " + time;
    }
    
    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
        // Dropping the compiled pattern makes matches recompile from the new expression instead of
        // reusing the old one.
        p = null;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
    public boolean matches(String text){
        if (p == null) {
            p = Pattern.compile(pattern);
        }
        // find succeeds when the expression matches anywhere in the text.
        return p.matcher(text).find();
    }
}
