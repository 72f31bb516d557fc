/*
 * Runnable that removes dialog 3 from Radio252735 and shows a long toast; metadataTask and the
 * track-info fields are left unchanged.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final
class Radio252735TrackInfoErrorRunnable implements Runnable {
	final Radio252735       radio;

	Radio252735TrackInfoErrorRunnable(Radio252735 activity) {
		radio  = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
