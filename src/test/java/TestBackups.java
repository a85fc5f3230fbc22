/*
 * Builds minimal backup folders and records for tests. backup writes Info.plist as XML and
 * Manifest.plist as binary with no apps. addFile and addDir append records to a manifest that the
 * caller then writes with writeDB.
 */
import java.io.File;
import java.math.BigInteger;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/** Builds backup folders for tests with the project's own manifest classes. */
class TestBackups {
	static File backup(File root, String name, String udid, Date date) throws Exception {
		File dir = new File(root, name);
		dir.mkdirs();
		NSDictionary info = new NSDictionary();
		info.put("Device Name", name);
		info.put("Display Name", name);
		info.put("Unique Identifier", udid);
		info.put("Last Backup Date", new NSDate(date));
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
		NSDictionary lockdown = new NSDictionary();
		lockdown.put("DeviceName", name);
		lockdown.put("UniqueDeviceID", udid);
		NSDictionary manifest = new NSDictionary();
		manifest.put("IsEncrypted", false);
		manifest.put("Lockdown", lockdown);
		manifest.put("Applications", new NSDictionary());
		PropertyListParser.saveAsBinary(manifest, new File(dir, "Manifest.plist"));
		return dir;
	}

	static MBDB.Record addFile(MBDB db, File dir, String domain, String path, byte[] content) throws Exception {
		MBDB.Record r = db.newRecord(domain, path);
		r.length = BigInteger.valueOf(content.length);
		// Set before the add, so inodes run 1, 2, 3 in list order.
		r.inode = db.getRecordCount() + 1;
		File f = new File(dir, r.backupLocation());
		FileUtils.writeByteArrayToFile(f, content);
		// The hash is taken from the written file, so it matches the stored data.
		r.dataHash = MBDB.Record.shaDigestFile(f);
		db.getRecordList().add(r);
		return r;
	}

	static MBDB.Record addDir(MBDB db, String domain, String path) {
		MBDB.Record r = db.newRecord(domain, path);
		// Octal: directory type bits 040000 plus permissions 0755; no data file is written.
		r.mode = 040755;
		r.inode = db.getRecordCount() + 1;
		db.getRecordList().add(r);
		return r;
	}
}
