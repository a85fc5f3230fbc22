/*
 * Reads a backup's Manifest.db into records and writes it back out. When Manifest.plist holds a
 * wrapped ManifestKey and the file is not plain SQLite, read asks for the backup password,
 * decrypts the file into a temporary copy, reads that copy and keeps the unwrapped key in
 * manifestKey. Each Files row becomes a Record: unarchive unpacks its keyed-archive blob, and
 * Properties rows are kept as raw objects. writeDB does the reverse: it recreates both tables,
 * turns each record into a blob through archive, and encrypts the result with manifestKey only
 * when a read set it.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

/**
 * Manifest.db (iOS 10+): a SQLite Files table whose `file` column is an NSKeyedArchiver plist
 * of an MBFile, and a Properties table that is kept as read.
 */
public class ManifestDB extends MBDB {
	/**
	 * Insertion order is kept so that Properties rows are written back in the order they were
	 * read. Values are whatever JDBC getObject returned, and writeDB hands them to setObject
	 * unchanged.
	 */
	private LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
	// the unwrapped ManifestKey when Manifest.db was read encrypted, else null
	private byte[] manifestKey;

	/**
	 * Adds the MBFile fields that MBDB.Record does not hold, and remembers the fileID found in the
	 * table.
	 */
	public static class Record extends MBDB.Record {
		// the ExtendedAttributes data (a binary plist dict), null when none
		public byte[] extendedAttributes;
		// MBFile's own Flags value
		public long fileFlags;
		// fileID as stored in the Files table, null for new records
		String storedID;

		/**
		 * A record that was read keeps its stored fileID, so it is written back under the same
		 * name. New records fall back to fileID(). The location uses the first two characters as
		 * the subfolder, e.g. "ab12cd" gives "ab/ab12cd".
		 */
		public String backupLocation() {
			String id = storedID != null ? storedID : fileID();
			return id.substring(0, 2) + "/" + id;
		}

		/**
		 * Parses the extended attributes as a plist dictionary and looks up the asset UUID
		 * attribute. NSData values go through xattrText, and other values use toString. A missing
		 * attribute gives null, and so does any parse failure or a non-dictionary root, because
		 * the catch returns null.
		 */
		public String getAssetPublicUUID() {
			if (extendedAttributes == null) {
				return null;
			}
			try {
				NSObject v = ((NSDictionary) PropertyListParser.parse(extendedAttributes))
						.objectForKey("com.apple.assetsd.UUID");
				if (v instanceof NSData) {
					return xattrText(((NSData) v).bytes());
				}
				return v == null ? null : v.toString();
			} catch (Exception e) {
				return null;
			}
		}
	}

	public String getProperFilename() {
		return "Manifest.db";
	}

	protected MBDB.Record createRecord() {
		return new Record();
	}

	/**
	 * Reads f. An encrypted Manifest.db (iOS 10.2+: Manifest.plist holds ManifestKey, and f is
	 * not plain SQLite) is decrypted with the backup's keybag into a temporary file, read from
	 * there, and written back encrypted with the same key.
	 */
	protected void read(File f) throws Exception {
		// If there is no Manifest.plist or no ManifestKey in it, the file is read plainly.
		NSDictionary plist = EncryptionReader.readManifestPlist(f.getParentFile());
		NSObject wrapped = plist == null ? null : plist.objectForKey("ManifestKey");
		// The header check lets a file that is already plain SQLite be read even when the plist
		// still carries a ManifestKey.
		if (!(wrapped instanceof NSData) || isPlainSQLite(f)) {
			readPlain(f);
			return;
		}
		// This prompts for the password; a null keybag means the user cancelled, and that is
		// reported as an IOException.
		Keybag kb = EncryptionReader.getKeybag(f.getParentFile(),
				"This backup's list of files is encrypted. Please enter the backup's password.",
				"Press cancel to skip this backup.").left;
		if (kb == null) {
			throw new IOException("no password for " + f);
		}
		// The wrapped ManifestKey is unwrapped by the keybag into the AES key used for the whole
		// database file.
		byte[] key = kb.unwrapFileKey(((NSData) wrapped).bytes());
		File plain = File.createTempFile("manifest", ".db");
		try {
			crypt(Cipher.DECRYPT_MODE, key, f, plain);
			readPlain(plain);
		} finally {
			// The decrypted copy is removed whether or not the read succeeded.
			plain.delete();
		}
		// The key is stored only after a successful read, and writeDB later reuses it to
		// re-encrypt.
		manifestKey = key;
	}

	/**
	 * The SQLite header is the 15 characters "SQLite format 3" followed by a NUL byte. ISO-8859-1
	 * maps each byte to one character. A file shorter than 16 bytes counts as not plain.
	 */
	private static boolean isPlainSQLite(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			byte[] head = new byte[16];
			return IOUtils.read(in, head) == 16 && new String(head, "ISO-8859-1").equals("SQLite format 3\0");
		} finally {
			in.close();
		}
	}

	/** Encrypts or decrypts from into to with the backup's file cipher. */
	private static void crypt(int mode, byte[] key, File from, File to) throws Exception {
		// Streams the whole source through the cipher into the target, replacing whatever the
		// target held.
		FileUtils.copyInputStreamToFile(new CipherInputStream(new FileInputStream(from), EncryptionReader.fileCipher(mode, key)), to);
	}

	/**
	 * The flags column is not read, because writeDB recomputes it from the mode.
	 */
	private void readPlain(File f) throws Exception {
		Connection conn = SqliteJDBC.connectToDB(f.getAbsolutePath());
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("SELECT fileID, domain, relativePath, flags, file FROM Files");
			while (rs.next()) {
				Record r = (Record) createRecord();
				r.storedID = rs.getString(1);
				r.domain = rs.getString(2);
				r.path = rs.getString(3);
				// All metadata except domain and path comes from the archived blob, not from the
				// table columns.
				unarchive(r, rs.getBytes(5));
				records.add(r);
			}
			rs.close();
			// A database without a Properties table throws here; the error is swallowed and
			// properties stays empty.
			try {
				rs = st.executeQuery("SELECT key, value FROM Properties");
				while (rs.next()) {
					properties.put(rs.getString(1), rs.getObject(2));
				}
				rs.close();
			} catch (SQLException noProperties) {
			}
			st.close();
		} finally {
			conn.close();
		}
	}

	/**
	 * Keyed-archive references are UIDs holding an index into $objects. The UID bytes are read as
	 * an unsigned big-endian number, e.g. {0x01, 0x02} gives 258. Any other value, including null,
	 * is returned unchanged.
	 */
	private static NSObject deref(NSObject[] objects, NSObject o) {
		if (o instanceof UID) {
			return objects[new BigInteger(1, ((UID) o).getBytes()).intValue()];
		}
		return o;
	}

	/**
	 * A missing key counts as 0. A present value must be an NSNumber, or the cast throws.
	 */
	private static long num(NSDictionary d, String key) {
		NSObject o = d.objectForKey(key);
		return o == null ? 0 : ((NSNumber) o).longValue();
	}

	/**
	 * $top.root points to the MBFile dictionary. Numeric fields sit inline in it, while Target,
	 * Digest, ExtendedAttributes and EncryptionKey are UIDs into $objects.
	 */
	private static void unarchive(Record r, byte[] blob) throws Exception {
		NSDictionary archive = (NSDictionary) PropertyListParser.parse(blob);
		NSObject[] objects = ((NSArray) archive.objectForKey("$objects")).getArray();
		NSObject top = ((NSDictionary) archive.objectForKey("$top")).objectForKey("root");
		NSDictionary file = (NSDictionary) deref(objects, top);
		r.length = BigInteger.valueOf(num(file, "Size"));
		r.mode = (int) num(file, "Mode");
		r.inode = num(file, "InodeNumber");
		r.uid = (int) num(file, "UserID");
		r.gid = (int) num(file, "GroupID");
		r.time1 = num(file, "LastModified");
		r.time2 = num(file, "LastStatusChange");
		r.time3 = num(file, "Birth");
		r.protectionClass = (int) num(file, "ProtectionClass");
		r.fileFlags = num(file, "Flags");
		NSObject o = deref(objects, file.objectForKey("Target"));
		r.linkTarget = o == null ? null : o.toString();
		o = deref(objects, file.objectForKey("EncryptionKey"));
		// EncryptionKey points to an NSMutableData dictionary whose NS.data entry is itself a
		// reference, so one more dereference is needed.
		if (o instanceof NSDictionary) {
			o = deref(objects, ((NSDictionary) o).objectForKey("NS.data"));
		}
		r.encryptionKey = o == null ? null : ((NSData) o).bytes();
		o = deref(objects, file.objectForKey("Digest"));
		r.dataHash = o == null ? null : ((NSData) o).bytes();
		o = deref(objects, file.objectForKey("ExtendedAttributes"));
		r.extendedAttributes = o == null ? null : ((NSData) o).bytes();
	}

	/**
	 * Builds a keyed-archive reference to $objects index i.
	 */
	private static UID uid(int i) {
		return new UID("", BigInteger.valueOf(i));
	}

	/**
	 * The first name becomes $classname and the whole chain becomes $classes, e.g. ("MBFile",
	 * "NSObject").
	 */
	private static NSDictionary classInfo(String... classes) {
		NSDictionary d = new NSDictionary();
		d.put("$classname", classes[0]);
		d.put("$classes", new NSArray(toNS(classes)));
		return d;
	}

	private static NSObject[] toNS(String[] s) {
		NSObject[] out = new NSObject[s.length];
		for (int i = 0; i < s.length; i++) {
			out[i] = new NSString(s[i]);
		}
		return out;
	}

	/** The record as an NSKeyedArchiver MBFile, the way the device writes it. */
	static byte[] archive(MBDB.Record r) throws Exception {
		// Index 0 is always "$null" and index 1 is always the MBFile dictionary, which is why
		// $top.root is UID 1 below.
		ArrayList<NSObject> objects = new ArrayList<NSObject>();
		objects.add(new NSString("$null"));
		NSDictionary file = new NSDictionary();
		objects.add(file);
		file.put("Size", new NSNumber(r.length == null ? 0 : r.length.longValue()));
		file.put("Mode", new NSNumber(r.mode));
		file.put("InodeNumber", new NSNumber(r.inode));
		file.put("UserID", new NSNumber(r.uid));
		file.put("GroupID", new NSNumber(r.gid));
		file.put("LastModified", new NSNumber(r.time1));
		file.put("LastStatusChange", new NSNumber(r.time2));
		file.put("Birth", new NSNumber(r.time3));
		file.put("ProtectionClass", new NSNumber(r.protectionClass));
		// A plain MBDB.Record has no MBFile flags, so 0 is written for it.
		file.put("Flags", new NSNumber(r instanceof Record ? ((Record) r).fileFlags : 0));
		// Each reference is taken as objects.size() just before its object is added, so the UID
		// equals the new index. With a link target and a digest, RelativePath is 2, Target is 3
		// and Digest is 4.
		file.put("RelativePath", uid(objects.size()));
		objects.add(new NSString(r.path == null ? "" : r.path));
		if (r.linkTarget != null) {
			file.put("Target", uid(objects.size()));
			objects.add(new NSString(r.linkTarget));
		}
		if (r.dataHash != null) {
			file.put("Digest", uid(objects.size()));
			objects.add(new NSData(r.dataHash));
		}
		byte[] xattrs = r instanceof Record ? ((Record) r).extendedAttributes : null;
		if (xattrs != null) {
			file.put("ExtendedAttributes", uid(objects.size()));
			objects.add(new NSData(xattrs));
		}
		if (r.encryptionKey != null) {
			file.put("EncryptionKey", uid(objects.size()));
			// The key is nested as NSMutableData with its class info appended right after it, the
			// same shape unarchive unwraps through NS.data.
			NSDictionary key = new NSDictionary();
			objects.add(key);
			key.put("NS.data", new NSData(r.encryptionKey));
			key.put("$class", uid(objects.size()));
			objects.add(classInfo("NSMutableData", "NSData", "NSObject"));
		}
		// The MBFile class info is appended last, after every object the dictionary refers to.
		file.put("$class", uid(objects.size()));
		objects.add(classInfo("MBFile", "NSObject"));

		NSDictionary top = new NSDictionary();
		top.put("root", uid(1));
		NSDictionary archive = new NSDictionary();
		archive.put("$version", new NSNumber(100000));
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$top", top);
		archive.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
		return BinaryPropertyListWriter.writeToArray(archive);
	}

	/**
	 * Maps the file-type bits of mode to the Files.flags column: regular file 1, directory 2,
	 * symbolic link 4, and 0 for any other type.
	 */
	private static int typeFlags(int mode) {
		switch (mode & S_IFMT) {
		case S_IFREG:
			return 1;
		case S_IFDIR:
			return 2;
		case S_IFLNK:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * Writes a new Manifest.db: Files rebuilt from the records, Properties as read; encrypted
	 * with the ManifestKey when it was read encrypted.
	 */
	public void writeDB(File f) {
		// The old file is deleted first so SQLite starts from an empty database; otherwise CREATE
		// TABLE would fail on existing tables.
		f.delete();
		try {
			// When a key is held, SQLite writes a temporary plain file, which is then encrypted
			// into f.
			File db = manifestKey == null ? f : File.createTempFile("manifest", ".db");
			Connection conn = SqliteJDBC.connectToDB(db.getAbsolutePath());
			try {
				Statement st = conn.createStatement();
				st.executeUpdate("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
				st.executeUpdate("CREATE INDEX FilesDomainIdx ON Files(domain)");
				st.executeUpdate("CREATE INDEX FilesRelativePathIdx ON Files(relativePath)");
				st.executeUpdate("CREATE INDEX FilesFlagsIdx ON Files(flags)");
				st.executeUpdate("CREATE TABLE Properties (key TEXT PRIMARY KEY, value BLOB)");
				st.close();
				// Autocommit is turned off so all inserts are committed together at the commit
				// below.
				conn.setAutoCommit(false);
				PreparedStatement ps = conn.prepareStatement("INSERT INTO Properties (key, value) VALUES (?, ?)");
				for (Map.Entry<String, Object> e : properties.entrySet()) {
					ps.setString(1, e.getKey());
					ps.setObject(2, e.getValue());
					ps.executeUpdate();
				}
				ps.close();
				// OR REPLACE means that of two records with the same fileID, the later one stays.
				ps = conn.prepareStatement("INSERT OR REPLACE INTO Files (fileID, domain, relativePath, flags, file) VALUES (?, ?, ?, ?, ?)");
				for (MBDB.Record r : records) {
					String loc = r.backupLocation();
					// The fileID is the part of backupLocation after the last '/', so a stored ID
					// from the read is reused.
					ps.setString(1, loc.substring(loc.lastIndexOf('/') + 1));
					ps.setString(2, r.domain);
					ps.setString(3, r.path);
					ps.setInt(4, typeFlags(r.mode));
					ps.setBytes(5, archive(r));
					ps.executeUpdate();
				}
				ps.close();
				conn.commit();
			} finally {
				conn.close();
			}
			if (manifestKey != null) {
				crypt(Cipher.ENCRYPT_MODE, manifestKey, db, f);
				db.delete();
			}
		} catch (Exception e) {
			// writeDB declares no checked exceptions, so every failure is wrapped in an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}
}
