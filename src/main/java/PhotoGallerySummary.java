/*
 * Builds a photo gallery from backup records. The constructor keeps records the filter accepts,
 * provided each is a backed-up file that exists in the backup folder, up to a count limit.
 * filterSortAndPrepare then uses a keybag to drop records whose encryption key fails to verify,
 * counts them, and sorts the rest newest first. Those counters feed getInfoLabels and
 * getOverviewCountHTML. doCustomSave writes the kept records, or a subset chosen by index, into
 * one folder.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class PhotoGallerySummary extends ScavengerPhotoSummary {
	protected String myTitle;
	/**
	 * Set after the first filterSortAndPrepare, so later calls return at once without filtering or
	 * counting again.
	 */
	protected boolean isSorted = false;
	protected boolean alwaysFullVersion = false;
	
	protected PhotoGallerySummary() {
		super();
		this.photoFiles = new ArrayList<MBDB.Record>();
		this.isEnabled = false;
	}
	
	public PhotoGallerySummary(MBDB mbdb, File file, NicePhotoGallery.PhotoGalleryFilter filter, String title, boolean alwaysFullVersion) {
		this(mbdb, file, filter, title);
		this.alwaysFullVersion = alwaysFullVersion;
	}
	
	public PhotoGallerySummary(MBDB mbdb, File file, NicePhotoGallery.PhotoGalleryFilter filter, String title) {
		this(mbdb == null ? null : mbdb.getRecordList().iterator(), file, filter, title, Integer.MAX_VALUE);
	}
	
	protected PhotoGallerySummary(Iterator<MBDB.Record> it, File file, NicePhotoGallery.PhotoGalleryFilter filter, String myTitle, int numElements) {
		this();
		if(it == null) {
			this.isEnabled = false;
			return;
		}
		this.myTitle = myTitle;
				
		int count = 0;
		// numElements limits kept records, not records read. With numElements 2, the loop may read
		// ten records and stop once two of them have a file in the backup.
		while(count < numElements && it.hasNext()) {
			MBDB.Record r = it.next();
			if(filter.shouldBeInGallery(r)) {
				if(!r.isBackedUpFile())
					continue;
				File bakFile = Util.findRecordInBackup(file, r);
				if(bakFile != null) {
					photoFiles.add(r);
					count++;
				}
			}
		}
		if(photoFiles.size() > 0)
			this.isEnabled = true;
	}

	@Override
	public ImmutablePair[] getInfoLabels() {
		// Each pair holds text on the left and an optional link on the right, null for plain text.
		// With encryptionBugCount 3, encryptionBugWithPlainFiles 1 and 10 kept photos, four labels
		// come back, and the count already excludes removed records.
		if(encryptionBugCount > 0) {
			ArrayList<ImmutablePair> vec = new ArrayList<ImmutablePair>(4);
			vec.add(new ImmutablePair(encryptionBugCount + " photos affected by the iOS encryption bug.", null));
			if(encryptionBugWithPlainFiles > 0)
				vec.add(new ImmutablePair(encryptionBugWithPlainFiles + " encryption bug files were not encrypted.", null));
			vec.add(new ImmutablePair(photoFiles.size() + " intact photos shown below.", null));
			vec.add(new ImmutablePair("Learn more...", "https://photovault.example/blog/ios10-backup-encryption-bugs/"));
			return vec.toArray(new ImmutablePair[0]);
		} else {
			return new ImmutablePair[]{new ImmutablePair(photoFiles.size() + " photos.", null)};	
		}
	}
	
	@Override
	public String getOverviewCountHTML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<style>* { font-family: \"Helvetica Neue\",Helvetica,Arial,sans-serif }</style>");
		if(encryptionBugCount > 0) {
			sb.append("<b>" + photoFiles.size());
			sb.append("</b> intact photos shown below. ");
			sb.append("<b>" + encryptionBugCount);
			sb.append("</b> photos affected by the iOS encryption bug.");
		} else {
			sb.append("" + photoFiles.size());
			sb.append(" total photos in gallery.");
		}
		return sb.toString();
	}
	
	public int encryptionBugCount = 0;
	/**
	 * Photos whose key failed to verify but whose backup file reads as unencrypted. These are kept
	 * and are not counted in encryptionBugCount.
	 */
	public int encryptionBugWithPlainFiles = 0;
		
	@Override
	public void filterSortAndPrepare(Keybag kb, File file, ProgressCallback cb) {
		if(isSorted)
			return;
		if(kb != null) {
			for(int i = 0; i < photoFiles.size(); i++) {
				MBDB.Record r = photoFiles.get(i);
				boolean needsDelete = false;
				try {
					// A record with no encryption key is never removed. One whose key fails
					// against the keybag is removed unless its file is raw and unencrypted, and a
					// rejected password removes it the same way.
					needsDelete = r.hasEncryptionKey() && !r.verifyEncryptionKey(kb);
					if(needsDelete) {
						//check if this file is not actually encrypted.
						if(r.isUnencryptedRaw(file)) {
							encryptionBugWithPlainFiles++;
							needsDelete = false;
						}
					}
				} catch(Keybag.InvalidPasswordException e) {
					needsDelete = true;
				}
				
				if(needsDelete) {
					photoFiles.remove(i);
					// Stepping back re-checks the element that slid into slot i. With [a, b, c]
					// and b removed at i 1, i returns to 0, and the next pass checks c at 1.
					i--;
					encryptionBugCount++;
				}
			}
		}
		Collections.sort(photoFiles, new MBDB.MBDBDateNewestComparator());
		isSorted = true;
	}

	@Override
	public String getTitle() {
		return myTitle;
	}
	
	@Override
	public String getImageName() {
		return "photos.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Gallery";
	}

	@Override
	public String getLoadingMessage() {
		return "Processing photos...";
	}

	public boolean supportsLoadingBar() {
		return true;
	}
	
	@Override
	public boolean doCustomSave(String root, Keybag kb, boolean isBinary, File backupDir, String contentType, int[] selectedIds, ProgressCallback cb) {
		// false when a photo could not be saved; the others are still saved
		boolean allSaved = true;
		try {
			File destRoot = new File(root);
			try {
				destRoot.mkdirs();
			} catch(Exception e) {
	
			}
			// An empty selectedIds saves every kept photo. Otherwise each id is an index into
			// photoFiles in its current, sorted order.
			Collection<MBDB.Record> itemsToProcess = this.photoFiles;
			
			if(selectedIds.length > 0) {
				itemsToProcess = new ArrayList<MBDB.Record>(selectedIds.length);
				for(int i = 0; i < selectedIds.length; i++)
					itemsToProcess.add(this.photoFiles.get(selectedIds[i]));
			}
			
			cb.setMax(itemsToProcess.size());
			
			MBDB mdb = null;
			
			for(MBDB.Record r : itemsToProcess) {
				try {
					String shortName = FilenameUtils.getName(r.path);
					// The parent folder name becomes a prefix, so DCIM/100APPLE/IMG_1.JPG is saved
					// as 100APPLE_IMG_1.JPG.
					String albumName = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(r.path));
					if(albumName == null)
						albumName = "photo";
					if(shortName.endsWith(".altPath"))
						shortName = shortName.replace(".altPath", ".jpg");
					if(!Util.isMac()) {
						albumName = sanitizeLastPathComponent(albumName);
						shortName = sanitizeLastPathComponent(shortName);
					}
					File destFile = new File(destRoot, albumName + "_" + shortName);

					File backupFile = Util.findRecordInBackup(backupDir, r);

					// When no backup file is found, nothing is written, but progress still
					// advances and allSaved stays true.
					if(backupFile != null) {
						if(r.isUnencryptedRaw(backupDir)) {
							System.out.println("RAW!!!!!!");
							if(mdb == null) {
								if(r instanceof ManifestDB.Record)
									mdb = new ManifestDB();
								else
									mdb = new MBDB();
							}
							r = mdb.newRecord(r.domain, r.path);
						}
					
						EncryptionReader.decryptFile(backupFile, r, kb, destFile);
					}
					cb.incrementProgress(1);
				} catch(IOException e) {
					allSaved = false;
					cb.incrementProgress(1);
				}
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return allSaved;
	}

	
	//convert not-allowed stuff and make sure it is under 256 chars
	private static final int MAX_PATH_COMPONENT = 75;
	/**
	 * Returns "no name" for null. Otherwise the text is cut to 75 characters, then each character
	 * from 0x01 to 0x1F or in the listed set becomes an underscore, so "a:b?.jpg" becomes
	 * "a_b_.jpg".
	 */
	public static String sanitizeLastPathComponent(String in) {
		if(in == null) return "no name";
		StringBuffer sb = new StringBuffer(in);
		if(sb.length() > MAX_PATH_COMPONENT) {
			sb.delete(MAX_PATH_COMPONENT, sb.length());
		}
		for(int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			boolean needsReplace = (c >= 0x01 && c <= 0x1F);
			if(!needsReplace) {
				switch(c) {
					case ':':
					case '<':
					case '>':
					case '\\':
					case '?':
					case '|':
					case '"':
					case '*':
					case '/':
					case '&':
					case '+':
					case '=':
					case '[':
					case ']':
					case ';':
						needsReplace = true;
						break;
					default:
						break;
				}
			}
			if(needsReplace)
				sb.setCharAt(i, '_');

		}
		return sb.toString();
	}

}
