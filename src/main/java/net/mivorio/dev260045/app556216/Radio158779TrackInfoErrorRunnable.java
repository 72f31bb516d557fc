package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158779TrackInfoErrorRunnable implements Runnable {
   final Radio158779 this$0;

   Radio158779TrackInfoErrorRunnable(Radio158779 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      // On failure the dialog is removed and a long toast is shown.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
