/*
 * Fills the Radio158786 screen's track-info fields for one item, closing dialog 3 and then opening
 * dialog 2. The title and description always come from the item. Artist, album and year come from
 * the loaded TrackInfo, or become empty strings when it is null. The shoutcast field is always
 * blanked.
 */
package net.mivorio.dev260045.app556216;

final class Radio158786TrackInfoCallback implements TrackInfoCallback {
    final Radio158786 radio;
    final AudioItem item;

    Radio158786TrackInfoCallback(Radio158786 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll is reset after every field is set, so the dialog opens at the top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // The waiting item is cleared only after the fields are filled, just before the dialog
        // opens.
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
