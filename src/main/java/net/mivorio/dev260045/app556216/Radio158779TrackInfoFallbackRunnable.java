package net.mivorio.dev260045.app556216;

final class Radio158779TrackInfoFallbackRunnable implements Runnable {
   final Radio158779 this$0;
   final AudioItem val$song;

   Radio158779TrackInfoFallbackRunnable(Radio158779 radio, AudioItem song) {
      this.this$0 = radio;
      this.val$song = song;
   }

   @Override
   public final void run() {
      // This fallback has no track info: only title and description come from the song, and the
      // other fields are emptied.
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.val$song.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$song.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
