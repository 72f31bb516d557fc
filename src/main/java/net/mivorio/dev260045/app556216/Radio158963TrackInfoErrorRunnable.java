/*
 * Removes dialog 3 from the outer activity and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158963TrackInfoErrorRunnable implements Runnable
{
  final Radio158963   outer;

  Radio158963TrackInfoErrorRunnable(final Radio158963 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);

    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
