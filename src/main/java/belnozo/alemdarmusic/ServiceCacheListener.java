package belnozo.alemdarmusic;

/**
 * Broadcasts each status change of the service's map, and passes it on to the client's listener
 * when one is set.
 */
public class ServiceCacheListener implements CacheListener {
	
	final AudioCacheService service;
	
	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onStatusChange(String fromUri, ItemStatus status) {
		service.broadcastStatus(fromUri, status);
		if (service.listener != null) service.listener.onStatusChange(fromUri, status);
	}
}
