/*
 * Closes dialog 3 on the given activity and shows a long toast saying that track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158942ErrorRunnable implements Runnable {
	final Radio158942 radio;
	
	Radio158942ErrorRunnable(Radio158942 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
