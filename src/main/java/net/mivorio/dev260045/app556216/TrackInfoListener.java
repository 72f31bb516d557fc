/*
 * Once track info arrives, closes dialog 3, drops the radio's metadata task and pending item,
 * takes title and description from the item and artist, album and year from the result, then shows
 * dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class TrackInfoListener implements TrackInfoCallback {

	TrackInfoListener(final Radio158800 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio158800 radio;
	final AudioItem item;

	//
	// TrackInfoCallback
	//
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.metadataTask = null;

		radio.trackTitle = item.title;
		// A null result is accepted; the fields are blanked so nothing from the previous track
		// remains.
		if (null != trackInfo) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
