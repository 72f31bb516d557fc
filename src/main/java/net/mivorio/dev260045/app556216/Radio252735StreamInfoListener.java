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
	public final void onError(String data, int errcode) {
		// Only codes -3 and -1 store the data as the stream error. Other codes are ignored.
		switch (errcode) {
			case -3:
			case -1:
				radio.lastBadHtml = data;
				break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
	}
}
