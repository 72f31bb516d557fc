/*
 * Opens dialog 2 for an item that has no loaded track data. Dialog 3 goes, the task and pending
 * item are cleared, and only the title and description get text; the other fields are set empty.
 */
package net.mivorio.dev260045.app556216;

final class Radio158907TrackInfoFallbackRunnable
	implements Runnable
{
	final AudioItem item;
	Radio158907TrackInfoFallbackRunnable(Radio158907 activity, AudioItem audioitem)
	{
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTrackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio158907 radio;
}
