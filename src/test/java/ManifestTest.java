/*
 * Round-trip and rule tests for the two manifest formats, MBDB and its ManifestDB subclass.
 * Records are built with TestBackups, written with writeDB, read back through
 * MBDB.readBackupManifest and compared through a reflective string of their fields, so any field
 * the writer or reader loses shows up as a mismatch. Further tests check how missing parent
 * folders and keyboard folders are inserted, and the domain and path predicates that decide what
 * is kept. A last test covers the rule that a stored file may be longer than its declared length
 * only when the record has a key.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

class ManifestTest {
	@TempDir
	File tmp;

	/**
	 * Builds comparable text from all public fields. Byte arrays are expanded to their elements,
	 * because an array's own toString shows identity, not contents. A Map field is flattened to
	 * key plus byte list and then printed as empty, and its values must be byte arrays or the cast
	 * throws. The backupLocation is appended, so the stored file name is compared too.
	 */
	static String fields(MBDB.Record r) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Field f : r.getClass().getFields()) {
			Object v = f.get(r);
			if (v instanceof byte[])
				v = Arrays.toString((byte[]) v);
			if (v instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
					sb.append(e.getKey()).append(Arrays.toString((byte[]) e.getValue()));
				v = "";
			}
			sb.append(f.getName()).append('=').append(v).append(';');
		}
		return sb + r.backupLocation();
	}

	@Test
	void eachFormatReadsBackEveryField() throws Exception {
		byte[] uuid = "0A1B2C3D-AAAA-BBBB-CCCC-000011112222".getBytes("UTF-8");
		// Both formats run the same scenario, and each backup folder is named after the format's
		// proper filename; the checks after the loop rely on those folder names.
		for (MBDB db : new MBDB[] { new MBDB(), new ManifestDB() }) {
			File dir = TestBackups.backup(tmp, db.getProperFilename(), "udid", new Date());
			// The domain root comes first, so the records are root, plain, enc and link: a count
			// of 4, with enc at index 2.
			TestBackups.addDir(db, "HomeDomain", "");
			MBDB.Record plain = TestBackups.addFile(db, dir, "HomeDomain", "Library/a.txt", new byte[] { 1, 2, 3 });
			// These values need wide storage. 3000000000 is above the signed 32-bit maximum of
			// 2147483647, and 1 << 40 needs more than 32 bits, so a narrowing writer or reader
			// fails the comparison.
			plain.uid = plain.gid = 501;
			plain.time1 = 3000000000L;
			plain.time2 = 1500000000L;
			plain.time3 = 7;
			plain.inode = 1L << 40;
			plain.protectionClass = 4;
			// 16 stored bytes against a declared length of 5, with a 44-byte key, is the padded
			// case that checkRecordLength accepts. The null dataHash checks that an absent hash
			// survives the round trip.
			MBDB.Record enc = TestBackups.addFile(db, dir, "CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", new byte[16]);
			enc.length = BigInteger.valueOf(5);
			enc.encryptionKey = new byte[44];
			enc.encryptionKey[0] = 3;
			enc.dataHash = null;
			// ManifestDB records carry extended attributes as a binary plist blob, while MBDB
			// keeps a properties map; both must give the same value from getAssetPublicUUID.
			if (db instanceof ManifestDB) {
				NSDictionary x = new NSDictionary();
				x.put("com.apple.assetsd.UUID", new NSData(uuid));
				((ManifestDB.Record) enc).extendedAttributes = BinaryPropertyListWriter.writeToArray(x);
			} else
				enc.properties.put("com.apple.assetsd.UUID", uuid);
			MBDB.Record link = TestBackups.addDir(db, "HomeDomain", "Library/link");
			// Octal mode: file-type bits 0120000 mark a symbolic link, and 0755 gives the
			// permissions.
			link.mode = 0120755;
			link.linkTarget = "/var/mobile/x";
			db.writeDB(new File(dir, db.getProperFilename()));

			// Reading chooses the class from the manifest file found in the folder, and the class
			// check confirms that choice.
			MBDB back = MBDB.readBackupManifest(dir);
			assertEquals(db.getClass(), back.getClass());
			assertEquals(4, back.getRecordCount());
			for (int i = 0; i < 4; i++)
				assertEquals(fields(db.get(i)), fields(back.get(i)));
			assertEquals(new String(uuid, "UTF-8"), back.get(2).getAssetPublicUUID());
			assertTrue(back.hasEncryptedEntries());
		}
		// Manifest.db's Properties table is kept when the Files table is rewritten
		File db = new File(tmp, "Manifest.db/Manifest.db");
		// Opens the folder written by the ManifestDB pass of the loop. The inserted row is one the
		// record writer knows nothing about; after the read and writeDB it must still hold the
		// bytes 1 and 2.
		Connection c = SqliteJDBC.connectToDB(db.getPath());
		c.createStatement().executeUpdate("INSERT INTO Properties VALUES ('salt', x'0102')");
		c.close();
		MBDB.readBackupManifest(db.getParentFile()).writeDB(db);
		c = SqliteJDBC.connectToDB(db.getPath());
		ResultSet rs = c.createStatement().executeQuery("SELECT value FROM Properties WHERE key = 'salt'");
		assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes(1));
		c.close();
		// an unreadable Manifest.db falls back to Manifest.mbdb; no manifest at all gives null
		File mb = new File(tmp, "Manifest.mbdb");
		// The MBDB folder already holds a valid Manifest.mbdb. A garbage Manifest.db beside it
		// must not stop the read, and the result is a plain MBDB.
		FileUtils.writeStringToFile(new File(mb, "Manifest.db"), "garbage", "UTF-8");
		assertEquals(MBDB.class, MBDB.readBackupManifest(mb).getClass());
		// tmp holds only backup folders, with no manifest of its own.
		assertNull(MBDB.readBackupManifest(tmp));
	}

	@Test
	void missingParentFoldersAreAdded() {
		MBDB db = new ManifestDB();
		TestBackups.addDir(db, "HomeDomain", "");
		MBDB.Record a = TestBackups.addDir(db, "HomeDomain", "Library/Preferences/a.plist");
		MBDB.Record b = TestBackups.addDir(db, "HomeDomain", "Library/Preferences/b.plist");
		// This map is shared by the first two calls. The later check uses a fresh map, so no
		// answer cached before the parents were added is reused.
		TreeMap<String, Boolean> cache = new TreeMap<String, Boolean>();
		assertTrue(db.get(0).hasAllParents(db, cache));
		assertFalse(a.hasAllParents(db, cache));
		// These are the idents in use now, passed to each add so that inserted records get unused
		// ones. The later size of 5 for 5 records shows that no ident repeats.
		HashSet<Long> idents = db.getUsedIdents();
		db.addRealRecord(a, idents);
		db.addRealRecord(b, idents);
		// Three records were present before the adds. The two inserted parents, Library and
		// Library/Preferences, bring the count to 5, with Library at index 3.
		assertEquals(5, db.getRecordCount());
		assertTrue(b.hasAllParents(db, new TreeMap<String, Boolean>()));
		MBDB.Record lib = db.get(3);
		assertEquals("Library", lib.path);
		// The type bits under mask 0xF000 equal 0x4000, the directory type.
		assertTrue(lib.isInsertedRecord && !lib.isBackedUpFile() && (lib.mode & 0xF000) == 0x4000);
		assertEquals(5, db.getUsedIdents().size());
		// the keyboard folder a restore needs
		assertFalse(db.hasNeededKeyboardDirectories());
		// Adds the records that computeNeededKeyboardDirectories reports as missing. Once they are
		// present it reports null, and the first added record, at index 5, is needed for no
		// errors.
		db.addFakeRecord(db.computeNeededKeyboardDirectories(), idents);
		assertTrue(db.hasNeededKeyboardDirectories());
		assertNull(db.computeNeededKeyboardDirectories());
		assertTrue(db.get(5).isNeededForNoErrors());
	}

	/**
	 * A fresh MBDB on each call, and the record is not added to any list, so only its domain and
	 * path drive the predicates.
	 */
	static MBDB.Record rec(String domain, String path) {
		return new MBDB().newRecord(domain, path);
	}

	@Test
	void predicatesThatDecideWhatIsKept() {
		assertTrue(rec("HomeDomain", "").isNeededForNoErrors());
		assertFalse(rec("AppDomain-com.x", "").isNeededForNoErrors());
		assertFalse(rec("HomeDomain", "Library/Notes/notes.sqlite").isNeededForNoErrors());
		assertTrue(rec("HomeDomain", "Library/SMS/sms.db").isSMSFile());
		assertTrue(rec("MediaDomain", "Library/SMS/Attachments/a.jpg").isSMSFile());
		// Library alone passes as a parent of the SMS folder, while Library/SMSx, a longer name
		// sharing the prefix, does not.
		assertTrue(rec("HomeDomain", "Library").isSMSFile());
		assertFalse(rec("HomeDomain", "Library/SMSx").isSMSFile());
		assertTrue(rec("HomeDomain", "Library/Voicemail/1.amr").isVoicemail());
		assertTrue(rec("HealthDomain", "Health/healthdb.sqlite").isNeededForHealthData());
		assertTrue(rec("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG").isCameraRoll());
		assertFalse(rec("CameraRollDomain", "Media/Recordings/a.m4a").isCameraRoll());
		assertTrue(rec("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "x").isWhatsApp());
		assertFalse(rec("AppDomain-com.other", "x").isWhatsApp());
		assertTrue(rec("HomeDomain", "Library/SpringBoard/IconState.plist").isHomeScreenLayout());
		// The app, plugin and group prefixes are stripped up to the hyphen; any other domain gives
		// null.
		assertEquals("com.x", rec("AppDomain-com.x", "a").getAppOrGroupDomain());
		assertEquals("com.x.share", rec("AppDomainPlugin-com.x.share", "a").getAppOrGroupDomain());
		assertEquals("group.com.x", rec("AppDomainGroup-group.com.x", "a").getAppOrGroupDomain());
		assertNull(rec("HomeDomain", "a").getAppOrGroupDomain());
		assertTrue(rec("AppDomain-com.x", "Library/Caches/c.db").isKnownSpuriousSystemFile());
		assertFalse(rec("AppDomain-com.x", "Library/c.db").isKnownSpuriousSystemFile());
		// A final name of 256 characters fails and one of 255 passes, so 255 is the longest
		// accepted name.
		char[] longName = new char[256];
		Arrays.fill(longName, 'a');
		assertFalse(rec("HomeDomain", "Library/" + new String(longName)).hasValidFilename());
		assertTrue(rec("HomeDomain", "Library/" + new String(longName, 0, 255)).hasValidFilename());
	}

	@Test
	void recordLengthAllowsPaddingOnlyWithAKey() throws Exception {
		MBDB db = new MBDB();
		// 32 bytes are stored on disk. Each following step changes only the declared length or the
		// key.
		MBDB.Record r = TestBackups.addFile(db, tmp, "HomeDomain", "a", new byte[32]);
		assertTrue(r.checkRecordLength(tmp));
		// A declared length of 20 against 32 stored bytes, with no key, is rejected.
		r.length = BigInteger.valueOf(20);
		assertFalse(r.checkRecordLength(tmp));
		// With a 44-byte key the same 12 excess bytes pass, and so do 16 excess bytes at length
		// 16.
		r.encryptionKey = new byte[44];
		assertTrue(r.checkRecordLength(tmp));
		r.length = BigInteger.valueOf(16);
		assertTrue(r.checkRecordLength(tmp));
		// Length 10 leaves 22 excess bytes and is rejected even with the key, and the file is not
		// reported as stored unencrypted.
		r.length = BigInteger.valueOf(10);
		assertFalse(r.checkRecordLength(tmp));
		assertFalse(r.isUnencryptedRaw(tmp));
		// When the declared and stored sizes match, the keyed record passes and counts as
		// unencrypted raw data.
		r.length = BigInteger.valueOf(32);
		assertTrue(r.checkRecordLength(tmp) && r.isUnencryptedRaw(tmp));
	}
}
