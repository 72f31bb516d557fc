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
    // Removes dialog 3 and shows the message for a long duration, since 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }

  final Radio158810 radio;
}
