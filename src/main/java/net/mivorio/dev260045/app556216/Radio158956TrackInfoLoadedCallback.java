package net.mivorio.dev260045.app556216;

final class Radio158956TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio158956 activity;
	final AudioItem item;
	
	Radio158956TrackInfoLoadedCallback(Radio158956 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fields are filled after the task is cleared, so nothing resets them. A null info leaves
	 * artist, album and year blank, and shoutcast is always blank.
	 */
	@Override
	public void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingInfoItem = null;
		activity.showDialog(2);
	}
}
