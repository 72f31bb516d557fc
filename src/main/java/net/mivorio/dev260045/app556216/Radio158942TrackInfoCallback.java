/*
 * Fills the activity's track-info fields from a loaded TrackInfo plus the item's title and
 * description, then swaps dialog 3 for dialog 2. It clears the task and pending item so the
 * request counts as finished.
 */
package net.mivorio.dev260045.app556216;

final class Radio158942TrackInfoCallback implements TrackInfoCallback {
	final Radio158942 radio;
	final AudioItem item;
	
	Radio158942TrackInfoCallback(Radio158942 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null info gives empty strings rather than nulls, so the dialog shows blank artist,
		// album and year fields.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
