/*
 * TrackInfoCallback that fills the Radio158872 track-info fields when a lookup ends. Title and
 * description come from the AudioItem; artist, album and year come from the TrackInfo, or are set
 * to empty strings when it is null; shoutcast is cleared and scroll resets to 0. It then clears
 * the info task and pending item, removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app556216;

final class Radio158872TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Radio158872 radio;

	Radio158872TrackInfoCallback(Radio158872 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast =
			"";
		radio.trackInfoDescription =
			item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
