/*
 * Runnable that closes dialog 3 on the radio and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	TrackInfoErrorTask(final Radio158800 radio) {
		this.radio = radio;
	}

	final Radio158800 radio;

	//
	// Runnable
	//
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
