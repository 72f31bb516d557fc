package net.mivorio.dev260045.app556216;

final class Radio158831$17
    implements Runnable
{

	final Radio158831 radio;
	final AudioItem item;
	
	Radio158831$17(Radio158831 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void run()
    {
            radio.removeDialog(3);
            Radio158831.clearTrackInfo(radio);
            // Same result as the callback with no track data, except that listeners are notified
            // right after clearing, before the new fields are filled.
            Radio158831.notifyTrackInfoChanged(radio);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio158831.buildTrackInfoText(radio);
            radio.showingTrackInfo = true;
            radio.showDialog(2);
    }
}
