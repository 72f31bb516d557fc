package net.mivorio.dev260045.app556216;

final class Radio158831TrackInfoFallbackRunnable
    implements Runnable
{

	final Radio158831 radio;
	final AudioItem item;
	
	Radio158831TrackInfoFallbackRunnable(Radio158831 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void run()
    {
            radio.removeDialog(3);
            radio.metadataTask = null;
            // Same result as the callback with no track data, except that the pending item is
            // cleared right after the task, before the new fields are filled.
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
    }
}
