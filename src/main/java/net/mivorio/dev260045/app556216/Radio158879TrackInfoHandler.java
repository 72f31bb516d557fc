/*
 * Fills the radio's track-info fields from a finished metadata lookup and shows dialog 2. A null
 * TrackInfo leaves artist, album and year empty, while the title and description still come from
 * the audio item.
 */
package net.mivorio.dev260045.app556216;

final class Radio158879TrackInfoHandler implements TrackInfoCallback {
    final Radio158879 radio;
    final AudioItem item;

    Radio158879TrackInfoHandler(Radio158879 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and the task reference is cleared to mark
        // the lookup as finished.
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Every field is overwritten before the scroll is reset, so nothing from the previously
        // shown track remains.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The item reference is cleared only after every field has been filled, just before the
        // dialog is shown.
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
