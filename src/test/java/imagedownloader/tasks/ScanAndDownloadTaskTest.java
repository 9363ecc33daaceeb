/*
 * Drives ScanAndDownloadTask and DownloadTask against an in-process HTTP server that serves pages
 * and small generated images from two maps keyed by path, answering 404 for any other path. The
 * default site has index.html linking to sub/page2.html and back, with five distinct images
 * between them in png, gif and jpg, reached through relative, dot-relative, parent-relative and
 * root-relative links. Each test points Settings at the site and a temporary download folder, runs
 * the task, waits for a known last line in the text area the task writes to, and checks that text
 * and the file names in the folder. Further tests add pages, a protected context, slow paths and a
 * closed port.
 */
package imagedownloader.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import imagedownloader.Messages;
import imagedownloader.Settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.BasicAuthenticator;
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

  /**
   * Response bodies by request path; serve reads the map on each request, so pages and images a
   * test adds are served from then on.
   */
  private Map<String, byte[]> bodies = new HashMap<String, byte[]>();

  /**
   * Content-Type for each path in bodies; page and image always fill both maps together.
   */
  private Map<String, String> types = new HashMap<String, String>();

  /**
   * Opened by the first request under /slow/, so the cancel test knows a download is under way
   * before it cancels.
   */
  private CountDownLatch slowImageRequested = new CountDownLatch(1);

  @BeforeClass
  public static void loadMessages() {
    Messages.load("en");
  }

  @Before
  public void startSite() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached thread pool serves requests in parallel, so slow responses do not hold up other
    // requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::serve);
    server.start();
    // Host and port without a scheme; tests reassign it to aim the target URL at a closed port or
    // another host name.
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
    // The latch is counted down before the 500 ms sleep, so the request is known to be in progress
    // while its response is still pending.
    if (path.startsWith("/slow/")) {
      slowImageRequested.countDown();
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    }
    byte[] body = bodies.get(path);
    if (body == null) {
      // A length of -1 sends the 404 with no body.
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
    // A 4 by 4 RGB image with no alpha channel, encoded in the requested format.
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
    // Fills the same Args fields MainFrame fills: settings, the test flag and the text area for
    // status lines.
    ScanAndDownloadTask.Args args = new ScanAndDownloadTask.Args();
    args.setSettings(settings);
    args.setTest(test);
    args.setTextArea(new JTextArea());
    ScanAndDownloadTask task = new ScanAndDownloadTask(args);
    task.execute();
    // get rethrows any failure of the background work; the text is still waited for below, since
    // lines may reach the text area afterwards.
    task.get();
    return waitForText(args.getTextArea(), lastLine);
  }

  private String waitForText(JTextArea textArea, String text) throws Exception {
    // At most 100 rounds of 50 ms, each ending with an empty invokeAndWait that lets queued
    // event-thread work run before the text is read again. The text is returned even if the line
    // never appears, so failing assertions show what was written.
    for (int i = 0; i < 100 && !textArea.getText().contains(text); i++) {
      Thread.sleep(50);
      SwingUtilities.invokeAndWait(() -> { });
    }
    return textArea.getText();
  }

  private String[] downloaded() {
    // Sorted so lists of file names compare in a fixed order.
    String[] names = folder.getRoot().list();
    Arrays.sort(names);
    return names;
  }

  @Test
  public void startDownloadsEveryImageThenSkipsThem() throws Exception {
    String text = run(settings("/index.html"), false, "Completed");

    // Each saved name is the host and port followed by the URL path with every slash turned into a
    // dot, so /sub/b.jpg becomes site + ".sub.b.jpg". Five files come from the five distinct image
    // links across both pages.
    assertEquals(Arrays.asList(site + ".a.png", site + ".d.c.gif", site + ".e.png", site + ".sub.b.jpg",
            site + ".z.png"), Arrays.asList(downloaded()));
    assertTrue(text, text.contains("Status: scanned 'http://" + site + "/index.html'"));
    assertTrue(text, text.contains("Status: scanned 'http://" + site + "/sub/page2.html'"));
    assertTrue(text, text.contains("Status: 5 image links were found."));
    assertTrue(text, text.contains("Status: downloaded 'http://" + site + "/sub/b.jpg' - ("));
    assertTrue(text, text.contains("Completed - Total: 5 - downloaded: 5 - could not download: 0 - canceled: 0 - Time: "));

    // A second run into the same folder finds every file present, so all five are canceled as
    // already downloaded and none is fetched again.
    text = run(settings("/index.html"), false, "Completed");

    assertTrue(text, text.contains("Status: canceled 'http://" + site + "/a.png' - Cause: already downloaded"));
    assertTrue(text, text.contains("Completed - Total: 5 - downloaded: 0 - could not download: 0 - canceled: 5"));
  }

  @Test
  public void testReportsConnectedOrTheCause() throws Exception {
    // A test builds no link URLs, so the link of an unknown protocol is never looked at.
    page("/links.html", "<a href=\"irc://chat.example.org/room\">chat</a><img src=\"a.png\">");
    // A connection test writes just the single status line, with nothing scanned or downloaded.
    String text = run(settings("/links.html"), true, "Status");
    assertEquals("Status: connected\n", text);

    // Binding and then closing a socket leaves a port on the same address with nothing listening,
    // so connecting to it is refused.
    ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
    closed.close();
    site = "127.0.0.1:" + closed.getLocalPort();
    text = run(settings("/index.html"), true, "Status");
    assertTrue(text, text.startsWith("Status: could not connect - Cause: Connection refused"));
    assertEquals(0, downloaded().length);
  }

  @Test
  public void linksOfUnknownProtocolsAreSkippedAndProtocolRelativeOnesKeepTheirHost() throws Exception {
    // The same server under the name localhost, so only the host name differs from site.
    String other = "localhost:" + server.getAddress().getPort();
    page("/odd.html", "<a href=\"irc://chat.example.org/room\">chat</a><img src=\"a.png\">"
            + "<img src=\"//" + other + "/e.png\">");
    String text = run(settings("/odd.html"), false, "Completed");
    assertTrue(text, text.contains("Status: scanned 'http://" + site + "/odd.html'"));
    // The protocol-relative image keeps its own host, so its file name starts with localhost.
    assertEquals(Arrays.asList(site + ".a.png", other + ".e.png"), Arrays.asList(downloaded()));
  }

  @Test
  public void downloadHostFilterComparesHostNames() throws Exception {
    String other = "localhost:" + server.getAddress().getPort();
    page("/hosts.html", "<img src=\"a.png\"><img src=\"http://" + other + "/e.png\">");
    Settings settings = settings("/hosts.html");
    settings.setDownloadHostFilter(Settings.HostFilter.SAME_NAME);
    run(settings, false, "Completed");
    assertEquals(Arrays.asList(site + ".a.png"), Arrays.asList(downloaded()));

    settings.setDownloadHostFilter(Settings.HostFilter.ANY);
    // The folder is reused, so a.png is skipped as already downloaded and only e.png is added.
    run(settings, false, "Completed");
    assertEquals(Arrays.asList(site + ".a.png", other + ".e.png"), Arrays.asList(downloaded()));
  }

  @Test
  public void proxyReachesASiteThatNothingElseAnswers() throws Exception {
    // The site server also answers requests with absolute URLs, as a proxy does.
    ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
    closed.close();
    // The site server's port becomes the proxy port, while the target URL names a closed port
    // under localhost that only the proxy can answer for.
    String proxyPort = site.substring(site.indexOf(':') + 1);
    site = "localhost:" + closed.getLocalPort();
    Settings settings = settings("/index.html");
    settings.setConnectionType(Proxy.Type.HTTP);
    settings.setProxyHost("127.0.0.1");
    settings.setProxyPort(proxyPort);

    String text = run(settings, false, "Completed");
    assertTrue(text, text.contains("Completed - Total: 5 - downloaded: 5"));
    assertEquals(5, downloaded().length);

    // A connection test through the same proxy reports connected.
    assertEquals("Status: connected\n", run(settings, true, "Status"));
  }

  @Test
  public void authenticationOpensAProtectedSiteOnly() throws Exception {
    String other = "localhost:" + server.getAddress().getPort();
    // p.png is on the page's host name; q.png sits behind the same authenticator but under
    // localhost, and only p.png is expected in the folder.
    page("/private/index.html", "<img src=\"p.png\"><img src=\"http://" + other + "/private/q.png\">");
    image("/private/p.png", "png");
    image("/private/q.png", "png");
    // The more specific /private/ context takes those paths over from the open / context and
    // accepts only the Basic credentials user and secret.
    server.createContext("/private/", this::serve).setAuthenticator(new BasicAuthenticator("site") {
      @Override
      public boolean checkCredentials(String username, String password) {
        return "user".equals(username) && "secret".equals(password);
      }

      @Override
      public Result authenticate(HttpExchange exchange) {
        Result result = super.authenticate(exchange);
        // Retry is the result when credentials are missing or wrong, which is the 401 response.
        if (result instanceof Retry) {
          // as common web servers send with their 401 page
          exchange.getResponseHeaders().set("Content-Type", "text/html");
        }
        return result;
      }
    });
    Settings settings = settings("/private/index.html");
    settings.setAuthenticationEnabled(true);
    settings.setAuthenticationUsername("user");
    settings.setAuthenticationPassword("secret");

    run(settings, false, "Completed");

    assertEquals(Arrays.asList(site + ".private.p.png"), Arrays.asList(downloaded()));
  }

  @Test
  public void filtersDropPagesImagesAndFormats() throws Exception {
    Settings settings = settings("/index.html");
    // Excluding page2 keeps the second page from being scanned, dropping b.jpg and e.png and every
    // mention of page2 in the text. The image URL filter drops z.png and the format set drops
    // c.gif, leaving only a.png.
    settings.setPageUrlScanFilterAction(Settings.FilterAction.DOES_NOT_CONTAIN);
    settings.setPageUrlScanFilter("page2");
    settings.setImageUrlScanFilterAction(Settings.FilterAction.DOES_NOT_END_WITH);
    settings.setImageUrlScanFilter("/z.png");
    settings.setImageFormats(new TreeSet<String>(Arrays.asList("jpg", "png")));

    String text = run(settings, false, "Completed");

    assertEquals(Arrays.asList(site + ".a.png"), Arrays.asList(downloaded()));
    assertFalse(text, text.contains("page2"));
  }

  @Test
  public void cancelLeavesQueuedDownloadsUnstarted() throws Exception {
    StringBuilder images = new StringBuilder();
    for (int i = 1; i <= 5; i++) {
      images.append("<img src=\"slow/").append(i).append(".png\">");
      image("/slow/" + i + ".png", "png");
    }
    page("/many.html", images.toString());
    Settings settings = settings("/many.html");
    // With one download at a time, the other four slow images wait in the queue while the first is
    // served.
    settings.setMaxDownloads(1);
    ScanAndDownloadTask.Args args = new ScanAndDownloadTask.Args();
    args.setSettings(settings);
    args.setTextArea(new JTextArea());
    ScanAndDownloadTask task = new ScanAndDownloadTask(args);
    task.execute();
    assertTrue(slowImageRequested.await(10, TimeUnit.SECONDS));

    // false does not interrupt the worker thread.
    task.cancel(false);

    String text = waitForText(args.getTextArea(), "Cancelled");
    // Waits as long as five slow responses would take, so any queued download that did start has
    // finished before the files are counted.
    Thread.sleep(5 * 500);
    assertTrue(text, text.contains("Status: Cancelled"));
    assertTrue(downloaded().length < 5);
  }

  @Test
  public void downloadOfAPageOrOfAnImageThatCannotBeWrittenFails() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An image with alpha, served under a .jpg name with an image/png type.
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", out);
    bodies.put("/alpha.jpg", out.toByteArray());
    types.put("/alpha.jpg", "image/png");
    DownloadTask.Args args = new DownloadTask.Args();
    args.setSettings(settings("/index.html"));

    // Both the HTML page and the alpha image under a jpg name must give FAILURE and leave no file
    // behind.
    for (String path : new String[] { "/index.html", "/alpha.jpg" }) {
      args.setUrl(new URL("http://" + site + path));
      // call runs the download directly on this thread, without the scanning task.
      DownloadTask.Result result = new DownloadTask(args).call();
      assertEquals(path, DownloadTask.Result.Status.FAILURE, result.getStatus());
    }
    assertEquals(0, downloaded().length);
  }

}
