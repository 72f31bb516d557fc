/*
 * Opens the Radio158779 track-info dialog for a song without looked-up details. It closes the
 * progress dialog and clears the task and pending item. Only the song's title and description are
 * kept, and artist, album, year and shoutcast are blanked.
 */
package net.mivorio.dev260045.app556216;

final class Radio158779TrackInfoFallbackRunnable implements Runnable {
   final Radio158779 radio;
   final AudioItem song;

   Radio158779TrackInfoFallbackRunnable(Radio158779 radio, AudioItem song) {
      this.radio = radio;
      this.song = song;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(Radio158779.DIALOG_METADATA);
      this.radio.metadataTask = null;
      this.radio.pendingTrackItem = null;
      this.radio.trackInfoTitle = this.song.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.song.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(Radio158779.DIALOG_TRACK_INFO);
   }
}
