package belnozo.alemdarmusic;

/**
 * The listener of a map loaded from a cache file: it reports to the service that the loader
 * receiver belongs to.
 */
public class LoadedCacheListener extends ServiceCacheListener {
	
	public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
