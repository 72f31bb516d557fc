/*
 * Forwards stream-info results for one AudioItem to the radio screen: success calls startTrackInfo
 * with that item and the StreamStatus.
 */
package net.mivorio.dev260045.app556216;

final class Radio158949TrackInfoListener implements StreamInfoTask.DialogListener {
    final Radio158949 radio;
	final AudioItem item;
	
	Radio158949TrackInfoListener(final Radio158949 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Other error codes leave lastFetchedHtml unchanged.
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONNECTION) {
			radio.lastFetchedHtml = url;
		}
	}

	@Override
	public final void onTrackInfo(final StreamStatus info) {
		radio.startTrackInfo(item, info);
	}
}
