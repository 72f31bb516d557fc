/*
 * Fills the radio's track-info fields for one item from a loaded TrackInfo, clears
 * pendingTrackInfoTask and pendingTrackItem, and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class Radio158907TrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	Radio158907TrackInfoCallback(Radio158907 activity, AudioItem audioitem)
	{
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti)
	{
		radio.removeDialog(3);
		radio.pendingTrackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null TrackInfo leaves only the title and description with text; artist, album and year
		// become "".
		if (ti != null)
		{
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}

	final Radio158907 radio;
}
