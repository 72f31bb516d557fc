/*
 * Fills the activity's track-info fields from the track alone, with artist, album, year and
 * shoutcast blank, clears the pending task and item, resets the scroll, then removes dialog 3 and
 * shows dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio158838 activity;
    final AudioItem track;

    ShowTrackInfoRunnable(Radio158838 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }


    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = this.track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.track.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
