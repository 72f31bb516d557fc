package net.mivorio.dev260045.app556216;

/**
 * Cancel flag shared between the main thread (cancel) and the worker doing the task (isCancelled).
 */
class CancellationToken implements CacheTask
{
	private volatile boolean cancelled;

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}
}
