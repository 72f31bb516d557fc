/*
 * Turns a loaded TrackInfo for one item into the radio's track-info fields and replaces dialog 3
 * with dialog 2. The item supplies the title and description, and the TrackInfo supplies the
 * artist, album and year.
 */
package net.mivorio.dev260045.app556216;

final class Radio158831TrackInfoCallback
    implements TrackInfoCallback
{

	final Radio158831 radio;
	final AudioItem item;

	Radio158831TrackInfoCallback(Radio158831 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
            radio.removeDialog(3);
            radio.metadataTask = null;
            radio.trackInfoTitle = item.title;
            // A null TrackInfo gives empty strings instead of nulls, so dialog 2 has only the
            // title and description to show.
            if(trackinfo != null)
            {
                radio.trackInfoArtist = trackinfo.artist;
                radio.trackInfoAlbum = trackinfo.album;
                radio.trackInfoYear = trackinfo.year;
            } else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // This path has no stream status, so the shoutcast text is always blank here.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // The scroll is reset before showingTrackInfo is set and the pending item is cleared.
            // Dialog 2 is opened last.
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingItem = null;
            radio.showDialog(2);
    }
}
