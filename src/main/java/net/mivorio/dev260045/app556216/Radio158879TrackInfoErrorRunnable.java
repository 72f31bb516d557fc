/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158879TrackInfoErrorRunnable implements Runnable {
    final Radio158879 radio;

    Radio158879TrackInfoErrorRunnable(Radio158879 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
