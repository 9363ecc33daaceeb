/*
 * Loads user-facing texts into one static Properties table. messages_en.xml is read first, and
 * then the file for the given language, if the class loader finds it, is read over it, so its keys
 * replace the English ones and keys it lacks keep their English text. get returns null for a key
 * in neither file.
 */
package imagedownloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public final class Messages {
  
  private static Properties properties;
  
  public static String get(String key) {
    return properties.getProperty(key);
  }
  
  public static void load(String language) {
    
    ClassLoader classLoader = Messages.class.getClassLoader();
    String filename = "messages_" + language + ".xml";
    InputStream defaultIn = classLoader.getResourceAsStream("messages_en.xml");
    InputStream specifiedIn = classLoader.getResourceAsStream(filename);
    properties = new Properties();
    
    try {
      properties.loadFromXML(defaultIn);
      // Keep the English messages when there is no file for the language
      if (specifiedIn != null) {
        properties.loadFromXML(specifiedIn);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(defaultIn);
      IOUtils.closeQuietly(specifiedIn);
    }
  }
  
}
