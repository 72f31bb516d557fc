package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158907TrackInfoErrorRunnable
	implements Runnable
{
	Radio158907TrackInfoErrorRunnable(Radio158907 activity)
	{
		radio = activity;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Dialog 3 is removed first so it does not stay over the message.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio158907 radio;
}
