/*
 * Holds one database dialect's description as read from an XML element: identity, product name,
 * release date, description, parent dialect, system schema names, default properties and a table
 * of type descriptions keyed by unity id. importXML walks the element's direct children once and
 * fills fields by child name, skipping any child it does not recognise. After that,
 * isSystemSchema, getType and getProperty answer lookups from the filled state, and the setters
 * let callers overwrite any of it.
 */
package unity.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;
import unity.util.StringFunc;

public class Database {
    private int                       databaseId;
    private String                    vendorName;
    private String                    productName;
    private int                       majorVersion;
    private int                       minorVersion;
    private int                       buildVersion;
    private String                    description;
    private String                    releaseDate;
    private ArrayList<String>         systemSchemas;
    private int                       parentDialect;
    /**
     * Created up front, so getType works before any import and returns null for unknown ids; a
     * later DBType with an id already present replaces the earlier entry.
     */
    private HashMap<Integer, TypeInfo> types = new HashMap<Integer, TypeInfo>();
    /**
     * Stays null until a DefaultProperties child is imported or setProperties is called;
     * getProperty and setProperty dereference it, so one of those must happen first.
     */
    private LinkedHashMap<String, Object> properties;

    public int getDatabaseId() {
        return databaseId;
    }


    /**
     * Fields whose child element is absent keep their current values; vendor name and the version
     * numbers are not read here and can only be set through their setters.
     */
    public void importXML(Node dbnode) {

        Node curr = dbnode.getFirstChild();

        while (curr != null) {
            String nodeName = curr.getNodeName();
            if (nodeName.equals("Id"))
                databaseId = CommonMethods.getIntName(curr);
            else if (nodeName.equals("Name"))
                    productName = CommonMethods.getName(curr);
            else if (nodeName.equals("ReleaseDate"))
                    releaseDate = CommonMethods.getName(curr);
            else if (nodeName.equals("InheritedDialectId"))
                    parentDialect = CommonMethods.getIntName(curr);
            else if (nodeName.equals("Desc"))
                    description = CommonMethods.getName(curr);
            else if (nodeName.equals("SystemSchemas")) {
                // Schema names are separated by semicolons
                String schemas = CommonMethods.getName(curr);
                // A new list replaces any earlier one. For example, "a;b" yields two entries,
                // while ";;" and an empty string yield an empty list, because StringTokenizer
                // drops empty tokens.
                systemSchemas = new ArrayList<String>(2);
                StringTokenizer tokenizer = new StringTokenizer(schemas, ";");
                while (tokenizer.hasMoreTokens()) {
                    systemSchemas.add(tokenizer.nextToken());
                }
            } else if (nodeName.equals("DefaultProperties")) {
                // Replaces the whole properties map instead of merging into the existing one.
                setProperties(StringFunc.decodeProperties(CommonMethods.getName(curr)));
            } else if (nodeName.equals("DBTypes")) {
                Node n = curr.getFirstChild();
                while (n != null) {
                    // Only DBType children count; text and other nodes between them are passed
                    // over.
                    if (n.getNodeName().equals("DBType")) {
                        TypeInfo ti = new TypeInfo();
                        ti.importXML(n);
                        // The key comes from the TypeInfo after it has parsed its own element, so
                        // importXML must run before getUnityId.
                        types.put(ti.getUnityId(), ti);
                    }
                    n = n.getNextSibling();
                }
            }
            curr = curr.getNextSibling();
        }
    }

    public int getParentDialect() {
        return parentDialect;
    }

    public void setParentDialect(int parentDialect) {
        this.parentDialect = parentDialect;
    }


    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(int buildVersion) {
        this.buildVersion = buildVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public ArrayList<String> getSystemSchemas() {
        return systemSchemas;
    }

    public void setSystemSchemas(ArrayList<String> systemSchemas) {
        this.systemSchemas = systemSchemas;
    }

    /**
     * With no SystemSchemas imported or set, no schema counts as a system schema; otherwise the
     * match is an exact, case-sensitive equals against the stored names.
     */
    public boolean isSystemSchema(String schemaName) {
        if (systemSchemas == null)
            return false;

        else return systemSchemas.contains(schemaName);
    }

    public TypeInfo getType(int unityId) {
        return types.get(unityId);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }


    /**
     * Returns the stored map itself, so changes made by the caller show up in later getProperty
     * calls.
     */
    public LinkedHashMap<String, Object> getProperties() {
        return properties;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void setProperties(LinkedHashMap<String, Object> properties) {
        this.properties = properties;
    }
}
