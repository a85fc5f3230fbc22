import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A window that is one SWT Browser showing the UI's pages.
 */
public abstract class BrowserUI {
	protected Shell myShell;
	protected Browser myBrowser;
	private Display display;

	public BrowserUI(Display display) {
		this.display = display;
		myShell = new Shell(display);
		myShell.setText(Util.getProductName());
		if (Main.icons != null) {
			myShell.setImages(Main.icons);
		}
		myShell.setLayout(new FillLayout());
		myBrowser = new Browser(myShell, SWT.NONE);
		int w = getDesiredWidth();
		int h = getDesiredHeight();
		if (!shouldForceSize()) {
			// fit on the screen
			Rectangle screen = display.getPrimaryMonitor().getClientArea();
			w = Math.min(w, screen.width);
			h = Math.min(h, screen.height);
		}
		myShell.setSize(w, h);
		if (this instanceof LocationListener) {
			myBrowser.addLocationListener((LocationListener) this);
		}
		if (this instanceof ProgressListener) {
			myBrowser.addProgressListener((ProgressListener) this);
		}
		myBrowser.setUrl(getInitialURL());
	}

	public abstract String getInitialURL();

	protected int getDesiredWidth() {
		return 1000;
	}

	protected int getDesiredHeight() {
		return 700;
	}

	protected boolean shouldForceSize() {
		return false;
	}

	public Shell getShell() {
		return myShell;
	}

	/**
	 * Runs the script in the page; from a worker thread it waits until the UI thread has run it.
	 */
	public void mainThreadBrowserExec(final String js) {
		inMainThread2(new Runnable() {
			public void run() {
				myBrowser.execute(js);
			}
		}, new Composite[] { myBrowser });
	}

	public void mainThreadBrowserExec(StringBuilder js) {
		mainThreadBrowserExec(js.toString());
	}

	/**
	 * Runs r on the UI thread (at once when called there), unless one of the composites is disposed.
	 */
	public void inMainThread2(final Runnable r, final Composite[] composites) {
		if (display.isDisposed()) {
			return;
		}
		display.syncExec(new Runnable() {
			public void run() {
				for (int i = 0; i < composites.length; i++) {
					if (composites[i].isDisposed()) {
						return;
					}
				}
				r.run();
			}
		});
	}

	protected void ensureJavascript() {
		myBrowser.setJavascriptEnabled(true);
	}
}
