/*
 * Receives StreamInfoTask results for one track and passes them to the activity: connection and
 * bad-HTML errors store the failing URL in activity.lastBadHtml, other error codes are ignored,
 * and track info goes to showTrackInfo with the stored track.
 */
package net.mivorio.dev260045.app556216;

final class Radio158838TrackInfoDialogListener implements StreamInfoTask.DialogListener {

    final Radio158838 activity;
    final AudioItem track;

    Radio158838TrackInfoDialogListener(Radio158838 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }


    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case StreamInfoTask.ERROR_CONNECTION:
            case StreamInfoTask.ERROR_BAD_HTML:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }


    @Override
    public final void onTrackInfo(final StreamStatus info) {
        activity.showTrackInfo(this.track, info);
    }
}
