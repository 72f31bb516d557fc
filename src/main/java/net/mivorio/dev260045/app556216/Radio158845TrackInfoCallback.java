/*
 * When track info arrives, removes dialog 3 and shows dialog 2 on the Radio158845, with title and
 * description from the AudioItem and artist, album and year from the TrackInfo. A null info leaves
 * those three blank, the same result as Radio158845ShowTrackInfoTask. The shoutcast text is
 * cleared in both cases.
 */
package net.mivorio.dev260045.app556216;

final class Radio158845TrackInfoCallback implements TrackInfoCallback {
    
    final Radio158845 radio;
    final AudioItem trackItem;
    
    Radio158845TrackInfoCallback(Radio158845 radio, AudioItem audioitem)
    {
        this.radio = radio;
        trackItem = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = trackItem.title;
        if(info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = trackItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }   
}
