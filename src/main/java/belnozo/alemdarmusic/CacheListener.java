package belnozo.alemdarmusic;

/**
 * Told by a cache map each time an item's status is set.
 */
public interface CacheListener {
	
	void onStatusChange(String fromUri, ItemStatus status);
}
