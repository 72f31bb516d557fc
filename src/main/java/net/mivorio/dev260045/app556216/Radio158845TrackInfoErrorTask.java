/*
 * Removes dialog 3 from the Radio158845 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158845TrackInfoErrorTask implements Runnable {
    
    final Radio158845 radio;
    
    Radio158845TrackInfoErrorTask(Radio158845 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
