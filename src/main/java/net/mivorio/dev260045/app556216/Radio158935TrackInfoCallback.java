/*
 * Finishes a metadata lookup for one item on a Radio158935 screen. It drops the inherited
 * trackInfoTask and pendingItem and fills the track fields. Unlike showTrackInfo, it sets artist,
 * album and year and leaves the shoutcast text blank.
 */
package net.mivorio.dev260045.app556216;

final class Radio158935TrackInfoCallback implements TrackInfoCallback
{
	@Override
	public final void onTrackInfoLoaded(TrackInfo ti)
	{
		// dialog 3: track info progress, dialog 2: track info
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null TrackInfo makes artist, album and year empty strings.
		if(ti != null)
		{
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}

	Radio158935TrackInfoCallback(Radio158935 radio158935, AudioItem audioitem)
	{
		super();
		owner = radio158935;
		item = audioitem;
	}

	private final Radio158935 owner;
	private final AudioItem item;
}
