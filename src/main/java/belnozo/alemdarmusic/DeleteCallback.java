package belnozo.alemdarmusic;

/**
 * Ends a delete that FileDeleteTask ran for deleteItem. It goes through the service's null-safe
 * calls, since the service may be destroyed before the task ends.
 */
public class DeleteCallback {
	
	private final AudioCacheService service;
	private final String fromUri;
	private final String path;
	
	public DeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}
	
	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setItemFlag(fromUri, false);
			service.setItemStatus(fromUri, ItemStatus.READY);
			service.broadcastDeleted(fromUri, path);
		}
		else service.broadcastFileError(fromUri);
	}
}
