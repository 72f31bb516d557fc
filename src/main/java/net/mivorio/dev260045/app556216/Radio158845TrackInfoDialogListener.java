/*
 * Passes stream status for the AudioItem to radio.showTrackInfo. For a bad-HTML or connection
 * error it records the failing URL in radio.lastBadHtml; any other error code is ignored.
 */
package net.mivorio.dev260045.app556216;

final class Radio158845TrackInfoDialogListener implements StreamInfoTask.DialogListener {
	
    final Radio158845 radio;
    final AudioItem trackItem;

    Radio158845TrackInfoDialogListener(Radio158845 radio, AudioItem audioitem)
    {
        this.radio = radio;
        trackItem = audioitem;
    }

    @Override
    public final void onError(String url, int code)
    {
        // bad html or connection error
        if(code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONNECTION)
            radio.lastBadHtml = url;
    }

    @Override
    public final void onTrackInfo(StreamStatus streamStatus)
    {
        radio.showTrackInfo(trackItem, streamStatus);
    }
}
