package belnozo.alemdarmusic;

import android.os.Binder;

/**
 * Handed to bound clients; it gives them the service itself.
 */
public class ServiceBinder extends Binder {
	
	private final AudioCacheService service;
	
	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}
	
	public AudioCacheService getService() {
		return service;
	}
}
