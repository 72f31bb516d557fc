/*
 * Fills the owner's track-info fields from a finished lookup, clears the pending task and item,
 * resets the scroll to the top, and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Radio158900 owner;
	final AudioItem item;
	TrackInfoLoadCallback(Radio158900 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;

		// With no track info, artist, album and year become empty strings, so the dialog still
		// opens with the item's title and description.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
