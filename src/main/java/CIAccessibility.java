/**
 * Selects accessibility preference records from a backup, and only HomeDomain records match.
 */
class CIAccessibility extends CustomizationItem {

	public boolean isFileMember(MBDB.Record rec)
	{
		if (rec.domain.equals("HomeDomain")) {
			// The two folders match exactly so their entries are kept; prefix matches take files
			// under five preference prefixes, in both capitalizations of accessibility.
			return rec.path.equals("Library")
					|| rec.path.equals("Library/Preferences")
					|| rec.path.startsWith("Library/Preferences/com.apple.Accessibility")
					|| rec.path.startsWith("Library/Preferences/com.apple.accessibility")
					|| rec.path.startsWith("Library/Preferences/com.apple.AssistiveTouch")
					|| rec.path.startsWith("Library/Preferences/com.apple.SpeakSelection")
					|| rec.path.startsWith("Library/Preferences/com.apple.VoiceOverTouch");
		}

		return false;
	}

}
