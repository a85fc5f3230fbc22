/**
 * A single reload callback for objects that can be refreshed.
 */
public interface Reloadable {
	void reload();
}
