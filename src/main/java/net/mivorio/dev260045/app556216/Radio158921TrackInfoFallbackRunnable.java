/*
 * Opens dialog 2 for an item when no TrackInfo is available. The result is the same as the
 * callback's null case: title and description come from the item, and artist, album, year and
 * shoutcast text are empty.
 */
package net.mivorio.dev260045.app556216;

 final class Radio158921TrackInfoFallbackRunnable implements Runnable {
     Radio158921TrackInfoFallbackRunnable(Radio158921 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
     }

     @Override
     public final void run() {
         this.radio.removeDialog(3);
         this.radio.trackInfoTask = null;
         this.radio.pendingItem = null;
         this.radio.trackInfoTitle = this.item.title;
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
         this.radio.trackInfoShoutcast = "";
         this.radio.trackInfoDescription = this.item.description;
         this.radio.trackInfoScrollY = 0;
         // The flag is set directly, matching what showTrackInfo does through onTrackInfoShown.
         this.radio.showingTrackInfo = true;
         this.radio.showDialog(2);
     }

     final Radio158921 radio;
     final AudioItem item;
 }
