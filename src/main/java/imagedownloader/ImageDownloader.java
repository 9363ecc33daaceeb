package imagedownloader;

import imagedownloader.components.MainFrame;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Enumeration;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class ImageDownloader {

  public static void main(String[] args) {
    
    // Load the defaults and the messages for the user's OS language.
    Defaults.load();
    // The JVM's user language picks the message file, for example "de" loads messages_de.xml.
    String language = System.getProperty("user.language");
    Messages.load(language);
    
    // Use the system font settings
    System.setProperty("swing.useSystemFontSettings", "true");
    // Disable bold metal look
    System.setProperty("swing.boldMetal", "false");
    // Anti-aliased text
    System.setProperty("swing.aatext", "true");
    // Allow editing in the file chooser
    UIManager.put("FileChooser.readOnly", Boolean.FALSE);

    // Change the default look and feel to Metal (a cross platform look and feel)
    try {
      UIManager.setLookAndFeel(new MetalLookAndFeel());
    } catch (UnsupportedLookAndFeelException e) {
      e.printStackTrace();
    }

    // This has to come after setLookAndFeel, because installing a look and feel replaces the UI
    // defaults and would bring back the original sizes. Every key ending in ".font" gets an 11
    // point copy of its font.
    UIDefaults defaults = UIManager.getDefaults();
    Enumeration<Object> keys = defaults.keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      if (key instanceof String) {
        String sKey = (String) key;
        // Look for font descriptions and change the point size
        if (sKey.endsWith(".font")) {
          Font oldFont = (Font) defaults.get(key);
          Font newFont = oldFont.deriveFont(11f);
          defaults.put(key, newFont);
        }
      }
    }

    // Schedule a job for the event dispatch thread:
    // creating and showing this application's GUI.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        createAndShowGUI();
      }
    });
  }

  /**
   * Create the GUI and show it. For thread safety, this method should be invoked from the
   * event dispatch thread.
   */
  private static void createAndShowGUI() {
    MainFrame mainFrame = new MainFrame();
    mainFrame.setSize(new Dimension(640, 548));
    mainFrame.setLocationRelativeTo(null);
    mainFrame.setVisible(true);
  }
}
