/**
 * Selects keychain-backup.plist and the empty path in KeychainDomain; unlike the base defaults, it
 * is enabled by default and in trials.
 */
class CIKeychainBackup extends CustomizationItem {

	@Override
	public boolean isFileMember(MBDB.Record rec) 
	{
		if (rec.domain.equals("KeychainDomain")) {
			return rec.path.equals("")
					|| rec.path.equals("keychain-backup.plist");
		}

		return false;
	}

	@Override
	public boolean getIsEnabledDefault()
	{
		return true;
	}

	@Override
	public boolean isEnabledTrial()
	{
		return true;
	}

}
