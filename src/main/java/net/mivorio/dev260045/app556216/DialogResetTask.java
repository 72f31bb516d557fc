/*
 * Runnable that closes dialog 3 and clears the radio's metadata task and pending item. It then
 * fills the track fields from the item alone, blanking artist, album, year and shoutcast, and
 * shows dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class DialogResetTask implements Runnable {

	DialogResetTask(final Radio158800 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio158800 radio;
	final AudioItem item;

	//
	// Runnable
	//
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
