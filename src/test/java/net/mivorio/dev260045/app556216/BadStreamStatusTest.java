package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The track info of a live stream whose status page could not be read: the screen's stream
 * listener records the stream in its bad-stream field (lastBadHtml; lastBadUrl in 158786 and 158800,
 * lastFetchedHtml in 158949) and later shows its track info without asking the server again.
 * 158779 is not here: its own listener records nothing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BadStreamStatusTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Radio158763", BAD, TITLE, SHOUTCAST}, {"Radio158786", "lastBadUrl", TITLE, SHOUTCAST},
            {"Radio158793", BAD, TITLE, SHOUTCAST}, {"Radio158800", "lastBadUrl", "trackTitle", "trackShoutcast"},
            {"Radio158810", BAD, "trackTitle", "trackShoutcast"}, {"Radio158824", BAD, "trackTitle", "trackShoutcast"},
            {"Radio158831", BAD, TITLE, SHOUTCAST}, {"Radio158838", BAD, TITLE, SHOUTCAST},
            {"Radio158845", BAD, TITLE, SHOUTCAST}, {"Radio158872", BAD, TITLE, SHOUTCAST},
            {"Radio158879", BAD, TITLE, SHOUTCAST}, {"Radio158886", BAD, TITLE, SHOUTCAST},
            {"Radio158900", BAD, TITLE, SHOUTCAST}, {"Radio158907", BAD, TITLE, SHOUTCAST},
            {"Radio158928", BAD, TITLE, SHOUTCAST}, {"Radio158942", BAD, TITLE, SHOUTCAST},
            {"Radio158949", "lastFetchedHtml", TITLE, SHOUTCAST}, {"Radio158956", BAD, TITLE, SHOUTCAST},
            {"Radio158970", BAD, TITLE, SHOUTCAST}, {"Radio158984", BAD, TITLE, SHOUTCAST},
            {"Radio252735", BAD, TITLE, SHOUTCAST},
        });
    }

    private static final String BAD = "lastBadHtml", TITLE = "trackInfoTitle", SHOUTCAST = "trackInfoShoutcast";

    /** The row menu group of the track-info job. */
    private static final int TRACK_INFO = 6;

    private final String name, badField, titleField, shoutcastField;
    private ScreenHarness h;

    public BadStreamStatusTest(String name, String badField, String titleField, String shoutcastField) {
        this.name = name;
        this.badField = badField;
        this.titleField = titleField;
        this.shoutcastField = shoutcastField;
    }

    @Before
    public void open() throws Exception {
        h = new ScreenHarness(ScreenHarness.screenClass(name));
        h.open();
    }

    @After
    public void close() {
        h.close();
    }

    private Object field(String field) throws Exception {
        java.lang.reflect.Field f = h.screenClass.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(h.screen);
    }

    @Test
    public void aStreamWhoseStatusCouldNotBeReadIsNotAskedAgain() throws Exception {
        int live = h.indexOf(AudioItem.Kind.STREAM);
        // Port 8000 stays this run's while the status page is bad: no other run's server answers.
        h.server.stop();
        HttpServer other = ScreenHarness.onPort8000(port -> {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext("/", ex -> {
                byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.US_ASCII);
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            });
            s.start();
            return s;
        });
        try {
            h.pick(live, TRACK_INFO);
        } finally {
            other.stop(0);
        }
        assertEquals(h.tracks().get(live).uri, field(badField));

        // The server is back, but the stream's track info shows no server status.
        h.server = ScreenHarness.startServer();
        h.pick(live, TRACK_INFO);
        assertEquals(h.tracks().get(live).title, field(titleField));
        assertEquals("", field(shoutcastField));
    }
}
