/*
 * Fills the radio's track-info fields for one item from a loaded TrackInfo. It clears metadataTask
 * and gettingTrackInfo, then replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app556216;

final
class Radio252735TrackInfoCallback implements TrackInfoCallback {
	final Radio252735       radio;
	final AudioItem item;

	Radio252735TrackInfoCallback(Radio252735 activity, AudioItem audioItem) {
		radio  = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, year and album as empty strings, so only the title and
		// description remain.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoYear = trackInfo.year;
			radio.trackInfoAlbum = trackInfo.album;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.gettingTrackInfo = null;
		radio.showDialog(2);
	}
}
