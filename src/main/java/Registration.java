import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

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
		String code = askForCode(parent, name);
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

	/** A small dialog asking for the code; null when cancelled. */
	private static String askForCode(Shell parent, String name) {
		final Shell dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText("Register " + Util.getProductName());
		dialog.setLayout(new GridLayout(2, false));
		Label label = new Label(dialog, SWT.NONE);
		label.setText("Registration code for " + name + ":");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final Text text = new Text(dialog, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setText("Register");
		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setText("Cancel");
		final String[] result = new String[1];
		ok.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				result[0] = text.getText().trim();
				dialog.dispose();
			}
		});
		cancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				dialog.dispose();
			}
		});
		dialog.setDefaultButton(ok);
		dialog.pack();
		dialog.open();
		Display display = dialog.getDisplay();
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result[0];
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
