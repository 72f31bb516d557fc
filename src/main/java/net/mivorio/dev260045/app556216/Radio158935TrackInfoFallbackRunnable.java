package net.mivorio.dev260045.app556216;

/**
 * Shows the track info dialog with only the item's title and description. All other fields are
 * left empty.
 */
final class Radio158935TrackInfoFallbackRunnable implements Runnable
{
	@Override
	public final void run()
	{
		// dialog 3: track info progress, dialog 2: track info
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The pending item is cleared before the fields are set.
		owner.pendingItem = null;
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

	Radio158935TrackInfoFallbackRunnable(Radio158935 radio158935, AudioItem audioitem)
	{
		super();
		owner = radio158935;
		item = audioitem;
	}

	private final Radio158935 owner;
	private final AudioItem item;
}
