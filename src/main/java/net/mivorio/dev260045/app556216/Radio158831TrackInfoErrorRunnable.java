/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast. It leaves every track-info
 * field as it was.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158831TrackInfoErrorRunnable
    implements Runnable
{

	final Radio158831 radio;
	
	Radio158831TrackInfoErrorRunnable(Radio158831 radio) {
		this.radio = radio;
	}
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
