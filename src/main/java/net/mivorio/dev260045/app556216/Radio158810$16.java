package net.mivorio.dev260045.app556216;

final class Radio158810$16
implements TrackInfoCallback
{
  Radio158810$16(Radio158810 aRadio158810, AudioItem aItem)
  {
    radio = aRadio158810;
    item = aItem;
  }

  public final void onTrackInfoReceived(TrackInfo aTrackInfo)
  {
    // Dialog 3 is removed before the item and track fields are refilled for dialog 2.
    radio.removeDialog(3);
    Radio158810.access$5300(radio);
    radio.itemTitle = item.title;
    // With no track info, artist, title and album are cleared so values from an earlier item are
    // not kept.
    if (aTrackInfo != null)
    {
      radio.trackArtist = aTrackInfo.artist;
      radio.trackTitle = aTrackInfo.title;
      radio.trackAlbum = aTrackInfo.album;
    }
    else
    {
      radio.trackArtist = "";
      radio.trackTitle = "";
      radio.trackAlbum = "";
    }
    radio.trackDetails = "";
    radio.itemDescription = item.description;
    Radio158810.access$5000(radio);
    // Every field is filled before trackInfoReady is set and dialog 2 is shown.
    radio.trackInfoReady = true;
    Radio158810.access$5500(radio);
    radio.showDialog(2);
  }

  final Radio158810 radio;
  final AudioItem item;
}
