/*
 * Runnable that removes dialog 3 from the given Radio158872 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158872ErrorTask implements Runnable {

	final Radio158872 radio;

	Radio158872ErrorTask(Radio158872 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
