package belnozo.alemdarmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors downloader progress into item status. service.cache is used without a null check. This
 * relies on onDestroy unregistering the receiver before it nulls the cache.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService parent) {
		super();
		this.service = parent;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		final String action = intent.getAction();

		if ("belnozo.alemdarmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String from = intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI");
			// Broadcasts for empty URIs or URIs not in the current map are ignored. After a cache
			// swap, this includes downloads started against the previous map.
			if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
				String to = intent.getStringExtra("belnozo.alemdarmusic.extra.TO_PATH");
				service.cache.setItemStatus(from, ItemStatus.DOWNLOADING);
				service.broadcastDownloading(from, to);
			}
		}
		
		if ("belnozo.alemdarmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String from = intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI");
			if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
				String to = intent.getStringExtra("belnozo.alemdarmusic.extra.TO_PATH");
				// The flag set here is cleared again by deleteItem when it finds the file missing.
				service.cache.setItemFlag(from, true);
				service.cache.setItemStatus(from, ItemStatus.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra("belnozo.alemdarmusic.extra.AUTOPLAY", false);
				service.broadcastDownloaded(from, to, autoPlay);
			}
		}
		else if ("belnozo.alemdarmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI");
			if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
				// A cancellation only updates the status. No broadcast is sent to listeners of the
				// service.
				service.cache.setItemStatus(from, ItemStatus.CANCELLED);
			}
		}
		else if ("belnozo.alemdarmusic.FileDownloader.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI");
			if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
				service.cache.setItemStatus(from, ItemStatus.ERROR);
				String msg = intent.getStringExtra("belnozo.alemdarmusic.extra.ERROR_MESSAGE");
				// Only the message variant carries the URI. The generic error is sent with an
				// empty FILE.
				if (msg != null && msg.length() > 0) {
					service.broadcastErrorMessage(from, msg);
				}
				else service.broadcastError();
			}
		}
	}
}
