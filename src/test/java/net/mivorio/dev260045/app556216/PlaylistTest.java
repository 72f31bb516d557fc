/*
 * Checks the Playlist behaviour that the screens and managers depend on. It uses Radio158779's
 * resource arrays, built as a screen builds them, so each test starts from a fresh three-track
 * list: an asset, a downloadable file and a live stream. The tests cover navigation under repeat
 * and shuffle, matching and lookup, a parcel round trip, and save and load through PlaylistLoader.
 * They also expand a remote M3U served by a JDK HttpServer on a free local port, including a
 * failed fetch, decimal durations and a cancel from another thread.
 */
package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules the screens and managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PATH = "Radio158779/radio_playlist_556216_260045_158779";

    private final Context context = RuntimeEnvironment.getApplication();

    /** A station's inline playlist, built as its screen builds it. */
    private Playlist station158779() {
        // fromResources returns the expander to go on with, so pe is reassigned; the owner class
        // name set afterwards becomes the playlist's id.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
        pe.path = PATH;
        pe = pe.fromResources(context, R.array.Radio158779_track_files, R.array.Radio158779_track_titles,
                R.array.Radio158779_track_descriptions, R.array.Radio158779_track_types);
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = "net.mivorio.dev260045.app556216.Radio158779";
        return pe.build();
    }

    @Test
    public void stationArraysGiveAssetFileAndLiveStream() {
        // Radio158779's arrays count as not expandable, while Radio158763's do.
        assertFalse(Playlist.isExpandable(context, R.array.Radio158779_track_types, R.array.Radio158779_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Radio158763_track_types, R.array.Radio158763_track_files));

        Playlist p = station158779();
        assertEquals(3, p.size());
        assertEquals("net.mivorio.dev260045.app556216.Radio158779", p.id);
        assertEquals(PATH, p.folder);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(1).isDownloadable());
        assertFalse(p.getItem(1).type.isLiveStream());
        assertTrue(p.getItem(2).type.isLiveStream());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = station158779();
        // At index 0 with repeat OFF, previous stays at 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        p.next(Playlist.AdvanceReason.MANUAL);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex()); // no wrap with repeat OFF
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // Under shuffle, each of 20 steps must land on a valid index other than the current one.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 20; i++) {
            int before = p.getCurrentIndex();
            p.next(Playlist.AdvanceReason.MANUAL);
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
            assertNotEquals(before, p.getCurrentIndex());
        }
    }

    @Test
    public void matchesByIdAndFindsItems() {
        Playlist a = station158779();
        Playlist b = station158779();
        // Two separate builds match because they share an id, but isEqualTo holds only for the
        // same object.
        assertTrue(a.matches(b));
        assertFalse(a.isEqualTo(b));
        assertTrue(a.isEqualTo(a));
        assertFalse(a.matches(null));

        AudioItem live = b.getItem(2);
        // An item taken from b is found in a, so indexOf compares item values rather than
        // references.
        assertEquals(2, a.indexOf(live));
        assertEquals(1, a.indexOfUri("http://localhost:8000/track.mp3"));
        assertEquals(-1, a.indexOfUri("http://localhost:8000/other.mp3"));
        assertTrue(AudioItem.areSame(a.getItem(2), live));
        // Empty items never count as the same, not even as each other.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));

        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading, or createFromParcel would start
        // after the written data.
        parcel.setDataPosition(0);
        assertEquals(live, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Playlist p = station158779();
        // Index 2 is saved and is expected back after the load.
        p.setCurrentIndex(2);
        new Playlist.PlaylistLoader(p).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasFailed());
        // The loaded timestamp lies within 60000 ms of now, so it is wall-clock milliseconds from
        // this run.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist q = loader.createPlaylist(context);
        assertTrue(q.matches(p));
        assertEquals(PATH, q.folder);
        assertEquals(3, q.size());
        assertEquals(2, q.getCurrentIndex());
        for (int i = 0; i < 3; i++) assertEquals(p.getItem(i), q.getItem(i));

        // Saving the loaded list again keeps the expansion time, so the file can still go stale.
        new Playlist.PlaylistLoader(q).save(context, "test_playlist.json");
        Playlist.PlaylistLoader again = new Playlist.PlaylistLoader();
        again.load(context, "test_playlist.json");
        assertEquals(loader.timestamp, again.timestamp);
    }

    @Test
    public void remoteListExpandsIntoItsTracksOrFails() throws Exception {
        // The list is read from a path relative to the working directory. Its entries resolve
        // against the list's own URL, as base + "track.mp3" shows.
        byte[] m3u = Files.readAllBytes(Paths.get("stubs/media/station.m3u"));
        // Port 0 lets the system pick a free port, which is read back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/station.m3u", ex -> {
            ex.sendResponseHeaders(200, m3u.length);
            ex.getResponseBody().write(m3u);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String[] types = {"asset", "playlist"};
            // One asset plus one remote list gives three items, so the list adds two tracks: a
            // file at index 1 and a live stream at index 2.
            Playlist p = new Playlist.PlaylistExpander("owner", PATH).expand(
                    new String[] {"silence.wav", base + "station.m3u"}, new String[] {"Ident", "Programme"},
                    new String[] {"", "Tracks"}, types).build();
            assertEquals(3, p.size());
            assertEquals(PATH, p.folder);
            assertEquals(base + "track.mp3", p.getUri(1));
            assertFalse(p.getItem(1).type.isLiveStream());
            assertEquals(base + "live", p.getUri(2));
            assertTrue(p.getItem(2).type.isLiveStream());

            // missing.m3u has no context on the server, so the request fails; build then returns
            // null for the whole playlist rather than dropping the one entry.
            assertNull(new Playlist.PlaylistExpander("owner", PATH).expand(
                    new String[] {"silence.wav", base + "missing.m3u"}, new String[] {"Ident", "Programme"},
                    new String[] {"", "Tracks"}, types).build());

            // Extended M3U allows decimal durations.
            byte[] decimal = "#EXTM3U\n#EXTINF:12.5,Song\nsong.mp3\n".getBytes(StandardCharsets.UTF_8);
            // The title comes from the text after the comma in the EXTINF line.
            server.createContext("/decimal.m3u", ex -> {
                ex.sendResponseHeaders(200, decimal.length);
                ex.getResponseBody().write(decimal);
                ex.close();
            });
            Playlist d = new Playlist.PlaylistExpander("owner", PATH).expand(new String[] {base + "decimal.m3u"},
                    new String[] {"Programme"}, new String[] {""}, new String[] {"playlist"}).build();
            assertEquals("Song", d.getItem(0).title);
            assertFalse(d.getItem(0).type.isLiveStream());

            // A cancel from another thread while the list is being read stops the expansion.
            CountDownLatch requested = new CountDownLatch(1);
            CountDownLatch cancelled = new CountDownLatch(1);
            server.createContext("/slow.m3u", ex -> {
                // A length of 0 makes the response chunked, so the client keeps reading and stays
                // blocked while the handler waits.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write("#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
                ex.getResponseBody().flush();
                requested.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ex.getResponseBody().write(m3u);
                ex.close();
            });
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", PATH);
            // The worker discards expand's result; the test reads the outcome later through
            // isCancelled and build.
            Thread worker = new Thread(() -> expander.expand(new String[] {base + "slow.m3u"},
                    new String[] {"Programme"}, new String[] {""}, new String[] {"playlist"}));
            worker.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // The expander reports running while it is blocked reading the list.
            assertTrue(expander.isRunning());
            expander.cancel();
            cancelled.countDown();
            // join waits at most 10 seconds, so a worker that is still blocked does not hang the
            // test.
            worker.join(10000);
            assertTrue(expander.isCancelled());
            // After the cancel, build returns null even though the rest of the list was sent.
            assertNull(expander.build());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
