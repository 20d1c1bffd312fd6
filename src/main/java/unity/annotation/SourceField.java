package unity.annotation;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.Types;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Describes one column of a source table: the values of a DatabaseMetaData.getColumns row, the
 * table it belongs to and free-form properties ("output" = "false" keeps it out of SELECT *).
 * A case-sensitive column name is kept delimited, e.g. "Name" with its double quotes.
 */
public class SourceField {
    private String tableCatalog;
    private String tableSchema;
    private String tableName;
    private String columnName;
    private int dataType;
    private String dataTypeName;
    private int columnSize;
    private int decimalDigits;
    private int numPrecRadix;
    private int nullable;
    private String remarks;
    private String columnDefault;
    private int charOctetLength;
    private int ordinalPosition;
    private String isNullable;
    /**
     * Must be set before importXML, which copies the table name components from it.
     */
    private SourceTable parentTable;
    private LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

    public SourceField() {
    }

    /**
     * The arguments are the columns of a DatabaseMetaData.getColumns row: TABLE_CAT, TABLE_SCHEM,
     * TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS, NUM_PREC_RADIX,
     * NULLABLE, REMARKS, COLUMN_DEF, CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE.
     */
    public SourceField(String tableCatalog, String tableSchema, String tableName, String columnName,
            int dataType, String dataTypeName, int columnSize, int decimalDigits, int numPrecRadix,
            int nullable, String remarks, String columnDefault, int charOctetLength,
            int ordinalPosition, String isNullable) {
        this.tableCatalog = tableCatalog;
        this.tableSchema = tableSchema;
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.dataTypeName = dataTypeName;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.numPrecRadix = numPrecRadix;
        this.nullable = nullable;
        this.remarks = remarks;
        this.columnDefault = columnDefault;
        this.charOctetLength = charOctetLength;
        this.ordinalPosition = ordinalPosition;
        this.isNullable = isNullable;
    }

    /**
     * Reads a field element of a schema file. The table name components come from the parent
     * table, which must be set first; the ordinal position is the one given by the caller.
     */
    public void importXML(Node n) {
        // A NullPointerException results here when the parent table was not set.
        tableCatalog = parentTable.getCatalogName();
        tableSchema = parentTable.getSchemaName();
        tableName = parentTable.getTableName();
        columnName = CommonMethods.getAttribute(n, "name");
        // type is required: a missing attribute throws on trim and an empty one throws on
        // charAt(0).
        String type = CommonMethods.getAttribute(n, "type").trim();
        // A leading digit or minus sign means a numeric java.sql.Types code, e.g. "12" or "-5";
        // anything else must be a JDBCType name, in any case.
        if (Character.isDigit(type.charAt(0)) || type.charAt(0) == '-')
            dataType = Integer.parseInt(type);
        else
            dataType = JDBCType.valueOf(type.toUpperCase()).getVendorTypeNumber();
        dataTypeName = CommonMethods.getAttribute(n, "typeName");
        if (dataTypeName == null)
            dataTypeName = type.toUpperCase();
        columnSize = CommonMethods.getIntAttribute(n, "size", 0);
        decimalDigits = CommonMethods.getIntAttribute(n, "decimalDigits", 0);
        numPrecRadix = CommonMethods.getIntAttribute(n, "radix", 0);
        // Defaults to unknown, which exportXML leaves out, so the value survives a round trip.
        nullable = CommonMethods.getIntAttribute(n, "nullable", DatabaseMetaData.columnNullableUnknown);
        remarks = CommonMethods.getAttribute(n, "remarks");
        columnDefault = CommonMethods.getAttribute(n, "default");
        charOctetLength = CommonMethods.getIntAttribute(n, "octetLength", 0);
        isNullable = CommonMethods.getAttribute(n, "isNullable");
        // The ordinal position is not in the element; it stays as the caller sets it with
        // setOrdinalPosition.
        CommonMethods.importProperties(n, properties);
    }

    /**
     * Appends this field as a field element to a table element. Zero sizes and an unknown
     * nullability are not written.
     */
    public void exportXML(Element table) {
        Element e = CommonMethods.addElement(table, "field");
        e.setAttribute("name", columnName);
        String type;
        try {
            // Codes outside JDBCType make valueOf throw and are written as numbers, which
            // importXML reads back by their leading digit or minus sign.
            type = JDBCType.valueOf(dataType).getName();
        } catch (IllegalArgumentException ex) {
            type = String.valueOf(dataType);
        }
        e.setAttribute("type", type);
        // Written only when it differs from type, e.g. type VARCHAR with typeName VARCHAR is
        // omitted and importXML restores it from type.
        if (dataTypeName != null && !dataTypeName.equals(type))
            e.setAttribute("typeName", dataTypeName);
        setNonZero(e, "size", columnSize);
        setNonZero(e, "decimalDigits", decimalDigits);
        setNonZero(e, "radix", numPrecRadix);
        // Unknown nullability is left out; importXML defaults to it.
        if (nullable != DatabaseMetaData.columnNullableUnknown)
            e.setAttribute("nullable", String.valueOf(nullable));
        CommonMethods.setAttribute(e, "remarks", remarks);
        CommonMethods.setAttribute(e, "default", columnDefault);
        setNonZero(e, "octetLength", charOctetLength);
        CommonMethods.setAttribute(e, "isNullable", isNullable);
        CommonMethods.exportProperties(e, properties);
    }

    private static void setNonZero(Element e, String name, int value) {
        if (value != 0)
            e.setAttribute(name, String.valueOf(value));
    }

    /**
     * Returns the type the engine stores values of this field as: the java.sql.Types code, with
     * the unknown codes 0, 90000 and OTHER read as VARCHAR.
     */
    public int getJavaDataType() {
        // These unknown codes become VARCHAR, so getByteSize falls back to columnSize for them.
        if (dataType == 0 || dataType == 90000 || dataType == Types.OTHER)
            return Types.VARCHAR;
        return dataType;
    }

    /**
     * Returns the bytes a value of this field takes in the engine: the width of fixed-size types,
     * otherwise the declared column size.
     */
    public int getByteSize() {
        switch (getJavaDataType()) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER:
            case Types.REAL:
                return 4;
            // FLOAT counts 8 bytes with DOUBLE, while REAL counts 4; DATE, TIME and TIMESTAMP also
            // count 8.
            case Types.BIGINT:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return 8;
            default:
                // Variable-size and unlisted types use the declared size, which is 0 when the
                // schema file gives none.
                return columnSize;
        }
    }

    public String getTableCatalog() {
        return tableCatalog;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getDataType() {
        return dataType;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    /**
     * The declared column size, 0 when the schema file gives no size.
     */
    public int getColumnDisplaySize() {
        return columnSize;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public int getNullable() {
        return nullable;
    }

    public int getOrdinalPosition() {
        return ordinalPosition;
    }

    public void setOrdinalPosition(int ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public SourceTable getParentTable() {
        return parentTable;
    }

    public void setParentTable(SourceTable parentTable) {
        this.parentTable = parentTable;
    }

    /**
     * Returns null when the property is not set.
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }
}
