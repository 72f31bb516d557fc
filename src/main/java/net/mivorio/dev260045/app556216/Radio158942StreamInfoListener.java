package net.mivorio.dev260045.app556216;

final class Radio158942StreamInfoListener implements StreamInfoTask.DialogListener {
	final Radio158942 radio;
	final AudioItem item;
	
	Radio158942StreamInfoListener(Radio158942 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the url in lastBadHtml; any other code is ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = url;
		}
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
