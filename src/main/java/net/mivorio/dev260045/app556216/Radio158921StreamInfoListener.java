/*
 * Receives a stream info task's results for one item. An error stores the url on radio for the
 * connection and bad-html codes only, and track info is passed to showTrackInfo.
 */
package net.mivorio.dev260045.app556216;

final class Radio158921StreamInfoListener implements StreamInfoTask.DialogListener {
	final Radio158921 radio;
	final AudioItem item;

	Radio158921StreamInfoListener(Radio158921 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Keeps the HTML only for codes -1 and -3. Other codes are ignored.
		switch (code) {
			case StreamInfoTask.ERROR_CONNECTION:
			case StreamInfoTask.ERROR_BAD_HTML:
				radio.lastBadHtml = url;
				break;
		}
    }

	@Override
	public final void onTrackInfo(StreamStatus streamStatus) {
		radio.showTrackInfo(item, streamStatus);
	}
}
