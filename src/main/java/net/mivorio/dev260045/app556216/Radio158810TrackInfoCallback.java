package net.mivorio.dev260045.app556216;

final class Radio158810TrackInfoCallback
implements TrackInfoCallback
{
  Radio158810TrackInfoCallback(Radio158810 aRadio158810, AudioItem aItem)
  {
    radio = aRadio158810;
    item = aItem;
  }

  public final void onTrackInfoLoaded(TrackInfo aTrackInfo)
  {
    // Dialog 3 is removed before the item and track fields are refilled for dialog 2.
    radio.removeDialog(3);
    radio.metadataTask = null;
    radio.trackTitle = item.title;
    // With no track info, artist, year and album are cleared so values from an earlier item are
    // not kept.
    if (aTrackInfo != null)
    {
      radio.trackArtist = aTrackInfo.artist;
      radio.trackYear = aTrackInfo.year;
      radio.trackAlbum = aTrackInfo.album;
    }
    else
    {
      radio.trackArtist = "";
      radio.trackYear = "";
      radio.trackAlbum = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.trackInfoScrollY = 0;
    // Every field is filled before showingTrackInfo is set and dialog 2 is shown.
    radio.showingTrackInfo = true;
    radio.pendingItem = null;
    radio.showDialog(2);
  }

  final Radio158810 radio;
  final AudioItem item;
}
