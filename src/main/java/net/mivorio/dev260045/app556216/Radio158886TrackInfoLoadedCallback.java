/*
 * Fills the radio's track-info fields for one item when loading finishes, then shows dialog 2.
 * Title and description always come from the item; artist, album and year come from the result, or
 * are blanked when it is null.
 */
package net.mivorio.dev260045.app556216;

final class Radio158886TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio158886 radio;
    final AudioItem item;
    Radio158886TrackInfoLoadedCallback(Radio158886 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        // pendingTask and pendingItem are cleared so the request counts as finished before the
        // dialog opens.
        radio.pendingTask = null;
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
        // The shoutcast field is blanked in both cases, since TrackInfo supplies no value for it
        // here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
