/*
 * Closes dialog 3 on the Radio158935 screen and shows unable_to_get_track_info as a long toast.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158935TrackInfoErrorRunnable implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio158935TrackInfoErrorRunnable(Radio158935 radio158935)
	{
		super();
		owner = radio158935;
	}

	private final Radio158935 owner;
}
