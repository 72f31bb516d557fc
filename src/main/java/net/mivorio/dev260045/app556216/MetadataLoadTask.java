/*
 * Reads tag metadata from an asset file descriptor on a background thread and hands a TrackInfo to
 * a callback on the main thread. doInBackground points a MediaMetadataRetriever at the
 * descriptor's range and builds the result from the extracted keys. It falls back to
 * TrackInfo.empty() when the descriptor is null or reading throws. Cancelling the task clears the
 * callback, so a cancelled load never reports.
 */
package net.mivorio.dev260045.app556216;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Integer, TrackInfo> implements CancellableTask {

    /**
     * Not final because onCancelled clears it; while it is null, no result is delivered.
     */
    private TrackInfoCallback listener;

    public MetadataLoadTask(TrackInfoCallback l) {
        this.listener = l;
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... afd) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        if (null != afd[0]) {
            try {
                // The start offset and length limit reading to the asset's own range, because the
                // underlying file descriptor may cover more than the asset.
                mmr.setDataSource(afd[0].getFileDescriptor(),
                        afd[0].getStartOffset(),
                        afd[0].getLength());

                TrackInfo.Builder infoBuilder = new TrackInfo.Builder();
                // extractMetadata returns null for a missing key, so the album artist is used only
                // when the track artist is null.
                return infoBuilder.title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException ex) {
                // Failures are logged and fall through to the empty result below, after finally
                // has released the retriever.
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    mmr.release();
                } catch (IOException ex) {
                    // From SDK 29 release() declares IOException.
                    ex.printStackTrace();
                }
            }
        }
        // Reached when the descriptor is null or an exception was caught.
        return TrackInfo.empty();
    }

    @Override
    protected final void onPostExecute(TrackInfo result) {
        // Runs on the main thread; a cancelled task or a cleared listener delivers nothing.
        if ((!isCancelled()) && (listener != null)) {
            listener.onTrackInfoLoaded(result);
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
