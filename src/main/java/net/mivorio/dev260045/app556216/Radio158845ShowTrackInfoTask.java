/*
 * Closes dialog 3 and opens dialog 2 on the given Radio158845, taking title and description from
 * the AudioItem and blanking artist, album, year and shoutcast. It also clears trackInfoTask and
 * pendingTrackItem and resets the scroll position to 0.
 */
package net.mivorio.dev260045.app556216;

final class Radio158845ShowTrackInfoTask implements Runnable {
    
    final Radio158845 radio;
    final AudioItem trackItem;
    
    Radio158845ShowTrackInfoTask(Radio158845 radio, AudioItem audioitem)
    {
        this.radio = radio;
        trackItem = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = trackItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = trackItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
