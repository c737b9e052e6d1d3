/*
 * Keeps the per-URI state of cached audio downloads in a hash map keyed by the source URI string,
 * and turns it into a Parcel and back. Queries go through getItem or containsKey, so asking about
 * an unknown URI never adds an entry. Setters go through item(), which creates and stores the
 * entry on first use. Only setItemStatus, and setItemState through it, calls the listener.
 * writeToParcel and CREATOR read and write the same fields in the same order, since the parcel
 * carries no field names.
 */
package belnozo.alemdarmusic;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio items by URI. A setter on a URI the map does not hold creates its item, and
 * setting a status tells the listener. The parcel holds every item, not the listener.
 */
public class AudioCacheMap implements CacheController, Parcelable {
	
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Not written to the parcel, so a map built by CREATOR has no listener until setListener is
	 * called.
	 */
	private CacheListener listener;
	
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			String name = Uri.parse(fromUri).getLastPathSegment();
			item.name = (name != null) ? name : "";
			items.put(fromUri, item);
		}
		return item;
	}
	
	@Override
	public boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}
	
	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The fallback is a new object each call and is not stored, so writing to it changes
		// nothing; it carries "" name and path, false flag and NONE status.
		return (item != null) ? item : CacheItem.empty();
	}
	
	@Override
	public String getFilePath(String fromUri) {
		return getItem(fromUri).path;
	}
	
	@Override
	public String getItemName(String fromUri) {
		return getItem(fromUri).name;
	}
	
	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void setItemProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}
	
	@Override
	public void setItemState(String fromUri, int state, ItemStatus status) {
		item(fromUri).state = state;
		setItemStatus(fromUri, status);
	}
	
	@Override
	public void setItemFlag(String fromUri, boolean flagValue) {
		item(fromUri).flag = flagValue;
	}
	
	@Override
	public void setItemPath(String fromUri, String path) {
		item(fromUri).path = path;
	}
	
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "belnozo.alemdarmusic").getPath();
	}
	
	/** A name-based UUID of the URI: the same for one URI, distinct between URIs, safe as a file name. */
	@Override
	public String createFilePath(String fromUri) {
		String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
		// The UUID string is hex digits and hyphens only, so the file's parent is the cache
		// directory even for a URI holding "../" segments.
		return new File(getCacheDirectory(), name).getPath();
	}
	
	@Override
	public ItemStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}
	
	@Override
	public boolean isItemCached(String fromUri) {
		return getItem(fromUri).flag;
	}
	
	@Override
	public void setItemStatus(String fromUri, ItemStatus status) {
		item(fromUri).status = status;
		// The field is set before the listener runs, so a listener that calls getStatus sees the
		// new value.
		if (listener != null) listener.onStatusChange(fromUri, status);
	}
	
	// PARCELABLE
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.name);
			out.writeString(item.path);
			out.writeInt(item.flag ? 1 : 0);
			// The status goes by enum name; on reading, a name ItemStatus lacks makes valueOf
			// throw, which AudioCacheLoader reports as ERROR.
			out.writeString(item.status.name());
			out.writeInt(item.state);
			out.writeInt(item.progress);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// The count comes first, matching writeToParcel; each item's seven values then follow
			// in the order they were written.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = new CacheItem();
				String fromUri = in.readString();
				item.name = in.readString();
				item.path = in.readString();
				item.flag = in.readInt() != 0;
				item.status = ItemStatus.valueOf(in.readString());
				item.state = in.readInt();
				item.progress = in.readInt();
				map.items.put(fromUri, item);
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
