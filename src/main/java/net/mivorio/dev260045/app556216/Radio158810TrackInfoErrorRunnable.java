package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158810TrackInfoErrorRunnable
implements Runnable
{
  Radio158810TrackInfoErrorRunnable(Radio158810 aRadio158810)
  {
    radio = aRadio158810;
  }

  public final void run()
  {
    radio.removeDialog(3);
    // Removes dialog 3 and shows the message for a long duration.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio158810 radio;
}
