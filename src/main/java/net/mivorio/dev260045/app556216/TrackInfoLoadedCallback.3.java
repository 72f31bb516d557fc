package net.mivorio.dev260045.app556216;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio158956 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio158956 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fields are filled after resetTrackInfo, so the reset cannot clear them. A null info leaves
	 * artist, album and year blank, and shoutcast is always blank.
	 */
	@Override
	public void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		Radio158956.resetTrackInfo(activity);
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
		Radio158956.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Radio158956.stopRefreshProgress(activity);
		activity.showDialog(2);
	}
}
