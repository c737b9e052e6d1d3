package belnozo.alemdarmusic;

/**
 * Where one cached audio item stands. NONE is the answer for a URI the map does not hold.
 */
public enum ItemStatus {
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR
}
