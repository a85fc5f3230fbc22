/*
 * Starts the app windows as a launch would and answers any dialog that blocks a test. guarded
 * marks a call as busy and schedules ANSWER. Every 300 ms, ANSWER fills the registration dialog
 * with a code or closes any other dialog with Esc, recording what it saw in static flags. The
 * update check reads a temp file holding a chosen version, so an equal version shows nothing and a
 * higher one shows a message box and a page notice.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
	@TempDir
	static File tmp;
	/**
	 * These are static because ANSWER is static; each test resets the flags it checks before
	 * acting.
	 */
	static boolean busy, codeAsked, nativeSeen;

	// While busy, types a code into the registration dialog; a native dialog (the only other way the
	// event loop runs while busy) is noted and closed with Esc.
	static final Runnable ANSWER = new Runnable() {
		public void run() {
			// Once busy is cleared, it returns without rescheduling, which ends the timer chain.
			if (!busy) {
				return;
			}
			Display d = UITest.display();
			Shell[] shells = d.getShells();
			// The last shell is taken as the dialog on top.
			Shell last = shells[shells.length - 1];
			if (last.getText().startsWith("Register")) {
				// The second child is taken as the code field, and the default button submits it.
				codeAsked = true;
				((Text) last.getChildren()[1]).setText("ANY-CODE-123");
				last.getDefaultButton().notifyListeners(SWT.Selection, new Event());
			} else {
				nativeSeen = true;
				Event e = new Event();
				e.type = SWT.KeyDown;
				// Esc is sent as a key-down, then a key-up.
				e.keyCode = e.character = SWT.ESC;
				d.post(e);
				e.type = SWT.KeyUp;
				d.post(e);
			}
			// Reschedules itself as long as busy stays set.
			d.timerExec(300, this);
		}
	};

	static void guarded(Runnable r) {
		busy = true;
		UITest.display().timerExec(300, ANSWER);
		// r runs synchronously. A dialog it opens runs its own event loop, in which the timer
		// fires. busy is cleared only when r returns.
		r.run();
		busy = false;
	}

	static void waitLoaded(BrowserUI ui, String end) {
		// Needs both the URL suffix and a fully loaded document with jQuery before any script
		// runs.
		UITest.waitFor(() -> ui.myBrowser.getUrl().endsWith(end)
				&& Boolean.TRUE.equals(UITest.js(ui, "document.readyState == 'complete' && typeof jQuery == 'function'")), end);
	}

	// as CleanerMain starts it, with this version published at the update address
	static ActXfer start(String published) throws Exception {
		File f = new File(tmp, "version.txt");
		// The published version is a one-line file whose URI becomes the update address.
		Files.write(f.toPath(), (published + "\n").getBytes());
		Preferences.updateURL = f.toURI().toString();
		Display display = UITest.display();
		Main.icons = Main.getIcons(display);
		Registration.setupProxyFromPreferences();
		ActXfer ui = new ActXfer(display);
		ui.getShell().open();
		nativeSeen = false;
		// A newer version shows a message box during the check, so the check runs guarded.
		guarded(() -> Util.doUpdateCheck(false, false, ui.getShell()));
		waitLoaded(ui, "res/actxfer/repair_welcome.html");
		return ui;
	}

	@Test
	void welcomeAndUpdateNotice() throws Exception {
		ActXfer ui = start(Util.VERSION);
		assertFalse(nativeSeen);
		assertEquals(1.0, UITest.js(ui, "$('a[href=\"repair_backup_select.html\"]').length"));
		// Waits a second so that a late update notice would have appeared.
		long end = System.currentTimeMillis() + 1000;
		UITest.waitFor(() -> System.currentTimeMillis() > end, "the version check");
		assertEquals(false, UITest.js(ui, "$('#update_available').is(':visible')"));
		UITest.close(ui);

		// 99.1 is above the running version, so both the message box and the notice appear.
		ActXfer newer = start("99.1");
		assertTrue(nativeSeen, "message box at start");
		UITest.waitFor(() -> Boolean.TRUE.equals(UITest.js(newer, "$('#update_available').is(':visible')")), "notice");
		UITest.close(newer);
	}

	@Test
	void otherWindowsOpen() {
		ScreenTime st = new ScreenTime(UITest.display()) {
			// Every navigation runs guarded, so the file dialog opened by the import link is
			// closed with Esc.
			public void changing(LocationEvent e) {
				guarded(() -> super.changing(e));
			}
		};
		waitLoaded(st, "res/screentime/welcome.html");
		nativeSeen = false;
		st.myBrowser.execute("$('a[href$=\"import-itunes\"]')[0].click();");
		// !busy means the handler has returned after the dialog closed.
		UITest.waitFor(() -> nativeSeen && !busy, "file dialog");
		UITest.close(st);

		PhoneRefresh pr = new PhoneRefresh(UITest.display());
		waitLoaded(pr, "res/phnrfsh/repair_welcome.html");
		UITest.close(pr);
	}

	@Test
	void registrationIsRefused() {
		ActXfer ui = new ActXfer(UITest.display()) {
			public void changing(LocationEvent e) {
				guarded(() -> super.changing(e));
			}
		};
		waitLoaded(ui, "repair_welcome.html");
		ui.workingDeviceUDID = "0123456789abcdef";
		ui.workingDeviceName = "Test iPhone";
		codeAsked = nativeSeen = false;
		ui.myBrowser.setUrl(Util.getHTMLResURL("res/actxfer/register.html"));
		// The code dialog is answered and the native message that follows is closed; afterwards
		// the device must still be on trial.
		UITest.waitFor(() -> codeAsked && nativeSeen && !busy, "refusal");
		assertTrue(Registration.isTrialForUDID("0123456789abcdef"));
		UITest.close(ui);
	}
}
