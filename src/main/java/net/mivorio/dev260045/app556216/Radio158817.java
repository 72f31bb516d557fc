package net.mivorio.dev260045.app556216;

/**
 * The Radio158817 screen as far as its track-info helper classes reach it (TrackInfoActivity), with
 * the flag they set while the track-info dialog shows.
 */
public class Radio158817 extends TrackInfoActivity {
    boolean showingTrackInfo;

    @Override
    void onTrackInfoShown() {
        showingTrackInfo = true;
    }
}
