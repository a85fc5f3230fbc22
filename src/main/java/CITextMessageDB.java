/**
 * Matches HomeDomain Library/SMS files whose names start with sms, the SMS and Library folder
 * entries, and the empty path.
 */
class CITextMessageDB extends CustomizationItem {

	public boolean isFileMember(MBDB.Record rec) 
	{
		if (rec.domain.equals("HomeDomain")) {
			return rec.path.startsWith("Library/SMS/sms")
				|| rec.path.equals("Library/SMS")
				|| rec.path.equals("Library")
				|| rec.path.equals("");
		}
		return false;
	}

}
