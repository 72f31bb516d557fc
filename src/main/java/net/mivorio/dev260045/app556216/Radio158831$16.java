package net.mivorio.dev260045.app556216;

final class Radio158831$16
    implements TrackInfoCallback
{

	final Radio158831 radio;
	final AudioItem item;

	Radio158831$16(Radio158831 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
            // Closes dialog 3 and resets the fields before filling them from the item and the
            // fetched info.
            radio.removeDialog(3);
            Radio158831.clearTrackInfo(radio);
            radio.trackInfoTitle = item.title;
            // With a null trackinfo, artist, album and year are empty strings. Title and
            // description always come from the item.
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
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // The text is built before showingTrackInfo is set and listeners are notified, so they
            // see the finished text. Dialog 2 is opened last.
            Radio158831.buildTrackInfoText(radio);
            radio.showingTrackInfo = true;
            Radio158831.notifyTrackInfoChanged(radio);
            radio.showDialog(2);
    }
}
