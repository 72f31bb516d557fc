package net.mivorio.dev260045.app556216;

/**
 * Shows the track info dialog with only the item's title and description, with no lookup result.
 */
final class Radio158793$17 implements Runnable {
	final Radio158793 radio;
	final AudioItem item;
	
	Radio158793$17(Radio158793 radio158793, AudioItem audioitem)
	{
		radio = radio158793;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideTrackInfoProgress();
		// Views are cleared before updateTrackInfoViews() refills them.
		radio.clearTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
