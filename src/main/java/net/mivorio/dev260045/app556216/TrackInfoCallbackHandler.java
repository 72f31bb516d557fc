/*
 * Handles a loaded TrackInfo for one track by filling the activity's track-info fields, clearing
 * the task and pending item, resetting the scroll and switching from dialog 3 to dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class TrackInfoCallbackHandler implements TrackInfoCallback {

    final Radio158838 activity;
    final AudioItem track;

    TrackInfoCallbackHandler(Radio158838 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }


    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // The title and description always come from the track; only artist, album and year come
        // from info.
        activity.trackInfoTitle = this.track.title;
        // A null info still shows the dialog, with empty artist, album and year, so the fields
        // never keep values from a previous track.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.track.description;
        // The scroll is reset before showingTrackInfo is set and the dialog is shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
