import java.io.File;

public class BackupLoader {
	/** The folder holding the device backups: the one set in the settings, else the platform's. */
	public static String getBackupPath() {
		if (Preferences.backupFolder != null) {
			return Preferences.backupFolder;
		}
		String home = System.getProperty("user.home");
		if (Util.isMac()) {
			return home + "/Library/Application Support/MobileSync/Backup";
		}
		return new File(home, "AppData/Roaming/Apple Computer/MobileSync/Backup").getPath();
	}
}
