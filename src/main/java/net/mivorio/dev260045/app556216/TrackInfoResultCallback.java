package net.mivorio.dev260045.app556216;

final class TrackInfoResultCallback implements TrackInfoCallback {

    final Radio158824 t;

    final AudioItem track;

    TrackInfoResultCallback(final Radio158824 t, final AudioItem track) {
        this.t = t;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // 3 is the progress dialog, 2 the track info dialog
        t.removeDialog(3);

        t.pendingMetadataTask = null;
        t.trackTitle = track.title;
        // A null trackInfo blanks these fields so values from an earlier track are not shown.
        if (trackInfo!=null) {
            t.trackArtist = trackInfo.artist;
            t.trackAlbum = trackInfo.album;
            t.trackYear = trackInfo.year;
        } else {
            t.trackArtist = ""; //$NON-NLS-1$
            t.trackAlbum = ""; //$NON-NLS-1$
            t.trackYear = ""; //$NON-NLS-1$
        }
        t.trackShoutcast = ""; //$NON-NLS-1$
        t.trackDescription = track.description;

        // All fields are set before the scroll is reset, and showingTrackInfo is set before the
        // dialog is shown.
        t.trackInfoScrollY = 0;
        t.showingTrackInfo = true;
        t.pendingTrackInfoItem = null;

        t.showDialog(2);
    }

}
