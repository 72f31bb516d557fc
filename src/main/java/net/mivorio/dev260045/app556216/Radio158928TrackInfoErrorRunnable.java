/*
 * Handles a failed Radio158928 track info lookup: it removes dialog 3 and shows a long toast
 * saying track info could not be fetched.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158928TrackInfoErrorRunnable implements Runnable {
    final Radio158928 radio;

    Radio158928TrackInfoErrorRunnable(Radio158928 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
