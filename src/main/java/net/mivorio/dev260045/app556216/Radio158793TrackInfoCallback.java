/*
 * Fills the Radio158793 screen's track-info fields for one item when its lookup ends, then opens
 * the track-info dialog. Artist, album and year are taken from the TrackInfo, or blanked when it
 * is null. The title and description always come from the item.
 */
package net.mivorio.dev260045.app556216;

final class Radio158793TrackInfoCallback implements TrackInfoCallback {

    final Radio158793 radio;
    final AudioItem item;

    Radio158793TrackInfoCallback(Radio158793 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(Radio158793.DIALOG_GETTING_TRACK_INFO);
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The pending track is cleared last, just before the dialog is shown.
		radio.pendingTrack = null;
		radio.showDialog(Radio158793.DIALOG_TRACK_INFO);
    }
	
}
