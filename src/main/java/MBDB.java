import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * A backup's file list as stored in Manifest.mbdb (iOS 5-9). ManifestDB reads and writes the
 * Manifest.db form of the same records.
 */
public class MBDB {
	/** Set when the user asked to restore onto an older iOS (bkios9sd:// link). */
	public static boolean iOSBetaStepDown = false;

	static final int S_IFMT = 0xF000, S_IFREG = 0x8000, S_IFDIR = 0x4000, S_IFLNK = 0xA000;
	private static final byte[] HEADER = { 'm', 'b', 'd', 'b', 5, 0 };

	protected ArrayList<Record> records = new ArrayList<Record>();
	// domain + "\0" + path of every record, built when first needed
	private HashSet<String> pathIndex;
	private int indexedCount;

	public static class Record {
		public String domain, path, linkTarget;
		public byte[] dataHash;
		// 4-byte little-endian protection class + 40-byte wrapped key, null when none
		public byte[] encryptionKey;
		public int mode;
		public long inode;
		public int uid, gid;
		public long time1, time2, time3;
		public BigInteger length;
		public int protectionClass;
		public boolean isInsertedRecord;
		// Manifest.mbdb properties: the file's extended attributes (name -> raw value)
		public LinkedHashMap<String, byte[]> properties = new LinkedHashMap<String, byte[]>();

		/** Lowercase hex SHA-1 of domain + "-" + path: the data file's name. */
		public String fileID() {
			String s = (domain == null ? "" : domain) + "-" + (path == null ? "" : path);
			try {
				StringBuilder sb = new StringBuilder(40);
				for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
					sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
				}
				return sb.toString();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/** Path of the data file relative to the backup folder. */
		public String backupLocation() {
			return fileID();
		}

		public boolean isBackedUpFile() {
			return (mode & S_IFMT) == S_IFREG;
		}

		public boolean hasEncryptionKey() {
			return encryptionKey != null;
		}

		public boolean hasNonEmptyEncryptionKey() {
			return encryptionKey != null && encryptionKey.length > 0;
		}

		public boolean verifyEncryptionKey(Keybag kb) throws Keybag.InvalidPasswordException {
			return kb.unwrapFileKey(encryptionKey) != null;
		}

		/** Has a key, yet its data file holds exactly length bytes: stored unencrypted. */
		public boolean isUnencryptedRaw(File backupDir) {
			if (!hasEncryptionKey()) {
				return false;
			}
			File f = new File(backupDir, backupLocation());
			return f.exists() && length != null && f.length() == length.longValue();
		}

		public String getAssetPublicUUID() {
			return xattrText(properties.get("com.apple.assetsd.UUID"));
		}

		static String xattrText(byte[] value) {
			if (value == null) {
				return null;
			}
			try {
				return new String(value, "UTF-8");
			} catch (IOException e) {
				return null;
			}
		}

		/** Domain and path present, and no path component longer than a file system allows. */
		public boolean hasValidFilename() {
			if (domain == null || domain.length() == 0 || path == null) {
				return false;
			}
			for (String part : path.split("/")) {
				try {
					if (part.getBytes("UTF-8").length > 255) {
						return false;
					}
				} catch (IOException e) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The data file holds length bytes, or, for a record with a key, length padded to the
		 * next multiple of 16 (AES-CBC with PKCS#7 always adds 1-16 bytes).
		 */
		public boolean checkRecordLength(File backupDir) {
			long size = new File(backupDir, backupLocation()).length();
			long len = length == null ? 0 : length.longValue();
			if (size == len) {
				return true;
			}
			return hasNonEmptyEncryptionKey() && size == (len / 16 + 1) * 16;
		}

		public static byte[] shaDigestFile(File f) throws IOException {
			InputStream in = new FileInputStream(f);
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
				return md.digest();
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} finally {
				in.close();
			}
		}

		public void updateDataHash(File backupDir) throws IOException {
			dataHash = shaDigestFile(new File(backupDir, backupLocation()));
		}

		/** Every parent folder of path, down to the domain root "", has a record of its own. */
		public boolean hasAllParents(MBDB mbdb, TreeMap<String, Boolean> cache) {
			for (String parent : parentPaths(path)) {
				String key = domain + "\0" + parent;
				Boolean found = cache.get(key);
				if (found == null) {
					found = Boolean.valueOf(mbdb.hasRecord(domain, parent));
					cache.put(key, found);
				}
				if (!found.booleanValue()) {
					return false;
				}
			}
			return true;
		}

		public boolean isAppOrGroupDomain() {
			return getAppOrGroupDomain() != null;
		}

		/**
		 * The container's ID as Manifest.plist's Applications keys it: the bundle ID of
		 * AppDomain-, the plugin's bundle ID of AppDomainPlugin- and the "group.x" ID of
		 * AppDomainGroup- (the device lists apps, plugins and groups there, each with its
		 * ContainerContentClass). Null for other domains.
		 */
		public String getAppOrGroupDomain() {
			if (domain == null) {
				return null;
			}
			String[] prefixes = { "AppDomain-", "AppDomainPlugin-", "AppDomainGroup-" };
			for (String p : prefixes) {
				if (domain.startsWith(p) && domain.length() > p.length()) {
					return domain.substring(p.length());
				}
			}
			return null;
		}

		// path is the folder itself, in it, or one of its parents (so the chain is kept)
		private boolean inFolder(String folder) {
			return path.equals(folder) || path.startsWith(folder + "/") || folder.startsWith(path + "/")
					|| path.equals("");
		}

		public boolean isSMSFile() {
			return ("HomeDomain".equals(domain) || "MediaDomain".equals(domain)) && path != null
					&& inFolder("Library/SMS");
		}

		public boolean isVoicemail() {
			return "HomeDomain".equals(domain) && path != null && inFolder("Library/Voicemail");
		}

		public boolean isNeededForHealthData() {
			if ("HealthDomain".equals(domain)) {
				return true;
			}
			return "HomeDomain".equals(domain) && path != null && inFolder("Library/Health");
		}

		public boolean isCameraRoll() {
			return "CameraRollDomain".equals(domain) && path != null
					&& (inFolder("Media/DCIM") || inFolder("Media/PhotoData"));
		}

		public boolean isWhatsApp() {
			return isAppOrGroupDomain() && domain.toLowerCase().contains("net.whatsapp.whatsapp");
		}

		public boolean isHomeScreenLayout() {
			if (!"HomeDomain".equals(domain) || path == null) {
				return false;
			}
			return path.equals("") || path.equals("Library") || path.equals("Library/SpringBoard")
					|| path.startsWith("Library/SpringBoard/IconState")
					|| path.equals("Library/SpringBoard/DesiredIconState.plist");
		}

		/**
		 * Kept whatever the user chose: the root of each system domain, and the HomeDomain
		 * keyboard folder whose absence makes a restore fail (see computeNeededKeyboardDirectories).
		 */
		public boolean isNeededForNoErrors() {
			if (domain == null || path == null) {
				return false;
			}
			if (path.equals("")) {
				return !isAppOrGroupDomain();
			}
			return "HomeDomain".equals(domain) && (path.equals("Library") || path.equals("Library/Keyboard"));
		}

		/** Files in an app's Library/Caches or tmp, which iOS never backs up. */
		public boolean isKnownSpuriousSystemFile() {
			return isAppOrGroupDomain() && path != null
					&& (path.startsWith("Library/Caches/") || path.startsWith("tmp/"));
		}

		public String toString() {
			return domain + " - " + path + " (" + backupLocation() + ", " + length + " bytes)";
		}
	}

	/** Newest last-modified time (time1) first. */
	public static class MBDBDateNewestComparator implements Comparator<Record> {
		public int compare(Record a, Record b) {
			return a.time1 < b.time1 ? 1 : (a.time1 > b.time1 ? -1 : 0);
		}
	}

	/** A ManifestDB when the folder has a readable Manifest.db, else Manifest.mbdb, else null. */
	public static MBDB readBackupManifest(File dir) {
		File db = new File(dir, "Manifest.db");
		if (db.isFile()) {
			try {
				ManifestDB m = new ManifestDB();
				m.read(db);
				return m;
			} catch (Exception e) {
				System.out.println("unreadable " + db + ": " + e);
			}
		}
		File mbdb = new File(dir, "Manifest.mbdb");
		if (mbdb.isFile()) {
			try {
				MBDB m = new MBDB();
				m.read(mbdb);
				return m;
			} catch (Exception e) {
				System.out.println("unreadable " + mbdb + ": " + e);
			}
		}
		return null;
	}

	/** An empty manifest of the kind the folder's layout calls for. */
	public static MBDB createBlankManifest(File dir) {
		if (hasiOS10FolderStructure(dir, new File(dir, "Snapshot"))) {
			return new ManifestDB();
		}
		return new MBDB();
	}

	/** iOS 10+ layout: a Manifest.db, or data files in two-hex-digit subfolders. */
	public static boolean hasiOS10FolderStructure(File backupDir, File snapshotDir) {
		File[] dirs = { backupDir, snapshotDir };
		for (File d : dirs) {
			if (new File(d, "Manifest.db").exists()) {
				return true;
			}
			File[] children = d.listFiles();
			if (children == null) {
				continue;
			}
			for (File c : children) {
				if (c.isDirectory() && c.getName().matches("[0-9a-f]{2}")) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean equalOrBothNull(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static int findRecordIndexStartingAt(String domain, String path, int start, List<Record> list) {
		for (int i = start; i < list.size(); i++) {
			Record r = list.get(i);
			if (equalOrBothNull(r.domain, domain) && equalOrBothNull(r.path, path)) {
				return i;
			}
		}
		return -1;
	}

	public String getProperFilename() {
		return "Manifest.mbdb";
	}

	protected Record createRecord() {
		return new Record();
	}

	/** A regular-file record (mode 0100644) of this manifest's kind; not added to the list. */
	public Record newRecord(String domain, String path) {
		Record r = createRecord();
		r.domain = domain;
		r.path = path;
		r.mode = 0100644;
		r.length = BigInteger.ZERO;
		return r;
	}

	public ArrayList<Record> getRecordList() {
		return records;
	}

	public int getRecordCount() {
		return records.size();
	}

	public Record get(int i) {
		return records.get(i);
	}

	public Record remove(int i) {
		pathIndex = null;
		return records.remove(i);
	}

	public boolean hasEncryptedEntries() {
		for (Record r : records) {
			if (r.hasNonEmptyEncryptionKey()) {
				return true;
			}
		}
		return false;
	}

	/** The inode numbers in use. */
	public HashSet<Long> getUsedIdents() {
		HashSet<Long> used = new HashSet<Long>();
		for (Record r : records) {
			used.add(Long.valueOf(r.inode));
		}
		return used;
	}

	boolean hasRecord(String domain, String path) {
		if (pathIndex == null || indexedCount != records.size()) {
			pathIndex = new HashSet<String>();
			for (Record r : records) {
				pathIndex.add(r.domain + "\0" + r.path);
			}
			indexedCount = records.size();
		}
		return pathIndex.contains(domain + "\0" + path);
	}

	/** Adds r's missing parent folders as directory records (not r itself). */
	public void addRealRecord(Record r, HashSet<Long> idents) {
		for (String parent : parentPaths(r.path)) {
			if (hasRecord(r.domain, parent)) {
				continue;
			}
			Record dir = newRecord(r.domain, parent);
			dir.mode = 040755;
			dir.uid = r.uid;
			dir.gid = r.gid;
			dir.time1 = r.time1;
			dir.time2 = r.time2;
			dir.time3 = r.time3;
			addFakeRecord(dir, idents);
		}
	}

	public boolean hasNeededKeyboardDirectories() {
		return findRecordIndexStartingAt("HomeDomain", "Library/Keyboard", 0, records) >= 0;
	}

	/** The HomeDomain Library/Keyboard folder record when the manifest lacks it, else null. */
	public Record computeNeededKeyboardDirectories() {
		if (hasNeededKeyboardDirectories()) {
			return null;
		}
		Record r = newRecord("HomeDomain", "Library/Keyboard");
		r.mode = 040755;
		r.uid = r.gid = 501;
		r.time1 = r.time2 = r.time3 = System.currentTimeMillis() / 1000;
		return r;
	}

	/** Adds r with an unused inode number, marked as inserted. */
	public void addFakeRecord(Record r, HashSet<Long> idents) {
		long id = 1;
		while (idents.contains(Long.valueOf(id))) {
			id++;
		}
		idents.add(Long.valueOf(id));
		r.inode = id;
		r.isInsertedRecord = true;
		records.add(r);
		if (pathIndex != null && indexedCount == records.size() - 1) {
			pathIndex.add(r.domain + "\0" + r.path);
			indexedCount++;
		}
	}

	/** "a/b/c" -> "", "a", "a/b"; the root "" has none. */
	static List<String> parentPaths(String path) {
		ArrayList<String> out = new ArrayList<String>();
		if (path == null || path.length() == 0) {
			return out;
		}
		out.add("");
		for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) {
			out.add(path.substring(0, i));
		}
		return out;
	}

	protected void read(File f) throws Exception {
		ByteBuffer in = ByteBuffer.wrap(FileUtils.readFileToByteArray(f));
		for (int i = 0; i < HEADER.length; i++) {
			if (in.get() != HEADER[i]) {
				throw new IOException("not an mbdb file");
			}
		}
		while (in.hasRemaining()) {
			Record r = createRecord();
			r.domain = readString(in);
			r.path = readString(in);
			r.linkTarget = readString(in);
			r.dataHash = readBytes(in);
			r.encryptionKey = readBytes(in);
			r.mode = in.getShort() & 0xFFFF;
			r.inode = in.getLong();
			r.uid = in.getInt();
			r.gid = in.getInt();
			r.time1 = in.getInt() & 0xFFFFFFFFL;
			r.time2 = in.getInt() & 0xFFFFFFFFL;
			r.time3 = in.getInt() & 0xFFFFFFFFL;
			byte[] len = new byte[8];
			in.get(len);
			r.length = new BigInteger(1, len);
			r.protectionClass = in.get() & 0xFF;
			int props = in.get() & 0xFF;
			for (int i = 0; i < props; i++) {
				r.properties.put(readString(in), readBytes(in));
			}
			records.add(r);
		}
	}

	private static byte[] readBytes(ByteBuffer in) {
		int n = in.getShort() & 0xFFFF;
		if (n == 0xFFFF) {
			return null;
		}
		byte[] b = new byte[n];
		in.get(b);
		return b;
	}

	private static String readString(ByteBuffer in) throws IOException {
		byte[] b = readBytes(in);
		return b == null ? null : new String(b, "UTF-8");
	}

	/** Writes the manifest to a new file (a hard-linked old one is replaced, not changed). */
	public void writeDB(File f) {
		f.delete();
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			try {
				out.write(HEADER);
				for (Record r : records) {
					writeString(out, r.domain);
					writeString(out, r.path);
					writeString(out, r.linkTarget);
					writeBytes(out, r.dataHash);
					writeBytes(out, r.encryptionKey);
					out.writeShort(r.mode);
					out.writeLong(r.inode);
					out.writeInt(r.uid);
					out.writeInt(r.gid);
					out.writeInt((int) r.time1);
					out.writeInt((int) r.time2);
					out.writeInt((int) r.time3);
					out.writeLong(r.length == null ? 0 : r.length.longValue());
					out.writeByte(r.protectionClass);
					out.writeByte(r.properties.size());
					for (Map.Entry<String, byte[]> e : r.properties.entrySet()) {
						writeString(out, e.getKey());
						writeBytes(out, e.getValue());
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		if (b == null) {
			out.writeShort(0xFFFF);
		} else {
			out.writeShort(b.length);
			out.write(b);
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		writeBytes(out, s == null ? null : s.getBytes("UTF-8"));
	}
}
