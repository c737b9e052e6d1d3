package belnozo.alemdarmusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time, and reports DOWNLOADING, DOWNLOADED,
 * ERROR or CANCELLED. A CANCEL request is caught in onStartCommand, so it reaches the running
 * download instead of waiting behind it.
 */
public class FileDownloader extends IntentService {
	
	/** URI of the download in progress, and whether a CANCEL request named it. */
	private volatile String running;
	private volatile boolean cancelled;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "belnozo.alemdarmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String from = intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI");
			if (from != null && from.equals(running)) cancelled = true;
		}
		// CANCEL is still queued, as a no-op, so that the service stops once the download ends.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || "belnozo.alemdarmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		String from = intent.getStringExtra("belnozo.alemdarmusic.extra.FROM_URI");
		String to = intent.getStringExtra("belnozo.alemdarmusic.extra.TO_PATH");
		String accept = intent.getStringExtra("belnozo.alemdarmusic.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable =
				intent.getStringArrayListExtra("belnozo.alemdarmusic.extra.UNACCEPTABLE_MIME_TYPES");
		File file = new File(to);
		running = from;
		cancelled = false;
		HttpURLConnection connection = null;
		boolean writing = false;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code >= 400) {
				sendBroadcast(error(from, "HTTP " + code + " " + connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			String mime = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			if (unacceptable != null && unacceptable.contains(mime)) {
				sendBroadcast(error(from, "Unacceptable content type: " + type));
				return;
			}
			sendBroadcast(result("DOWNLOADING", from).putExtra("belnozo.alemdarmusic.extra.TO_PATH", to));
			writing = true;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			if (cancelled) {
				file.delete();
				sendBroadcast(result("CANCELLED", from));
				return;
			}
			sendBroadcast(result("DOWNLOADED", from)
					.putExtra("belnozo.alemdarmusic.extra.TO_PATH", to)
					.putExtra("belnozo.alemdarmusic.extra.AUTOPLAY",
							intent.getBooleanExtra("belnozo.alemdarmusic.extra.AUTOPLAY", false)));
		}
		catch (IOException | RuntimeException e) {
			// only a file this download began is partial; an earlier one stays
			if (writing) file.delete();
			sendBroadcast(error(from, e.toString()));
		}
		finally {
			if (connection != null) connection.disconnect();
			running = null;
		}
	}
	
	private Intent error(String from, String message) {
		return result("ERROR", from).putExtra("belnozo.alemdarmusic.extra.ERROR_MESSAGE", message);
	}
	
	private Intent result(String name, String from) {
		Intent intent = new Intent("belnozo.alemdarmusic.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("belnozo.alemdarmusic.extra.FROM_URI", from);
		return intent;
	}
}
