/*
 * Runnable that removes dialog 3 from Radio158984 and shows a long toast; the track-info fields
 * and the task stay as they are.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158984TrackInfoErrorRunnable implements Runnable
{
	final Radio158984 radio;

	Radio158984TrackInfoErrorRunnable(Radio158984 me)
	{
		this.radio = me;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
