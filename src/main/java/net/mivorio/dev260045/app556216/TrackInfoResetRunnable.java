/*
 * Handles the no-info case: removes dialog 3, clears the task and pending item, blanks artist,
 * album, year and shoutcast, keeps the item's title and description, and shows dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class TrackInfoResetRunnable implements Runnable
{
	final Radio158900 owner;
	final AudioItem item;

	TrackInfoResetRunnable(Radio158900 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
