/*
 * Tests the encryption path end to end. It builds keybags, wrapped file keys and AES-CBC encrypted
 * files with the JCE, then checks unlocking, decryption, the search for keybags across backups,
 * asset lookup by UUID, and reading and rewriting an encrypted Manifest.db. Password dialogs are
 * answered by a timer task that types queued answers; if a dialog appears when the queue is empty,
 * the task cancels it and sets extraPrompt. classKey is shared between the helpers: keybag
 * replaces it, and fileKey and addEnc wrap with the latest one, so the order of calls decides
 * which keybag can open a file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.*;

class EncryptionTest {
	@TempDir
	File tmp;
	byte[] classKey; // class 3 key of the last keybag built
	/**
	 * Queued passwords, taken in order by the answerer.
	 */
	LinkedList<String> answers = new LinkedList<String>();
	/**
	 * Becomes true once a dialog appears with no answer queued, and stays true until a test resets
	 * it.
	 */
	boolean extraPrompt;
	/**
	 * Kept so that stopAnswering can cancel the timer.
	 */
	Runnable answerer;

	static byte[] rnd(int n) {
		byte[] b = new byte[n];
		new Random().nextBytes(b);
		return b;
	}

	/**
	 * AESWrap output is 8 bytes longer than its input, so a 32-byte key wraps to 40 bytes.
	 */
	static byte[] wrap(byte[] kek, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
		return c.wrap(new SecretKeySpec(key, "AES"));
	}

	/**
	 * PBKDF2 with a 256-bit output, i.e. 32 key bytes.
	 */
	static byte[] jce(String alg, String pw, byte[] salt, int iter) throws Exception {
		return SecretKeyFactory.getInstance("PBKDF2WithHmac" + alg).generateSecret(new PBEKeySpec(pw.toCharArray(), salt, iter, 256)).getEncoded();
	}

	/**
	 * Writes a 4-character tag, a 4-byte big-endian length and the value. Integers become 4
	 * big-endian bytes, e.g. "ITER", 2 gives ITER 00000004 00000002.
	 */
	static void tlv(DataOutputStream o, String tag, Object v) throws Exception {
		byte[] b = v instanceof Integer ? ByteBuffer.allocate(4).putInt((Integer) v).array() : (byte[]) v;
		o.writeBytes(tag);
		o.writeInt(b.length);
		o.write(b);
	}

	/** Keybag bytes for pw (2 SHA1 rounds, with DPSL first 3 SHA256 rounds) holding one class-3 key. */
	byte[] keybag(String pw, boolean dpsl) throws Exception {
		byte[] salt = rnd(20), ds = rnd(20);
		classKey = rnd(32);
		// With DPSL, the SHA256 result over the DPSL salt (3 rounds) becomes the password for 2
		// SHA1 rounds, matching the DPIC and ITER items.
		byte[] k = dpsl ? Keybag.pbkdf2("HmacSHA1", jce("SHA256", pw, ds, 3), salt, 2, 32) : jce("SHA1", pw, salt, 2);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// The first UUID describes the keybag; the second starts the single class entry, whose
		// WPKY holds the class key wrapped by the derived key.
		Object[] items = { "VERS", 3, "TYPE", 1, "UUID", rnd(16), "WRAP", 1, "SALT", salt, "ITER", 2, "DPIC", 3, "DPSL", ds,
				"UUID", rnd(16), "CLAS", 3, "WRAP", 2, "KTYP", 0, "WPKY", wrap(k, classKey) };
		for (int i = 0; i < items.length; i += 2)
			if (dpsl || !((String) items[i]).startsWith("DP"))
				tlv(o, (String) items[i], items[i + 1]);
		return b.toByteArray();
	}

	/** fk as a file key: class 3, then fk wrapped by the last keybag's class key. */
	byte[] fileKey(byte[] fk) throws Exception {
		// 4 bytes of class number (3, little-endian) plus the 40-byte wrapped key make 44 bytes.
		return ByteBuffer.allocate(44).put(new byte[] { 3, 0, 0, 0 }).put(wrap(classKey, fk)).array();
	}

	static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// A zero IV keeps encryption deterministic for a given key.
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c.doFinal(data);
	}

	/** A file record encrypted per FORMATS.md with a key wrapped by the last keybag's class key. */
	MBDB.Record addEnc(MBDB db, File dir, String path, byte[] content) throws Exception {
		MBDB.Record r = TestBackups.addFile(db, dir, "CameraRollDomain", path, content);
		byte[] fk = rnd(32);
		r.encryptionKey = fileKey(fk);
		// With PKCS5 padding, 21 bytes of content become 32 bytes of ciphertext, which
		// unlockAndDecrypt asserts.
		FileUtils.writeByteArrayToFile(new File(dir, r.backupLocation()), aes(Cipher.ENCRYPT_MODE, fk, content));
		return r;
	}

	static File encBackup(File root, String name, String udid, byte[] kb) throws Exception {
		File dir = TestBackups.backup(root, name, udid, new Date());
		File f = new File(dir, "Manifest.plist");
		NSDictionary m = (NSDictionary) PropertyListParser.parse(f);
		m.put("IsEncrypted", true);
		m.put("BackupKeyBag", new NSData(kb));
		PropertyListParser.saveAsBinary(m, f);
		return dir;
	}

	/** Answers the password dialogs in turn; a further dialog is cancelled and noted. */
	void answer(String... pws) {
		answers.addAll(Arrays.asList(pws));
		final Display d = UITest.display();
		answerer = new Runnable() {
			public void run() {
				// Every 50 ms, any Text field found has the next answer typed into it and the
				// dialog's default button pressed. When no answer is left, the dialog is closed
				// instead, which counts as a cancel.
				for (Shell s : d.getShells())
					for (Control c : s.getChildren())
						if (c instanceof Text) {
							extraPrompt |= answers.isEmpty();
							((Text) c).setText(answers.isEmpty() ? "" : answers.poll());
							if (extraPrompt)
								s.dispose();
							else
								s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						}
				d.timerExec(50, this);
			}
		};
		d.timerExec(50, answerer);
	}

	@AfterEach
	void stopAnswering() {
		// A negative delay cancels the pending timer.
		if (answerer != null)
			UITest.display().timerExec(-1, answerer);
	}

	@Test
	void unlockAndDecrypt() throws Exception {
		MBDB db = new MBDB();
		byte[] content = "twenty-one bytes long".getBytes();
		Keybag kb = null;
		for (boolean dpsl : new boolean[] { false, true }) {
			kb = new Keybag(keybag("secret", dpsl));
			MBDB.Record r = addEnc(db, tmp, "a" + dpsl, content);
			File f = new File(tmp, r.backupLocation());
			assertEquals(32, f.length());
			Keybag locked = kb;
			// Until unlock succeeds, the keybag cannot verify a key and throws.
			assertThrows(Keybag.InvalidPasswordException.class, () -> r.verifyEncryptionKey(locked));
			assertThrows(Keybag.InvalidPasswordException.class, () -> locked.unlock("wrong"));
			kb.unlock("secret");
			assertTrue(r.verifyEncryptionKey(kb));
			EncryptionReader.decryptFile(f, r, kb, new File(tmp, "out"));
			assertArrayEquals(content, FileUtils.readFileToByteArray(new File(tmp, "out")));
		}
		// A new keybag replaces classKey, so the next file key is wrapped by a class key that kb
		// does not hold.
		keybag("other", false);
		MBDB.Record other = addEnc(db, tmp, "b", content);
		assertFalse(other.verifyEncryptionKey(kb));
		assertNull(EncryptionReader.openEncryptedFileForRead(new File(tmp, other.backupLocation()), other, kb));
		// stored unencrypted (size == length): copied as it is
		MBDB.Record raw = TestBackups.addFile(db, tmp, "D", "raw", content);
		// This key cannot be unwrapped by kb, yet the copy still succeeds, because the file is
		// stored plain.
		raw.encryptionKey = other.encryptionKey;
		EncryptionReader.decryptFile(new File(tmp, raw.backupLocation()), raw, kb, new File(tmp, "out"));
		assertArrayEquals(content, FileUtils.readFileToByteArray(new File(tmp, "out")));
	}

	@Test
	void searchForOtherKeybags() throws Exception {
		// Only "old" shares the device ID and has a different password from the current keybag.
		byte[] mine = keybag("mine", false);
		encBackup(tmp, "cur", "dev1", mine);
		encBackup(tmp, "otherDevice", "dev2", keybag("x", false));
		File old = encBackup(tmp, "old", "dev1", keybag("old pw", false));
		MBDB.Record r = addEnc(new MBDB(), old, "x", rnd(5));
		assertTrue(EncryptionReader.isBackupEncrypted(old) && EncryptionReader.hasKeybagInManifest(old));
		// "bad" is rejected first, then "old pw" unlocks; extraPrompt staying false shows no third
		// dialog opened.
		answer("bad", "old pw");
		// from a worker thread, as the program does
		List<List<Keybag>> found = new LinkedList<List<Keybag>>();
		new Thread(() -> found.add(RepairUtil.searchForOtherKeybags(tmp, "dev1", new Keybag(mine)))).start();
		UITest.waitFor(() -> !found.isEmpty(), "search");
		// Only the old backup's keybag is expected: the other device's backup and the current
		// keybag are not returned.
		assertEquals(1, found.get(0).size());
		assertTrue(r.verifyEncryptionKey(found.get(0).get(0)));
		assertFalse(extraPrompt);
	}

	MBDB.Record asset(MBDB.Record r) throws Exception {
		NSDictionary x = new NSDictionary();
		x.put("com.apple.assetsd.UUID", "U1");
		((ManifestDB.Record) r).extendedAttributes = BinaryPropertyListWriter.writeToArray(x);
		return r;
	}

	@Test
	void searchBackupsForAssetUUID() throws Exception {
		// Points the backup search at the test folder.
		Preferences.backupFolder = tmp.getPath();
		File enc = encBackup(tmp, "enc", "dev1", keybag("pw", false));
		ManifestDB db = new ManifestDB();
		MBDB.Record r = asset(addEnc(db, enc, "IMG.JPG", "encrypted copy".getBytes()));
		db.writeDB(new File(enc, db.getProperFilename()));
		// Clears the cached asset map so the newly written backup is searched.
		RepairUtil.releaseAssetMap();
		answer("pw");
		assertEquals("encrypted copy", IOUtils.toString(RepairUtil.searchBackupsForAssetUUID(r, null), "UTF-8"));
		// an unencrypted copy wins
		File plain = TestBackups.backup(tmp, "plain", "dev1", new Date());
		db = new ManifestDB();
		asset(TestBackups.addFile(db, plain, "CameraRollDomain", "IMG.JPG", "plain".getBytes()));
		db.writeDB(new File(plain, db.getProperFilename()));
		RepairUtil.releaseAssetMap();
		assertEquals("plain", IOUtils.toString(RepairUtil.searchBackupsForAssetUUID(r, null), "UTF-8"));
		assertFalse(extraPrompt);
	}

	@Test
	void encryptedManifestDB() throws Exception {
		File dir = encBackup(tmp, "enc", "dev1", keybag("pw", false));
		ManifestDB db = new ManifestDB();
		addEnc(db, dir, "IMG.JPG", "photo".getBytes());
		File plain = new File(tmp, "plain.db");
		// The plain database is written to a side file, then encrypted with mk, and mk is added to
		// Manifest.plist in wrapped form.
		db.writeDB(plain);
		// iOS 10.2+: Manifest.db encrypted with ManifestKey
		byte[] mk = rnd(32);
		File plist = new File(dir, "Manifest.plist");
		NSDictionary m = (NSDictionary) PropertyListParser.parse(plist);
		m.put("ManifestKey", new NSData(fileKey(mk)));
		PropertyListParser.saveAsBinary(m, plist);
		FileUtils.writeByteArrayToFile(new File(dir, "Manifest.db"), aes(Cipher.ENCRYPT_MODE, mk, FileUtils.readFileToByteArray(plain)));
		// With nothing queued, the first password dialog is cancelled.
		answer();
		assertNull(MBDB.readBackupManifest(dir)); // Cancel
		assertTrue(extraPrompt);
		extraPrompt = false;
		answers.add("pw");
		MBDB read = MBDB.readBackupManifest(dir);
		assertEquals("IMG.JPG", read.get(0).path);
		// the repaired copy carries the keybag: written with the same key, read back without asking
		File copy = new File(tmp, "copy");
		// The copy holds only Manifest.plist, with the same ManifestKey and keybag.
		FileUtils.copyFileToDirectory(plist, copy);
		read.writeDB(new File(copy, "Manifest.db"));
		byte[] back = aes(Cipher.DECRYPT_MODE, mk, FileUtils.readFileToByteArray(new File(copy, "Manifest.db")));
		assertEquals("SQLite format 3", new String(back, 0, 15, "US-ASCII"));
		// The assertion below expects this read to open no dialog.
		assertEquals("IMG.JPG", MBDB.readBackupManifest(copy).get(0).path);
		assertFalse(extraPrompt);
	}
}
