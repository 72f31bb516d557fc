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
		// Shows dialog 2 with only the item's title and description, after closing dialog 3 and
		// stopping the load.
		radio.removeDialog(3);
		Radio158800.cancelTrackInfoLoad(radio);
		Radio158800.clearTrackInfoCache(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio158800.refreshTrackInfoView(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
