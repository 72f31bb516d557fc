package net.mivorio.dev260045.app556216;

final class ShowTrackInfoRunnable implements Runnable {
		final Radio158949 radio;
		final AudioItem item;
		
		ShowTrackInfoRunnable(final Radio158949 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
            radio.removeDialog(3);
    		radio.clearSongInfo();
    		// Unlike TrackInfoCallbackHandler, the historical info is set before the fields are
    		// filled. Artist, album and year are always blank.
    		radio.setHistoricalTrackInfo();
			radio.trackInfoTitle = item.title; 
			radio.trackInfoArtist = ""; 
			radio.trackInfoAlbum = ""; 
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = ""; 
			radio.trackInfoDescription = item.description; 
			radio.updateSongCaptions();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
        }
	}
