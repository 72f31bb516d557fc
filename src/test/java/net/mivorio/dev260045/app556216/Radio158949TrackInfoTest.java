package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio158949's stream listener (Radio158949TrackInfoListener) records a stream whose status page
 * could not be read in lastFetchedHtml, and the screen then shows that stream's track info without
 * asking again.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio158949TrackInfoTest {

    /** The row menu group of the track-info job. */
    private static final int TRACK_INFO = 6;

    private ScreenHarness h;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness(Radio158949.class);
        h.open();
    }

    @After
    public void close() {
        h.close();
    }

    @Test
    public void aStreamWhoseStatusCouldNotBeReadIsNotAskedAgain() throws Exception {
        Radio158949 screen = (Radio158949) h.screen;
        int live = h.indexOf(AudioItem.Kind.STREAM);
        h.server.stop();
        h.pick(live, TRACK_INFO);
        assertEquals(h.tracks().get(live).uri, screen.lastFetchedHtml);

        // The server is back, but the stream's track info shows no server status.
        h.server = ScreenHarness.startServer();
        h.pick(live, TRACK_INFO);
        assertEquals(h.tracks().get(live).title, screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }
}
