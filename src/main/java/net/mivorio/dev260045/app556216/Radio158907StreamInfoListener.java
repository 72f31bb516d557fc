package net.mivorio.dev260045.app556216;

final class Radio158907StreamInfoListener implements StreamInfoTask.DialogListener
{
	final AudioItem item;
	Radio158907StreamInfoListener(Radio158907 activity, AudioItem audioitem)
	{
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
			// Only these two codes keep the url on radio. Any other code discards it.
			case StreamInfoTask.ERROR_CONNECTION:
			case StreamInfoTask.ERROR_BAD_HTML:
				radio.lastBadHtml = url;
				break;
		}
	}

	@Override
	public final void onTrackInfo(StreamStatus streamStatus)
	{
		radio.showTrackInfo(item, streamStatus);
	}

	final Radio158907 radio;
}
