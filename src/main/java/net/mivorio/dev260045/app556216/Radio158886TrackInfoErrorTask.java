/*
 * A Runnable that removes dialog 3 on the given Radio158886 and shows a long toast with the
 * unable_to_get_track_info text; it touches UI, so it belongs on the UI thread.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158886TrackInfoErrorTask implements Runnable{
    final Radio158886 radio;
    Radio158886TrackInfoErrorTask(Radio158886 radio) {
        this.radio = radio;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
