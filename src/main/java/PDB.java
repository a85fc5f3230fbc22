/*
 * Copies one file onto another through commons-io FileUtils.copyFile.
 */
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PDB {
	public static void copyFile(File src, File dst) throws IOException {
		FileUtils.copyFile(src, dst);
	}
}
