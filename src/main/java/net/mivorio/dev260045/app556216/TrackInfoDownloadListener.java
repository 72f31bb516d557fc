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
	public final void onError(String reason, int error)
	{
		// Only errors -3 and -1 keep their reason text, which goes into lastBadHtml. Every other
		// error is ignored.
		if (error == -3 || error == -1)
		{
			owner.lastBadHtml = reason;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2)
	{
		owner.showTrackInfo(item, trackInfo2);
	}
}
