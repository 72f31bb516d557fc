/*
 * Receives the outcome of a Radio158786 stream-info lookup for one item. A track-info result goes
 * straight to the screen's showTrackInfo, together with the item this listener was created for.
 */
package net.mivorio.dev260045.app556216;

final class Radio158786StreamInfoListener implements StreamInfoTask.DialogListener {
    final Radio158786 radio;
    final AudioItem item;

    Radio158786StreamInfoListener(Radio158786 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url in lastBadUrl; all other codes are ignored.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONNECTION) {
            // The failed url is kept on the screen, and a later error of either kind overwrites
            // it.
            radio.lastBadUrl = url;
        }
    }

    @Override
    public final void onTrackInfo(StreamStatus streamStatus) {
        radio.showTrackInfo(this.item, streamStatus);
    }
}
