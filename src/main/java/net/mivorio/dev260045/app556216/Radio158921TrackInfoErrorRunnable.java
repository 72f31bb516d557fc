/*
 * Handles a failed Radio158921 track info lookup with a long toast. As with any Toast, run must
 * happen on a thread with a Looper.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

 final class Radio158921TrackInfoErrorRunnable implements Runnable {
     Radio158921TrackInfoErrorRunnable(Radio158921 radio) {
         this.radio = radio;
     }

     @Override
     public final void run() {
         // Closes dialog 3 before showing the error.
         this.radio.removeDialog(3);
         Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }

     final Radio158921 radio;
 }
