/*
 * Receives one item's StreamInfoTask result. It keeps the url of a connection or bad-reply failure
 * and hands the status to showTrackInfo.
 */
package net.mivorio.dev260045.app556216;

final class Radio158984StreamInfoListener implements StreamInfoTask.DialogListener {
	final Radio158984 radio;
	final AudioItem item;

	Radio158984StreamInfoListener(Radio158984 me, AudioItem item) {
		this.radio = me;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Any other code returns without touching lastBadHtml.
		if ((code != StreamInfoTask.ERROR_BAD_HTML) && (code != StreamInfoTask.ERROR_CONNECTION))
			return;
		this.radio.lastBadHtml = url;
	}

	@Override
	public final void onTrackInfo(StreamStatus trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}
}
