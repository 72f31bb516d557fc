/*
 * Opens dialog 2 for an item without any loaded track data. It removes dialog 3, clears infoTask
 * and pendingItem, and fills only the title and description.
 */
package net.mivorio.dev260045.app556216;

final class Radio158928TrackInfoFallbackRunnable implements Runnable {
    final Radio158928 radio;
    final AudioItem item;

    Radio158928TrackInfoFallbackRunnable(Radio158928 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // showDialog prepares dialog 2 at once, so all fields and showingTrackInfo are set before
        // it.
        this.radio.showDialog(2);
    }
}
