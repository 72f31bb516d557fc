/*
 * Removes dialog 3, clears the radio's running task and pending item, and opens dialog 2 with only
 * the item's title and description; artist, year, album and shoutcast text are set empty.
 */
package net.mivorio.dev260045.app556216;

final class Radio158810TrackInfoFallbackRunnable
implements Runnable
{
  Radio158810TrackInfoFallbackRunnable(Radio158810 aRadio158810, AudioItem aItem)
  {
    radio = aRadio158810;
    item = aItem;
  }

  public final void run()
  {
    radio.removeDialog(3);
    radio.metadataTask = null;
    radio.pendingItem = null;
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackYear = "";
    radio.trackAlbum = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    // showDialog builds and prepares dialog 2 at once, so every field above must already be set.
    radio.showDialog(2);
  }

  final Radio158810 radio;
  final AudioItem item;
}
