import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;

/** Shared SWT support for the tests: one Display on the test thread, and waits that run its events. */
class UITest {
	static Display display() {
		return Display.getDefault();
	}

	/** Runs the event loop until cond holds; fails after 30 s. */
	static void waitFor(BooleanSupplier cond, String what) {
		Display d = display();
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			if (!d.readAndDispatch()) {
				d.timerExec(50, () -> {});
				d.sleep();
			}
		}
	}

	static Object js(BrowserUI ui, String expr) {
		return ui.myBrowser.evaluate("return " + expr + ";");
	}

	/** Loads the page and waits until it (with its jQuery) is loaded and the UI was told so. */
	static void open(BrowserUI ui, String page) {
		String url = Util.getHTMLResURL(page);
		boolean[] done = new boolean[1];
		ProgressListener l = ProgressListener.completedAdapter(e -> done[0] = true);
		ui.myBrowser.addProgressListener(l);
		ui.myBrowser.setUrl(url);
		waitFor(() -> done[0] && Boolean.TRUE.equals(js(ui, "document.URL.endsWith('" + url.substring(5)
				+ "') && typeof jQuery == 'function'")), page);
		ui.myBrowser.removeProgressListener(l);
	}

	static void close(BrowserUI ui) {
		ui.getShell().dispose();
	}
}
