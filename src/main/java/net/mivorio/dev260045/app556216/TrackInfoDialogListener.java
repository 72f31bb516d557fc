/*
 * Passes stream-info results to a Radio158817 instance: track info is shown for the bound item,
 * and bad-HTML or connection errors record the URL in lastBadHtml. Other error codes are ignored.
 */
package net.mivorio.dev260045.app556216;

final class TrackInfoDialogListener implements StreamInfoTask.DialogListener
{
	private final Radio158817 _radio;
	private final AudioItem _item;

	TrackInfoDialogListener(Radio158817 radio, AudioItem item)
	{
		_radio = radio;
		_item = item;
	}
	
	@Override
	public final void onError(String url, int code)
	{
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONNECTION)
		{
			_radio.lastBadHtml = url;
		}
	}
	
	@Override
	public final void onTrackInfo(StreamStatus streamStatus)
	{
		_radio.showTrackInfo(_item, streamStatus);
	}
}
