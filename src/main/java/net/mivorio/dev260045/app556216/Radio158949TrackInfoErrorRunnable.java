/*
 * Closes dialog 3 on the radio screen and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158949TrackInfoErrorRunnable implements Runnable {
		final Radio158949 radio;
		
		Radio158949TrackInfoErrorRunnable(final Radio158949 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
	}
