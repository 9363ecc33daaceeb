package imagedownloader.components;

import javax.swing.JTextField;

/**
 * The download directory field of the main window. MainFrame observes its document for changes.
 */
public class ObservingTextField extends JTextField {
}
