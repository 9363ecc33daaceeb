/*
 * Exercises Settings in three ways: a save followed by a load into a fresh instance must give an
 * equal object, a file of refused values must load the defaults for those keys, and the two
 * readiness checks must accept or refuse particular target URLs, download directories, proxy ports
 * and authentication fields. Each test starts from validSettings, so only the one field a case
 * changes decides its outcome.
 */
package imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.Proxy;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Defaults plus a URL with a scheme and the temporary folder's root, which exists while the
	 * test runs, so both readiness checks pass until a case changes one field.
	 */
	private Settings validSettings() {
		Settings settings = Settings.getDefaultSettings();
		settings.setTargetUrl("http://127.0.0.1:8080/index.html");
		settings.setDownloadDirectory(folder.getRoot().getPath());
		return settings;
	}

	@Test
	public void saveThenLoadGivesEqualSettings() throws Exception {
		// Nearly every setter gets a non-default value, so equality after loading shows each field
		// survived the file round trip rather than just its default.
		Settings settings = validSettings();
		settings.setName("Cats");
		settings.setSameDownloadURLAction(Settings.SameDownloadURLAction.OVERWRITE);
		settings.setScanHostFilter(Settings.HostFilter.ANY);
		settings.setDownloadHostFilter(Settings.HostFilter.SAME_NAME);
		settings.setPageUrlScanFilterAction(Settings.FilterAction.CONTAINS);
		settings.setPageUrlScanFilter("gallery");
		settings.setImageUrlScanFilterAction(Settings.FilterAction.DOES_NOT_END_WITH);
		settings.setImageUrlScanFilter(".gif");
		settings.setImageFormats(new TreeSet<String>(Arrays.asList("jpg", "png")));
		settings.setMaxDownloads(7);
		settings.setTimeoutPerConnection(60000);
		settings.setAuthenticationEnabled(true);
		settings.setAuthenticationUsername("user");
		settings.setAuthenticationPassword("secret");
		settings.setConnectionType(Proxy.Type.SOCKS);
		settings.setProxyHost("proxy.example.org");
		settings.setProxyPort("1080");
		File file = folder.newFile("cats.settings");
		settings.save(file);

		// A plain constructor, not getDefaultSettings, so equality needs every value to come from
		// the file.
		Settings loaded = new Settings();
		loaded.load(file);

		assertEquals(settings, loaded);
	}

	@Test
	public void badValuesLoadTheDefaults() throws Exception {
		// Each key holds a value the loader must refuse: zero downloads, unknown filter names, an
		// unknown image format and a timeout of 10.
		File file = folder.newFile("bad.settings");
		FileWriter writer = new FileWriter(file);
		writer.write("MAX_DOWNLOADS=0\nSCAN_HOST_FILTER=NEAR\nDOWNLOAD_HOST_FILTER=foo\nIMAGE_FORMATS=foo\nTIMEOUT_PER_CONNECTION=10\n");
		writer.close();

		Settings loaded = new Settings();
		// Set to a non-default value first, so the assertion proves the bad DOWNLOAD_HOST_FILTER
		// was replaced by the default rather than leaving the earlier value in place.
		loaded.setDownloadHostFilter(Settings.HostFilter.SAME_NAME);
		loaded.load(file);

		Settings defaults = Settings.getDefaultSettings();
		assertEquals(defaults.getMaxDownloads(), loaded.getMaxDownloads());
		assertEquals(defaults.getScanHostFilter(), loaded.getScanHostFilter());
		assertEquals(defaults.getDownloadHostFilter(), loaded.getDownloadHostFilter());
		assertEquals(defaults.getImageFormats(), loaded.getImageFormats());
		assertEquals(defaults.getTimeoutPerConnection(), loaded.getTimeoutPerConnection());
	}

	@Test
	public void readinessRules() {
		Settings settings = validSettings();
		assertTrue(settings.readyToTestConnection());
		assertTrue(settings.readyToScanAndDownload());

		settings = validSettings();
		// Without a scheme the URL fails both checks.
		settings.setTargetUrl("127.0.0.1/index.html");
		assertFalse(settings.readyToTestConnection());
		assertFalse(settings.readyToScanAndDownload());

		settings = validSettings();
		// A directory that does not exist blocks only scanning and downloading; a connection test
		// can still run.
		settings.setDownloadDirectory(new File(folder.getRoot(), "missing").getPath());
		assertTrue(settings.readyToTestConnection());
		assertFalse(settings.readyToScanAndDownload());

		settings = validSettings();
		settings.setConnectionType(Proxy.Type.HTTP);
		settings.setProxyHost("127.0.0.1");
		// With an HTTP proxy chosen, a port containing a letter blocks both checks.
		settings.setProxyPort("80x");
		assertFalse(settings.readyToTestConnection());
		assertFalse(settings.readyToScanAndDownload());

		settings = validSettings();
		// Authentication with a username but no password still allows a connection test, but not a
		// scan and download.
		settings.setAuthenticationEnabled(true);
		settings.setAuthenticationUsername("user");
		assertTrue(settings.readyToTestConnection());
		assertFalse(settings.readyToScanAndDownload());
	}

}
