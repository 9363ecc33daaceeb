/*
 * Builds a MainFrame after loading defaults and English messages, then drives it through
 * components found by a recursive search on name or button text. The tests check the window title
 * for unnamed and renamed settings, a connection test against a local HTTP server that must write
 * exactly one status line, Reset clearing the authentication box and disabling its fields, and the
 * timeout slider moving one tick per arrow key. Each test gets a fresh frame and disposes of it
 * afterwards.
 */
package imagedownloader.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import imagedownloader.Defaults;
import imagedownloader.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.net.InetSocketAddress;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Builds the window as the program does and finds its parts by their names or texts.
 */
public class MainFrameTest {

    private MainFrame mainFrame;

    @Before
    public void buildFrame() {
        // Loaded before the frame is built, so its labels and title use the English texts the
        // searches and title assertions below compare against.
        Defaults.load();
        Messages.load("en");
        mainFrame = new MainFrame();
    }

    @After
    public void closeFrame() {
        mainFrame.dispose();
    }

    /**
     * Depth-first search returning the first component of the given type whose name, or button
     * text, equals nameOrText; a null nameOrText matches the first component of that type. A
     * matching container is returned before its children are searched, and null comes back when
     * nothing matches.
     */
    @SuppressWarnings("unchecked")
    private <T extends Component> T find(Container container, Class<T> type, String nameOrText) {
        for (Component component : container.getComponents()) {
            // Only buttons, check boxes included, have their text compared; other components match
            // by name alone.
            String text = component instanceof AbstractButton ? ((AbstractButton) component).getText() : null;
            if (type.isInstance(component)
                    && (nameOrText == null || nameOrText.equals(component.getName()) || nameOrText.equals(text))) {
                return (T) component;
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, nameOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void titleNamesTheApplication() {
        assertEquals("Image Downloader  - Untitled -", mainFrame.getTitle());
    }

    @Test
    public void testButtonReportsTheConnection() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress to build the
        // target URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>site</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            find(mainFrame, JTextField.class, "Target URL").setText("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // The first text area found in the frame is taken as the status output.
            JTextArea status = find(mainFrame, JTextArea.class, null);

            // The event thread is held until the short run has ended, before its STARTED event
            // arrives.
            SwingUtilities.invokeAndWait(() -> {
                find(mainFrame, JButton.class, "Test").doClick();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });

            // Polls at most 100 times, 50 ms apart, about five seconds, for the status line to
            // appear.
            for (int i = 0; i < 100 && status.getText().isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals("Status: connected\n", status.getText());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void editingOnlyTheNameMarksTheSettingsChanged() {
        // Only the name field changes, and the title then shows the name followed by (Changed).
        find(mainFrame, JTextField.class, "Settings name").setText("Cats");

        assertEquals("Image Downloader  - Cats (Changed) -", mainFrame.getTitle());
    }

    @Test
    public void resetClearsTheAuthenticationBox() {
        JCheckBox authentication = find(mainFrame, JCheckBox.class, "Enable authentication");
        // Selecting the box enables the username field, so the disabled state checked later comes
        // from Reset.
        authentication.setSelected(true);
        assertTrue(find(mainFrame, JTextField.class, "Username").isEnabled());

        find(mainFrame, JButton.class, "Reset").doClick();

        assertFalse(authentication.isSelected());
        assertFalse(find(mainFrame, JTextField.class, "Username").isEnabled());
        assertFalse(find(mainFrame, JPasswordField.class, "Password").isEnabled());
    }

    @Test
    public void arrowKeysMoveTheTimeoutOneTick() throws Exception {
        // The timeout container is matched by its name; the first slider inside it is the timeout,
        // whose default is 180.
        JSlider timeout = find(find(mainFrame, Container.class, "Timeout (seconds)"), JSlider.class, null);
        assertEquals(180, timeout.getValue());
        // Key events reach only the focus owner of a shown window.
        find(mainFrame, JTabbedPane.class, null).setSelectedIndex(2);
        // The frame must be shown with a size for the slider to take focus; focus is requested
        // again every 50 ms, up to about five seconds.
        mainFrame.setSize(640, 548);
        mainFrame.setVisible(true);
        for (int i = 0; i < 100 && !timeout.isFocusOwner(); i++) {
            timeout.requestFocusInWindow();
            Thread.sleep(50);
        }

        press(timeout, KeyEvent.VK_RIGHT);
        // One tick is 30 here: 180 becomes 210 on the right arrow and 150 on the left.
        assertEquals(210, timeout.getValue());

        // Restored so the left arrow is measured from the same starting value.
        timeout.setValue(180);
        press(timeout, KeyEvent.VK_LEFT);
        assertEquals(150, timeout.getValue());
    }

    /**
     * invokeAndWait returns only after the slider has handled the event on the event thread, so
     * the value can be asserted right after the call.
     */
    private void press(JSlider slider, int keyCode) throws Exception {
        SwingUtilities.invokeAndWait(() -> slider.dispatchEvent(new KeyEvent(slider, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

}
