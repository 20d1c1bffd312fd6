package unity.generic.jdbc;

import java.sql.Driver;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Base of the JDBC drivers of the generic sources. A driver sets its version in its static
 * initializer and supplies acceptsURL, connect and getPropertyInfo.
 */
public abstract class DriverImpl implements Driver
{
    /**
     * Static, so shared by this class and all its subclasses; a driver's static initializer sets
     * it.
     */
    protected static int _MAJORVERSION = 1;
    protected static int _MINORVERSION = 0;
    /**
     * Loaded at class initialization; a missing bundle makes the class fail to initialize.
     */
    protected static ResourceBundle resources = ResourceBundle.getBundle("resources/generic/DriverImpl", Locale.getDefault());

    public int getMajorVersion()
    {
        return _MAJORVERSION;
    }

    public int getMinorVersion()
    {
        return _MINORVERSION;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
