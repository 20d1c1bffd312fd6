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
      // Every string must be a valid URL or loading stops.
      URL[] jarUrls = new URL[urls.length];
      for (int i = 0; i < urls.length; i++) {
        URL jarUrl = new URL(urls[i]);
        jarUrls[i] = jarUrl;
      }
      ucl = new URLClassLoader(jarUrls);
      c = ucl.loadClass(name);
      Object o = c.newInstance();
      newDriver = (Driver)o;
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
