package belnozo.alemdarmusic;

/**
 * One cached audio item: its name, the path of its file, the cached flag, its status, and the
 * state and progress its users set.
 */
public class CacheItem {
	
	public String name = "";
	public String path = "";
	public boolean flag;
	public ItemStatus status = ItemStatus.NONE;
	public int state;
	public int progress;
	
	/** The item answered for a URI that is not in the cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
