package pig.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

import unity.generic.jdbc.DriverImpl;
import unity.jdbc.UnityDriver;

/**
 * JDBC driver for PigDB.
 *
 */
public class PigDriver extends DriverImpl {

    //Needs to be a static field to allow the class to register itself
    static {
        // The version fields are set before registration, and a failed registration becomes a
        // RuntimeException, so loading the class fails rather than leaving an unregistered driver.
        try {
            _MAJORVERSION = 0;
            _MINORVERSION = 1;
            //Register the driver with the driver manager
            DriverManager.registerDriver(new PigDriver());
        } catch (SQLException e) {
            throw new RuntimeException(resources.getString("registerError") + e);
        }
    }

    public PigDriver() {
        super();
    }

    public boolean acceptsURL(String url) throws SQLException {
        if (url.toLowerCase().indexOf("jdbc:pig://") < 0) {
            return false;
        } else {
            return true;
        }
    }

    public Connection connect(String url, Properties info)
            throws SQLException {
        // Returning null for a URL this driver does not handle lets DriverManager try its other
        // registered drivers.
        if (!acceptsURL(url)) {
            return null;
        }

        //Get the properties about the connection
        Properties tempInfo = info;
        // When info is given, tempInfo is that same object, so the URL parameters and defaults
        // written below are put into the caller's Properties.
        if (info == null) {
            tempInfo = new Properties();
        }

        //Database name, overwritten if given in the URL.
        String dbName = "admin";
        //The host value can be overwritten through the URL
        String hostName = null;
        //Position of the URL parameters
        int paramI = -1;
        //Position of the database name
        int dbNameI = -1;

        //Extract the string
        int off = url.toLowerCase().indexOf("jdbc:pig://");
        String urlRest = url.substring(off + "jdbc:pig://".length());
        hostName = urlRest;
        paramI = urlRest.indexOf("?");
        // A '/' in the parameters does not start a database name.
        dbNameI = (paramI > 0 ? urlRest.substring(0, paramI) : urlRest).indexOf("/");
        // With "host:1234/sales?debug=1", paramI is 15 and dbNameI is 9, so dbName is "sales" and
        // hostName is "host:1234". A '/' or '?' at index 0 is ignored because both checks need a
        // position above zero.
        if (dbNameI > 0) {
            if (paramI > 0) {
                dbName = urlRest.substring(dbNameI + 1, paramI);
            } else {
                dbName = urlRest.substring(dbNameI + 1);
            }
            hostName = urlRest.substring(0, dbNameI);
        }

        if (paramI > 0) {
            String param = urlRest.substring(paramI + 1);

            //The parameters are separated by & or ;
            StringTokenizer tok = new StringTokenizer(param, "&;");
            while (tok.hasMoreTokens()) {
                String key = tok.nextToken();
                // A key with no '=' is dropped. A value may be empty.
                int eq = key.indexOf('=');
                if (eq >= 0) {
                    String value = key.substring(eq + 1);
                    key = key.substring(0, eq);
                    //If the property is already defined, it will be overwritten.
                    tempInfo.put(key, value);
                    // Only "1" or any case of "true" turns debugging on, and it is a static flag,
                    // so it stays on for every later connection.
                    if (key.equals("debug")
                            && (value.equals("1")
                            || value.equalsIgnoreCase("true"))) {
                        UnityDriver.DEBUG = true;
                    }
                }
            }
            // With no database name, hostName still holds everything up to the end, so it is cut
            // at the '?': "host?debug=1" becomes "host".
            if (dbNameI < 0) {
                hostName = urlRest.substring(0, paramI);
            }
        }

        //Tries to extract the port number
        int port = 27017;//Default port
        // hostName keeps any ":port" part, and that full text is also used in the default schema
        // location below.
        String hostName2 = hostName;
        int portI = hostName2.indexOf(':');
        if (portI > 0) {
            try {
                // The port is the text after the first colon. For "host:abc" parsing fails, the
                // exception is ignored, and the port stays 27017.
                port = Integer.parseInt(hostName2.substring(portI + 1));
            } catch (Exception e) {
            }
        }

        //Set the default validation properties and schema location
        if (!tempInfo.containsKey("rebuildschema")) {
            tempInfo.put("rebuildschema", "false");
        }

        if (!tempInfo.containsKey("validation")) {
            tempInfo.put("validation", "flex");
        }

        if (tempInfo.getProperty("schema") == null) {
            // For host "host:1234" and database "sales" this gives
            // "mongo:host:1234/sales/_schema".
            tempInfo.put("schema", "mongo:" + hostName + "/" + dbName + "/_schema");
        }

        return new PigConnection(hostName, hostName2, port, dbName, tempInfo);
    }

    public DriverPropertyInfo[] getPropertyInfo(String paramString, Properties paramProperties)
            throws SQLException {
        String[] defaultKeys = {"debug", "user", "password",
            "cursor", "encoding", "dbname",
            "validation", "schema",
            "rebuildschema"};

        String[] defaultValues = {"false", "", "", "client", "utf-8",
            "admin", "flex", "", "false"};

        String[][] choices = {{"true", "false"},
            new String[]{},
            new String[]{},
            new String[]{"client", "server"},
            new String[]{"utf-8"},
            new String[]{},
            new String[]{"strict", "flex", "none"},
            new String[]{},
            new String[]{"true", "false"}};
        String[] description = {"The debug property will cause the driver to print out"
            + " debug information to the console during its operation.",
            "User name for connection.",
            "Password for connection.",
            "For scrollable ResultSets, should the cursor be on the client or server.",
            "Character encoding used.",
            "Database name to use.",
            "Schema validation performed.  Strict validation ensures all identifiers are in schema."
            + "  Flex validation will perform best effort validation against a schema (if present) but"
            + " attempt to execute query in all cases.  None will never generate or use any schema information.",
            "Location of schema.  Either a file URI or location in PigDB.",
            "If true, rebuilds schema for connection.  If false, uses existing cached schema if available.  Uses location provided in schema property."};
        boolean[] required = {false, true, false, false, false, false, false, false, false};

        // Entry i of defaultKeys, defaultValues, choices, description and required all describe
        // the same property, so the arrays must stay the same length and in the same order.
        DriverPropertyInfo[] props = new DriverPropertyInfo[defaultKeys.length];
        for (int i = 0; i < defaultKeys.length; i++) {
            props[i] = new DriverPropertyInfo(defaultKeys[i], defaultValues[i]);
            //Get the current value if available
            if (paramProperties != null && paramProperties.containsKey(defaultKeys[i])) {
                // A value the caller supplies replaces the listed default, but the description,
                // choices and required flag always come from the arrays.
                props[i].value = paramProperties.getProperty(defaultKeys[i]);
            }
            props[i].description = description[i];
            props[i].choices = choices[i];
            props[i].required = required[i];
        }
        return props;
    }
}
