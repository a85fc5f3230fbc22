/**
 * Matches Safari's Bookmarks.db in HomeDomain, together with the Library/Safari and Library folder
 * entries.
 */
class CISafariBookmarks extends CustomizationItem {

	public boolean isFileMember(MBDB.Record rec) {
		if (rec.domain.equals("HomeDomain")) {
			return rec.path.equals("Library/Safari/Bookmarks.db") || rec.path.equals("Library/Safari") || rec.path.equals("Library");
		}

		return false;
	}

}
