/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	private final Radio158817 _radio;

	TrackInfoFailedRunnable(Radio158817 radio)
	{
		_radio = radio;
	}
	
	@Override
	public final void run()
	{
		_radio.removeDialog(3);
		Toast.makeText(_radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
