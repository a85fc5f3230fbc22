/**
 * Progress of a long summary or save: a maximum, steps towards it, and a reset when done.
 */
public interface ProgressCallback {
	public void setMax(int max);

	public void incrementProgress(int amount);

	public void resetProgress();
}
