package unity.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;

public class LoadClass {
  public static Driver load(String name, String[] urls) {
    Class c = null;
    Driver newDriver = null;
    try {
      // Every string must be a valid URL or loading stops.
      URL[] jarUrls = new URL[urls.length];
      for (int i = 0; i < urls.length; i++) {
        URL jarUrl = new URL(urls[i]);
        jarUrls[i] = jarUrl;
      }
      URLClassLoader ucl = new URLClassLoader(jarUrls);
      c = ucl.loadClass(name);
      Object o = c.newInstance();
      newDriver = (Driver)o;
    }
   catch(Exception e) {
   }
   return newDriver;
  }
}
