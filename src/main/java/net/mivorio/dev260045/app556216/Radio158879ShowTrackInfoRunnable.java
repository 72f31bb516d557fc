/*
 * Switches the track-info dialog to show only what the audio item itself carries: dialog 3 is
 * removed, the title and description are copied, and all metadata fields are blanked before dialog
 * 2 is shown.
 */
package net.mivorio.dev260045.app556216;

final class Radio158879ShowTrackInfoRunnable implements Runnable {
    final Radio158879 radio;
    final AudioItem item;

    Radio158879ShowTrackInfoRunnable(Radio158879 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clearing the task and the item reference before showing the dialog means no earlier
        // lookup can still be tied to this display.
        radio.metadataTask = null;
        radio.trackInfoItem = null;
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
