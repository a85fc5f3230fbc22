/*
 * Abstract base for photo summaries that holds the shared photo record list and default title,
 * icon, loading and save texts. Subclasses must assign photoFiles and supply preparation, count
 * HTML, info labels and the custom save.
 */
import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.tuple.ImmutablePair;

abstract class ScavengerPhotoSummary extends ScavengerSummary {
	/**
	 * Not assigned here, so subclasses must set it before any method reads it.
	 */
	ArrayList<MBDB.Record> photoFiles;
	
	private String title = "Gallery";
	private String icon = "appdata.png";
	
	@Override
	public String getTitle() {
		return title ;
	}
	
	@Override
	public String getImageName() {
		return icon;
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Files";
	}

	@Override
	public String getLoadingMessage() {
		return "Computing files...";
	}
	
	public String getDefaultSaveName() {
		return "gallery";
	}

	public abstract boolean doCustomSave(String dest, Keybag kb, boolean isBinary, File backupDir, String contentType, int[] selected, ProgressCallback cb);
	
	public String getCustomSaveMessage(String dest) {
		return "Saved to " + dest + " You can open your saved file with any web browser, or simply double-click it. We'll open it for you now too.";
	}
	
	public String getCustomSaveOpenLocation(String dest) {
		return dest;
	}
	
	public abstract void filterSortAndPrepare(Keybag kb, File file, ProgressCallback cb);
	
	public abstract String getOverviewCountHTML();

	public abstract ImmutablePair[] getInfoLabels();

}
