/*
 * Forwards one StreamInfoTask result for one AudioItem to Radio158970. The task calls onError
 * before onTrackInfo, so lastBadHtml is already set when showTrackInfo runs with the item and the
 * status.
 */
package net.mivorio.dev260045.app556216;

final class Radio158970StreamInfoListener implements StreamInfoTask.DialogListener {
	final Radio158970 radio;
	final AudioItem item;

	Radio158970StreamInfoListener(final Radio158970 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final StreamStatus info) {
		radio.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
		switch (code) {
			case StreamInfoTask.ERROR_BAD_HTML:
			case StreamInfoTask.ERROR_CONNECTION:
				radio.lastBadHtml = url;
		}
	}
}
