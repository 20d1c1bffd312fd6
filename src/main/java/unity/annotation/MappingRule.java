/*
 * Records which database serves a table for one operation, with a string key that combines
 * operation and table for hashing.
 */
package unity.annotation;

import unity.util.StringFunc;

public class MappingRule {

    public static enum Operation {
        SELECT,
        INSERT,
        UPDATE,
        DELETE,
        WRITE
    }

    private String tableName;
    private MappingRule.Operation op;
    private String databaseName;

    /**
     * Leaves every field null until the setters fill them.
     */
    public MappingRule() {
    }

    public MappingRule(String tableName, Operation op, String databaseName) {
        this.tableName = tableName;
        this.op = op;
        this.databaseName = databaseName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public Operation getOp() {
        return op;
    }

    public void setOp(Operation op) {
        this.op = op;
    }

    public String getKey() {
        return getKey(tableName, op);
    }

    /**
     * The key is the enum constant name, an underscore, then the table name passed through
     * divideId and idHashKey. The same table under SELECT and INSERT therefore gets two distinct
     * keys.
     */
    public static String getKey(String tableName, Operation op) {
        // Allows for hashing by table and operation type.
        return op + "_" + StringFunc.idHashKey(StringFunc.divideId(tableName));

    }

    public String toString() {
        return tableName + " " + op + " maps to " + databaseName;
    }
}
