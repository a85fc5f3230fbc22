/**
 * Matches HomeDomain's Library and AddressBook folder entries, plus every file in that folder
 * whose name starts with AddressBook.
 */
class CIContacts extends CustomizationItem {

	public boolean isFileMember(MBDB.Record rec) 
	{
		if (rec.domain.equals("HomeDomain"))
		{
			return rec.path.equals("Library")
				|| rec.path.equals("Library/AddressBook")
				|| rec.path.startsWith("Library/AddressBook/AddressBook");
		}
		return false;
	}

}
