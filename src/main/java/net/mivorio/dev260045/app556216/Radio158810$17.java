package net.mivorio.dev260045.app556216;

final class Radio158810$17
implements Runnable
{
  Radio158810$17(Radio158810 aRadio158810, AudioItem aItem)
  {
    radio = aRadio158810;
    item = aItem;
  }

  /**
   * Used when there is no track info: track fields are cleared, and only the item's own title and
   * description are kept.
   */
  public final void run()
  {
    radio.removeDialog(3);
    Radio158810.access$5300(radio);
    Radio158810.access$5500(radio);
    radio.itemTitle = item.title;
    radio.trackArtist = "";
    radio.trackTitle = "";
    radio.trackAlbum = "";
    radio.trackDetails = "";
    radio.itemDescription = item.description;
    Radio158810.access$5000(radio);
    // Set after all fields are filled and before dialog 2 is shown.
    radio.trackInfoReady = true;
    radio.showDialog(2);
  }

  final Radio158810 radio;
  final AudioItem item;
}
