package net.mivorio.dev260045.app556216;

final class Radio158779TrackInfoCallback implements TrackInfoCallback {
   final Radio158779 this$0;
   final AudioItem val$song;

   Radio158779TrackInfoCallback(Radio158779 radio, AudioItem song) {
      this.this$0 = radio;
      this.val$song = song;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      // Title and description always come from the captured song. Null trackInfo leaves artist,
      // album and year as empty strings, and shoutcast is always cleared.
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null;
      this.this$0.trackInfoTitle = this.val$song.title;
      if (trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$song.description;
      // The fields are all set and the scroll is reset before the dialog is shown.
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingTrackItem = null;
      this.this$0.showDialog(2);
   }
}
