package net.mivorio.dev260045.app556216;

final
class Radio252735$16 implements TrackInfoCallback {
	final Radio252735       radio;
	final AudioItem item;

	Radio252735$16(Radio252735 activity, AudioItem audioItem) {
		radio  = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled. Dialog 2 is shown last so it reads the
		// new values.
		radio.removeDialog(3);
		Radio252735.access$5300(radio);
		radio.trackInfoStation = item.title;
		// Null info blanks the fields so nothing from a previous station is shown.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoTitle = trackInfo.title;
			radio.trackInfoAlbum = trackInfo.album;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoTitle = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoComment = "";
		radio.trackInfoUrl = item.url;
		Radio252735.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio252735.access$5500(radio);
		radio.showDialog(2);
	}
}
