package net.mivorio.dev260045.app556216;

final
class Radio252735StreamInfoListener implements StreamInfoTask.DialogListener {
	final Radio252735       radio;
	final AudioItem item;

	Radio252735StreamInfoListener(Radio252735 activity, AudioItem audioItem) {
		radio  = activity;
		item = audioItem;
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url as the stream error. Other codes are ignored.
		switch (code) {
			case StreamInfoTask.ERROR_BAD_HTML:
			case StreamInfoTask.ERROR_CONNECTION:
				radio.lastBadHtml = url;
				break;
		}
	}

	@Override
	public final void onTrackInfo(StreamStatus streamStatus) {
		radio.showTrackInfo(item, streamStatus);
	}
}
