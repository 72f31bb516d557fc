package net.mivorio.dev260045.app556216;

final class TrackInfoListener implements TrackInfoCallback {

	TrackInfoListener(final Radio158800 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio158800 radio;
	final AudioItem item;

	//
	// TrackInfoCallback
	//
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Closes dialog 3 and stops the load before dialog 2 is shown. A null trackInfo still
		// shows it, with blank artist, album and year.
		radio.removeDialog(3);
		Radio158800.cancelTrackInfoLoad(radio);

		radio.trackInfoTitle = item.title;
		if (null != trackInfo) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio158800.refreshTrackInfoView(radio);

		radio.showingTrackInfo = true;
		Radio158800.clearTrackInfoCache(radio);
		radio.showDialog(2);
	}
}
