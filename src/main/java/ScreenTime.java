/*
 * Browser window that opens a bundled welcome page at a fixed 1100 by 750 size and acts on links
 * clicked in it. changing decides for each navigation whether it loads in place, is cancelled,
 * opens license management or goes to the system browser. The progress and location-changed
 * callbacks do nothing with the page, and reload always throws.
 */
import java.text.DateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class ScreenTime extends BrowserUI implements LocationListener, Reloadable, ProgressListener {
	
	protected static DateFormat globalShortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	
	public ScreenTime(Display display) {
		super(display);
	}

	protected int getDesiredHeight() {
		return 750;
	}
	protected int getDesiredWidth() {
		return 1100;
	}
	
	@Override
	protected boolean shouldForceSize() {
		return true;
	}
	
	

	@Override
	public String getInitialURL() {
		return Util.getHTMLResURL("res/screentime/welcome.html");
	}

	@Override
	public void changing(LocationEvent event) {
		/**
		 * See if they clicked any links
		 */
		if (event.location == null)
			return;
		try {
			// Checked apart from the chain below, so an import link also passes through it. The
			// picker starts in the platform's device crash log folder, and the chosen path, null
			// on cancel, is printed.
			if(event.location.endsWith("import-itunes")) {
				//show a file dialog for the archive to import
				FileDialog fd = new FileDialog(myShell, SWT.OPEN);
				String home = System.getProperty("user.home");
				if(Util.isMac()) {
					fd.setFilterPath(home + "/Library/Logs/CrashReporter/MobileDevice");
				} else {
					fd.setFilterPath(home + "\\Apple Computer\\Logs\\CrashReporter\\MobileDevice");
				}
				fd.setFilterExtensions(new String[] { "*.tar.gz" });
				String selected = fd.open();
				System.out.println(selected);
			}
			// Order matters: dvselect links and the register page are let through before the
			// http(s) branch, so they load in place. Setting doit to false cancels the embedded
			// navigation.
			if (event.location.startsWith("dvselect://")) {
				//let the browser handle it
			} else if (event.location.startsWith("report://")) {
				event.doit = false;
			} else if (event.location.endsWith("res/insights/register.html")) {
				//let the browser handle it
			} else if(event.location.contains("licmgmt.html")) {
				Registration.openLicenseManagement();
				event.doit = false;
			} else if ((event.location.startsWith("http://") || event.location.startsWith("https://"))) {
				event.doit = false;
				Util.openURLInBrowser(event.location, true);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void changed(LocationEvent event) {
		
	}

	@Override
	public void changed(ProgressEvent event) {
		
	}

	@Override
	public void completed(ProgressEvent event) {
		if(myBrowser == null) {
			System.out.println("browser is null, aborting");
			return;
		}
		String urlString = myBrowser.getUrl();
		if(urlString == null)
			return;
		
	}
	/**
	 * Always throws, with a message that differs only for the activate page.
	 */
	@Override
	public void reload() {
		System.out.println("Reload?");
		if (myBrowser.getUrl().endsWith("res/insights/activate.html")) {
			throw new RuntimeException("Move to restore activate");
		} else {
			throw new RuntimeException("Not sure how we got here");
		}
	}
}
