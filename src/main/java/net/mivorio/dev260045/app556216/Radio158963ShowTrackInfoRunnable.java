/*
 * Fills the outer activity's track-info fields from the audio item alone, leaving artist, album,
 * year and shoutcast blank, clears the pending task and item, resets the scroll position, then
 * replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class Radio158963ShowTrackInfoRunnable implements Runnable
{
  final Radio158963 outer;

  private final AudioItem item;

  Radio158963ShowTrackInfoRunnable(final Radio158963 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);

    outer.trackInfoTask = null;

    outer.pendingItem = null;

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.trackInfoScrollY = 0;

    outer.trackInfoShowing = true;

    outer.showDialog(2);

  }

}
