/*
 * Finishes a metadata lookup for one item on a Radio158921 screen. It drops the inherited
 * trackInfoTask and pendingItem, fills the track fields from the item and the TrackInfo, and
 * replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app556216;

 final class Radio158921TrackInfoCallback implements TrackInfoCallback {
     Radio158921TrackInfoCallback(Radio158921 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
     }

     @Override
     public final void onTrackInfoLoaded(TrackInfo trackInfo) {
         this.radio.removeDialog(3);
         this.radio.trackInfoTask = null;
         this.radio.trackInfoTitle = this.item.title;
         // With null, artist, album and year are set to empty strings.
         if(trackInfo != null) {
             this.radio.trackInfoArtist = trackInfo.artist;
             this.radio.trackInfoAlbum = trackInfo.album;
             this.radio.trackInfoYear = trackInfo.year;
         } else {
             this.radio.trackInfoArtist = "";
             this.radio.trackInfoAlbum = "";
             this.radio.trackInfoYear = "";
         }

         this.radio.trackInfoShoutcast = "";
         this.radio.trackInfoDescription = this.item.description;
         this.radio.trackInfoScrollY = 0;
         // This has the same effect as the screen's onTrackInfoShown.
         this.radio.showingTrackInfo = true;
         this.radio.pendingItem = null;
         // Every field is set first because showDialog prepares dialog 2 straight away.
         this.radio.showDialog(2);
     }

     final Radio158921 radio;
     final AudioItem item;
 }
