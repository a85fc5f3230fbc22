/*
 * Static startup helpers for the SWT window: the browser choice, log copying, a placeholder icon
 * set and an error box. icons holds the images BrowserUI puts on its shell when set.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.commons.io.output.TeeOutputStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class Main {
	public static Image[] icons;

	/** The window is a WebKit browser: make SWT use it. */
	public static void check_webkit(String[] args) {
		// SWT reads this when a Browser is made, so it has to be set before any BrowserUI is
		// built.
		System.setProperty("org.eclipse.swt.browser.DefaultType", "webkit");
	}

	/** Copies everything printed into acmebackuprepair.log in the temp folder too. */
	public static void setup_logfiles() {
		try {
			// Opened without append, so each run starts a new log; if opening fails, the original
			// streams stay.
			FileOutputStream log = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "acmebackuprepair.log"));
			System.setOut(new PrintStream(new TeeOutputStream(System.out, log), true));
			System.setErr(new PrintStream(new TeeOutputStream(System.err, log), true));
		} catch (Exception e) {
			System.out.println("no log file: " + e);
		}
	}

	/** A blank placeholder icon. */
	public static Image[] getIcons(Display display) {
		return new Image[] { new Image(display, 32, 32) };
	}

	public static void runCrashReporter(Display display, Throwable t) {
		Shell shell = new Shell(display);
		MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		mb.setText(Util.getProductName());
		mb.setMessage("Sorry, an error stopped " + Util.getProductName() + ":\n\n" + t);
		// Blocks until the box is dismissed; the shell is disposed after that.
		mb.open();
		shell.dispose();
	}
}
