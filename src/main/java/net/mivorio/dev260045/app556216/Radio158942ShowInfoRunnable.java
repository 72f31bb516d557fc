/*
 * Swaps dialog 3 for dialog 2 showing only the item's title and description, blanking the artist,
 * album, year and stream fields. It also clears the pending item and task, and resets the scroll
 * position.
 */
package net.mivorio.dev260045.app556216;

final class Radio158942ShowInfoRunnable implements Runnable {
	final Radio158942 radio;
	final AudioItem item;
	
	Radio158942ShowInfoRunnable(Radio158942 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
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
