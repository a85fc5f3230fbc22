/**
 * Selects the call history database with its -wal log and parent folders, from HomeDomain and
 * WirelessDomain, where it sits at different paths.
 */
class CICallHistory extends CustomizationItem {

	public boolean isFileMember(MBDB.Record rec) 
	{
		if (rec.domain.equals("HomeDomain")) {
			// The empty path is matched together with each folder level leading down to the
			// database.
			return rec.path.equals("")
				|| rec.path.equals("Library")
				|| rec.path.equals("Library/CallHistoryDB")
				|| rec.path.equals("Library/CallHistoryDB/CallHistory.storedata")
				|| rec.path.equals("Library/CallHistoryDB/CallHistory.storedata-wal");
		} else if (rec.domain.equals("WirelessDomain")) {
			return rec.path.equals("")
				|| rec.path.equals("Library")
				|| rec.path.equals("Library/CallHistory")
				|| rec.path.equals("Library/CallHistory/call_history.db")
				|| rec.path.equals("Library/CallHistory/call_history.db-wal");
		}

		return false;
	}

}
