/*
 * Receives one item's StreamInfoTask result. Connection and bad-reply errors store the stream url
 * in lastBadHtml, and any other code stores nothing.
 */
package net.mivorio.dev260045.app556216;

final class Radio158928StreamInfoListener implements StreamInfoTask.DialogListener {
    final Radio158928 radio;
    final AudioItem item;

    Radio158928StreamInfoListener(Radio158928 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_CONNECTION:
                this.radio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTrackInfo(StreamStatus trackInfo) {
        // StreamInfoTask reports an error first and then calls this with StreamStatus.empty().
        this.radio.showTrackInfo(this.item, trackInfo);
    }
}
