/*
 * Runnable that closes dialog 3 and opens dialog 2 using only the stored track's title and
 * description. It blanks the artist, album, year and shoutcast fields, resets the scroll to the
 * top, and clears the pending metadata task and the pending item before showing the dialog.
 */
package net.mivorio.dev260045.app556216;

final class TrackInfoRefreshRunnable implements Runnable {

    final Radio158824 t;

    final AudioItem track;

    TrackInfoRefreshRunnable(final Radio158824 t, final AudioItem track) {
        this.t = t;
        this.track = track;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog, 2 the track info dialog
        t.removeDialog(3);
        t.pendingMetadataTask = null;
        t.pendingTrackInfoItem = null;
        t.trackTitle = track.title;
        t.trackArtist = ""; //$NON-NLS-1$
        t.trackAlbum = ""; //$NON-NLS-1$
        t.trackYear = ""; //$NON-NLS-1$
        t.trackShoutcast = ""; //$NON-NLS-1$
        t.trackDescription = track.description;
        t.trackInfoScrollY = 0;
        t.showingTrackInfo = true;
        t.showDialog(2);
    }

}
