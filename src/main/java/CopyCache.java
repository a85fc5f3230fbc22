import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * Builds a new backup folder from an original one: data files are hard-linked at the same
 * relative path, files that will be rewritten are copied. The new folder may be null when the
 * cache is only used for reading.
 */
public class CopyCache {
	private File originalBKFolder;
	private File newBKFolder;

	public CopyCache(File originalBKFolder, File newBKFolder) {
		this.originalBKFolder = originalBKFolder;
		this.newBKFolder = newBKFolder;
	}

	public File getOriginalBKFolder() {
		return originalBKFolder;
	}

	public File getNewBKFolder() {
		return newBKFolder;
	}

	public File getPathForRead(String rel) {
		return new File(originalBKFolder, rel);
	}

	/** The file under the original's Snapshot folder, or null when there is none. */
	public File getPathForSnapshotRead(String rel) {
		File f = new File(originalBKFolder, "Snapshot" + File.separator + rel);
		return f.exists() ? f : null;
	}

	public File linkIfNeeded(String rel) {
		return link(getPathForRead(rel), rel);
	}

	public File linkSnapshot(String rel) {
		File src = getPathForSnapshotRead(rel);
		return src == null ? null : link(src, rel);
	}

	/** Hard-links src into the new folder at rel; null when that fails. */
	private File link(File src, String rel) {
		File dest = new File(newBKFolder, rel);
		if (dest.exists()) {
			return dest;
		}
		try {
			dest.getParentFile().mkdirs();
			Files.createLink(dest.toPath(), src.toPath());
			return dest;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Copies a file found in another backup into the new folder at rel. */
	public boolean copyExternal(String rel, File external) {
		try {
			FileUtils.copyFile(external, new File(newBKFolder, rel));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A real copy (it will be rewritten), made only when the new folder lacks the file. Null when
	 * the original has none either.
	 */
	public File copyForWriteIfNeeded(String name) throws IOException {
		File dest = new File(newBKFolder, name);
		if (dest.exists()) {
			return dest;
		}
		File src = new File(originalBKFolder, name);
		if (!src.exists()) {
			return null;
		}
		FileUtils.copyFile(src, dest);
		return dest;
	}
}
