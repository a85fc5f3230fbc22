/**
 * Base of the summaries: what a summary shows while it loads and whether it has anything to show.
 */
public abstract class ScavengerSummary {
	public boolean isEnabled = false;

	public abstract String getTitle();

	public abstract String getImageName();

	public abstract String getLoadingTitle();

	public abstract String getLoadingMessage();
}
