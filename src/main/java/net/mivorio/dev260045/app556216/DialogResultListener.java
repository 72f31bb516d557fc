package net.mivorio.dev260045.app556216;

import android.content.DialogInterface;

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
	public final void onError(final String html, final int resultCode) {
		// Neutral and positive both record the HTML; any other result is ignored.
		if (resultCode == DialogInterface.BUTTON_NEUTRAL) {
			radio.lastBadUrl = html;
		} else if (resultCode == DialogInterface.BUTTON_POSITIVE) {
			radio.lastBadUrl = html;
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 result) {
		// Shows the result for the item this listener was made with.
		radio.showTrackInfo(item, result);
	}

}
