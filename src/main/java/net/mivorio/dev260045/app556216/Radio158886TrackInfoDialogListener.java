/*
 * Receives stream-info results for one audio item on behalf of Radio158886. Errors of the two
 * kinds tested here record the failing URL in the radio's lastBadHtml, and successful info is
 * passed to showTrackInfo with the item captured at construction.
 */
package net.mivorio.dev260045.app556216;

final class Radio158886TrackInfoDialogListener implements StreamInfoTask.DialogListener {
    final Radio158886 radio;
    final AudioItem item;

    Radio158886TrackInfoDialogListener(Radio158886 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /** Keeps the text only for result codes -3 and -1. */
    @Override
    public final void onError(String url, int code) {
        // Any other error code leaves lastBadHtml unchanged.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONNECTION) {
            radio.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackInfo(StreamStatus streamStatus) {
        radio.showTrackInfo(item, streamStatus);
    }

}
