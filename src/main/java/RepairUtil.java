/*
 * Searches other backups under the backup root for copies of given records. findReplacementFileFor
 * matches records by domain and path across unencrypted backups and maps each original backup
 * location to a replacement file. searchBackupsForAssetUUID indexes ManifestDB records by asset
 * public UUID in a static map, which is built on first use and kept until releaseAssetMap. It then
 * opens the best candidate, asking for a password if that candidate is encrypted.
 * searchForOtherKeybags offers keybags from other encrypted backups of the same device, unlocked
 * by passwords the user enters.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class RepairUtil {
	/**
	 * When true, keybags from backups with a different known device ID are skipped.
	 */
	private static final boolean UDID_CHECK_KEYBAGS = true;
	
	/**
	 * Works on a copy, so the caller's list is unchanged. Each record leaves the copy once
	 * matched, so the first folder in listFiles order that holds an existing matching file wins.
	 */
	public static HashMap<String, File> findReplacementFileFor(ArrayList<MBDB.Record> l) {
		ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>(l);
		File backup = new File(BackupLoader.getBackupPath());
		File[] backupFolders = backup.listFiles();
		HashMap<String,File> srcFiles = new HashMap<String, File>();
		
		for(File f : backupFolders) {
			try {
				if(EncryptionReader.isBackupEncrypted(f)) {
					continue;
				}
			} catch(Exception e) {
				continue;
			}
				
			MBDB candidateDb = null;
			try {
				candidateDb = MBDB.readBackupManifest(f);
			} catch(Exception e) {
				//continue!
			} catch(OutOfMemoryError oome) {
				// Running out of memory stops the whole search and returns the matches so far,
				// while other read errors only skip that folder.
				return srcFiles;
			}
			if(candidateDb != null) {
				for(MBDB.Record re : candidateDb.getRecordList()) {
					for(int i = 0; i < records.size(); i++) {
						MBDB.Record toMatch = records.get(i);
							//search for a match!
						if(MBDB.equalOrBothNull(re.path, toMatch.path) && 
								MBDB.equalOrBothNull(re.domain, toMatch.domain))
							;
						else
							continue;
						// An inserted record matches on domain and path alone. Any other record is
						// skipped only when both time1 and time2 differ from the candidate's.
						if(!toMatch.isInsertedRecord && (toMatch.time1 != re.time1 && toMatch.time2 != re.time2))
							continue;
						String origLoc = toMatch.backupLocation();
						String candiLoc = re.backupLocation();
						File candiFile = new File(f, candiLoc);
						if(candiFile.exists()) {
							srcFiles.put(origLoc, candiFile);
							records.remove(i);
							i--;
						}
					}
				}
			}
		}
		return srcFiles;
	}
	/**
	 * Pairs a record with the backup folder holding its file. Unencrypted assets sort before
	 * encrypted ones, then larger length comes first, so unencrypted lengths 100 and 200 order as
	 * 200, 100.
	 */
	private static class Asset implements Comparable<Asset> {
		public MBDB.Record record;
		public File otherDir;
		
		public Asset(MBDB.Record record, File otherDir) {
			super();
			this.record = record;
			this.otherDir = otherDir;
		}

		@Override
		public int compareTo(Asset o) {
			if(record.hasEncryptionKey() && !o.record.hasEncryptionKey())
				return 1;
			if(!record.hasEncryptionKey() && o.record.hasEncryptionKey())
				return -1;
			return -1 * record.length.compareTo(o.record.length);
		}
		public File getBackingFile() {
			return Util.findRecordInBackup(otherDir, record);
		}
		public boolean isEncrypted() {
			return record.hasEncryptionKey();
		}
	}
	private static TreeMap<String, List<Asset>> assetUUIDMap;
	public static void releaseAssetMap() {
		assetUUIDMap = null;    //let garbage collection reclaim all our memory
	}
	
	public static InputStream searchBackupsForAssetUUID(MBDB.Record r, File excludeBackingDir) {
		String assetUUID = r.getAssetPublicUUID();
		if(assetUUID == null)
			return null;
		// Built once, skipping the folder excluded on this first call. Later calls reuse the map
		// whatever they exclude, until releaseAssetMap clears it.
		if(assetUUIDMap == null) {
			assetUUIDMap = new TreeMap<String, List<Asset>>();
			try {
				File backup = new File(BackupLoader.getBackupPath());
				File[] backupFolders = backup.listFiles();
				
				for(File f : backupFolders) {
					if(f.equals(excludeBackingDir))
						continue;
					
					MBDB candidateDb = MBDB.readBackupManifest(f);
					if(candidateDb == null)
						continue;
					if(!(candidateDb instanceof ManifestDB))
						continue;
					for(MBDB.Record re : candidateDb.getRecordList()) {
						if(re.domain == null || re.path == null)
							continue;
						if(!re.isBackedUpFile())
							continue;
						String recordUUID = re.getAssetPublicUUID();
						if(recordUUID == null)
							continue;
						List<Asset> assets = assetUUIDMap.get(recordUUID);
						if(assets == null) {
							assets = new LinkedList<Asset>();
							assetUUIDMap.put(recordUUID, assets);
						}
						assets.add(new Asset(re, f));
					}
					// Emptied after indexing, while each Asset keeps its own reference to the
					// record it needs.
					candidateDb.getRecordList().clear();
				}
			} catch(OutOfMemoryError oome) {
				System.out.println("abort asset map building, go with what we have.");
			}
		}
		List<Asset> assets = assetUUIDMap.get(assetUUID);
		if(assets == null)
			return null;
		Collections.sort(assets);
		for(Asset a : assets) {
			File backingFile = a.getBackingFile();
			if(backingFile == null)
				continue;
			// Unencrypted assets are opened directly, and a failed open moves to the next asset.
			// The caller must close the returned stream.
			if(!a.isEncrypted()) {
				System.out.println("Unencrypted match from: " + a.record);
				try {
					return FileUtils.openInputStream(backingFile);
				} catch(Exception e) {
					continue;
				}
			} else {
				//let's see if they know the password
				ImmutablePair<Keybag, String> keybag = EncryptionReader.getKeybag(a.otherDir, 
						"We found a replacement file in backup\n" + a.otherDir + "\n" + 
						"But it is encrypted, please enter the password.",
						"Press cancel to skip this replacement.");
				// A null keybag means the user cancelled, so this asset is skipped.
				if(keybag.left == null)
					continue;
				InputStream bis = EncryptionReader.openEncryptedFileForRead(backingFile, a.record, keybag.left);
				if(bis == null)
					continue;
				System.out.println("Encrypted match from: " + a.record);
				return bis;
			}
		}	
		return null;
	}
	
	public static void searchForPhotoRolls(ArrayList<MBDB.Record> allRecords, CopyCache cache, HashSet<Long> duplicateChecker) {
		ArrayList<MBDB.Record> knownPhotoRolls = new ArrayList<MBDB.Record>();
		ArrayList<MBDB.Record> possiblePhotoRolls = new ArrayList<MBDB.Record>();
		
		for(MBDB.Record r : allRecords) {
			if(MBDB.equalOrBothNull(r.domain, "CameraRollDomain")) {
				if(r.isBackedUpFile()) {
					if(r.path != null && r.path.startsWith("Media/DCIM")) {
						knownPhotoRolls.add(r);
					}
				} else {
					if(r.path != null && r.path.startsWith("Media/DCIM/") && r.path.indexOf("APPLE") > 0) {
						possiblePhotoRolls.add(r);
					}
				}
			}
		}
	}
	
	public static ArrayList<Keybag> searchForOtherKeybags(File dirRoot, String myUDID, Keybag currentKeybag) {
		// Only directories whose parent is dirRoot are entered. Manifest.plist files, matched
		// ignoring case, are therefore found in dirRoot and its direct subfolders, no deeper.
		Collection<File> manifestFiles = FileUtils.listFiles(dirRoot, FileFilterUtils.nameFileFilter("Manifest.plist", IOCase.INSENSITIVE), 
				new IOFileFilter() {
			//don't look in sub-folders
			@Override
			public boolean accept(File file) {
				return file.getParentFile().equals(dirRoot);
			}

			@Override
			public boolean accept(File dir, String name) {
				return accept(dir);
			}
	});
		ArrayList<Keybag> out = new ArrayList<Keybag>();
		for(File mfFile : manifestFiles) {
			if(mfFile.isDirectory())
				continue;
			try {
				NSDictionary manifestDict = (NSDictionary)PropertyListParser.parse(mfFile);
				Object isEncryptedNode = manifestDict.objectForKey("IsEncrypted");
				if(!EncryptionReader.isEncryptedAsBoolean(isEncryptedNode))
					continue;
				
				Throwable secondaryError = null;
				String theirUniqueDeviceID = null;
				// A manifest without a readable Lockdown device ID keeps a null ID and so passes
				// the device check below.
				try {
					NSDictionary lockdown = (NSDictionary)manifestDict.objectForKey("Lockdown");
					theirUniqueDeviceID = ((NSString)lockdown.objectForKey("UniqueDeviceID")).toString().toLowerCase();
				} catch(Throwable t2) {
					theirUniqueDeviceID = null;
					secondaryError = t2;
				}
				
				if(UDID_CHECK_KEYBAGS && theirUniqueDeviceID != null && myUDID != null) {
					if(!(myUDID.equalsIgnoreCase(theirUniqueDeviceID))) {
						continue;
					}
				}
				
				NSData theirKB = (NSData)manifestDict.objectForKey("BackupKeyBag");
				// currentKeybag must be non-null here. A keybag matching the current one's hash is not
				// offered again.
				if(theirKB != null && !currentKeybag.dataHasSameHash(theirKB)) {
					// The date in the prompt comes from the manifest's Date entry, or from the
					// file's modification time when that entry is absent.
					Date date = null;
					NSDate obj = (NSDate) manifestDict.objectForKey("Date");
					if(obj != null) {
						date = obj.getDate();
					} else {
						date = new Date(mfFile.lastModified());
					}
					
					ImmutablePair<Keybag, String> re = EncryptionReader.getKeybag(mfFile.getParentFile(), "Some files in your backup are encrypted with the wrong keys." +
							"\nWe found another backup with a different password in folder:\n" + 
							mfFile.getParentFile().getName() +
							"\nWe estimate this backup is from " + date + 
							".\nEnter this backup's password if you want to try this backup's keys.",
							
							"Press cancel to skip using this old file, or if you cannot remember it.", false);
				
					if(re != null && re.left != null)
						out.add(re.left);
				}
			} catch(Exception e) {
			}
		}
		return out;
	}
	
	public static interface ProgressCallback {
		public void progressCallback(double progress);
	}
}
