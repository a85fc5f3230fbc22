import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Util {
	/** This program's own version, compared with the published one. */
	public static final String VERSION = "1.0";

	public static String getHTMLResURL(String page) {
		return new File(page).getAbsoluteFile().toURI().toString();
	}

	/** Opens the address in the system browser (the only caller passes true for the flag). */
	public static void openURLInBrowser(String url, boolean external) {
		Program.launch(url);
	}

	public static void openFolderInFinderExplorer(String folder) {
		Program.launch(folder);
	}

	public static String getProductName() {
		return "Acme Backup Repair";
	}

	public static File createTempDirectory(File parent) throws IOException {
		return Files.createTempDirectory(parent.toPath(), "repaired").toFile();
	}

	public static File findRecordInBackup(File backupDir, MBDB.Record r) {
		File f = new File(backupDir, r.backupLocation());
		return f.exists() ? f : null;
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	/**
	 * Returns the published version (first line at Preferences.updateURL) when it is newer than
	 * ours, else null; null too when the address can't be read.
	 */
	public static String newerVersion() {
		String latest;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(Preferences.updateURL).openStream(), "UTF-8"));
			try {
				latest = in.readLine();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
		if (latest == null) {
			return null;
		}
		latest = latest.trim();
		String[] theirs = latest.split("\\.");
		String[] ours = VERSION.split("\\.");
		for (int i = 0; i < Math.max(theirs.length, ours.length); i++) {
			int t, o;
			try {
				t = i < theirs.length ? Integer.parseInt(theirs[i]) : 0;
				o = i < ours.length ? Integer.parseInt(ours[i]) : 0;
			} catch (NumberFormatException e) {
				return null;
			}
			if (t != o) {
				return t > o ? latest : null;
			}
		}
		return null;
	}

	/**
	 * Tells of a newer published version in a message box. The only call (at start) passes false
	 * for both flags, and neither changes anything here.
	 */
	public static void doUpdateCheck(boolean verbose, boolean force, Shell shell) {
		String newer = newerVersion();
		if (newer == null) {
			return;
		}
		MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		mb.setText(getProductName());
		mb.setMessage("Version " + newer + " of " + getProductName() + " is available at acme.example (you have " + VERSION + ").");
		mb.open();
	}

	/**
	 * A small modal dialog asking for one line of text (textStyle: e.g. SWT.PASSWORD); null when
	 * cancelled. Runs on the UI thread.
	 */
	public static String askForText(Shell parent, String title, String message, int textStyle) {
		int style = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
		final Shell dialog = parent != null ? new Shell(parent, style) : new Shell(Display.getDefault(), style);
		dialog.setText(title);
		dialog.setLayout(new GridLayout(2, false));
		Label label = new Label(dialog, SWT.WRAP);
		label.setText(message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final Text text = new Text(dialog, SWT.BORDER | textStyle);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setText("OK");
		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setText("Cancel");
		final String[] result = new String[1];
		ok.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				result[0] = text.getText();
				dialog.dispose();
			}
		});
		cancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				dialog.dispose();
			}
		});
		dialog.setDefaultButton(ok);
		Display display = dialog.getDisplay();
		dialog.pack();
		dialog.open();
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result[0];
	}
}
