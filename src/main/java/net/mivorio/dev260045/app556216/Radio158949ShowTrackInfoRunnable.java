package net.mivorio.dev260045.app556216;

final class Radio158949ShowTrackInfoRunnable implements Runnable {
		final Radio158949 radio;
		final AudioItem item;
		
		Radio158949ShowTrackInfoRunnable(final Radio158949 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
            radio.removeDialog(3);
    		radio.pendingTask = null;
    		// Unlike Radio158949TrackInfoCallbackHandler, the pending item is cleared before the
    		// fields are filled. Artist, album and year are always blank.
    		radio.pendingTrackItem = null;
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
