/*
 * Keeps application defaults in one static Properties table that load fills from the defaults.xml
 * class-path resource and that save writes back over that same resource, including values changed
 * through set. load must run first, because get, set and save all use the table that load creates.
 */
package imagedownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public final class Defaults {
  
  private static Properties properties;
  
  public static void set(String key, String value) {
    properties.setProperty(key, value);
  }
  
  public static String get(String key) {
    return properties.getProperty(key);
  }
  
  public static void load() {
    ClassLoader classLoader = Messages.class.getClassLoader();
    InputStream in = classLoader.getResourceAsStream("defaults.xml");
    properties = new Properties();
    try {
      properties.loadFromXML(in);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(in);
    }
  }
  
  public static void save() {
    ClassLoader classLoader = Messages.class.getClassLoader();
    URL url = classLoader.getResource("defaults.xml");
    OutputStream os = null;
    try {
      // The resource URL is turned into a file path, so saving works only when defaults.xml is a
      // plain file on disk.
      os = new FileOutputStream(new File(url.toURI()));
      properties.storeToXML(os, "");
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(os);
    }
    
  }
  
}
