package belnozo.alemdarmusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android whether the active network is connected, through the application context that
 * AudioCacheService hands it when it is created.
 */
public final class NetworkUtils {
	
	private static Context context;
	
	private NetworkUtils() {
	}
	
	static void setContext(Context appContext) {
		context = appContext;
	}
	
	public static boolean isAvailable() {
		if (context == null) return false;
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
