/*
 * Searches the caching rules on its own thread for one whose pattern matches the SQL. getRule
 * stays null when no rule matches.
 */
package unity.annotation;

import java.util.HashMap;
import java.util.Map;

public class CheckCacheRuleThread extends Thread{

    private String sql;
    private HashMap<String, CachingRule> rules;
    private CachingRule rule;

    public CheckCacheRuleThread(String sql, HashMap<String, CachingRule> rules){
        this.sql=sql;
        this.rules=rules;
    }

    public void run(){
        if (rules.size() == 0) return;
        // HashMap order is unspecified, so if several patterns overlap, any one of the matching
        // rules may win.
        for (Map.Entry<String, CachingRule> r : rules.entrySet()){
            if (r.getValue().matches(sql)){
                rule = r.getValue();
                return;
            }
        }
    }

    public CachingRule getRule(){
        return rule;
    }
}
