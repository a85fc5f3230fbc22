import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * A summary shown as an HTML page of photos from a backup; subclasses fill photoFiles.
 */
public abstract class NicePhotoGallery extends ScavengerSummary {
	public static interface PhotoGalleryFilter {
		boolean shouldBeInGallery(MBDB.Record r);
	}

	ArrayList<MBDB.Record> photoFiles = new ArrayList<MBDB.Record>();
	ProgressCallback _pcb;

	/**
	 * Writes gallery.html into a new temp folder with an img per photo and returns it. The images point
	 * at the backup's data files; encrypted ones are decrypted into the page's folder first.
	 * The page is always written whole, so doIncrementalRendering and manifestName are not used.
	 */
	public File getHTMLForSummary(Keybag kb, boolean doIncrementalRendering, File backupDir, String manifestName) throws IOException {
		File dir = Util.createTempDirectory(new File(System.getProperty("java.io.tmpdir")));
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n");
		for(int i = 0; i < photoFiles.size(); i++) {
			MBDB.Record r = photoFiles.get(i);
			File f = Util.findRecordInBackup(backupDir, r);
			if(kb != null && r.hasEncryptionKey()) {
				File plain = new File(dir, i + "_" + FilenameUtils.getName(r.path));
				EncryptionReader.decryptFile(f, r, kb, plain);
				f = plain;
			}
			sb.append("<img src=\"" + f.toURI() + "\">\n");
		}
		sb.append("</body></html>\n");
		File page = new File(dir, "gallery.html");
		FileUtils.writeStringToFile(page, sb.toString(), "UTF-8");
		return page;
	}
}
