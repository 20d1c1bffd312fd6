package unity.annotation;

import java.util.HashMap;

/**
 * A source table as the global schema holds it. Tables read from schema files, the stand-ins the
 * parser builds (for NP functions, subqueries, ambiguous names carrying a "matches" list) and
 * views are of this class.
 */
public class AnnotatedSourceTable extends SourceTable {

    public AnnotatedSourceTable(String tableCatalog, String tableSchema, String tableName, String tableType,
            HashMap<String, SourceField> fields, String remarks) {
        // Adds no state; GlobalSchema casts every table it indexes to this class.
        super(tableCatalog, tableSchema, tableName, tableType, fields, remarks);
    }
}
