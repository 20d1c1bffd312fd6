/*
 * Loads a JDBC driver class by name through a new URLClassLoader built from the given URL strings,
 * then instantiates it. On any failure the loader is closed, any close error is attached as
 * suppressed, and the error is rethrown as an SQLException.
 */
package unity.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.SQLException;

public class LoadClass {
  public static Driver load(String name, String[] urls) throws SQLException {
    Class c = null;
    Driver newDriver = null;
    URLClassLoader ucl = null;
    try {
      URL[] jarUrls = new URL[urls.length];
      for (int i = 0; i < urls.length; i++) {
        jarUrls[i] = new URL(urls[i]);
      }
      ucl = new URLClassLoader(jarUrls);
      c = ucl.loadClass(name);
      newDriver = (Driver)c.newInstance();
    }
   catch(Exception e) {
     try {
       if (ucl != null)
         ucl.close();
     } catch (IOException x) {
       e.addSuppressed(x);
     }
     throw new SQLException(e);
   }
   return newDriver;
  }
}
