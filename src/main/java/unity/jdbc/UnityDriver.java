package unity.jdbc;

import java.net.URL;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * JDBC driver that runs SQL over the databases listed in a sources file.
 * <p>
 * URL: <code>jdbc:unity://&lt;location of the sources file&gt;[?key=value&amp;...]</code>. The
 * parameters are copied into the connection properties (e.g. <code>pushdownjoin</code>);
 * <code>debug=true</code> turns on debug output. <code>jdbc:unity://virtual</code> gives a
 * connection with an empty global schema that the caller fills.
 */
public class UnityDriver implements java.sql.Driver
{
    private static final String URL_PREFIX = "jdbc:unity://";
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 0;

    /** Prints debug output when true. Set by the URL parameter debug (also of other drivers). */
    public static boolean DEBUG = false;

    /** Messages of the driver and the engine. */
    public static ResourceBundle i18n = ResourceBundle.getBundle("resources/unity/UnityDriver");

    /** Loads the function classes and the drivers of the member databases. */
    public static ClassLoader classLoader = UnityDriver.class.getClassLoader();

    /**
     * Registering in the static block means loading the class, e.g. with Class.forName, is enough
     * for DriverManager to find the driver.
     */
    static
    {
        try
        {
            DriverManager.registerDriver(new UnityDriver());
        }
        catch (SQLException e)
        {
            // A failed registration is rethrown unchecked, so the class fails to initialise
            // instead of loading without being registered.
            throw new RuntimeException(i18n.getString("UnityDriver.RegisterError") + e);
        }
    }

    /** Prints the message when debugging is on. */
    public static void debug(String msg)
    {
        if (DEBUG)
            System.out.println(msg);
    }

    public static String getVersion()
    {
        return MAJOR_VERSION + "." + MINOR_VERSION;
    }

    /**
     * Returns the local file path of a sources location: a file URL becomes its path, anything
     * else (a path already, or a location that is no file) is returned as it is.
     */
    public static String getURLFilePath(String url)
    {
        try
        {
            // A file URL becomes its path, e.g. "file:/data/sources.xml" gives
            // "/data/sources.xml". A plain path has no protocol, so new URL throws and the input
            // is returned unchanged.
            return Paths.get(new URL(url).toURI()).toString();
        }
        catch (Exception e)
        {
            return url;
        }
    }

    public boolean acceptsURL(String url) throws SQLException
    {
        // The prefix is compared case-insensitively. A null URL gives false instead of an
        // exception.
        return url != null && url.toLowerCase().startsWith(URL_PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        // Returning null for a foreign URL lets DriverManager try its other drivers.
        if (!acceptsURL(url))
            return null;

        // The caller's properties are copied, so URL parameters never change the caller's object.
        // Parameters given in the URL override keys of the same name in info.
        Properties props = new Properties();
        if (info != null)
            props.putAll(info);

        String location = url.substring(URL_PREFIX.length());
        int paramI = location.indexOf('?');
        if (paramI >= 0)
        {
            // The parameters are separated by & or ;
            StringTokenizer tok = new StringTokenizer(location.substring(paramI + 1), "=&;");
            // Tokens are taken in pairs, key then value. A final key without a value is dropped.
            while (tok.hasMoreTokens())
            {
                String key = tok.nextToken();
                if (tok.hasMoreTokens())
                {
                    String value = tok.nextToken();
                    props.put(key, value);
                    // DEBUG is static, so this turns debug output on for every connection of the
                    // driver. Nothing here turns it off again.
                    if (key.equals("debug") && (value.equals("1") || value.equalsIgnoreCase("true")))
                        DEBUG = true;
                }
            }
            location = location.substring(0, paramI);
        }
        return new UnityConnection(location, props);
    }

    public int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    public int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
