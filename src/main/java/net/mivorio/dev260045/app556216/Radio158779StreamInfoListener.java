/*
 * Passes a StreamInfoTask's results back to the radio it was created with, pairing any track info
 * with the song captured at construction.
 */
package net.mivorio.dev260045.app556216;

final class Radio158779StreamInfoListener implements StreamInfoTask.DialogListener {
   final Radio158779 radio;
   final AudioItem song;

   Radio158779StreamInfoListener(Radio158779 radio, AudioItem song) {
      this.radio = radio;
      this.song = song;
   }

   @Override
   public final void onError(String url, int code) {
      switch (code) {
         case StreamInfoTask.ERROR_BAD_HTML:
         case StreamInfoTask.ERROR_CONNECTION: {
            // Only bad-HTML and connection errors record the url in lastBadHtml; every other code
            // returns without changing the radio.
            this.radio.lastBadHtml = url;
            return;
         }
         default: {
            return;
         }
      }
   }

   @Override
   public final void onTrackInfo(StreamStatus trackInfo) {
      this.radio.showTrackInfo(this.song, trackInfo);
   }
}
