package imagedownloader.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imagedownloader.Messages;
import imagedownloader.Settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the task as MainFrame starts it, against a local site of two linked pages.
 */
public class ScanAndDownloadTaskTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private HttpServer server;

  private String site;

  private Map<String, byte[]> bodies = new HashMap<String, byte[]>();

  private Map<String, String> types = new HashMap<String, String>();

  @BeforeClass
  public static void loadMessages() {
    Messages.load("en");
  }

  @Before
  public void startSite() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::serve);
    server.start();
    site = "127.0.0.1:" + server.getAddress().getPort();
    page("/index.html", "<img src=\"a.png\"><img src=\"z.png\"><img src=\"/d/c.gif\">"
            + "<a href=\"sub/page2.html\">2</a>");
    page("/sub/page2.html", "<img src=\"./b.jpg\"><img src=\"../e.png\"><a href=\"/index.html\">1</a>");
    image("/a.png", "png");
    image("/z.png", "png");
    image("/d/c.gif", "gif");
    image("/sub/b.jpg", "jpg");
    image("/e.png", "png");
  }

  @After
  public void stopSite() {
    server.stop(0);
  }

  private void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body = bodies.get(path);
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.getResponseHeaders().set("Content-Type", types.get(path));
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    }
    exchange.close();
  }

  private void page(String path, String body) {
    bodies.put(path, ("<html><body>" + body + "</body></html>").getBytes());
    types.put(path, "text/html; charset=UTF-8");
  }

  private void image(String path, String format) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), format, out);
    bodies.put(path, out.toByteArray());
    types.put(path, "image/" + format);
  }

  private Settings settings(String path) {
    Settings settings = Settings.getDefaultSettings();
    settings.setTargetUrl("http://" + site + path);
    settings.setDownloadDirectory(folder.getRoot().getPath());
    return settings;
  }

  /** Starts the task as MainFrame does and returns the text area once the last line is in. */
  private String run(Settings settings, boolean test, String lastLine) throws Exception {
    ScanAndDownloadTask.Args args = new ScanAndDownloadTask.Args();
    args.setSettings(settings);
    args.setTest(test);
    args.setTextArea(new JTextArea());
    ScanAndDownloadTask task = new ScanAndDownloadTask(args);
    task.execute();
    task.get();
    return waitForText(args.getTextArea(), lastLine);
  }

  private String waitForText(JTextArea textArea, String text) throws Exception {
    for (int i = 0; i < 100 && !textArea.getText().contains(text); i++) {
      Thread.sleep(50);
      SwingUtilities.invokeAndWait(() -> { });
    }
    return textArea.getText();
  }

  private String[] downloaded() {
    String[] names = folder.getRoot().list();
    Arrays.sort(names);
    return names;
  }

  @Test
  public void startDownloadsEveryImageThenSkipsThem() throws Exception {
    String text = run(settings("/index.html"), false, "Completed");

    assertEquals(Arrays.asList(site + ".a.png", site + ".d.c.gif", site + ".e.png", site + ".sub.b.jpg",
            site + ".z.png"), Arrays.asList(downloaded()));
    assertTrue(text, text.contains("Status: scanned 'http://" + site + "/index.html'"));
    assertTrue(text, text.contains("Status: scanned 'http://" + site + "/sub/page2.html'"));
    assertTrue(text, text.contains("Status: 5 image links were found."));
    assertTrue(text, text.contains("Status: downloaded 'http://" + site + "/sub/b.jpg' - ("));
    assertTrue(text, text.contains("Completed - Total: 5 - downloaded: 5 - could not download: 0 - canceled: 0 - Time: "));

    text = run(settings("/index.html"), false, "Completed");

    assertTrue(text, text.contains("Status: canceled 'http://" + site + "/a.png' - Cause: already downloaded"));
    assertTrue(text, text.contains("Completed - Total: 5 - downloaded: 0 - could not download: 0 - canceled: 5"));
  }

  @Test
  public void testReportsConnectedOrTheCause() throws Exception {
    String text = run(settings("/index.html"), true, "Status");
    assertEquals("Status: connected\n", text);

    ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
    closed.close();
    site = "127.0.0.1:" + closed.getLocalPort();
    text = run(settings("/index.html"), true, "Status");
    assertTrue(text, text.startsWith("Status: could not connect - Cause: Connection refused"));
    assertEquals(0, downloaded().length);
  }

  @Test
  public void downloadOfAPageFails() throws Exception {
    DownloadTask.Args args = new DownloadTask.Args();
    args.setSettings(settings("/index.html"));
    args.setUrl(new URL("http://" + site + "/index.html"));

    DownloadTask.Result result = new DownloadTask(args).call();

    assertEquals(DownloadTask.Result.Status.FAILURE, result.getStatus());
    assertEquals(0, downloaded().length);
  }

}
