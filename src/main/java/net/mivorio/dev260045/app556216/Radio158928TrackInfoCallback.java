/*
 * Turns a loaded track info into the details dialog for one item. The progress dialog is removed,
 * infoTask is cleared, the radio's track fields are filled, and dialog 2 is shown. Title and
 * description always come from the item, and shoutcast is always blank.
 */
package net.mivorio.dev260045.app556216;

final class Radio158928TrackInfoCallback implements TrackInfoCallback {
    final Radio158928 radio;
    final AudioItem item;

    Radio158928TrackInfoCallback(Radio158928 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year so values from an earlier track do not remain.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // Set before showDialog, so the flag is already true when dialog 2 is built.
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
