/*
 * Passes stream-info results to the activity: track info goes to showTrackInfo along with the
 * item. Only bad-HTML and connection errors store the failing URL in lastBadHtml, and other error
 * codes are ignored.
 */
package net.mivorio.dev260045.app556216;

final class Radio158942StreamInfoListener implements StreamInfoTask.DialogListener {
	final Radio158942 radio;
	final AudioItem item;
	
	Radio158942StreamInfoListener(Radio158942 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String url, int code) {
		if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_CONNECTION)) {
			radio.lastBadHtml = url;
		}
	}
	
	@Override
	public final void onTrackInfo(StreamStatus trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
