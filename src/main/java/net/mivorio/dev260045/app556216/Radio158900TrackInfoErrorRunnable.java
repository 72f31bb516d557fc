/*
 * Removes the owner's dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158900TrackInfoErrorRunnable implements Runnable
{
	final Radio158900 owner;

	Radio158900TrackInfoErrorRunnable(Radio158900 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
