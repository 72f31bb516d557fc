/*
 * Closes the radio's dialog 3 and shows unable_to_get_track_info as a long toast. It changes no
 * track-info field.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158970TrackInfoErrorRunnable implements Runnable {
	final Radio158970 radio;

	Radio158970TrackInfoErrorRunnable(final Radio158970 Radio158970) {
		this.radio = Radio158970;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
