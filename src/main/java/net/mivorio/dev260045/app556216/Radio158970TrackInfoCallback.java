/*
 * Fills the radio's track-info fields for one item from a loaded TrackInfo. It clears
 * trackInfoTask and trackInfoItem, then replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class Radio158970TrackInfoCallback implements  TrackInfoCallback {
	final Radio158970 radio;
	final AudioItem item;

	Radio158970TrackInfoCallback(final Radio158970 Radio158970, final AudioItem item) {
		this.radio = Radio158970;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// With a null TrackInfo, artist, album and year become "", leaving the title and
		// description.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
