package belnozo.alemdarmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Acts only on results for the file in savingFile. Saved, cancelled and error all end the save the
 * same way and then start any queued load, so a failed save does not block switching cache files.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService parent) {
		super();
		this.service = parent;
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		final String action = intent.getAction();
		if ("belnozo.alemdarmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				// loadCache clears queuedFile itself when it starts the load. This second clear
				// covers the case where loadCache skipped because the file was already loading.
				if (service.queuedFile != null && service.queuedFile.length() > 0) {
					service.loadCache(service.queuedFile);
					service.queuedFile = "";
				}
			}
		}
		else if ("belnozo.alemdarmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.queuedFile != null && service.queuedFile.length() > 0) {
					service.loadCache(service.queuedFile);
					service.queuedFile = "";
				}
			}
		}
		else if ("belnozo.alemdarmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.queuedFile != null && service.queuedFile.length() > 0) {
					service.loadCache(service.queuedFile);
					service.queuedFile = "";
				}
			}
		}
	}
}
