/*
 * Forwards StreamInfoTask results to the radio: a successful StreamStatus goes to showTrackInfo
 * with the stored item, while a bad-HTML or connection error only records the failing URL in
 * lastBadUrl.
 */
package net.mivorio.dev260045.app556216;

final class DialogResultListener implements StreamInfoTask.DialogListener {

	DialogResultListener(final Radio158800 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio158800 radio;
	final AudioItem item;

	//
	// DialogListener
	//
	@Override
	public final void onError(final String url, final int code) {
		// Both error codes record the url; any other code is ignored.
		if (code == StreamInfoTask.ERROR_BAD_HTML) {
			radio.lastBadUrl = url;
		} else if (code == StreamInfoTask.ERROR_CONNECTION) {
			radio.lastBadUrl = url;
		}
	}

	@Override
	public final void onTrackInfo(final StreamStatus result) {
		radio.showTrackInfo(item, result);
	}

}
