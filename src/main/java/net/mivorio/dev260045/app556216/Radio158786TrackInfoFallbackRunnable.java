/*
 * Opens the Radio158786 track-info dialog without looked-up details. Dialog 3 closes and the task
 * reference is dropped. The fields are filled from the item's title and description alone, with
 * artist, album, year and shoutcast left blank.
 */
package net.mivorio.dev260045.app556216;

final class Radio158786TrackInfoFallbackRunnable implements Runnable {
    final Radio158786 radio;
    final AudioItem item;

    Radio158786TrackInfoFallbackRunnable(Radio158786 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        // The pending item is dropped before the fields are set and the dialog is shown.
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2) runs.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
