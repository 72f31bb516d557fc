/*
 * Fills the Radio158779 screen's track-info fields for one song from a loaded TrackInfo and then
 * opens the track-info dialog. The title and description always come from the song. Artist, album
 * and year come from the lookup, or become empty strings when it returned null, so an earlier
 * song's values never remain.
 */
package net.mivorio.dev260045.app556216;

final class Radio158779TrackInfoCallback implements TrackInfoCallback {
   final Radio158779 radio;
   final AudioItem song;

   Radio158779TrackInfoCallback(Radio158779 radio, AudioItem song) {
      this.radio = radio;
      this.song = song;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      // The progress dialog closes and the finished task reference is dropped before any field
      // changes.
      this.radio.removeDialog(Radio158779.DIALOG_METADATA);
      this.radio.metadataTask = null;
      this.radio.trackInfoTitle = this.song.title;
      if (trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.song.description;
      // The fields are all set and the scroll is reset before the dialog is shown.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.pendingTrackItem = null;
      this.radio.showDialog(Radio158779.DIALOG_TRACK_INFO);
   }
}
