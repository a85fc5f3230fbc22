/**
 * Membership depends entirely on the record's own isSMSFile test.
 */
class CISMS extends CustomizationItem {

	public boolean isFileMember(MBDB.Record rec) 
	{
		return rec.isSMSFile();
	}

}
