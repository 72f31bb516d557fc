package net.mivorio.dev260045.app556216;

import android.content.DialogInterface;

/**
 * Listener for the stream-info task's dialog and its loaded track info.
 */
final class Radio158935StreamInfoListener implements StreamInfoTask.DialogListener
{
	@Override
	public final void onError(String s, int i)
	{
		switch(i)
		{
		// Only these two buttons record the string. Any other result leaves lastBadHtml unchanged.
		case DialogInterface.BUTTON1:
		case DialogInterface.BUTTON3:
			owner.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti2)
	{
		owner.showTrackInfo(item, ti2);
	}
	
	Radio158935StreamInfoListener(Radio158935 radio158935, AudioItem audioitem)
	{
		super();
		owner = radio158935;
		item = audioitem;
	}

	private final Radio158935 owner;
	private final AudioItem item;
}
