/*
 * Starts the desktop application. It runs Main's webkit check, sets up log files, creates the SWT
 * display, and loads icons and proxy settings. It then opens the window chosen by the compile-time
 * Kind.softwareKind and runs the event loop until that window is disposed. Preferences are saved
 * afterwards even if the loop failed, and errors in either step go to the crash reporter.
 */
import org.eclipse.swt.widgets.Display;

public class CleanerMain {
	public static void main (String [] args) {
		Main.check_webkit(args);

		Main.setup_logfiles();

		Display display = null;
		try {
			display = new Display ();
		} catch (UnsatisfiedLinkError ex) {
			System.out.println("unsatisfied link error: "+ex);
			System.exit(0);
		}
		try{
			Main.icons = Main.getIcons(display);
			Registration.setupProxyFromPreferences();
			
			BrowserUI ui = null;
			Kind.SoftwareKind kind = Kind.softwareKind;

			switch (kind) {
			case REPAIR:
				ui = new ActXfer(display);
				break;
			case BATTERY:
				break;
			case ACTIVITY:
				ui = new ActXfer(display);
				break;
			case ICLOUD:
				throw new RuntimeException("Compilation nightmare");
			case REFRESH:
				ui = new PhoneRefresh(display);
				break;
			case SCREEN:
				ui = new ScreenTime(display);
				break;
			default:
				throw new RuntimeException("Cannot match UI to program type: "+kind);
			}
			System.out.println("opening...");
			ui.getShell().open();

			Util.doUpdateCheck(false, false, ui.getShell());
			// Dispatches pending events and sleeps when none are queued, until the shell is
			// disposed.
			while (!ui.getShell().isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep ();
			}
		} catch (Exception ex) {
			System.out.println("exception in main loop: "+ex);
			ex.printStackTrace();
			Main.runCrashReporter(display, ex);
		}
		// Runs whether the loop ended normally or by an exception; catching Throwable also covers
		// errors as well as exceptions.
		try {
			Preferences.savePreferencesInfo();
		} catch (Throwable ex) {
			System.out.println("caught for main preference save: "+ex);
			ex.printStackTrace();
			Main.runCrashReporter(display, ex);
		}
		// The display is non-null here because a failed creation has already exited.
		display.dispose();
	}
}
