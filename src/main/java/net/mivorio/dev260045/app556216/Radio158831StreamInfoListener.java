package net.mivorio.dev260045.app556216;

final class Radio158831StreamInfoListener implements net.mivorio.dev260045.app556216.StreamInfoTask.DialogListener{
	final Radio158831 radio;
	final AudioItem item;
	
	Radio158831StreamInfoListener(Radio158831 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String s, int i)
	{
        switch (i)
        {
        // Only codes -3 and -1 keep the message text in lastBadHtml. All other codes are ignored.
        case -3:
        case -1:
            radio.lastBadHtml = s;
            // fall through

        default:
            break;
        }
        return;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
        radio.showTrackInfo(item, trackinfo2);
        return;
	}
}
