/*
 * Connects a stream-info lookup for one audio item to the radio screen: bad-HTML and connection
 * failures record the url, and a result is passed on to showTrackInfo.
 */
package net.mivorio.dev260045.app556216;

final class Radio158879StreamInfoListener implements StreamInfoTask.DialogListener {
    final Radio158879 radio;
    final AudioItem item;

    Radio158879StreamInfoListener(Radio158879 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two error codes store the url in lastBadHtml. Every other code is ignored
        // here.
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
