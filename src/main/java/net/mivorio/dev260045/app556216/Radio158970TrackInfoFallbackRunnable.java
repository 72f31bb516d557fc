/*
 * Opens dialog 2 for an item without any TrackInfo. It removes dialog 3, clears trackInfoTask and
 * trackInfoItem, and fills only the title and description; the other fields are set empty.
 */
package net.mivorio.dev260045.app556216;

final class Radio158970TrackInfoFallbackRunnable implements Runnable {
	final Radio158970 radio;
	final AudioItem item;

	Radio158970TrackInfoFallbackRunnable(final Radio158970 Radio158970, final AudioItem item) {
		this.radio = Radio158970;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
