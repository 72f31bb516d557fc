package net.mivorio.dev260045.app556216;

/**
 * The Radio158935 screen as far as its track-info helper classes reach it (TrackInfoActivity), with
 * the flag they set while the track-info dialog shows.
 */
public class Radio158935 extends TrackInfoActivity {
    boolean showingTrackInfo;

    @Override
    void onTrackInfoShown() {
        showingTrackInfo = true;
    }
}
