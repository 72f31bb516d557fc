/*
 * Runnable that removes dialog 3 on the held object and shows a long toast with the
 * unable-to-get-track-info message.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Radio158824 t;

    TrackInfoFailureRunnable(final Radio158824 t) {
        this.t = t;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog
        t.removeDialog(3);
        Toast.makeText(t, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
