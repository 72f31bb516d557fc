/*
 * Receives one item's StreamInfoTask result. A connection or bad-reply error records the stream
 * url in lastBadHtml. The status then goes to the radio's showTrackInfo, and after an error that
 * status is StreamStatus.empty().
 */
package net.mivorio.dev260045.app556216;

final class Radio158831StreamInfoListener implements net.mivorio.dev260045.app556216.StreamInfoTask.DialogListener{
	final Radio158831 radio;
	final AudioItem item;
	
	Radio158831StreamInfoListener(Radio158831 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code)
	{
        switch (code)
        {
        case StreamInfoTask.ERROR_BAD_HTML:
        case StreamInfoTask.ERROR_CONNECTION:
            radio.lastBadHtml = url;
            // fall through

        default:
            break;
        }
        return;
	}

	@Override
	public final void onTrackInfo(StreamStatus streamStatus)
	{
        radio.showTrackInfo(item, streamStatus);
        return;
	}
}
