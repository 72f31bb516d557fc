/*
 * Forwards stream-info results to the outer activity: track info goes to showTrackInfo along with
 * the item, connection and bad-HTML errors store the failing URL in lastBadHtml, and other error
 * codes are ignored.
 */
package net.mivorio.dev260045.app556216;

final class Radio158963TrackInfoDialogListener implements StreamInfoTask.DialogListener
{

  final Radio158963          outer;

  private final AudioItem item;

  Radio158963TrackInfoDialogListener(final Radio158963 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onError(final String url, final int code)
  {
    switch (code)
    {
    case StreamInfoTask.ERROR_CONNECTION:
    case StreamInfoTask.ERROR_BAD_HTML:
      outer.lastBadHtml = url;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onTrackInfo(final StreamStatus trackInfo)
  {
    outer.showTrackInfo(item, trackInfo);
  }

}
