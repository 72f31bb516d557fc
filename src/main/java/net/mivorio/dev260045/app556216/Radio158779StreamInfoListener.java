package net.mivorio.dev260045.app556216;

final class Radio158779StreamInfoListener implements StreamInfoTask.DialogListener {
   final Radio158779 this$0;
   final AudioItem val$song;

   Radio158779StreamInfoListener(Radio158779 radio, AudioItem song) {
      this.this$0 = radio;
      this.val$song = song;
   }

   @Override
   public final void onError(String str, int i) {
      switch (i) {
         case -3:
         case -1: {
            this.this$0.lastBadHtml = str;
            return;
         }
         default: {
            return;
         }
      }
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      this.this$0.showTrackInfo(this.val$song, trackInfo);
   }
}
