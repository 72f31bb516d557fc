/*
 * Passes a Radio158793 stream-info result to the screen's showTrackInfo for its item. On a
 * connection or bad-HTML error, it records the url in lastBadHtml.
 */
package net.mivorio.dev260045.app556216;

final class Radio158793StreamInfoListener implements StreamInfoTask.DialogListener {
	final Radio158793 radio;
	final AudioItem item;
	
	Radio158793StreamInfoListener(Radio158793 radio158793, AudioItem audioitem)
	{
		radio = radio158793;
		item = audioitem;
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Other error codes match no case and change nothing.
		switch(code) {
		case StreamInfoTask.ERROR_CONNECTION:
		case StreamInfoTask.ERROR_BAD_HTML:
			radio.lastBadHtml = url;
			break;
		}
	}
	
	@Override
	public final void onTrackInfo(StreamStatus trackinfo)
	{
		radio.showTrackInfo(item, trackinfo);
	}
}
