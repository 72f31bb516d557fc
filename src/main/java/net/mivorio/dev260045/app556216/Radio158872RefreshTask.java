/*
 * Runnable that fills the Radio158872 track-info fields from the AudioItem alone: title and
 * description come from the item, artist, album, year and shoutcast are cleared, and scroll resets
 * to 0. It also clears the info task and pending item, removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class Radio158872RefreshTask implements Runnable {

	final AudioItem item;
	final Radio158872 radio;

	Radio158872RefreshTask(Radio158872 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle =
			item.title;
		radio.trackInfoArtist =
			"";
		radio.trackInfoAlbum =
			"";
		radio.trackInfoYear =
			"";
		radio.trackInfoShoutcast =
			"";
		radio.trackInfoDescription =
			item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
