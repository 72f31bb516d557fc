/*
 * Handles loaded track info by clearing dialog 3 and the running task, copying the item's title
 * and description plus any artist, album and year into the outer activity, then marking the info
 * as showing and opening dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class Radio158963TrackInfoLoadedCallback implements TrackInfoCallback
{

  private final AudioItem item;

  final Radio158963          outer;

  Radio158963TrackInfoLoadedCallback(final Radio158963 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo)
  {
    outer.removeDialog(3);

    outer.trackInfoTask = null;

    outer.trackInfoTitle = item.title;

    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";

    outer.trackInfoDescription = item.description;

    outer.trackInfoScrollY = 0;

    outer.trackInfoShowing = true;

    outer.pendingItem = null;

    outer.showDialog(2);
  }

}
