import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The licence and trial check: a device is in trial until the licence server accepts a code for it.
 */
public class Registration {
	/** Devices the licence server accepted in this run. */
	private static Set<String> registered = new HashSet<String>();

	public static void setupProxyFromPreferences() {
		if (Preferences.proxyHost != null) {
			System.setProperty("http.proxyHost", Preferences.proxyHost);
			System.setProperty("https.proxyHost", Preferences.proxyHost);
		}
		if (Preferences.proxyPort != null) {
			System.setProperty("http.proxyPort", Preferences.proxyPort);
			System.setProperty("https.proxyPort", Preferences.proxyPort);
		}
	}

	/**
	 * Asks for a registration code and sends it to the licence server. True when accepted (the
	 * caller then reloads its page).
	 */
	public static boolean registerUDID(String udid, String name, Shell parent, Reloadable toReload) {
		String code = Util.askForText(parent, "Register " + Util.getProductName(),
				"Registration code for " + name + ":", SWT.NONE);
		if (code == null) {
			return false;
		}
		if (LicenseServer.register(udid, code)) {
			registered.add(udid);
			return true;
		}
		MessageBox mb = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
		mb.setText(Util.getProductName());
		mb.setMessage("The licence server refused this registration code.");
		mb.open();
		return false;
	}

	public static void openLicenseManagement() {
		Util.openURLInBrowser("https://acme.example/license-management.html", true);
	}

	public static boolean isTrialForUDID(String udid) {
		return !registered.contains(udid);
	}

	public static boolean isPerDeviceTrial() {
		return true;
	}

	public static long remainingActivations() {
		return 0;
	}

	/** True unless the update address names a newer version than ours. */
	public static boolean isLatestVersionUnregistered() {
		return Util.newerVersion() == null;
	}
}
