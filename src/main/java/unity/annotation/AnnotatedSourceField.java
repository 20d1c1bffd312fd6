package unity.annotation;

/**
 * A field as the global schema holds it: fields of tables read from schema files, of views and of
 * the virtual tables the parser builds for subqueries and NP functions.
 */
public class AnnotatedSourceField extends SourceField {

    /**
     * Empty field filled by importXML; its parent table has to be set before that call.
     */
    public AnnotatedSourceField() {
    }

    /**
     * The arguments are those of the SourceField constructor, a DatabaseMetaData.getColumns row.
     */
    public AnnotatedSourceField(String tableCatalog, String tableSchema, String tableName, String columnName,
            int dataType, String dataTypeName, int columnSize, int decimalDigits, int numPrecRadix,
            int nullable, String remarks, String columnDefault, int charOctetLength,
            int ordinalPosition, String isNullable) {
        // Adds no state; GlobalSchema.addTableIdentifiers casts every field of a table it indexes
        // to this class.
        super(tableCatalog, tableSchema, tableName, columnName, dataType, dataTypeName, columnSize,
                decimalDigits, numPrecRadix, nullable, remarks, columnDefault, charOctetLength,
                ordinalPosition, isNullable);
    }
}
