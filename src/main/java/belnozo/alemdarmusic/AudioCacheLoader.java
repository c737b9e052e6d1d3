package belnozo.alemdarmusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap and reports LOADED with it. A
 * file not written yet loads as a new empty map; one that is not a whole cache file reports ERROR.
 */
public class AudioCacheLoader extends IntentService {
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
		Intent done;
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = file.exists() ? read(file) : new AudioCacheMap();
			done = new Intent("belnozo.alemdarmusic.AudioCacheLoader.broadcast.LOADED");
			done.putExtra("belnozo.alemdarmusic.extra.AUDIO_CACHE", map);
		}
		catch (Exception e) {
			done = new Intent("belnozo.alemdarmusic.AudioCacheLoader.broadcast.ERROR");
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("belnozo.alemdarmusic.extra.FILENAME", filename);
		sendBroadcast(done);
	}
	
	private static AudioCacheMap read(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		byte[] header = AudioCacheSaver.FILE_HEADER;
		if (!Arrays.equals(header, Arrays.copyOf(bytes, header.length))) {
			throw new IOException("not a cache file: " + file);
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, header.length, bytes.length - header.length);
			parcel.setDataPosition(0);
			AudioCacheMap map = AudioCacheMap.CREATOR.createFromParcel(parcel);
			if (parcel.dataAvail() != 0) throw new IOException("not a cache map: " + file);
			return map;
		}
		finally {
			parcel.recycle();
		}
	}
}
