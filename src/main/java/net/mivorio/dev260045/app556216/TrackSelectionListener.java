/*
 * Listener for a stream info lookup tied to one track. Connection and bad-HTML errors store the
 * URL in lastBadHtml, other error codes are ignored, and a successful result is passed with the
 * track to showTrackInfo.
 */
package net.mivorio.dev260045.app556216;

final class TrackSelectionListener implements StreamInfoTask.DialogListener {

    final Radio158824 t;

    final AudioItem track;

    TrackSelectionListener(final Radio158824 t, final AudioItem track) {
        this.t = t;
        this.track = track;
    }

    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
        case StreamInfoTask.ERROR_CONNECTION:
        case StreamInfoTask.ERROR_BAD_HTML:
            t.lastBadHtml = url;
            break;
        }
    }

    @Override
    public final void onTrackInfo(final StreamStatus trackInfo) {
        t.showTrackInfo(track, trackInfo);
    }

}
