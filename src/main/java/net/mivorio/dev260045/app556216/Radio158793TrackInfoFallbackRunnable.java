/*
 * Shows the Radio158793 track-info dialog with only the item's title and description. It first
 * closes the progress dialog and drops the metadata task, then blanks artist, album, year and
 * shoutcast.
 */
package net.mivorio.dev260045.app556216;

final class Radio158793TrackInfoFallbackRunnable implements Runnable {
	final Radio158793 radio;
	final AudioItem item;
	
	Radio158793TrackInfoFallbackRunnable(Radio158793 radio158793, AudioItem audioitem)
	{
		radio = radio158793;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(Radio158793.DIALOG_GETTING_TRACK_INFO);
		radio.metadataTask = null;
		// The pending track is dropped before the fields are refilled.
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll resets so the dialog opens at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio158793.DIALOG_TRACK_INFO);
	}
}
