package net.mivorio.dev260045.app556216;

/**
 * Told when an entry of an audio cache index changes; cacheState is the entry's state.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState cacheState);
}
