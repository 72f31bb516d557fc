/*
 * Fills the activity's track-info fields from an AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then replaces one dialog with another.
 */
package net.mivorio.dev260045.app556216;

final class Radio158956ShowTrackInfoRunnable implements Runnable {

	final Radio158956 activity;
	final AudioItem item;
	
	Radio158956ShowTrackInfoRunnable(Radio158956 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// Clears the in-flight task and pending item first, so the fields below describe only this
		// item.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
