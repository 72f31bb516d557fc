package net.mivorio.dev260045.app556216;

import android.app.Activity;

/**
 * The part of a station screen that its track-info helper classes reach: the track-info dialog's
 * fields and showTrackInfo, which fills them from a stream's status and shows dialog 2 in place of
 * the progress dialog 3. The screens that the code holds only through such helpers extend it.
 */
public abstract class TrackInfoActivity extends Activity {
    /** The stream whose status page could not be read last. */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /** The item whose track info is being fetched, and its task. */
    AudioItem pendingItem;
    MetadataTask trackInfoTask;

    /**
     * Shows dialog 2 for a live stream: the item's title (with the song title below it) and
     * description, and the stream's status lines. Without status (null or StreamStatus.empty())
     * only the title and description are shown.
     */
    void showTrackInfo(AudioItem item, StreamStatus info) {
        trackInfoTask = null;
        pendingItem = null;
        removeDialog(3);
        if (info == null || info == StreamStatus.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        onTrackInfoShown();
        showDialog(2);
    }

    /** Sets the screen's own flag that the track-info dialog is showing. */
    abstract void onTrackInfoShown();
}
