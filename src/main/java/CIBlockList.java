/**
 * Matches HomeDomain's Library and Library/Preferences folder entries, plus any preference file
 * under the cmfsyncagent prefix.
 */
class CIBlockList extends CustomizationItem {

	public boolean isFileMember(MBDB.Record rec)
	{
		if (rec.domain.equals("HomeDomain")) {
			return rec.path.equals("Library")
					|| rec.path.equals("Library/Preferences")
					|| rec.path.startsWith("Library/Preferences/com.apple.cmfsyncagent");
		}

		return false;
	}

}
