package net.mivorio.dev260045.app556216;

/**
 * Shows dialog 2 with only the item's title and description; the pending item is cleared before
 * the fields are set.
 */
final class TrackInfoDialogRunnable implements Runnable
{
	private final Radio158817 _radio;
	private final AudioItem _item;

	TrackInfoDialogRunnable(Radio158817 radio, AudioItem item)
	{
		_radio = radio;
		_item = item;
	}
	
	@Override
	public final void run()
	{
		_radio.removeDialog(3);
		_radio.trackInfoTask = null;
		_radio.pendingItem = null;
		_radio.trackInfoTitle = _item.title;
		_radio.trackInfoArtist = "";
		_radio.trackInfoAlbum = "";
		_radio.trackInfoYear = "";
		_radio.trackInfoShoutcast = "";
		_radio.trackInfoDescription = _item.description;
		_radio.trackInfoScrollY = 0;
		_radio.showingTrackInfo= true;
		_radio.showDialog(2);
	}
}
