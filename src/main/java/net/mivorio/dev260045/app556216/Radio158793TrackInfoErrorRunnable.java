/*
 * Handles a failed track info lookup: it removes the getting-track-info dialog from radio, then
 * shows a long error toast.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158793TrackInfoErrorRunnable implements Runnable {
	final Radio158793 radio;
	
	Radio158793TrackInfoErrorRunnable(Radio158793 radio158793)
	{
		radio = radio158793;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(Radio158793.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
