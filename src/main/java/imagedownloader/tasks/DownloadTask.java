/*
 * Downloads one image URL on a worker thread and reports the outcome as a Result instead of
 * throwing. call connects through the configured proxy with the per-connection timeout, decodes
 * the response with ImageIO, builds a file name from the URL and re-encodes the image into the
 * download directory. Args carries the URL and Settings in, and Result carries a status, a reason
 * text and, only on success, the written file.
 */
package imagedownloader.tasks;

import imagedownloader.Messages;
import imagedownloader.Settings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class DownloadTask implements Callable<DownloadTask.Result> {

  public static class Result {
    private URL downloadedUrl;
    private File downloadFile;
    private Status status;
    private String statusReason;

    /**
     * SUCCESS means the file was written, FAILURE means an error or an unwritable format, and
     * CANCEL means the file already existed under the skip setting.
     */
    enum Status {
      SUCCESS, FAILURE, CANCEL;
    }

    public Result(Status status, String statusReason, URL downloadedUrl, File downloadFile) {
      this.status = status;
      this.statusReason = statusReason;
      this.downloadedUrl = downloadedUrl;
      this.downloadFile = downloadFile;
    }

    public URL getDownloadedUrl() {
      return downloadedUrl;
    }

    public File getDownloadFile() {
      return downloadFile;
    }

    public Status getStatus() {
      return status;
    }

    public String getStatusReason() {
      return statusReason;
    }
  }

  public static class Args {
    private URL url;
    private Settings settings;

    public Settings getSettings() {
      return settings;
    }

    public void setSettings(Settings settings) {
      this.settings = settings;
    }

    public URL getUrl() {
      return url;
    }

    public void setUrl(URL url) {
      this.url = url;
    }

  }

  private Args args;

  public DownloadTask(Args args) {
    this.args = args;
  }

  @Override
  public Result call() throws Exception {
    Settings settings = args.getSettings();
    URL url = args.getUrl();

    File downloadFile = null;
    InputStream in = null;

    try {
      URLConnection connection = url.openConnection(settings.getProxy());
      connection.setConnectTimeout(settings.getTimeoutPerConnection());
      connection.setReadTimeout(settings.getTimeoutPerConnection());
      String referer = url.getProtocol() + "://" + url.getHost();
      connection.setRequestProperty("Referer", referer);
      in = connection.getInputStream();
      BufferedImage image = ImageIO.read(in);
      String filename = StringUtils.substringAfter(url.toExternalForm(), "://");
      filename = filename.replaceAll("/+", ".");
      downloadFile = new File(settings.getDownloadDirectory() + "/" + filename);

      // This check runs after the image has already been fetched and decoded.
      if (settings.getSameDownloadURLAction().equals(Settings.SameDownloadURLAction.SKIP)
              && downloadFile.exists()) {
        return new Result(Result.Status.CANCEL, Messages.get("HasBeenDownloaded"), url, null);
      }
      // The image is decoded and re-encoded, not copied byte for byte. The text after the last
      // dot, such as "png", names the output format. If no reader could decode the stream, image
      // is null and this throws, which ends as FAILURE, as does a format that no writer can write
      // this image in.
      String format = StringUtils.substringAfterLast(filename, ".");
      if (!ImageIO.write(image, format, downloadFile)) {
        // write returns false when no writer handles the format, and the reason is then just the
        // format name.
        return new Result(Result.Status.FAILURE, format, url, null);
      }
    } catch (Exception e) {
      return new Result(Result.Status.FAILURE, e.getLocalizedMessage(), url, null);
    } finally {
      IOUtils.closeQuietly(in);
    }
    return new Result(Result.Status.SUCCESS, null, url, downloadFile);
  }
}
