/*
 * Fetches one web page, parses its HTML and returns the links and image sources it found as
 * absolute URLs inside a Result. Args supplies the page URL, the Settings for proxy, timeout and
 * credentials, and a test flag. call reads the page through a proxied connection and feeds it to
 * the Swing HTML parser, and ScanCallback fills two string sets as tags arrive. pathToUrl then
 * resolves each string against the page's scheme, authority and parent directory, and drops any it
 * cannot turn into a URL. An exception during the scan yields a FAILURE result carrying its
 * message instead of being thrown.
 */
package imagedownloader.tasks;

import imagedownloader.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class ScanTask implements Callable<ScanTask.Result> {

	private Args args;

	/**
	 * Outcome of one scan; the two URL sets are filled only on a non-test success and are null for
	 * test runs and failures.
	 */
	public static class Result {

		enum Status {
			SUCCESS,
			FAILURE
		}

		private Status status;
		private String statusReason;

		// on successful scan
		private Set<URL> pageUrls;
		private Set<URL> imageUrls;

		Result(Status status, String statusReason, Set<URL> pageUrls, Set<URL> imageUrls) {
			this.status = status;
			this.statusReason = statusReason;
			this.pageUrls = pageUrls;
			this.imageUrls = imageUrls;
		}

		public Status getStatus() {
			return status;
		}

		public String getStatusReason() {
			return statusReason;
		}

		public synchronized Set<URL> getPageUrls() {
			return pageUrls;
		}

		public synchronized Set<URL> getImageUrls() {
			return imageUrls;
		}
	}

	/**
	 * Filled through setters before call runs; call reads url and settings without null checks, so
	 * both must be set.
	 */
	public static class Args {

		private URL url;
		private boolean test;
		private Settings settings;

		public URL getUrl() {
			return url;
		}

		public void setUrl(URL url) {
			this.url = url;
		}

		public boolean isTest() {
			return test;
		}

		public void setTest(boolean test) {
			this.test = test;
		}

		public Settings getSettings() {
			return settings;
		}

		public void setSettings(Settings settings) {
			this.settings = settings;
		}
	}

	public ScanTask(Args args) {
		this.args = args;
	}

	/**
	 * Callback for HTML parser.
	 */
	private class ScanCallback extends HTMLEditorKit.ParserCallback {

		private Set<String> imagePaths;
		private Set<String> pagePaths;

		ScanCallback(Set<String> imagePaths, Set<String> pagePaths) {
			this.imagePaths = imagePaths;
			this.pagePaths = pagePaths;
		}

		/**
		 * For tags with no closing tag, an href wins and returns early, so an img or frame that
		 * also has an href contributes only the href; a frame's src counts as a page, not an
		 * image.
		 */
		@Override
		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {

			// <tag attribute=""/>
			if (a.isDefined(HTML.Attribute.HREF)) {
				handleHrefAttribute(a);
				return;
			}

			if (t.equals(HTML.Tag.FRAME)) {
				String src = (String) a.getAttribute(HTML.Attribute.SRC);
				handlePath(src);
			}

			// <img src=""/>
			if (t.equals(HTML.Tag.IMG)) {
				handleImgTag(a);
			}
		}

		/**
		 * The src is stored as given, even when null; blank entries are discarded later by
		 * pathToUrl.
		 */
		private void handleImgTag(MutableAttributeSet a) {
			String src = (String) a.getAttribute(HTML.Attribute.SRC);
			imagePaths.add(src);
		}

		/**
		 * Only href is read from opening tags, so a src on a tag that has a closing tag is not
		 * collected.
		 */
		@Override
		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {

			// <tag attribute=""></tag>
			if (a.isDefined(HTML.Attribute.HREF)) {
				handleHrefAttribute(a);
			}
		}

		private void handleHrefAttribute(MutableAttributeSet a) {
			String href = (String) a.getAttribute(HTML.Attribute.HREF);
			handlePath(href);
		}
		
		/**
		 * A missing frame src arrives as null and is stopped by isEmpty, as are empty hrefs and
		 * mailto links; every other string is left for pathToUrl to resolve.
		 */
		private void handlePath(String href) {
			if (StringUtils.isEmpty(href) || href.startsWith("mailto:")) {
				return;
			}
			pagePaths.add(href);
		}
	}

	@Override
	public Result call() throws Exception {

		BufferedReader reader = null;
		Result result = null;

		URL url = args.getUrl();
		Settings settings = args.getSettings();
		
		try {

			URLConnection connection = url.openConnection(settings.getProxy());
			// The same limit applies to connecting and to each read.
			connection.setConnectTimeout(settings.getTimeoutPerConnection());
			connection.setReadTimeout(settings.getTimeoutPerConnection());
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			if (settings.isAuthenticationEnabled()) {
				
				// A malformed target URL in the settings throws here, and the scan ends as
				// FAILURE.
				String targetHost = new URL(settings.getTargetUrl()).getHost();
				// This sets the process-wide default, so it stays in effect for connections opened
				// after this task finishes. Only the target URL's host, or the proxy, is given the
				// credentials, not other hosts that the crawl reaches.
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						String allowedHost = getRequestorType() == RequestorType.PROXY ? settings.getProxyHost() : targetHost;
						if (!StringUtils.equalsIgnoreCase(allowedHost, getRequestingHost())) {
							return null;
						}
						return new PasswordAuthentication(settings.getAuthenticationUsername(), settings.getAuthenticationPassword().toCharArray());
					}
				});
			}

			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String host = url.getProtocol() + "://" + url.getAuthority();
			String parent = StringUtils.substringBeforeLast(url.getPath(), "/");
			Set<String> imagePaths = new HashSet<String>();
			Set<String> pagePaths = new HashSet<String>();
			HTMLEditorKit.ParserCallback callback = new ScanCallback(imagePaths, pagePaths);

			// parse HTML, collecting links through the callback
			new ParserDelegator().parse(reader, callback, true);

			// In test mode links are parsed but not resolved, so success only shows the page could
			// be fetched and parsed.
			if (!args.isTest()) {

				Set<URL> imageUrls = new HashSet<URL>();
				for (String imagePath : imagePaths) {
					URL imageUrl = pathToUrl(host, parent, imagePath);
					if (imageUrl == null) {
						continue;
					}
					imageUrls.add(imageUrl);
				}
				
				Set<URL> pageUrls = new HashSet<URL>();
				for (String pagePath : pagePaths) {
					URL pageUrl = pathToUrl(host, parent, pagePath);
					if (pageUrl == null) {
						continue;
					}
					pageUrls.add(pageUrl);
				}

				result = new Result(Result.Status.SUCCESS, null, pageUrls, imageUrls);
				// Returning inside try still runs the finally block that closes the reader.
				return result;

			}

			result = new Result(Result.Status.SUCCESS, null, null, null);

		} catch (Exception e) {

			// Catches failures from connecting, reading, parsing and resolving alike.
			result = new Result(Result.Status.FAILURE, e.getLocalizedMessage(), null, null);

		} finally {

			IOUtils.closeQuietly(reader);

		}

		return result;
	}

	private URL pathToUrl(String host, String parent, String path) {

		if (StringUtils.isBlank(path)) {
			return null;
		}

		// drop fragment
		if (path.contains("#")) {
			// "page.html#top" becomes "page.html".
			path = StringUtils.substringBefore(path, "#");
		}
		
		String imageSpec = null;

		// absolute
		if (path.contains("://")) {
			imageSpec = path;
		}

		// protocol relative, on the host it names
		else if (path.startsWith("//")) {
			imageSpec = StringUtils.substringBefore(host, "//") + path;
		}

		// from root of host
		else if (path.startsWith("/")) {
			imageSpec = host + path;
		}

		// check for relative paths
		else {

			// relative to current location
			if (path.startsWith("./")) {
				path = StringUtils.substringAfter(path, "./");
				return pathToUrl(host, parent, path);
			}

			// move up tree
			else if (path.startsWith("../")) {
				parent = StringUtils.substringBeforeLast(parent, "/");
				path = StringUtils.substringAfter(path, "../");
				return pathToUrl(host, parent, path);
			}

			else {
				imageSpec = host + parent + "/" + path;
			}
		}

		try {
			return new URL(imageSpec);
		} catch (MalformedURLException e) {
			// a link of a protocol that URL does not know is skipped, like a blank one
			return null;
		}
	}
}
