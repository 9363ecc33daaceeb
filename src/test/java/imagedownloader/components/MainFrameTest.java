package imagedownloader.components;

import static org.junit.Assert.assertEquals;

import imagedownloader.Defaults;
import imagedownloader.Messages;

import java.awt.Component;
import java.awt.Container;

import org.junit.Before;
import org.junit.Test;

/**
 * Builds the window as the program does and finds its parts by their names or texts.
 */
public class MainFrameTest {

    private MainFrame mainFrame;

    @Before
    public void buildFrame() {
        Defaults.load();
        Messages.load("en");
        mainFrame = new MainFrame();
    }

    @SuppressWarnings("unchecked")
    private <T extends Component> T find(Container container, Class<T> type, String nameOrText) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (nameOrText.equals(component.getName())
                    || component instanceof javax.swing.AbstractButton && nameOrText.equals(((javax.swing.AbstractButton) component).getText()))) {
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

}
