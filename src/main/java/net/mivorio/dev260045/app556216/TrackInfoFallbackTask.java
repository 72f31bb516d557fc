package net.mivorio.dev260045.app556216;

final class TrackInfoFallbackTask implements Runnable {
    final Radio158886 radio;
    final AudioItem item;
    TrackInfoFallbackTask(Radio158886 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 using only the item's title and description; every other field is
        // blanked, matching the null-trackInfo case of Radio158886TrackInfoLoadedCallback.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
