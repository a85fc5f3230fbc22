/**
 * Fixes the product at compile time: softwareKind selects which UI CleanerMain opens, currently
 * REPAIR.
 */
public class Kind {
	
	public static enum SoftwareKind {
		VOICEMAIL,
		TEXTMESSAGE,
		SCAVENGER,
		ADDRESSBOOK,
		CALLLOG,
		TMATTACH,
		CLEANER,
		REPAIR,
		WHATSAPP,
		BATTERY,
		ACTIVITY,
		REFRESH,
		PLTOOL,
		SCREEN,
		ICLOUD
	};
	
	public static final SoftwareKind softwareKind = SoftwareKind.REPAIR;
	
	public static final boolean LEOPARD = false;
}
