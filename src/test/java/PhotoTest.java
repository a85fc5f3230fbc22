/*
 * Tests for the camera roll recovery and photo gallery summaries over backups built in a temp
 * folder. cameraRoll lays out a camera roll with a Photos.sqlite index in either manifest format.
 * Each test runs filterSortAndPrepare and checks which records land in photoFiles and in what
 * order, then reads the info labels. It saves a selection with doCustomSave and compares each
 * saved file's content with its source path. Encrypted records and unlocked keybags come from
 * EncryptionTest's builders, and the HTML gallery page is checked by reading every image it links.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhotoTest {
	@TempDir
	File tmp;

	/**
	 * A progress callback that ignores every call, so the summaries run without a window.
	 */
	static final ProgressCallback CB = new ProgressCallback() {
		public void setMax(int max) {}
		public void incrementProgress(int amount) {}
		public void resetProgress() {}
	};

	// A camera roll in db's layout whose files hold their own path. Photos.sqlite lists 100APPLE/IMG_0001.JPG,
	// 100APPLE/IMG_0002.MOV (no file) and a non-DCIM file; IMG_0003.png and 140APPLE (past the fixed
	// 100-139 range) have no row. Returns the sorted paths recovery must find.
	List<String> cameraRoll(MBDB db, File dir) throws Exception {
		// The database is built as a loose file with the SQLite helper and stored as a backup
		// record from its bytes. The loose file is then deleted, so only the record's copy
		// remains.
		File sq = new File(dir, "Photos.sqlite");
		Connection c = SqliteJDBC.connectToDB(sq.getPath());
		c.createStatement().execute("CREATE TABLE ZGENERICASSET (ZDIRECTORY TEXT, ZFILENAME TEXT)");
		PreparedStatement ps = c.prepareStatement("INSERT INTO ZGENERICASSET VALUES (?, ?)");
		for(String[] row : new String[][]{{"DCIM/100APPLE", "IMG_0001.JPG"}, {"DCIM/100APPLE", "IMG_0002.MOV"}, {"PhotoData/T", "IMG_0009.JPG"}}) {
			ps.setString(1, row[0]);
			ps.setString(2, row[1]);
			ps.executeUpdate();
		}
		c.close();
		TestBackups.addFile(db, dir, "CameraRollDomain", "Media/PhotoData/Photos.sqlite", Files.readAllBytes(sq.toPath()));
		sq.delete();
		TestBackups.addFile(db, dir, "CameraRollDomain", "Media/PhotoData/T/IMG_0009.JPG", new byte[1]);
		// Each photo file holds its own path as content, so a saved copy can be matched to its
		// source.
		List<String> photos = Arrays.asList("Media/DCIM/100APPLE/IMG_0001.JPG", "Media/DCIM/100APPLE/IMG_0003.png", "Media/DCIM/140APPLE/IMG_0007.JPG");
		for(String p : photos)
			TestBackups.addFile(db, dir, "CameraRollDomain", p, p.getBytes());
		// The manifest is written only after all records are in the list.
		db.writeDB(new File(dir, db.getProperFilename()));
		return photos;
	}

	@Test
	void cameraRollRecoveryFindsEachPhotoOnceAndSavesTheSelection() throws Exception {
		for(MBDB db : new MBDB[]{new MBDB(), new ManifestDB()}) {
			File dir = TestBackups.backup(tmp, db.getProperFilename(), "u", new Date());
			List<String> photos = cameraRoll(db, dir);
			CameraRecoverySummary s = new CameraRecoverySummary();
			// No keybag is passed, since nothing here is encrypted. IMG_0001 is found through its
			// row, and IMG_0003 and the 140APPLE file are found without one. The row that has no
			// file and the non-DCIM file are absent.
			s.filterSortAndPrepare(null, dir, CB);
			List<String> found = new ArrayList<String>();
			for(MBDB.Record r : s.photoFiles)
				found.add(r.path);
			Collections.sort(found);
			assertEquals(photos, found);

			// database rows first, then the probe's finds: save the 2nd and 3rd
			File out = new File(tmp, "out" + db.getProperFilename());
			// Index 0 is IMG_0001 from the row, so indexes 1 and 2 select the two probe finds.
			// Saved names join the folder and file name with an underscore.
			assertTrue(s.doCustomSave(out.getPath(), null, true, dir, null, new int[]{1, 2}, CB));
			String[] names = out.list();
			Arrays.sort(names);
			assertArrayEquals(new String[]{"100APPLE_IMG_0003.png", "140APPLE_IMG_0007.JPG"}, names);
			assertEquals(photos.get(1), read(new File(out, names[0])));
			assertEquals(photos.get(2), read(new File(out, names[1])));
		}
	}

	@Test
	void galleryKeepsMatchingBackedUpFilesNewestFirst() throws Exception {
		MBDB db = new MBDB();
		File dir = TestBackups.backup(tmp, "g", "u", new Date());
		MBDB.Record old = TestBackups.addFile(db, dir, "MediaDomain", "Media/a/1.jpg", new byte[1]);
		MBDB.Record young = TestBackups.addFile(db, dir, "MediaDomain", "Media/a/2.jpg", new byte[2]);
		// time1 sets the order: 2000 is newer than 1000, so young comes first.
		old.time1 = 1000;
		young.time1 = 2000;
		// Each of these is dropped for a different reason: 3.txt fails the filter, b.jpg is a
		// directory record, and 4.jpg has its data file deleted. That leaves 2 photos.
		TestBackups.addFile(db, dir, "MediaDomain", "Media/a/3.txt", new byte[3]);
		TestBackups.addDir(db, "MediaDomain", "Media/b.jpg");
		new File(dir, TestBackups.addFile(db, dir, "MediaDomain", "Media/a/4.jpg", new byte[4]).backupLocation()).delete();

		PhotoGallerySummary g = new PhotoGallerySummary(db, dir, r -> r.path.endsWith(".jpg"), "Pics");
		g.filterSortAndPrepare(null, dir, CB);
		assertEquals(Arrays.asList(young, old), g.photoFiles);
		assertTrue(g.isEnabled);
		assertEquals("2 photos.", g.getInfoLabels()[0].left);
		assertTrue(g.getOverviewCountHTML().contains("2 total photos"));
		// A filter that matches nothing leaves the summary disabled.
		assertFalse(new PhotoGallerySummary(db, dir, r -> false, "none").isEnabled);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	// EncryptionTest's keybag and encrypted-record builders
	static final EncryptionTest ENC = new EncryptionTest();

	/**
	 * Builds a keybag protected by pw, parses it and unlocks it with the same password.
	 */
	static Keybag unlocked(String pw) throws Exception {
		Keybag kb = new Keybag(ENC.keybag(pw, false));
		kb.unlock(pw);
		return kb;
	}

	@Test
	void encryptedGalleryDropsAndCountsForeignKeys() throws Exception {
		MBDB db = new MBDB();
		File dir = TestBackups.backup(tmp, "e", "u", new Date());
		// Calling keybag with another password before addEnc gives the next encrypted record a key
		// that the keybag unlocked below cannot use.
		ENC.keybag("other", false);
		MBDB.Record foreign = ENC.addEnc(db, dir, "Media/x/foreign.jpg", new byte[5]);
		// foreign key, but stored unencrypted: kept
		TestBackups.addFile(db, dir, "D", "Media/x/raw.jpg", "raw".getBytes()).encryptionKey = foreign.encryptionKey;
		// This keybag is built after the foreign record, and mine.jpg is encrypted under it.
		Keybag kb = unlocked("pw");
		ENC.addEnc(db, dir, "Media/x/mine.jpg", "mine".getBytes());

		PhotoGallerySummary g = new PhotoGallerySummary(db, dir, r -> true, "Enc");
		g.filterSortAndPrepare(kb, dir, CB);
		ImmutablePair[] labels = g.getInfoLabels();
		// The counts trace as follows: foreign is the one affected photo, raw is the one bug file
		// left unencrypted, and mine plus raw are the two intact photos.
		assertEquals("1 photos affected by the iOS encryption bug.", labels[0].left);
		assertEquals("1 encryption bug files were not encrypted.", labels[1].left);
		assertEquals("2 intact photos shown below.", labels[2].left);
		File out = new File(tmp, "out");
		// An empty index array still saves both intact photos, mine decrypted and raw copied,
		// while foreign is dropped.
		g.doCustomSave(out.getPath(), kb, true, dir, null, new int[0], CB);
		assertEquals(2, out.list().length);
		assertEquals("mine", read(new File(out, "x_mine.jpg")));
		assertEquals("raw", read(new File(out, "x_raw.jpg")));
	}

	@Test
	void recoveryGalleryPageShowsEachPhoto() throws Exception {
		MBDB db = new ManifestDB();
		File dir = TestBackups.backup(tmp, "r", "u", new Date());
		List<String> photos = new ArrayList<String>(cameraRoll(db, dir));
		CameraRecoveryGallery g = new CameraRecoveryGallery(dir, db);
		// recovery's own records carry no key: an encrypted one is shown from a decrypted copy
		String p = "Media/DCIM/100APPLE/IMG_0005.JPG";
		photos.add(p);
		Keybag kb = unlocked("pw");
		// Added straight to photoFiles, so the page must decrypt it with kb for the shown copy to
		// read as its path.
		g.photoFiles.add(ENC.addEnc(db, dir, p, p.getBytes()));
		File page = g.getHTMLForSummary(kb, false, dir, db.getProperFilename());
		// Each img src is a file URI. Reading it gives the path the photo was built from, so the
		// two sorted lists compare directly.
		Matcher m = Pattern.compile("<img src=\"([^\"]+)\"").matcher(read(page));
		List<String> shown = new ArrayList<String>();
		while(m.find())
			shown.add(read(new File(URI.create(m.group(1)))));
		Collections.sort(photos);
		Collections.sort(shown);
		assertEquals(photos, shown);
	}
}
