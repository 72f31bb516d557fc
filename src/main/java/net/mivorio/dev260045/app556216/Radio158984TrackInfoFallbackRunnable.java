package net.mivorio.dev260045.app556216;

final class Radio158984TrackInfoFallbackRunnable implements Runnable
{
	final Radio158984 this$0;
	final AudioItem val$a;

	Radio158984TrackInfoFallbackRunnable(Radio158984 me, AudioItem ai)
	{
		this.this$0 = me;
		this.val$a = ai;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
