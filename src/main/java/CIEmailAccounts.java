/**
 * Matches HomeDomain's Accounts3.sqlite together with the empty path and the two folder entries
 * above it.
 */
class CIEmailAccounts extends CustomizationItem {

	public boolean isFileMember(MBDB.Record rec) {
		if (rec.domain.equals("HomeDomain")) {
			return rec.path.equals("")
				|| rec.path.equals("Library")
				|| rec.path.equals("Library/Accounts")
				|| rec.path.equals("Library/Accounts/Accounts3.sqlite");
		}
		return false;
	}

}
