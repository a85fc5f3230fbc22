/*
 * End-to-end tests of the repair pages in the ActXfer window, driven through jQuery calls made
 * with the UITest helpers. Each test builds backups under a temp root set as the backup folder and
 * opens the backup list. It then clicks through analyze, customize, clean or restore and checks
 * both the page state and the files on disk. The polling helpers turn script errors during loading
 * into null, so each wait retries until its expression holds. The update address points at a file
 * that does not exist.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/** The repair flow step by step in the window, with the backup root in a temp folder. */
class RepairFlowTest {
	static final String LIST = "res/actxfer/repair_backup_select.html";
	@TempDir
	File root;
	ActXfer ui;

	@BeforeEach
	void start() {
		// Both preferences are set before the window is built, so its first page already sees the
		// temp root.
		Preferences.backupFolder = root.getPath();
		Preferences.updateURL = new File(root, "none").toURI().toString();
		ui = new ActXfer(UITest.display());
	}

	@AfterEach
	void stop() {
		UITest.close(ui);
	}

	/**
	 * A script error while a page is loading gives null instead of failing, so callers can poll.
	 */
	Object js(String expr) {
		try {
			return UITest.js(ui, expr);
		} catch (Exception e) {
			return null; // page still loading
		}
	}

	/**
	 * Only a real true counts; null, false or a non-boolean result is treated as false.
	 */
	boolean is(String expr) {
		return Boolean.TRUE.equals(js(expr));
	}

	void waitJs(String expr) {
		// The jQuery test comes first, and && short-circuits, so the expression is never run on a
		// page without jQuery.
		UITest.waitFor(() -> is("window.jQuery && " + expr), expr);
	}

	boolean shown(String sel) {
		return is("$('" + sel + "').is(':visible')");
	}

	String text(String sel) {
		return (String) js("$('" + sel + "').text()");
	}

	void click(String sel) {
		// The selector sits in double quotes, so selectors containing single quotes, such as
		// a[href='...'], still parse. The DOM click on the first match follows links as a user
		// would.
		js("$(\"" + sel + "\")[0].click()");
	}

	// runs the event loop for a second, so a link would have been followed
	void pause() {
		// Polls until a second has passed, and waitFor keeps the event loop running meanwhile.
		long end = System.currentTimeMillis() + 1000;
		UITest.waitFor(() -> System.currentTimeMillis() > end, "a second");
	}

	String page() {
		// Takes the last path segment of the browser URL, such as repair_analyze.html.
		String u = ui.myBrowser.getUrl();
		return u.substring(u.lastIndexOf('/') + 1);
	}

	File backup(String name, int day) throws Exception {
		// Dates count from a fixed base in whole days, so a larger day is a later backup: day 3 is
		// the newest here and day -1 the oldest.
		return TestBackups.backup(root, name, "UDID-" + name, new Date(1600000000000L + day * 86400000L));
	}

	File add(MBDB db, File dir, String domain, String path, String content) throws Exception {
		// Returns the data file of the new record, so tests can delete it or compare it.
		return new File(dir, TestBackups.addFile(db, dir, domain, path, content.getBytes()).backupLocation());
	}

	// the same data file in another folder (Manifest.db layout: ab/ab12...)
	File twin(File folder, File f) {
		// Relies on the two-level data layout: the same subfolder and file name under another
		// backup folder.
		return new File(new File(folder, f.getParentFile().getName()), f.getName());
	}

	int find(MBDB db, String domain, String path) {
		// Gives the index of the record with this domain and path, or -1 when it is absent.
		return MBDB.findRecordIndexStartingAt(domain, path, 0, db.getRecordList());
	}

	void openList() {
		UITest.open(ui, LIST);
		// The list is complete only once #done_loading_info shows.
		waitJs("$('#done_loading_info').is(':visible')");
	}

	@Test
	void listsBackupsNewestFirstAndDeletesOurs() throws Exception {
		backup("Old", 1);
		File enc = backup("Enc", 2);
		NSDictionary m = (NSDictionary) PropertyListParser.parse(new File(enc, "Manifest.plist"));
		m.put("IsEncrypted", true);
		PropertyListParser.saveAsBinary(m, new File(enc, "Manifest.plist"));
		backup("New", 3);
		new File(root, "junk").mkdir();
		// A dat.dpc of 100 marks Ours as this program's backup, and 300 empty files give the
		// delete a populated folder.
		File ours = backup("Ours", 0);
		FileUtils.writeStringToFile(new File(ours, "dat.dpc"), "100\n", "UTF-8");
		for (int i = 0; i < 300; i++) {
			new File(ours, "f" + i).createNewFile();
		}
		// A dat.dpc of -1 lists the folder as an unfinished backup.
		FileUtils.writeStringToFile(new File(backup("Half", -1), "dat.dpc"), "-1\n", "UTF-8");

		openList();
		String heads = (String) js("$('#backup_list h4').map(function() { return $(this).text(); }).get().join('|')");
		// Expected order: New, Enc and Old by date, then Ours, the unfinished Half and the
		// non-backup junk folder.
		assertTrue(heads.matches("New - .+\\|Enc - .+\\|Old - .+\\|Ours\\|UNFINISHED ACTIVITY BACKUP: Half"
				+ "\\|Possible Corrupt Backup Folder with folder name: junk - .+"), heads);
		// Index 0 is New, which is unencrypted; index 1 is Enc, flagged as encrypted through
		// IsEncrypted.
		assertTrue(text("#backup_list a:eq(0)").contains("not encrypted"));
		assertFalse(text("#backup_list a:eq(1)").contains("not encrypted"));
		assertTrue(((String) js("$('#backup_list a:eq(0)').attr('href')")).startsWith("bkselect://New/UDID-NEW/"));
		// Index 4 is Half, which gets no href.
		assertNull(js("$('#backup_list a:eq(4)').attr('href')"));
		// the backups folder opens in the file manager; the list stays
		click("a[href='openBackups://']");
		pause();
		assertEquals("repair_backup_select.html", page());

		// Index 3 is Ours, and its delete button opens the modal. The wait ends when the folder is
		// gone and five headings remain.
		click("#backup_list a:eq(3) button");
		UITest.waitFor(() -> shown("#delete-modal"), "delete modal");
		UITest.waitFor(() -> !ours.exists() && is("$('#backup_list h4').length == 5"), "list without Ours");
		assertFalse(text("#backup_list").contains("Ours"));
	}

	@Test
	void analyzeReportsWhatIsWrong() throws Exception {
		// The records are a good file, one whose data file is deleted, and one declaring 10 bytes
		// for 3 stored. Then come one with a 20-byte zero hash and one in an app domain not listed
		// under Applications.
		File dir = backup("Phone", 2);
		MBDB db = new MBDB();
		add(db, dir, "HomeDomain", "Library/ok.db", "ok");
		add(db, dir, "HomeDomain", "Library/gone.db", "x").delete();
		add(db, dir, "HomeDomain", "Library/short.db", "abc");
		db.get(2).length = BigInteger.TEN;
		add(db, dir, "HomeDomain", "Library/bad.db", "abc");
		db.get(3).dataHash = new byte[20];
		add(db, dir, "AppDomain-com.acme.gone", "Documents/a", "a");
		db.writeDB(new File(dir, db.getProperFilename()));
		// A Snapshot folder is reported under #has_snapshot.
		new File(dir, "Snapshot").mkdir();
		// Bare has no manifest database, and at day 1 it sits second in the list.
		backup("Bare", 1);

		openList();
		click("#backup_list a:eq(0)");
		waitJs("$('#next_button:not(.disabled)').length == 1");
		assertEquals("repair_analyze.html", page());
		// No health records exist, so #no_health is expected as well.
		for (String s : new String[] { "#missing_files", "#incorrect_size", "#incorrect_summary", "#not_installed",
				"#has_snapshot", "#no_health" }) {
			assertTrue(shown(s), s);
		}
		// bad.db has the right size, so only its hash is flagged. #missing_meta stays hidden for a
		// backup that has a manifest.
		assertFalse(shown("#missing_meta") || text("#incorrect_size").contains("bad.db"));
		assertTrue(text("#incorrect_size").contains("Library/short.db"));
		assertTrue(text("#incorrect_summary").contains("Library/bad.db"));
		assertTrue(text("#not_installed").contains("AppDomain-com.acme.gone"));

		// back to the list, then the folder without a manifest database
		click("#back_button");
		UITest.waitFor(() -> page().equals("repair_backup_select.html"), "list");
		waitJs("$('#done_loading_info').is(':visible')");
		click("#backup_list a:eq(1)");
		waitJs("$('#missing_meta').is(':visible')");
		assertTrue(text("#missing_meta_info").contains("Manifest database is missing."));
		// Without a manifest the flow stops: Next is disabled while Back stays usable.
		assertTrue(is("$('#next_button').hasClass('disabled') && !$('#back_button').hasClass('disabled')"));
	}

	@Test
	void customizeThenCleanIntoNewBackup() throws Exception {
		// Adds the app to Manifest.plist's Applications, so its domain counts as installed and
		// shows up in the app list.
		File dir = backup("Phone", 2);
		NSDictionary app = new NSDictionary();
		app.put("ContainerContentClass", "Data/Application");
		NSDictionary m = (NSDictionary) PropertyListParser.parse(new File(dir, "Manifest.plist"));
		((NSDictionary) m.get("Applications")).put("com.acme.app", app);
		PropertyListParser.saveAsBinary(m, new File(dir, "Manifest.plist"));
		MBDB db = new ManifestDB();
		// Six records: sms and app data to keep, health, voicemail and cache to leave out, and
		// lost.db. The data file of lost.db is deleted here but exists in the Other backup.
		File sms = add(db, dir, "HomeDomain", "Library/SMS/sms.db", "sms");
		File health = add(db, dir, "HomeDomain", "Library/Health/h.db", "h");
		File voicemail = add(db, dir, "HomeDomain", "Library/Voicemail/v.db", "v");
		File appFile = add(db, dir, "AppDomain-com.acme.app", "Documents/a", "a");
		File cache = add(db, dir, "AppDomain-com.acme.app", "Library/Caches/c", "c");
		File lost = add(db, dir, "HomeDomain", "Library/SMS/lost.db", "lost");
		lost.delete();
		db.writeDB(new File(dir, db.getProperFilename()));
		File other = backup("Other", 1);
		MBDB odb = new MBDB();
		add(odb, other, "HomeDomain", "Library/SMS/lost.db", "lost");
		odb.writeDB(new File(other, odb.getProperFilename()));
		// The original manifest bytes and file count are saved so the test can show that cleaning
		// leaves the source backup untouched.
		byte[] manifestBefore = FileUtils.readFileToByteArray(new File(dir, "Manifest.db"));
		int filesBefore = FileUtils.listFiles(dir, null, true).size();

		openList();
		click("#backup_list a:eq(0)");
		waitJs("$('#next_button:not(.disabled)').length == 1");
		click("#next_button");
		// a trial device: only health and the trial items can be changed
		waitJs("$('#apps input:disabled').length == 1");
		assertTrue(shown("#need_code") && shown("#activate_button"));
		assertTrue(is("$('#health').prop('checked') && !$('#health').prop('disabled')"
				+ " && $('#CIKeychainBackup').prop('checked') && !$('#CIKeychainBackup').prop('disabled')"
				+ " && !$('#sms').prop('checked') && $('#sms').prop('disabled') && $('#CINotes').prop('disabled')"
				+ " && $('#all-apps').prop('disabled')"));
		assertEquals("com.acme.app", js("$('#apps input').attr('id')"));
		assertEquals("com.acme.app", text("#apps label").trim());
		// On a trial the sms and app checkboxes are disabled, so customize sets them directly.
		click("#health"); // unchecks it
		js("customize('sms', true)");
		js("customize('com.acme.app', true)");

		click("a[href='clean.html']");
		waitJs("$('#move-to-restore-activate').is(':visible')");
		assertEquals("restore://", js("$('#move-to-restore-activate').attr('href')"));
		// The backup the clean step wrote, expected directly under the temp root.
		File nb = ui.cleaningBackup;
		assertEquals(root, nb.getParentFile());
		// health and voicemail left out: 2 bytes saved
		assertEquals("2", FileUtils.readFileToString(new File(nb, "dat.dpc"), "UTF-8").trim());
		for (File f : new File[] { sms, appFile }) {
			// Kept data files are the same files on disk as the originals, not copies.
			assertTrue(Files.isSameFile(f.toPath(), twin(nb, f).toPath()), f.getName());
		}
		assertFalse(twin(nb, health).exists() || twin(nb, voicemail).exists() || twin(nb, cache).exists());
		// lost.db had no data in this backup, so its content comes from the Other backup.
		assertEquals("lost", FileUtils.readFileToString(twin(nb, lost), "UTF-8"));
		// the missing parent folders were added to the new manifest
		MBDB ndb = MBDB.readBackupManifest(nb);
		// Library/SMS and the domain root were not records in the source, so finding them shows
		// that parents were added.
		assertTrue(find(ndb, "HomeDomain", "Library/SMS") >= 0 && find(ndb, "HomeDomain", "") >= 0);
		NSDictionary info = (NSDictionary) PropertyListParser.parse(new File(nb, "Info.plist"));
		// The copy's display name gains a prefix, while the original keeps Phone.
		assertEquals("Acme Cleaned Phone", info.get("Display Name").toString());

		// The source manifest bytes, file count and name are unchanged.
		assertArrayEquals(manifestBefore, FileUtils.readFileToByteArray(new File(dir, "Manifest.db")));
		assertEquals(filesBefore, FileUtils.listFiles(dir, null, true).size());
		info = (NSDictionary) PropertyListParser.parse(new File(dir, "Info.plist"));
		assertEquals("Phone", info.get("Display Name").toString());

		// on to restore: the records not kept are dropped from the new manifest
		click("#move-to-restore-activate");
		// Waits for the finished link, then rereads the manifest: the kept records stay, and
		// voicemail and cache are gone.
		waitJs("$('#finished').attr('href') == 'repair_finished.html'");
		ndb = MBDB.readBackupManifest(nb);
		assertTrue(find(ndb, "HomeDomain", "Library/SMS/sms.db") >= 0 && find(ndb, "AppDomain-com.acme.app", "Documents/a") >= 0);
		assertEquals(-1, find(ndb, "HomeDomain", "Library/Voicemail/v.db"));
		assertEquals(-1, find(ndb, "AppDomain-com.acme.app", "Library/Caches/c"));
		openList();
		// The cleaned backup now heads the list.
		assertTrue(text("#backup_list a:eq(0)").startsWith("Delete this backup Acme Cleaned Phone"));
	}

	@Test
	void restoreValidatesOurBackupThenFinishes() throws Exception {
		File dir = backup("Phone", 2);
		// A dat.dpc of 2048 marks the backup as ours, so choosing it goes straight to
		// restore.html. The same 2048 is the savings shown later.
		FileUtils.writeStringToFile(new File(dir, "dat.dpc"), "2048\n", "UTF-8");
		MBDB db = new MBDB();
		File kept = add(db, dir, "HomeDomain", "Library/a.db", "abc");
		// A declared length of 1 and no hash for a 3-byte file; the restore must rewrite both from
		// the data.
		db.get(0).length = BigInteger.ONE;
		db.get(0).dataHash = null;
		add(db, dir, "HomeDomain", "Library/gone.db", "x").delete();
		add(db, dir, "AppDomain-com.acme.gone", "Documents/a", "a");
		db.writeDB(new File(dir, db.getProperFilename()));

		openList();
		click("#backup_list a:eq(0)");
		waitJs("$('#finished').attr('href') == 'repair_finished.html' && $('#restore_instructions').is(':visible')");
		assertEquals("restore.html", page());
		MBDB ndb = MBDB.readBackupManifest(dir);
		assertEquals(-1, find(ndb, "HomeDomain", "Library/gone.db"));
		assertEquals(-1, find(ndb, "AppDomain-com.acme.gone", "Documents/a"));
		// The record with missing data and the uninstalled app's record are dropped, and a
		// Library/Keyboard folder is added.
		assertTrue(find(ndb, "HomeDomain", "Library/Keyboard") >= 0);
		MBDB.Record r = ndb.get(find(ndb, "HomeDomain", "Library/a.db"));
		assertEquals(3, r.length.intValue());
		assertArrayEquals(MBDB.Record.shaDigestFile(kept), r.dataHash);
		// Status.plist is rewritten with the states checked here.
		NSDictionary status = (NSDictionary) PropertyListParser.parse(new File(dir, "Status.plist"));
		assertEquals("new", status.get("BackupState").toString());
		assertEquals("finished", status.get("SnapshotState").toString());

		click("#finished");
		waitJs("$('.devicename').text() == 'Phone'");
		// The savings come from dat.dpc, formatted as the window formats byte counts.
		assertEquals(ActXfer.byteCountToDisplaySize(2048), text(".savings"));
		// the help link goes to the system browser, the window stays
		click("a[href='dbrhelp://']");
		pause();
		assertEquals("repair_finished.html", page());
	}

	@Test
	void activationShowsTrialAndWebLinksStayOut() {
		// The activate page reads the working device from these fields, so they are set before it
		// opens.
		ui.workingDeviceName = "Phone";
		ui.workingDeviceUDID = "UDID-PHONE";
		UITest.open(ui, "res/actxfer/activate.html");
		waitJs("$('#additional-info').is(':visible')");
		assertTrue(shown("#need_code") && !shown("#need_activation"));
		assertEquals("Register", text("#register_verb"));
		assertEquals("Phone Backup", text(".devicename"));
		assertEquals(Util.getProductName(), text(".titleproduct"));
		assertEquals("repair_backup_select.html", js("$('#back_button').attr('href')"));
		// The purchase link opens outside the window, leaving the page on activate.html.
		click("#purchase_code");
		pause();
		assertEquals("activate.html", page());
	}
}
