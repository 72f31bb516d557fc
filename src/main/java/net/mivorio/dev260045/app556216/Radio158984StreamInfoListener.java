package net.mivorio.dev260045.app556216;

final class Radio158984StreamInfoListener implements StreamInfoTask.DialogListener {
	final Radio158984 this$0;
	final AudioItem val$a;

	Radio158984StreamInfoListener(Radio158984 me, AudioItem item) {
		this.this$0 = me;
		this.val$a = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; all other codes are ignored.
		if ((errorCode != -3) && (errorCode != -1))
			return;
		this.this$0.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.this$0.showTrackInfo(this.val$a, trackInfo);
	}
}
