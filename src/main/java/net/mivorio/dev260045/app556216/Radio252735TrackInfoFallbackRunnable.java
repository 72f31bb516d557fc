/*
 * Fills Radio252735's track-info fields for one AudioItem with no loaded tags, keeping only its
 * title and description. It clears metadataTask and gettingTrackInfo, then opens dialog 2.
 */
package net.mivorio.dev260045.app556216;

final
class Radio252735TrackInfoFallbackRunnable implements Runnable {
	final Radio252735       radio;
	final AudioItem item;

	Radio252735TrackInfoFallbackRunnable(Radio252735 activity, AudioItem audioItem) {
		radio  = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		// This runs before the fields are set, unlike the callback version.
		radio.gettingTrackInfo = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoYear = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll offset goes back to 0 for each new item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
