/*
 * Reads the tags of the remote audio file at the first URL off the main thread and hands a
 * TrackInfo to the callback on the main thread. doInBackground builds it with
 * MediaMetadataRetriever, onPostExecute delivers it, and onCancelled drops the callback so a
 * cancelled task reports nothing.
 */
package net.mivorio.dev260045.app556216;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (by its URL) off the main thread and hands a TrackInfo to
 * the callback; TrackInfo.empty() when the file can't be read.
 */
public final class HtmlInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask {

    private TrackInfoCallback listener;

    public HtmlInfoTask(TrackInfoCallback l) {
        this.listener = l;
    }

    @Override
    protected final TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read; the header map is empty, so no extra request headers are sent.
            mmr.setDataSource(urls[0], new HashMap<String, String>());
            // When the artist tag is absent (extractMetadata gives null), the album-artist tag is
            // used instead.
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfo.Builder().title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException ex) {
            // A source the retriever cannot open gives the empty TrackInfo rather than a crash, so
            // the callback is still called.
            ex.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                // Runs on success and on failure alike, freeing the retriever each time.
                mmr.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected final void onPostExecute(TrackInfo result) {
        // A cancelled task never reports.
        if ((!isCancelled()) && (listener != null)) {
            listener.onTrackInfoLoaded(result);
        }
    }

    @Override
    protected final void onCancelled() {
        // With the callback gone, a result that arrives after the cancel reaches no one.
        listener = null;
    }
}
