package net.mivorio.dev260045.app556216;

final class TrackInfoDownloadListener implements StreamInfoTask.DialogListener
{
	final Radio158900 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Radio158900 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only errors -3 and -1 keep their url, which goes into lastBadHtml. Every other
		// error is ignored.
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONNECTION)
		{
			owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onTrackInfo(StreamStatus streamStatus)
	{
		owner.showTrackInfo(item, streamStatus);
	}
}
