/**
 * Base for backup items: subclasses choose the member records, and the defaults are off both by
 * default and in trials.
 */
public abstract class CustomizationItem
{
	public String jslabel;
	public boolean isEnabled = false;

	public abstract boolean isFileMember (MBDB.Record rec);
	public boolean getIsEnabledDefault() { return false; };
	public boolean isEnabledTrial() { return false; };

	public CustomizationItem()
	{
		String name = getClass().getName();
		// The label is the runtime class name.
		jslabel = name;
		System.out.println(jslabel);
	}
}
