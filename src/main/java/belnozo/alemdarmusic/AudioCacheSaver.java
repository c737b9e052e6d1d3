package belnozo.alemdarmusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map, in its parcel form behind FILE_HEADER, to the app's private file
 * FILENAME and reports SAVED, or ERROR when the write fails.
 */
public class AudioCacheSaver extends IntentService {
	
	/** Marks a cache file, so that the loader can tell one from any other bytes. */
	static final byte[] FILE_HEADER = "AudioCacheMap 1\n".getBytes(StandardCharsets.US_ASCII);
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("belnozo.alemdarmusic.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("belnozo.alemdarmusic.extra.AUDIO_CACHE");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			map.writeToParcel(parcel, 0);
			out.write(FILE_HEADER);
			out.write(parcel.marshall());
		}
		catch (Exception e) {
			result = "ERROR";
		}
		finally {
			parcel.recycle();
		}
		Intent done = new Intent("belnozo.alemdarmusic.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("belnozo.alemdarmusic.extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
