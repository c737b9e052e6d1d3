/*
 * An Android service that owns an audio cache map and drives downloading, deleting, saving and
 * loading it by starting other services with intents. Their results come back as broadcasts
 * handled by three nested receivers, which update item status and rebroadcast under AudioCache
 * action names. CacheController calls are delegated to the current map. savingFile and loadingFile
 * block a second request for a file already in progress, and queuedFile holds a file to load once
 * the save of loadedFile finishes. Receivers are registered in onCreate; onDestroy unregisters
 * them, saves the loaded file and drops the map.
 */
package belnozo.alemdarmusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheController {
	
	CacheListener listener;
	/**
	 * Name of the cache file whose map is currently in use; set only when a LOADED broadcast
	 * matches loadingFile, and saved back before switching files and in onDestroy.
	 */
	String loadedFile = "";
	/**
	 * File waiting to be loaded once the current save reports back; cleared when loadCache starts
	 * it or when the requested file is already loaded.
	 */
	String queuedFile = "";
	boolean saving;
	/**
	 * Name of the save in flight; saveCache refuses a second request for this name, and only a
	 * saver broadcast carrying the same name clears it.
	 */
	String savingFile;
	boolean loading;
	String loadingFile;
	/**
	 * Starts as a fresh map, is replaced by the parcel from a LOADED broadcast and is set to null
	 * in onDestroy, which is why every delegate below checks it.
	 */
	CacheController cache = new AudioCacheMap();

	private final Handler handler = new Handler();

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	// PUBLIC
	@Override
	public final boolean containsItem(final String fromUri) {
		// With no map, each delegate falls back to a neutral answer: false, an empty string,
		// CacheItem.empty(), ItemStatus.NONE, or no action for setters.
		return (cache != null) ? cache.containsItem(fromUri) : false;
	}
	
	@Override
	public final CacheItem getItem(final String fromUri) {
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final String getFilePath(final String fromUri) {
		return (cache != null) ? cache.getFilePath(fromUri) : "";
	}
	
	/**
	 * Shared by the save and load receivers to report that the operation on filename was
	 * cancelled.
	 */
	final void broadcastCancelled(final String filename) {
		Intent qIntent = new Intent();
		qIntent.setAction("belnozo.alemdarmusic.AudioCache.broadcast.CANCELLED");
		qIntent.addCategory(Intent.CATEGORY_DEFAULT);
		qIntent.putExtra("belnozo.alemdarmusic.extra.FILENAME", filename);
		sendBroadcast(qIntent);
	}

	/**
	 * Hands the whole map to AudioCacheSaver as a parcelable extra, so cache must be an
	 * AudioCacheMap for the cast to hold. An empty name, a null map or a name already being saved
	 * is ignored, so repeated SAVE_CACHE intents for one file start only one save until its result
	 * arrives.
	 */
	private void saveCache(String filename) {
		if (
			filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)
		) {
			Intent saver = new Intent(this, AudioCacheSaver.class);
			saver.putExtra(
					"belnozo.alemdarmusic.extra.AUDIO_CACHE",
					((AudioCacheMap) cache)
			);
			saver.putExtra("belnozo.alemdarmusic.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(saver);
		}
	}

	@Override
	public final String getItemName(final String fromUri) {
		return (cache != null) ? cache.getItemName(fromUri) : "";
	}
	
	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void setItemProgress(final String fromUri, final int progress) {
		if (cache != null) cache.setItemProgress(fromUri, progress);
	}
	
	@Override
	public final void setItemState(final String fromUri, final int state, final ItemStatus status) {
		if (cache != null) cache.setItemState(fromUri, state, status);
	}
	
	@Override
	public final void setItemFlag(final String fromUri, final boolean flagValue) {
		if (cache != null) cache.setItemFlag(fromUri, flagValue);
	}
	
	@Override
	public final void setItemPath(String fromUri, String path) {
		if (cache != null) cache.setItemPath(fromUri, path);
	}

    @Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond starting the service, and actions not listed are
		// ignored.
		String action = intent.getAction();
		if (action.equals("belnozo.alemdarmusic.AudioCache.action.START")) {
		}
		else if (action.equals("belnozo.alemdarmusic.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file, e.g. a SAVE_CACHE
			// intent without the extra saves to belnozo.alemdarmusic_cache.dat.
			saveCache( (filename == null || filename.length() == 0) ?
					"belnozo.alemdarmusic_cache.dat" : filename );
		}
		else if (action.equals("belnozo.alemdarmusic.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
			loadCache( (filename == null || filename.length() == 0) ?
					"belnozo.alemdarmusic_cache.dat" : filename );
		}
		else if (action.equals("belnozo.alemdarmusic.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("belnozo.alemdarmusic.AudioCache.action.DOWNLOAD")) {
			// Missing boolean extras read as false, so a plain DOWNLOAD intent neither overwrites
			// nor autoplays.
			download(
					intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI"),
					intent.getBooleanExtra("belnozo.alemdarmusic.extra.OVERWRITE", false),
					intent.getBooleanExtra("belnozo.alemdarmusic.extra.AUTOPLAY", false)
			);
		}
		else if (action.equals("belnozo.alemdarmusic.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		// Gives NetworkUtils the application context before any command can reach the network
		// check in download.
		NetworkUtils.setContext(getApplicationContext());
		
		// Replaces a missing map or the shared EMPTY instance so the listener below is attached to
		// a map this service owns.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		cache.setListener(new ServiceCacheListener(this));

		// create receivers
		if (downloaderReceiver == null) {
			IntentFilter dr = new IntentFilter("belnozo.alemdarmusic.FileDownloader.broadcast.DOWNLOADED");
			dr.addAction("belnozo.alemdarmusic.FileDownloader.broadcast.DOWNLOADING");
			dr.addAction("belnozo.alemdarmusic.FileDownloader.broadcast.CANCELLED");
			dr.addAction("belnozo.alemdarmusic.FileDownloader.broadcast.ERROR");
			dr.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) registerLocalReceiver(downloaderReceiver, dr);
		}
		if (saverReceiver == null) {
			IntentFilter sr = new IntentFilter("belnozo.alemdarmusic.AudioCacheSaver.broadcast.SAVED");
			sr.addAction("belnozo.alemdarmusic.AudioCacheSaver.broadcast.CANCELLED");
			sr.addAction("belnozo.alemdarmusic.AudioCacheSaver.broadcast.ERROR");
			sr.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, sr);
				// Registering resets save state so a stale savingFile cannot block the first
				// saveCache.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter lr = new IntentFilter("belnozo.alemdarmusic.AudioCacheLoader.broadcast.LOADED");
			lr.addAction("belnozo.alemdarmusic.AudioCacheLoader.broadcast.CANCELLED");
			lr.addAction("belnozo.alemdarmusic.AudioCacheLoader.broadcast.ERROR");
			lr.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, lr);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 (TIRAMISU) a runtime receiver must state whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps these receivers from getting broadcasts sent by other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save below, so this instance handles none of that
		// save's results.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFile here lets the final saveCache run even if the same file was
			// still being saved.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Does nothing when no file was ever loaded, since saveCache ignores an empty name.
		saveCache(loadedFile);
		if (cache != null) cache.setListener(null);
		// From here on every CacheController delegate returns its neutral value.
		cache = null;
	}

	// ADD TO CACHE (DOWNLOAD QUEUE -> FILES )
	
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay) {
		// Returns false for a null map, an empty URI or no network; true when the file is already
		// cached or a download was started.
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// Without overwrite, an item marked cached whose file still exists is set READY and
		// announced as ALREADY_IN_CACHE; if the file is gone, execution falls through and
		// downloads it again.
		if (!overwrite && cache.isItemCached(fromUri)) {
			String destpath = getFilePath(fromUri);
			if (new File(destpath).exists()) {
				cache.setItemStatus(fromUri, ItemStatus.READY);
				Intent intent = new Intent();
				intent.setAction("belnozo.alemdarmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("belnozo.alemdarmusic.extra.FROM_URI", fromUri);
				intent.putExtra("belnozo.alemdarmusic.extra.TO_PATH", destpath);
				intent.putExtra("belnozo.alemdarmusic.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}
		
		if (!NetworkUtils.isAvailable()) {
			return false;
		}
		// QUEUED is the first status; FileDownloaderReceiver later moves it to DOWNLOADING,
		// DOWNLOADED, CANCELLED or ERROR from the downloader's broadcasts.
		cache.setItemStatus(fromUri, ItemStatus.QUEUED);
		// make cache directory if it doesn't exist
		File dir = new File(cache.getCacheDirectory());
		// The mkdirs result is not checked; it returns false both on failure and when the
		// directory already exists.
		dir.mkdirs();
		String destpath = cache.createFilePath(fromUri);
		// The path is stored before the downloader starts, so TO_PATH below is read back from the
		// map and later lookups by URI find the same file.
		cache.setItemPath(fromUri, destpath);
		Intent download = new Intent(this, FileDownloader.class);
		download.putExtra("belnozo.alemdarmusic.extra.FROM_URI", fromUri);
		download.putExtra("belnozo.alemdarmusic.extra.TO_PATH", cache.getFilePath(fromUri));
		download.putExtra("belnozo.alemdarmusic.extra.ACCEPT_HEADER", "audio/*");
		download.putExtra("belnozo.alemdarmusic.extra.AUTOPLAY", autoPlay);
		// The downloader always gets OVERWRITE false, whatever overwrite the caller passed.
		download.putExtra("belnozo.alemdarmusic.extra.OVERWRITE", false);
		ArrayList<String> list = new ArrayList<String>();
		list.add("text/html");
		download.putStringArrayListExtra("belnozo.alemdarmusic.extra.UNACCEPTABLE_MIME_TYPES", list);
		startService(download);
		
		return true;
	}
	
	// CANCEL PENDING OPERATION on a SONG
	
	public final void cancelDownload(final String fromUri) {
		// Only an item in DOWNLOADING state gets a CANCEL request; a QUEUED item or any other
		// state is left unchanged. The outcome arrives later as a downloader CANCELLED broadcast.
		if (cache == null || fromUri == null || fromUri.length() <= 0) return;
		ItemStatus status = cache.getStatus(fromUri);
		if (status == ItemStatus.DOWNLOADING) {
			// ask the downloader to cancel
			Intent cancel = new Intent("belnozo.alemdarmusic.FileDownloader.action.CANCEL", null, getApplicationContext(),
			    FileDownloader.class);
			cancel.putExtra("belnozo.alemdarmusic.extra.FROM_URI", fromUri);
			startService(cancel);
		}
	}

	// FILES -> DELETE QUEUE AND CACHE
	
	public final boolean deleteItem(final String fromUri) {
		// Returns false when the map or URI is unusable or the item is not cached, and true in
		// every other case, including an item with no stored path.
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		if (!cache.isItemCached(fromUri)) {
			return false;
		}
		String destpath = cache.getFilePath(fromUri);
		if (destpath == null || destpath.length() <= 0) {
			return true;
		}
		File file = new File(destpath);
		// An existing file is removed asynchronously by FileDeleteTask, with DeleteCallback given
		// the URI and path to finish the work; a missing file only clears the cached flag and sets
		// READY at once.
		if (file.exists()) {
			DeleteCallback callback = new DeleteCallback(this, fromUri, destpath);
			// delete the file
			new FileDeleteTask(callback).execute(destpath);
		}
		else {
			cache.setItemFlag(fromUri, false);
			cache.setItemStatus(fromUri, ItemStatus.READY);
		}
		
		return true;
	}

	// BROADCAST METHODS

	final void broadcastSaved(String filename) {
		Intent qIntent = new Intent();
		qIntent.setAction("belnozo.alemdarmusic.AudioCache.broadcast.SAVED");
		qIntent.addCategory(Intent.CATEGORY_DEFAULT);
		qIntent.putExtra("belnozo.alemdarmusic.extra.FILENAME", filename);
		sendBroadcast(qIntent);
	}
	
	
	final void broadcastLoaded(String filename) {
		Intent qIntent = new Intent();
		qIntent.setAction("belnozo.alemdarmusic.AudioCache.broadcast.LOADED");
		qIntent.addCategory(Intent.CATEGORY_DEFAULT);
		qIntent.putExtra("belnozo.alemdarmusic.extra.FILENAME", filename);
		sendBroadcast(qIntent);
	}

	final void broadcastStatus(final String file, final ItemStatus status) {
		Intent noti = new Intent();
		noti.setAction("belnozo.alemdarmusic.AudioCache.broadcast.STATUS_CHANGE");
		noti.addCategory(Intent.CATEGORY_DEFAULT);
		// Status travels as the enum name, e.g. "READY", so a receiver can rebuild it with
		// ItemStatus.valueOf.
		noti.putExtra("belnozo.alemdarmusic.extra.STATUS", status.name());
		noti.putExtra("belnozo.alemdarmusic.extra.FILE", file);
		sendBroadcast(noti);
	}
	
	final void broadcastDownloaded(final String from, final String to, final boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("belnozo.alemdarmusic.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("belnozo.alemdarmusic.extra.FROM_URI", from);
		intent.putExtra("belnozo.alemdarmusic.extra.TO_PATH", to);
		intent.putExtra("belnozo.alemdarmusic.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(final String from, final String to) {
		Intent intent = new Intent();
		intent.setAction("belnozo.alemdarmusic.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("belnozo.alemdarmusic.extra.FROM_URI", from);
		intent.putExtra("belnozo.alemdarmusic.extra.TO_PATH", to);
		sendBroadcast(intent);
		
	}
	
	final void broadcastDeleted(final String from, final String to) {
		Intent intent = new Intent();
		intent.setAction("belnozo.alemdarmusic.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("belnozo.alemdarmusic.extra.FROM_URI", from);
		intent.putExtra("belnozo.alemdarmusic.extra.TO_PATH", to);
		sendBroadcast(intent);
	}
	
	/**
	 * The three error broadcasts share one action and differ only in extras: this one carries an
	 * empty FILE, broadcastErrorMessage adds ERROR_MESSAGE, broadcastFileError sends only FILE.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("belnozo.alemdarmusic.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("belnozo.alemdarmusic.extra.FILE", "");
		sendBroadcast(i);
	}
	
	final void broadcastErrorMessage(String file, String msg) {
		Intent i = new Intent();
		i.setAction("belnozo.alemdarmusic.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("belnozo.alemdarmusic.extra.ERROR_MESSAGE", msg);
		i.putExtra("belnozo.alemdarmusic.extra.FILE", file);
		sendBroadcast(i);
	}
	
	final void broadcastFileError(String file) {
		Intent i = new Intent();
		i.setAction("belnozo.alemdarmusic.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("belnozo.alemdarmusic.extra.FILE", file);
		sendBroadcast(i);
	}
	
	// MISC. METHODS
	
	// saves the current cache first when another cache file is requested, then loads the new one
	public final void requestPlayback(String filename) {
		if (filename != null && filename.length() > 0) {
			// start loading operation
			if (loadedFile != null && loadedFile.length() != 0) {
				if (!filename.equals(loadedFile)) {
					queuedFile = filename;
					saveCache(loadedFile);
				}
				else queuedFile = "";
			}
			else {
				loadCache(filename);
			}
		}
	}
	
    /**
     * Ignored while the same file is already loading. The new map arrives later in a LOADED
     * broadcast, not from this call.
     */
    final void loadCache(String filename) {
		if (
			filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)
		) {
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("belnozo.alemdarmusic.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(loader);
			// Clears the queue when it starts the queued file, so the saver receiver's follow-up
			// cannot start the same load again.
			if (filename.equals(queuedFile)) queuedFile = "";
		}
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}
	
	@Override
	public final String createFilePath(final String fromUri) {
		return cache != null ? cache.createFilePath(fromUri) : "";
	}
	
	@Override
	public final ItemStatus getStatus(String fromUri) {
		return (cache != null ? cache.getStatus(fromUri) : ItemStatus.NONE);
	}
	
	@Override
	public final boolean isItemCached(final String fromUri) {
		return (cache != null ? cache.isItemCached(fromUri) : false);
	}
	
	@Override
	public final void setItemStatus(String fromUri, ItemStatus status) {
		if (cache != null) cache.setItemStatus(fromUri, status);
	}
	
  
	/**
	 * Turns downloader broadcasts into item status changes and AudioCache rebroadcasts; a URI that
	 * the current map does not contain is ignored.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService parent) {
			super();
			this.service = parent;
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();

			if ("belnozo.alemdarmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI");
				if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
					String to = intent.getStringExtra("belnozo.alemdarmusic.extra.TO_PATH");
					service.cache.setItemStatus(from, ItemStatus.DOWNLOADING);
					service.broadcastDownloading(from, to);
				}
			}
			
			// A plain if rather than else-if, but the actions differ, so at most one branch runs
			// per broadcast.
			if ("belnozo.alemdarmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI");
				if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
					String to = intent.getStringExtra("belnozo.alemdarmusic.extra.TO_PATH");
					// The cached flag is set before DOWNLOADED is broadcast, so isItemCached
					// already answers true for listeners reacting to it.
					service.cache.setItemFlag(from, true);
					service.cache.setItemStatus(from, ItemStatus.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("belnozo.alemdarmusic.extra.AUTOPLAY", false);
					service.broadcastDownloaded(from, to, autoPlay);
				}
			}
			else if ("belnozo.alemdarmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI");
				if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
					// Cancellation only changes status; nothing is rebroadcast.
					service.cache.setItemStatus(from, ItemStatus.CANCELLED);
				}
			}
			else if ("belnozo.alemdarmusic.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI");
				if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
					service.cache.setItemStatus(from, ItemStatus.ERROR);
					String msg = intent.getStringExtra("belnozo.alemdarmusic.extra.ERROR_MESSAGE");
					// With a message, the ERROR broadcast carries the URI and text; without one,
					// broadcastError sends an empty FILE, so the URI is dropped.
					if (msg != null && msg.length() > 0) {
						service.broadcastErrorMessage(from, msg);
					}
					else service.broadcastError();
				}
			}
		}
	}


	/**
	 * All three outcomes end the same way when the name matches savingFile: save state clears and
	 * any queued load starts, so switching files continues even after a failed or cancelled save.
	 * Results for another name are ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		final AudioCacheService service;
		
		public AudioCacheSaverReceiver(AudioCacheService parent) {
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


	/**
	 * Only results whose filename matches loadingFile are handled, so a reply for an earlier load
	 * request is ignored.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		final AudioCacheService service;
		
		public AudioCacheLoaderReceiver(AudioCacheService parent) {
			super();
			this.service = parent;
		}
		
		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			if ("belnozo.alemdarmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
				
				if (filename != null && filename.equals(service.loadingFile)) {
					service.loadedFile = filename;
					// The parcelled map replaces the service's map entirely; its listener becomes
					// a LoadedCacheListener built from this receiver, not the ServiceCacheListener
					// from onCreate.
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
					// Cancel and error leave the map and loadedFile unchanged; only loading state
					// resets.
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
}
