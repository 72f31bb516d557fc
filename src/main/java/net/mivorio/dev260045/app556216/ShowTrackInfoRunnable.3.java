package net.mivorio.dev260045.app556216;

/**
 * Shows the track dialog using only the item's title and description. Artist, album, year and
 * shoutcast are always blank.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Radio158956 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio158956 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Radio158956.resetTrackInfo(activity);
		Radio158956.stopRefreshProgress(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio158956.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
