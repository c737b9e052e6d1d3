package belnozo.alemdarmusic;

/**
 * The calls on cached audio items, keyed by the URI each item was downloaded from.
 */
public interface CacheController {
	
	boolean containsItem(String fromUri);
	
	CacheItem getItem(String fromUri);
	
	String getFilePath(String fromUri);
	
	String getItemName(String fromUri);
	
	void setListener(CacheListener listener);
	
	void setItemProgress(String fromUri, int progress);
	
	void setItemState(String fromUri, int state, ItemStatus status);
	
	void setItemFlag(String fromUri, boolean flagValue);
	
	void setItemPath(String fromUri, String path);
	
	String getCacheDirectory();
	
	String createFilePath(String fromUri);
	
	ItemStatus getStatus(String fromUri);
	
	boolean isItemCached(String fromUri);
	
	void setItemStatus(String fromUri, ItemStatus status);
}
