package net.mivorio.dev260045.app556216;

/**
 * A cache load or save that can be cancelled from another thread.
 */
interface CacheTask
{
	void cancel();

	boolean isCancelled();
}
