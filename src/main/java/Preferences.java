/*
 * Loads four string settings from a properties file in the user's home folder once, when the class
 * is initialised, and saves them on request. Callers change the static fields and then call
 * savePreferencesInfo to keep the changes.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings, kept in ~/.acmebackuprepair.properties. Unset ones are null.
 */
public class Preferences {
	public static String backupFolder, updateURL, proxyHost, proxyPort;

	static {
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(file());
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no settings yet
		}
		backupFolder = p.getProperty("backupFolder");
		// updateURL is the only setting with a default, used when the file lacks that key.
		updateURL = p.getProperty("updateURL", "https://acme.example/backup-repair-version.txt");
		proxyHost = p.getProperty("proxyHost");
		proxyPort = p.getProperty("proxyPort");
	}

	static File file() {
		return new File(System.getProperty("user.home"), ".acmebackuprepair.properties");
	}

	public static void savePreferencesInfo() throws IOException {
		Properties p = new Properties();
		put(p, "backupFolder", backupFolder);
		put(p, "updateURL", updateURL);
		put(p, "proxyHost", proxyHost);
		put(p, "proxyPort", proxyPort);
		OutputStream out = new FileOutputStream(file());
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Null settings are left out because Properties rejects null values, so on the next load they
	 * read as null again.
	 */
	private static void put(Properties p, String key, String value) {
		if (value != null) {
			p.setProperty(key, value);
		}
	}
}
