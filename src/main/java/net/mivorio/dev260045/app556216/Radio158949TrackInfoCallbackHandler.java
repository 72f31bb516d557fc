/*
 * Copies track details into the radio screen's track-info fields once loading finishes, using the
 * item's title and description, then closes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class Radio158949TrackInfoCallbackHandler implements TrackInfoCallback {
    final Radio158949 radio;
	final AudioItem item;
	
	Radio158949TrackInfoCallbackHandler(final Radio158949 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		radio.removeDialog(3);

		// Set track info.
		radio.pendingTask = null;

		radio.trackInfoTitle = item.title; 
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		// Show track info dialog.
		radio.showingTrackInfo = true;
		// Cleared only after every field is set.
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}

}
