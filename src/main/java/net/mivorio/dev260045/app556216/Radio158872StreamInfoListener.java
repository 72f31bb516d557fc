/*
 * Passes StreamInfoTask callbacks on to a Radio158872. A bad-HTML or connection error stores the
 * URL in lastBadHtml, other error codes are ignored, and stream status is handed with the item to
 * onTrackInfoReady.
 */
package net.mivorio.dev260045.app556216;

final class Radio158872StreamInfoListener implements StreamInfoTask.DialogListener {

	final AudioItem item;
	final Radio158872 radio;

	Radio158872StreamInfoListener(Radio158872 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onError(String url, int code) {
		switch(code) {
			case StreamInfoTask.ERROR_BAD_HTML:
			case StreamInfoTask.ERROR_CONNECTION:
				radio.lastBadHtml = url;
				break;
		}
	}

	@Override
	public void onTrackInfo(StreamStatus info) {
		radio.onTrackInfoReady(item, info);
	}
}
