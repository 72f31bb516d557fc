package net.mivorio.dev260045.app556216;

/**
 * One entry of an audio cache index: the state of a remote track (keyed by its URL) and the file
 * that holds its cached copy.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** True when the track's file is kept in the cache. */
	public boolean cached;
	/** Stored file name, relative to the cache directory (AudioCacheService.getFilePath gives the full path). */
	public String fileName = "";
	public int value;

	/**
	 * A blank entry, for keys the cache does not know.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	final CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.state = state;
		item.cached = cached;
		item.fileName = fileName;
		item.value = value;
		return item;
	}
}
