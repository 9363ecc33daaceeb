/*
 * Holds one set of image downloader options (target URL, download directory, scan and download
 * filters, image formats, limits, authentication and proxy) and stores them as a Java properties
 * file keyed by the private enum's constant names. save writes every field as a string. load reads
 * them back and falls back to getDefaultSettings for any enum, number or format value that fails
 * its static validator. The instance validity checks combine into readyToTestConnection and
 * readyToScanAndDownload for callers to query before acting. The saved and changed flags are only
 * set and read here; clone copies changed but not saved, and equals compares every option field
 * but neither flag.
 */
package imagedownloader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Proxy.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class Settings implements Cloneable {


	// +---------------------------+
	// | public enum               |
	// +---------------------------+
	public enum HostFilter {
		SAME_ADDRESS, SAME_NAME, ANY;

		/**
		 * Matches only an exact, case-sensitive constant name, so "any" returns false while "ANY"
		 * returns true. Null or blank input returns false. Because of this, load calls valueOf
		 * only after a true result, and valueOf cannot throw.
		 */
		public static boolean isValid(String aValue) {
			if (StringUtils.isNotBlank(aValue)) {
				for (HostFilter type : values()) {
					if (aValue.equals(type.name())) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}

	}

	public enum FilterAction {
		IS, IS_NOT, STARTS_WITH, DOES_NOT_START_WITH, CONTAINS, DOES_NOT_CONTAIN, ENDS_WITH, DOES_NOT_END_WITH;

		/**
		 * Works like HostFilter.isValid, with the same exact-name rule; load uses it through the
		 * two private filter-action validators.
		 */
		public static boolean isValid(String aValue) {
			if (StringUtils.isNotBlank(aValue)) {
				for (FilterAction type : values()) {
					if (aValue.equals(type.name())) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}
	}

	public enum SameDownloadURLAction {
		OVERWRITE, SKIP;

		/**
		 * Same exact-name check as the other enums; load relies on it before calling
		 * SameDownloadURLAction.valueOf.
		 */
		public static boolean isValid(String aValue) {
			if (StringUtils.isNotBlank(aValue)) {
				for (SameDownloadURLAction type : values()) {
					if (aValue.equals(type.name())) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}
	}

	// +---------------------------+
	// | private enum              |
	// +---------------------------+
	private enum PropertiesKey {
		/**
		 * Each constant's name() is the literal key that save writes and load reads. Renaming a
		 * constant changes the file format, and files written earlier then lose that value on
		 * load, where it becomes null or the default.
		 */
		TARGET_URL, DOWNLOAD_DIRECTORY, SAME_DOWNLOAD_URL, SCAN_HOST_FILTER, PAGE_URL_SCAN_FILTER_ACTION, PAGE_URL_SCAN_FILTER, DOWNLOAD_HOST_FILTER, IMAGE_URL_SCAN_FILTER_ACTION, IMAGE_URL_SCAN_FILTER, IMAGE_FORMATS, MAX_DOWNLOADS, TIMEOUT_PER_CONNECTION, AUTHENTICATION_ENABLED, AUTHENTICATION_USERNAME, AUTHENTICATION_PASSWORD, CONNECTION_TYPE, PROXY_HOST, PROXY_PORT, SETTINGS_NAME
	}

	public static final String EXTENSION = "settings";
	/**
	 * Neither saved nor changed is written by save or read by load; they live only in memory.
	 */
	private boolean saved;
	private boolean changed;
	private String name;
	private String targetUrl;
	private String downloadDirectory;
	private SameDownloadURLAction sameDownloadURLAction;
	private HostFilter scanHostFilter;
	private FilterAction pageUrlScanFilterAction;
	private String pageUrlScanFilter;
	private FilterAction imageUrlScanFilterAction;
	private HostFilter downloadHostFilter;
	private String imageUrlScanFilter;
	/**
	 * The getter returns this exact set and the setter stores the given reference, so any caller
	 * that mutates it changes these settings.
	 */
	private Set<String> imageFormats;
	/**
	 * load accepts only 1 to 10 here, and a fresh default is 3.
	 */
	private int maxDownloads;
	/**
	 * load accepts 1000 to 600000 here, and a fresh default is 180000.
	 */
	private int timeoutPerConnection;
	private boolean authenticationEnabled;
	private String authenticationUsername;
	private String authenticationPassword;
	/**
	 * Uses java.net.Proxy.Type, whose constants are DIRECT, HTTP and SOCKS; DIRECT means host and
	 * port are ignored.
	 */
	private Type connectionType;
	private String proxyHost;
	/**
	 * Kept as text and parsed only in getProxy and in the port validator, so a stored value may be
	 * non-numeric until validated.
	 */
	private String proxyPort;


	public Settings() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getDownloadDirectory() {
		return downloadDirectory;
	}

	public void setDownloadDirectory(String downloadDirectory) {
		this.downloadDirectory = downloadDirectory;
	}

	public FilterAction getPageUrlScanFilterAction() {
		return pageUrlScanFilterAction;
	}

	public void setPageUrlScanFilterAction(FilterAction pageUrlScanFilterAction) {
		this.pageUrlScanFilterAction = pageUrlScanFilterAction;
	}

	public String getPageUrlScanFilter() {
		return pageUrlScanFilter;
	}

	public void setPageUrlScanFilter(String pageUrlScanFilter) {
		this.pageUrlScanFilter = pageUrlScanFilter;
	}

	public FilterAction getImageUrlScanFilterAction() {
		return imageUrlScanFilterAction;
	}

	public void setImageUrlScanFilterAction(FilterAction imageUrlScanFilterAction) {
		this.imageUrlScanFilterAction = imageUrlScanFilterAction;
	}

	public String getImageUrlScanFilter() {
		return imageUrlScanFilter;
	}

	public void setImageUrlScanFilter(String imageUrlScanFilter) {
		this.imageUrlScanFilter = imageUrlScanFilter;
	}

	public int getMaxDownloads() {
		return maxDownloads;
	}

	public void setMaxDownloads(int maxDownloads) {
		this.maxDownloads = maxDownloads;
	}

	public int getTimeoutPerConnection() {
		return timeoutPerConnection;
	}

	public void setTimeoutPerConnection(int timeoutPerConnection) {
		this.timeoutPerConnection = timeoutPerConnection;
	}

	public String getAuthenticationUsername() {
		return authenticationUsername;
	}

	public void setAuthenticationUsername(String authenticationUsername) {
		this.authenticationUsername = authenticationUsername;
	}

	public String getAuthenticationPassword() {
		return authenticationPassword;
	}

	public void setAuthenticationPassword(String authenticationPassword) {
		this.authenticationPassword = authenticationPassword;
	}

	public Type getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(Type connectionType) {
		this.connectionType = connectionType;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public boolean hasSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public boolean hasChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * DIRECT maps to Proxy.NO_PROXY. Any other type builds a proxy from the host and the parsed
	 * port, so HTTP with port "8080" gives an HTTP proxy at that host on 8080. Integer.parseInt
	 * throws on a null or non-numeric port, so callers should check isValidProxy first.
	 */
	public Proxy getProxy() {
		Type connectionType = getConnectionType();
		Proxy proxy = null;

		if (connectionType.equals(Type.DIRECT)) {
			proxy = Proxy.NO_PROXY;
		} else {
			String proxyHost = getProxyHost();
			int proxyPort = Integer.parseInt(getProxyPort());
			proxy = new Proxy(connectionType, new InetSocketAddress(proxyHost, proxyPort));
		}
		return proxy;
	}

	/**
	 * Needs only a parseable target URL and a usable proxy. The download directory, authentication
	 * and formats are not checked, unlike readyToScanAndDownload.
	 */
	public boolean readyToTestConnection() {
		if (isValidTargetUrl() && isValidProxy()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean readyToScanAndDownload() {
		// The checks run left to right and stop at the first false. getImageFormats must be
		// non-null by the time the last check runs.
		if (isValidTargetUrl() && isValidDownloadDirectory() && isValidProxy() && isValidAuthentication() && isValidImageFormats()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isValidImageFormats() {
		// Tests only for emptiness. Unlike the private static overload used by load, it does not
		// filter the set against ImageIO's formats.
		return !(getImageFormats().isEmpty());
	}

	public boolean isValidAuthentication() {
		// With authentication disabled, the username and password are not looked at, so empty
		// values still pass.
		if (!isAuthenticationEnabled()) {
			return true;
		}
		if (isValidAuthenticationUsername() && isValidAuthenticationPassword()) {
			return true;
		}
		return false;
	}

	public boolean isValidProxy() {
		// A DIRECT connection passes without a host or port; otherwise both must pass their own
		// validators.
		if (getConnectionType().equals(Type.DIRECT)) {
			return true;
		}
		if (isValidProxyHost() && isValidProxyPort()) {
			return true;
		}
		return false;
	}

	public boolean isValidProxyHost() {
		// Each public check in this group passes the current field to the private static overload
		// of the same name; overload resolution by argument type picks the static version.
		return Settings.isValidProxyHost(getProxyHost());
	}

	public boolean isValidProxyPort() {
		return Settings.isValidProxyPort(getProxyPort());
	}

	public boolean isValidTargetUrl() {
		return Settings.isValidTargetUrl(getTargetUrl());
	}

	public boolean isValidDownloadDirectory() {
		return Settings.isValidDownloadDirectory(getDownloadDirectory());
	}

	public boolean isValidAuthenticationUsername() {
		// isNotBlank rejects null, empty and whitespace-only text, so a username of spaces fails.
		return StringUtils.isNotBlank(authenticationUsername);
	}

	public boolean isValidAuthenticationPassword() {
		return StringUtils.isNotBlank(authenticationPassword);
	}

	private static boolean isValidTargetUrl(String aValue) {
		if (StringUtils.isNotBlank(aValue)) {
			try {
				new URL(aValue);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Tests only that the path exists. An existing regular file passes as well as a directory, and
	 * a relative path is resolved against the working directory.
	 */
	private static boolean isValidDownloadDirectory(String aValue) {
		if (StringUtils.isNotBlank(aValue)) {
			File downloadDirectory = new File(aValue);
			if (downloadDirectory.exists()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Both filter-action validators share FilterAction.isValid; they are kept separate only by the
	 * key each one serves in load.
	 */
	private static boolean isValidPageUrlScanFilterAction(String aValue) {
		return FilterAction.isValid(aValue);
	}

	private static boolean isValidImageUrlScanFilterAction(String aValue) {
		return FilterAction.isValid(aValue);
	}

	/**
	 * retainAll changes the caller's set in place, removing every name not offered by both ImageIO
	 * readers and writers. load then stores that same trimmed set. If "png" is supported,
	 * {"foo","png"} becomes {"png"} and returns true, while {"foo"} becomes empty and returns
	 * false.
	 */
	private static boolean isValidImageFormats(Set<String> aValue) {
		aValue.retainAll(getDefaultImageFormats());
		if (aValue.size() == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A missing key arrives as null, and Integer.parseInt(null) throws NumberFormatException, so
	 * absence returns false like any bad text. "0" and "11" fail; "3" passes.
	 */
	private static boolean isValidMaxDownloads(String aValue) {
		try {
			int iValue = Integer.parseInt(aValue);
			if (1 <= iValue && iValue <= 10) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The same pattern with bounds 1000 to 600000: "500" fails and "180000" passes.
	 */
	private static boolean isValidTimeoutPerConnection(String aValue) {
		try {
			int iValue = Integer.parseInt(aValue);
			if (1000 <= iValue && iValue <= 600000) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Compares case-sensitively against Proxy.Type constant names, so "http" fails while "HTTP"
	 * passes.
	 */
	private static boolean isValidConnectionType(String aValue) {
		if (StringUtils.isNotBlank(aValue)) {
			for (Type type : Type.values()) {
				if (aValue.equals(type.name())) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	private static boolean isValidProxyHost(String aValue) {
		if (StringUtils.isNotBlank(aValue) && aValue.matches("^[0-9a-zA-Z\\.-]+$")) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isValidProxyPort(String aValue) {
		// The digit-only check runs before parseInt, so no sign or space reaches it, and at most
		// five digits follow the leading zeros, so no value overflows it. The accepted range is 0
		// to 65535.
		if (StringUtils.isNotBlank(aValue) && aValue.matches("^0*[0-9]{1,5}$") && Integer.parseInt(aValue) <= 65535) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every string field must be non-null, since Properties rejects null values. A write failure
	 * is printed and returns false.
	 */
	public boolean save(File file) {
		// Enum fields are written through name(), the same form the isValid and valueOf checks in
		// load expect, so values round-trip.
		Properties properties = new Properties();
		properties.setProperty(PropertiesKey.SETTINGS_NAME.name(), getName());
		properties.setProperty(PropertiesKey.TARGET_URL.name(), getTargetUrl());
		properties.setProperty(PropertiesKey.DOWNLOAD_DIRECTORY.name(), getDownloadDirectory());
		properties.setProperty(PropertiesKey.SAME_DOWNLOAD_URL.name(), getSameDownloadURLAction().name());
		properties.setProperty(PropertiesKey.SCAN_HOST_FILTER.name(), getScanHostFilter().name());
		properties.setProperty(PropertiesKey.PAGE_URL_SCAN_FILTER_ACTION.name(), getPageUrlScanFilterAction().name());
		properties.setProperty(PropertiesKey.PAGE_URL_SCAN_FILTER.name(), getPageUrlScanFilter());
		properties.setProperty(PropertiesKey.DOWNLOAD_HOST_FILTER.name(), getDownloadHostFilter().name());
		properties.setProperty(PropertiesKey.IMAGE_URL_SCAN_FILTER_ACTION.name(), getImageUrlScanFilterAction().name());
		properties.setProperty(PropertiesKey.IMAGE_URL_SCAN_FILTER.name(), getImageUrlScanFilter());

		// The formats are joined with commas in the set's iteration order; a TreeSet such as
		// {"bmp","gif"} gives "bmp,gif". An empty set gives "", which load treats as blank, so the
		// defaults are used.
		Set<String> imageFormats = getImageFormats();
		String imageFormatCsvValue = toCsv(imageFormats);
		properties.setProperty(PropertiesKey.IMAGE_FORMATS.name(), imageFormatCsvValue);
		properties.setProperty(PropertiesKey.MAX_DOWNLOADS.name(), String.valueOf(getMaxDownloads()));
		properties.setProperty(PropertiesKey.TIMEOUT_PER_CONNECTION.name(), String.valueOf(getTimeoutPerConnection()));
		properties.setProperty(PropertiesKey.AUTHENTICATION_ENABLED.name(), String.valueOf(isAuthenticationEnabled()));
		properties.setProperty(PropertiesKey.AUTHENTICATION_USERNAME.name(), getAuthenticationUsername());
		properties.setProperty(PropertiesKey.AUTHENTICATION_PASSWORD.name(), getAuthenticationPassword());
		properties.setProperty(PropertiesKey.CONNECTION_TYPE.name(), getConnectionType().name());
		properties.setProperty(PropertiesKey.PROXY_HOST.name(), getProxyHost());
		properties.setProperty(PropertiesKey.PROXY_PORT.name(), getProxyPort());

		// closeQuietly in finally closes the writer on both success and failure, and tolerates
		// null when the FileWriter constructor itself threw. store writes a "#Settings" header and
		// a timestamp line before the keys.
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			properties.store(writer, "Settings");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(writer);
		}
		return true;
	}

	/**
	 * A delimiter goes before every value except the first, so {"a","b","c"} gives "a,b,c" with no
	 * trailing comma.
	 */
	private String toCsv(Set<String> values) {
		StringBuilder builder = new StringBuilder();
		String delimiter = ",";
		int i = 0;
		for (String value : values) {
			if (i != 0) {
				builder.append(delimiter);
			}
			builder.append(value);
			i += 1;
		}
		return builder.toString();
	}

	/**
	 * A read failure is printed and returns false, leaving every field as it was. Missing keys
	 * leave the plain string fields null, while enum, number and format fields fall back to the
	 * defaults.
	 */
	public boolean load(File file) {
		Properties properties = new Properties();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			properties.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(reader);
		}

		// A fresh default object is built on each load, and only its getters are used, as
		// fallbacks for invalid values.
		Settings defaultSettings = getDefaultSettings();

		// Plain string fields are copied without validation, so text that would fail
		// isValidTargetUrl is still stored.
		setName(properties.getProperty(PropertiesKey.SETTINGS_NAME.name()));
		setTargetUrl(properties.getProperty(PropertiesKey.TARGET_URL.name()));
		setDownloadDirectory(properties.getProperty(PropertiesKey.DOWNLOAD_DIRECTORY.name()));

		// Each enum value follows the same steps: validate the raw text, convert with valueOf on
		// success, otherwise take the default.
		String sameDownloadUrlActionValue = properties.getProperty(PropertiesKey.SAME_DOWNLOAD_URL.name());
		if (SameDownloadURLAction.isValid(sameDownloadUrlActionValue)) {
			setSameDownloadURLAction(SameDownloadURLAction.valueOf(sameDownloadUrlActionValue));
		} else {
			setSameDownloadURLAction(defaultSettings.getSameDownloadURLAction());
		}

		String scanHostFilterValue = properties.getProperty(PropertiesKey.SCAN_HOST_FILTER.name());
		if (HostFilter.isValid(scanHostFilterValue)) {
			setScanHostFilter(HostFilter.valueOf(scanHostFilterValue));
		} else {
			setScanHostFilter(defaultSettings.getScanHostFilter());
		}

		String pageUrlScanFilterActionValue = properties.getProperty(PropertiesKey.PAGE_URL_SCAN_FILTER_ACTION.name());
		if (isValidPageUrlScanFilterAction(pageUrlScanFilterActionValue)) {
			setPageUrlScanFilterAction(FilterAction.valueOf(pageUrlScanFilterActionValue));
		} else {
			setPageUrlScanFilterAction(defaultSettings.getPageUrlScanFilterAction());
		}
		// The filter text itself is not checked against its action and is null when the key is
		// absent.
		setPageUrlScanFilter(properties.getProperty(PropertiesKey.PAGE_URL_SCAN_FILTER.name()));

		String downloadHostFilterValue = properties.getProperty(PropertiesKey.DOWNLOAD_HOST_FILTER.name());
		if (HostFilter.isValid(downloadHostFilterValue)) {
			setDownloadHostFilter(HostFilter.valueOf(downloadHostFilterValue));
		} else {
			setDownloadHostFilter(defaultSettings.getDownloadHostFilter());
		}

		String imageUrlScanFilterActionValue = properties.getProperty(PropertiesKey.IMAGE_URL_SCAN_FILTER_ACTION.name());
		if (isValidImageUrlScanFilterAction(imageUrlScanFilterActionValue)) {
			setImageUrlScanFilterAction(FilterAction.valueOf(imageUrlScanFilterActionValue));
		} else {
			setImageUrlScanFilterAction(defaultSettings.getImageUrlScanFilterAction());
		}
		setImageUrlScanFilter(properties.getProperty(PropertiesKey.IMAGE_URL_SCAN_FILTER.name()));

		String imageFormatsCsvValue = properties.getProperty(PropertiesKey.IMAGE_FORMATS.name());
		// The defaults are set first so that a blank list, or one whose names are all unsupported,
		// still leaves a usable set. Whitespace is removed before splitting, so " png , jpg"
		// becomes "png,jpg". The TreeSet drops duplicates and sorts the names, and
		// isValidImageFormats then trims unsupported names from it in place before it is stored.
		setImageFormats(defaultSettings.getImageFormats());
		if (StringUtils.isNotBlank(imageFormatsCsvValue)) {
			imageFormatsCsvValue = StringUtils.deleteWhitespace(imageFormatsCsvValue);
			Set<String> imageFormats = new TreeSet<String>(Arrays.asList(imageFormatsCsvValue.split(",")));
			if (isValidImageFormats(imageFormats)) {
				setImageFormats(imageFormats);
			}
		}

		String maxDownloadsValue = properties.getProperty(PropertiesKey.MAX_DOWNLOADS.name());
		if (isValidMaxDownloads(maxDownloadsValue)) {
			setMaxDownloads(Integer.parseInt(maxDownloadsValue));
		} else {
			setMaxDownloads(defaultSettings.getMaxDownloads());
		}

		String timeoutPerConnectionValue = properties.getProperty(PropertiesKey.TIMEOUT_PER_CONNECTION.name());
		if (isValidTimeoutPerConnection(timeoutPerConnectionValue)) {
			setTimeoutPerConnection(Integer.parseInt(timeoutPerConnectionValue));
		} else {
			setTimeoutPerConnection(defaultSettings.getTimeoutPerConnection());
		}

		// Boolean.parseBoolean returns true only for "true" in any letter case; a missing key or
		// any other text turns authentication off.
		setAuthenticationEnabled(Boolean.parseBoolean(properties.getProperty(PropertiesKey.AUTHENTICATION_ENABLED.name())));
		setAuthenticationUsername(properties.getProperty(PropertiesKey.AUTHENTICATION_USERNAME.name()));
		setAuthenticationPassword(properties.getProperty(PropertiesKey.AUTHENTICATION_PASSWORD.name()));

		String connectionTypeValue = properties.getProperty(PropertiesKey.CONNECTION_TYPE.name());
		if (isValidConnectionType(connectionTypeValue)) {
			setConnectionType(Type.valueOf(connectionTypeValue));
		} else {
			setConnectionType(defaultSettings.getConnectionType());
		}

		// Host and port are stored raw and checked only later, by isValidProxy.
		setProxyHost(properties.getProperty(PropertiesKey.PROXY_HOST.name()));
		setProxyPort(properties.getProperty(PropertiesKey.PROXY_PORT.name()));
		return true;
	}

	@Override
	public boolean equals(Object anObject) {
		if (this == anObject) {
			return true;
		}
		if (!(anObject instanceof Settings)) {
			return false;
		}

		Settings anotherSettings = (Settings) anObject;
		if (getName().equals(anotherSettings.getName())
				&& getTargetUrl().equals(anotherSettings.getTargetUrl())
				&& getDownloadDirectory().equals(anotherSettings.getDownloadDirectory())
				&& getSameDownloadURLAction().equals(anotherSettings.getSameDownloadURLAction())
				&& getConnectionType().equals(anotherSettings.getConnectionType())
				&& getDownloadHostFilter().equals(anotherSettings.getDownloadHostFilter())
				&& getProxyHost().equals(anotherSettings.getProxyHost())
				&& getProxyPort().equals(anotherSettings.getProxyPort())
				&& isAuthenticationEnabled() == anotherSettings.isAuthenticationEnabled()
				&& getAuthenticationUsername().equals(anotherSettings.getAuthenticationUsername())
				&& getAuthenticationPassword().equals(anotherSettings.getAuthenticationPassword())
				&& getScanHostFilter().equals(anotherSettings.getScanHostFilter())
				&& getPageUrlScanFilterAction().equals(anotherSettings.getPageUrlScanFilterAction())
				&& getPageUrlScanFilter().equals(anotherSettings.getPageUrlScanFilter())
				&& getImageUrlScanFilterAction().equals(anotherSettings.getImageUrlScanFilterAction())
				&& getImageUrlScanFilter().equals(anotherSettings.getImageUrlScanFilter())
				&& equalsImageFormat(anotherSettings)
				&& getMaxDownloads() == anotherSettings.getMaxDownloads()
				&& getTimeoutPerConnection() == anotherSettings.getTimeoutPerConnection()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Equal sizes plus containsAll give set equality no matter which Set type or order each side
	 * uses; {"gif","png"} equals {"png","gif"}.
	 */
	private boolean equalsImageFormat(Settings anotherSettings) {
		Set<String> imageFormats = getImageFormats();
		Set<String> anotherImageFormats = anotherSettings.getImageFormats();
		if (imageFormats.size() != anotherImageFormats.size()) {
			return false;
		}
		return imageFormats.containsAll(anotherImageFormats);
	}

	@Override
	public Object clone() {
		Settings newSettings = new Settings();
		newSettings.setAuthenticationPassword(getAuthenticationPassword());
		newSettings.setAuthenticationUsername(getAuthenticationUsername());
		newSettings.setAuthenticationEnabled(isAuthenticationEnabled());
		newSettings.setChanged(hasChanged());
		newSettings.setConnectionType(getConnectionType());
		newSettings.setDownloadDirectory(getDownloadDirectory());
		newSettings.setSameDownloadURLAction(getSameDownloadURLAction());
		newSettings.setImageUrlScanFilter(getImageUrlScanFilter());
		newSettings.setImageUrlScanFilterAction(getImageUrlScanFilterAction());
		newSettings.setImageFormats(cloneImageFormats());
		newSettings.setMaxDownloads(getMaxDownloads());
		newSettings.setName(getName());
		newSettings.setPageUrlScanFilter(getPageUrlScanFilter());
		newSettings.setPageUrlScanFilterAction(getPageUrlScanFilterAction());
		newSettings.setScanHostFilter(getScanHostFilter());
		newSettings.setDownloadHostFilter(getDownloadHostFilter());
		newSettings.setProxyHost(getProxyHost());
		newSettings.setProxyPort(getProxyPort());
		newSettings.setTargetUrl(getTargetUrl());
		newSettings.setTimeoutPerConnection(getTimeoutPerConnection());
		return newSettings;
	}

	private Set<String> cloneImageFormats() {
		// The copy is always a sorted TreeSet, whatever Set type the source holds.
		Set<String> newCloneImageFormats = new TreeSet<String>();
		for (String imageFormat : getImageFormats()) {
			newCloneImageFormats.add(imageFormat);
		}
		return newCloneImageFormats;
	}

	public static Settings getDefaultSettings() {
		// String fields start empty rather than null so that save and equals work on a fresh
		// default. authenticationEnabled and saved keep the field default of false. With an empty
		// target URL, a default object is not ready to test or to scan.
		Settings newSettings = new Settings();
		newSettings.setAuthenticationPassword(StringUtils.EMPTY);
		newSettings.setAuthenticationUsername(StringUtils.EMPTY);
		newSettings.setChanged(false);
		newSettings.setConnectionType(Proxy.Type.DIRECT);
		newSettings.setDownloadDirectory(StringUtils.EMPTY);
		newSettings.setSameDownloadURLAction(SameDownloadURLAction.SKIP);
		newSettings.setImageUrlScanFilter(StringUtils.EMPTY);
		newSettings.setImageUrlScanFilterAction(FilterAction.IS);
		newSettings.setImageFormats(getDefaultImageFormats());
		newSettings.setMaxDownloads(3);
		newSettings.setName(StringUtils.EMPTY);
		newSettings.setPageUrlScanFilter(StringUtils.EMPTY);
		newSettings.setPageUrlScanFilterAction(FilterAction.IS);
		newSettings.setScanHostFilter(HostFilter.SAME_ADDRESS);
		newSettings.setDownloadHostFilter(HostFilter.ANY);
		newSettings.setProxyHost(StringUtils.EMPTY);
		newSettings.setProxyPort(StringUtils.EMPTY);
		newSettings.setTargetUrl(StringUtils.EMPTY);
		newSettings.setTimeoutPerConnection(3 * 60000); // 3 mins
		return newSettings;
	}

	public static Set<String> getDefaultImageFormats() {
		// copied into a modifiable list so that retainAll can remove entries
		List<String> readerImageFormatNames = new ArrayList<String>(Arrays.asList(ImageIO.getReaderFormatNames()));
		// Only names that ImageIO can both read and write are kept. The result is sorted, and each
		// call returns a new set, so callers may mutate it, as retainAll in isValidImageFormats
		// and the stored reference in setImageFormats both do.
		List<String> writerImageFormatNames = Arrays.asList(ImageIO.getWriterFormatNames());
		readerImageFormatNames.retainAll(writerImageFormatNames);
		Set<String> imageFormats = new TreeSet<String>(readerImageFormatNames);
		return imageFormats;
	}

	public HostFilter getScanHostFilter() {
		return scanHostFilter;
	}

	public void setScanHostFilter(HostFilter scanHostFilter) {
		this.scanHostFilter = scanHostFilter;
	}

	public HostFilter getDownloadHostFilter() {
		return downloadHostFilter;
	}

	public void setDownloadHostFilter(HostFilter downloadHostFilter) {
		this.downloadHostFilter = downloadHostFilter;
	}

	public boolean isAuthenticationEnabled() {
		return authenticationEnabled;
	}

	public void setAuthenticationEnabled(boolean authenticationEnabled) {
		this.authenticationEnabled = authenticationEnabled;
	}

	public SameDownloadURLAction getSameDownloadURLAction() {
		return sameDownloadURLAction;
	}

	public void setSameDownloadURLAction(SameDownloadURLAction sameDownloadURLAction) {
		this.sameDownloadURLAction = sameDownloadURLAction;
	}

	public Set<String> getImageFormats() {
		// Returns the stored set itself rather than a copy; equals, save and clone all read it
		// through this getter.
		return imageFormats;
	}

	public void setImageFormats(Set<String> imageFormats) {
		// Stores the reference as given, with no copy and no null check; the instance validator
		// and save both expect it to be non-null.
		this.imageFormats = imageFormats;
	}

}
