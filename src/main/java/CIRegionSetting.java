/**
 * Matches the single purplebuddy preferences plist in HomeDomain, plus the folder entries above it
 * and the empty path; other domains never match.
 */
class CIRegionSetting extends CustomizationItem {

    public boolean isFileMember(MBDB.Record rec)
    {
        if (rec.domain.equals("HomeDomain")) {
            return rec.path.equals("Library/Preferences/com.apple.purplebuddy.plist")
                || rec.path.equals("Library/Preferences")
                || rec.path.equals("Library")
                || rec.path.equals("");
        }

        return false;
    }
}
