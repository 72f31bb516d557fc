package net.mivorio.dev260045.app556216;

final class ShowTrackInfoRunnable implements Runnable
{
  final Radio158963 outer;

  private final AudioItem item;

  ShowTrackInfoRunnable(final Radio158963 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the item's own title and description with the other fields cleared, without loading
    // track info.
    outer.removeDialog(3);

    Radio158963.access$5300(outer);

    Radio158963.access$5500(outer);

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    Radio158963.access$5000(outer);

    outer.trackInfoShowing = true;

    outer.showDialog(2);

  }

}
