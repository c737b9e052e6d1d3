package belnozo.alemdarmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies loader results only when FILENAME matches loadingFile. Stale or unrelated broadcasts are
 * dropped, and the loading state is left as it is.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService parent) {
		super();
		this.service = parent;
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		final String action = intent.getAction();
		if ("belnozo.alemdarmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
			
			if (filename != null && filename.equals(service.loadingFile)) {
				// After a successful load, this file becomes the save target for requestPlayback
				// and onDestroy.
				service.pendingFile = filename;
				// The loaded map replaces the service's cache entirely, so the listener set in
				// onCreate is gone. That is why a new one is attached below.
				service.cache = (AudioCacheMap)
						intent.getParcelableExtra("belnozo.alemdarmusic.extra.AUDIO_CACHE");
				if (filename.equals(service.queuedFile)) service.queuedFile = "";
				service.cache.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(filename);
				// reset loading state
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("belnozo.alemdarmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
			
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				// reset loading state
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("belnozo.alemdarmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
			
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastError();
				// reset loading state
				service.loading = false;
				service.loadingFile = "";
			}
		}

	}
}
