package net.mivorio.dev260045.app556216;

final
class Radio252735$17 implements Runnable {
	final Radio252735       radio;
	final AudioItem item;

	Radio252735$17(Radio252735 activity, AudioItem audioItem) {
		radio  = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio252735.access$5300(radio);
		// This runs before the fields are set, unlike the callback version.
		Radio252735.access$5500(radio);
		radio.trackInfoStation = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoTitle = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoComment = "";
		radio.trackInfoUrl = item.url;
		Radio252735.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
