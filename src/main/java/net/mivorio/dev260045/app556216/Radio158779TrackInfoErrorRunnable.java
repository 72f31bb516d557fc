/*
 * Closes the Radio158779 metadata progress dialog and shows the unable-to-get-track-info message
 * as a long toast; no track-info field changes.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158779TrackInfoErrorRunnable implements Runnable {
   final Radio158779 radio;

   Radio158779TrackInfoErrorRunnable(Radio158779 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(Radio158779.DIALOG_METADATA);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
