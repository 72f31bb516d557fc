package net.mivorio.dev260045.app556216;

import android.content.DialogInterface;

final class TrackSelectionListener implements StreamInfoTask.DialogListener {

    final Radio158824 t;

    final AudioItem track;

    TrackSelectionListener(final Radio158824 t, final AudioItem track) {
        this.t = t;
        this.track = track;
    }

    /**
     * Only the positive and neutral buttons store eid; any other result keeps the earlier
     * selection.
     */
    @Override
    public final void onError(final String eid, final int result) {
        switch (result) {
        case DialogInterface.BUTTON_POSITIVE:
        case DialogInterface.BUTTON_NEUTRAL:
            t.lastBadHtml = eid;
            break;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        t.showTrackInfo(track, trackInfo);
    }

}
