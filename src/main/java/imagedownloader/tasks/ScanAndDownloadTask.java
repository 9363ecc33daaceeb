/*
 * Crawls from a target URL in the background of a Swing window, collects image URLs and then
 * downloads the images in parallel, publishing progress lines that process appends to a text area.
 * In test mode it only runs one scan of the target and reports whether it connected. Pages are
 * scanned one at a time through a single-thread executor, with found links pushed on a stack and
 * filtered as they are popped. Downloads go to a fixed pool, and their results are read in
 * submission order. Cancellation is checked between pages and between download results.
 */
package imagedownloader.tasks;

import imagedownloader.Messages;
import imagedownloader.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;

public class ScanAndDownloadTask extends SwingWorker<Set<URL>, String> {

  /**
   * Holds image URLs from successful scans and from links whose content type names an image. As a
   * set, it downloads each URL at most once. URL equality and hashing may resolve host names, so
   * adding to these sets can do network lookups.
   */
  private Set<URL> foundImages;

  /**
   * Holds pages already handed to ScanTask, successful or not. Only such HTML pages are added, so
   * a non-HTML or unreachable URL is checked again each time it is popped.
   */
  private Set<URL> scannedPages;

  /**
   * A stack makes the crawl depth first: the links found last on a page are scanned first.
   */
  private Stack<URL> pagesToScan = new Stack<URL>();

  private ExecutorService downloadExecutor;

  private ExecutorService scanExecutor;

  public static class Args {

    private Settings settings;

    /**
     * When true, doInBackground only checks that the target URL can be scanned.
     */
    private boolean test;

    private JTextArea textArea;

    public boolean isTest() {
      return test;
    }

    public void setTest(boolean test) {
      this.test = test;
    }

    public JTextArea getTextArea() {
      return textArea;
    }

    public void setTextArea(JTextArea textArea) {
      this.textArea = textArea;
    }

    public Settings getSettings() {
      return settings;
    }

    public void setSettings(Settings settings) {
      this.settings = settings;
    }
  }

  private Args args;

  public ScanAndDownloadTask(Args args) {
    super();
    this.foundImages = new HashSet<URL>();
    this.scannedPages = new HashSet<URL>();
    this.args = args;
  }

  /**
   * Returns null in test mode and when the target URL is malformed. Otherwise it returns the set
   * of all image URLs found.
   */
  @Override
  protected Set<URL> doInBackground() throws Exception {
    boolean test = args.isTest();
    if (test) {
      testConnections();
      return null;
    } else {
      return scanAndDownload();
    }
  }

  /**
   * Unlike in scanAndDownload, a malformed target URL is not caught here and ends the worker with
   * that exception.
   */
  private void testConnections() throws Exception {
    this.scanExecutor = Executors.newSingleThreadExecutor();

    Settings settings = args.getSettings();
    URL rootUrl = new URL(settings.getTargetUrl());
    JTextArea textArea = args.getTextArea();
    Document textAreaDocument = textArea.getDocument();
    textAreaDocument.remove(0, textAreaDocument.getLength());

    // Create and submit a scan task
    ScanTask.Args scanArgs = new ScanTask.Args();
    scanArgs.setUrl(rootUrl);
    scanArgs.setSettings(settings);
    scanArgs.setTest(true);
    Future<ScanTask.Result> future = this.scanExecutor.submit(new ScanTask(scanArgs));
    ScanTask.Result result = future.get();
    ScanTask.Result.Status status = result.getStatus();
    if (status.equals(ScanTask.Result.Status.SUCCESS)) {
      super.publish(String.format("%s: %s", Messages.get("Status"),
              Messages.get("SuccessfullyConnected")));
    } else {
      super.publish(String.format("%s: %s - %s: %s", Messages.get("Status"),
              Messages.get("CouldNotConnect"), Messages.get("Cause"), result.getStatusReason()));
    }

    this.scanExecutor.shutdown();
  }

  private Set<URL> scanAndDownload() throws BadLocationException, InterruptedException,
          ExecutionException {
    StopWatch stopWatch = new StopWatch();
    stopWatch.start();

    this.scanExecutor = Executors.newSingleThreadExecutor();

    Settings settings = args.getSettings();
    URL rootUrl = null;
    try {
      rootUrl = new URL(settings.getTargetUrl());
    } catch (MalformedURLException e) {
      super.publish(String.format("%s: %s '%s' - %s: %s", Messages.get("Status"),
              Messages.get("CouldNotScan"), settings.getTargetUrl(), Messages.get("Cause"),
              e.getLocalizedMessage()));
      // Returns before the text area is cleared, so this message is appended after any earlier
      // text.
      return null;
    }
    // reset the message text area
    Document textAreaDocument = args.getTextArea().getDocument();
    textAreaDocument.remove(0, textAreaDocument.getLength());

    boolean firstScan = true;
    this.pagesToScan.add(rootUrl);
    while (!super.isCancelled() && !pagesToScan.isEmpty()) {
      URL url = pagesToScan.pop();

      // The root URL is always visited; every later URL must pass the checks below.
      if (firstScan) {
        firstScan = false;
      } else { // otherwise check that this URL is valid and allowed to scan.
        // Checks run cheapest first: the set lookup, then the host filter, which resolves both
        // hosts for SAME_ADDRESS, and then the URL filter.
        if (this.scannedPages.contains(url)) {
          continue;
        } else if (!isAllowedHost(rootUrl, url, settings.getScanHostFilter())) {
          continue;
        } else if (!matchesFilter(url, args.getSettings().getPageUrlScanFilterAction(), args
                .getSettings().getPageUrlScanFilter())) {
          continue;
        }
      }

      // Connect to the URL to determine its content type
      String contentType = null;
      // The connection is opened only to read the content type header; ScanTask fetches the page
      // itself later.
      try {
        URLConnection connection = url.openConnection(settings.getProxy());
        connection.setReadTimeout(settings.getTimeoutPerConnection());
        contentType = connection.getContentType();
        if (connection instanceof HttpURLConnection) {
          ((HttpURLConnection) connection).disconnect();
        }
      } catch (IOException e) {
        continue;
      }

      // contains also matches types with parameters, such as 'text/html; charset=UTF-8'.
      if (contentType != null && contentType.contains("text/html")) {
        ScanTask.Args scanArgs = new ScanTask.Args();
        scanArgs.setUrl(url);
        scanArgs.setSettings(settings);
        Future<ScanTask.Result> future = this.scanExecutor.submit(new ScanTask(scanArgs));
        // Waits for each scan before the next pop, so pages are scanned strictly one after
        // another.
        ScanTask.Result result = future.get();
        // The page is marked even on failure, so a page that failed once is not retried when found
        // again.
        this.scannedPages.add(url);
        ScanTask.Result.Status status = result.getStatus();
        if (status.equals(ScanTask.Result.Status.SUCCESS)) {
          // Duplicates and already scanned pages may be pushed here; they are dropped when popped.
          for (URL foundPage : result.getPageUrls()) {
            pagesToScan.push(foundPage);
          }
          Set<URL> imageUrls = result.getImageUrls();
          foundImages.addAll(imageUrls);
          if (url.toExternalForm().contains("googleearth")) {
            System.out.println("");
          }
          super.publish(String.format("%s: %s '%s'", Messages.get("Status"),
                  Messages.get("SuccessfullyScanned"), url.toExternalForm()));
        } else {
          super.publish(String.format("%s: %s '%s' - %s: %s", Messages.get("Status"),
                  Messages.get("CouldNotScan"), url.toExternalForm(), Messages.get("Cause"),
                  result.getStatusReason()));
        }
      } else if (contentType != null && contentType.contains("image")) {
        this.foundImages.add(url);
      }
    }
    this.scanExecutor.shutdown();
    // The Time in the final summary is this split, so it covers the scan phase only.
    stopWatch.split();

    // Up to getMaxDownloads images download at once. A value below one makes newFixedThreadPool
    // throw IllegalArgumentException.
    this.downloadExecutor = Executors.newFixedThreadPool(settings.getMaxDownloads());
    List<Future<DownloadTask.Result>> downloadFutures = new ArrayList<Future<DownloadTask.Result>>();
    // HashSet order is unspecified, so downloads are submitted in no particular order.
    for (URL foundImage : this.foundImages) {
      // check if the task has been cancelled
      if (super.isCancelled()) {
        break;
      }
      // A found image is downloaded only if its extension is an allowed format, its host passes
      // the download host filter and its URL passes the image URL filter.
      if (!isAllowedFormat(foundImage)
              || !isAllowedHost(rootUrl, foundImage, settings.getDownloadHostFilter())
              || !matchesFilter(foundImage, args.getSettings().getImageUrlScanFilterAction(), args
                      .getSettings().getImageUrlScanFilter())) {
        continue;
      }
      DownloadTask.Args downloadArgs = new DownloadTask.Args();
      downloadArgs.setSettings(settings);
      downloadArgs.setUrl(foundImage);
      downloadFutures.add(this.downloadExecutor.submit(new DownloadTask(downloadArgs)));
    }

    // This counts the downloads submitted after filtering, not every image found.
    super.publish(String.format("%s: %d %s.", Messages.get("Status"),
            downloadFutures.size(), Messages.get("ImageLinksWereFound")));
    int total = downloadFutures.size();
    int finished = 0;
    int failures = 0;
    int canceled = 0;
    int successes = 0;
    // Results are read in submission order. get blocks on each one, so a slow early download holds
    // back the reports of later ones even if those have finished.
    for (Future<DownloadTask.Result> downloadFuture : downloadFutures) {
      // check if the task has been cancelled
      if (super.isCancelled()) {
        break;
      }
      DownloadTask.Result downloadResult = downloadFuture.get();
      DownloadTask.Result.Status downloadStatus = downloadResult.getStatus();
      if (downloadStatus.equals(DownloadTask.Result.Status.SUCCESS)) {
        // ++finished numbers the reports, so the third result of ten reads '(3 / 10)'.
        super.publish(String.format("%s: %s '%s' - (%d / %d)", Messages.get("Status"),
                Messages.get("SuccessfullyDownloaded"), downloadResult.getDownloadedUrl()
                        .toExternalForm(), ++finished, total));
        successes++;
      } else if (downloadStatus.equals(DownloadTask.Result.Status.FAILURE)) {
        super.publish(String.format("%s: %s '%s' - %s: %s - (%d / %d)",
                Messages.get("Status"), Messages.get("CouldNotDownload"), downloadResult
                        .getDownloadedUrl().toExternalForm(), Messages.get("Cause"), downloadResult
                        .getStatusReason(), ++finished, total));
        failures++;
      } else if (downloadStatus.equals(DownloadTask.Result.Status.CANCEL)) {
        super.publish(String.format("%s: %s '%s' - %s: %s - (%d / %d)",
                Messages.get("Status"), Messages.get("CanceledDownload"), downloadResult
                        .getDownloadedUrl().toExternalForm(), Messages.get("Cause"), downloadResult
                        .getStatusReason(), ++finished, total));
        canceled++;
      }
    }
    // shutdownNow drops the downloads still queued when the run was cancelled.
    this.downloadExecutor.shutdownNow();
    stopWatch.stop();
    String statusText = null;
    // After a cancel, finished in the summary can be below the number of downloads submitted.
    if (super.isCancelled()) {
      statusText = Messages.get("Cancelled");
    } else {
      statusText = Messages.get("Completed");
    }
    super.publish(String.format("%s: %s - %s: %d - %s: %d - %s: %d - %s: %d - %s: %s", Messages.get("Status"),
                statusText, Messages.get("Total"), finished,
                Messages.get("SuccessfullyDownloaded"), successes,
                Messages.get("CouldNotDownload"), failures, Messages.get("CanceledDownload"),
                canceled, Messages.get("Time"), stopWatch.toSplitString()));
    // The set includes images that the format, host or URL filters kept from downloading.
    return foundImages;
  }

  @Override
  protected void process(List<String> chunks) {
    JTextArea textArea = args.getTextArea();
    // Runs on the event dispatch thread, so the text area can be updated here.
    for (String message : chunks) {
      textArea.append(message + "\n");
    }
  }

  private boolean isAllowedFormat(URL url) {
    String formatName = StringUtils.substringAfterLast(url.toExternalForm(), ".");
    return this.args.settings.getImageFormats().contains(formatName);
  }

  private boolean isAllowedHost(URL rootUrl, URL url, Settings.HostFilter filter) {
    if (filter.equals(Settings.HostFilter.ANY)) {
      // Any host allowed, scan
      return true;
    } else if (filter.equals(Settings.HostFilter.SAME_NAME)) {
      return rootUrl.getHost().equals(url.getHost());
    } else if (filter.equals(Settings.HostFilter.SAME_ADDRESS)) {
      // Resolve the address to compare if they are hosted on the same server
      InetAddress[] rootUrlInetAddresses = null;
      InetAddress[] urlInetAddresses = null;
      try {
        rootUrlInetAddresses = InetAddress.getAllByName(rootUrl.getHost());
        urlInetAddresses = InetAddress.getAllByName(url.getHost());
      } catch (UnknownHostException e) {
        // The host could not be resolved to an IP
        return false;
      }
      // Check the lists to see if any of them have the same IP address
      for (InetAddress rootUrlInetAddress : rootUrlInetAddresses) {
        String rootUrlHostAddress = rootUrlInetAddress.getHostAddress();
        for (InetAddress urlInetAddress : urlInetAddresses) {
          String urlHostAddress = urlInetAddress.getHostAddress();
          if (rootUrlHostAddress.equals(urlHostAddress)) {
            return true;
          }
        }
      }
      // The resolved Ips of the hosts did not match
      return false;
    }
    // Any other filter value rejects the URL.
    return false;
  }

  private boolean matchesFilter(URL url, Settings.FilterAction action, String filter) {
    String sUrl = url.toExternalForm();
    if (StringUtils.isBlank(filter)) {
      return true;
    } else if (action.equals(Settings.FilterAction.IS)) {
      return sUrl.equals(filter);
    } else if (action.equals(Settings.FilterAction.STARTS_WITH)) {
      return sUrl.startsWith(filter);
    } else if (action.equals(Settings.FilterAction.CONTAINS)) {
      return sUrl.contains(filter);
    } else if (action.equals(Settings.FilterAction.ENDS_WITH)) {
      return sUrl.endsWith(filter);
    } else if (action.equals(Settings.FilterAction.IS_NOT)) {
      return !sUrl.equals(filter);
    } else if (action.equals(Settings.FilterAction.DOES_NOT_START_WITH)) {
      return !sUrl.startsWith(filter);
    } else if (action.equals(Settings.FilterAction.DOES_NOT_CONTAIN)) {
      return !sUrl.contains(filter);
    } else if (action.equals(Settings.FilterAction.DOES_NOT_END_WITH)) {
      return !sUrl.endsWith(filter);
    }
    return true;
  }

  /**
   * Returns the live set itself, which the background thread keeps adding to while a run is in
   * progress.
   */
  public Set<URL> getFoundImages() {
    return foundImages;
  }

}
