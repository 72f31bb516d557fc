package net.mivorio.dev260045.app556216;

final class Radio158786$16 implements TrackInfoCallback {
    final Radio158786 radio;
    final AudioItem item;

    Radio158786$16(Radio158786 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.dismissTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings, not null.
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
        this.radio.trackInfoDescription = this.item.description;
        // The dialog is created after every field is set, because it is built from them.
        this.radio.createTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        this.radio.startTrackInfoTicking();
        this.radio.showDialog(2);
    }
}
