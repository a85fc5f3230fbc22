/**
 * Matches home screen layout records in any domain, plus HomeDomain's Library entry and anything
 * under Library/WebClips.
 */
class CISpringboardLayoutAndBookmarks extends CustomizationItem {

	public CISpringboardLayoutAndBookmarks()
	{
	}
	
	public boolean isFileMember(MBDB.Record rec)
	{
		return rec.isHomeScreenLayout()
		|| rec.domain.equals("HomeDomain") && (rec.path.startsWith("Library/WebClips") || rec.path.equals("Library"));
	}

}
