/*
 * Removes dialog 3 and shows a long toast that track info could not be obtained.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio158838 activity;

    TrackInfoErrorRunnable(Radio158838 activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
