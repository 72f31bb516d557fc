package net.mivorio.dev260045.app556216;

import android.content.DialogInterface;

final class Radio158907StreamInfoListener implements StreamInfoTask.DialogListener
{
	final AudioItem item;
	Radio158907StreamInfoListener(Radio158907 activity, AudioItem audioitem)
	{
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void onError(String html, int whichButton)
	{
		switch (whichButton)
		{
			// Only BUTTON1 and BUTTON3 keep the html on radio. Any other button discards it.
			case DialogInterface.BUTTON1:
			case DialogInterface.BUTTON3:
				radio.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti2)
	{
		radio.showTrackInfo(item, ti2);
	}

	final Radio158907 radio;
}
