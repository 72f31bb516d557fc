package net.mivorio.dev260045.app556216;

final class Radio158984TrackInfoCallback implements TrackInfoCallback
{
	final Radio158984 this$0;
	final AudioItem val$a;

	Radio158984TrackInfoCallback(Radio158984 me, AudioItem ai)
	{
		this.this$0 = me;
		this.val$a = ai;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		if (ti != null) {
			this.this$0.trackInfoArtist = ti.artist;
			this.this$0.trackInfoAlbum = ti.album;
			this.this$0.trackInfoYear = ti.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
