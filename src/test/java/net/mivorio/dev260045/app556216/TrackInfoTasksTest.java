/*
 * Runs the track-info background tasks outside any screen. StreamInfoTask is tried against a
 * running StandInServer and against two failing endpoints; MetadataLoadTask and HtmlInfoTask are
 * tried against tags registered in ShadowMediaMetadataRetriever. Each task is executed, awaited
 * for up to 10 seconds, and then the main looper is idled so that results posted there reach a
 * Listener or the static CALLBACK. runTags returns whatever CALLBACK last stored in loaded.
 */
package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what a StreamInfoTask reports. */
    static final class Listener implements StreamInfoTask.DialogListener {
        final List<String> errors = new ArrayList<>();
        StreamStatus info;

        @Override
        public void onError(String url, int code) {
            errors.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(StreamStatus info) {
            this.info = info;
        }
    }

    /**
     * get waits for the background work. The idle then runs what the task posted to the main
     * looper, where the listener is called.
     */
    private static Listener runStreamInfo(String url) throws Exception {
        Listener l = new Listener();
        StreamInfoTask task = new StreamInfoTask(l);
        task.execute(url);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    private static TrackInfo runTags(android.os.AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }

    /**
     * Shared by all tag tests: CALLBACK writes it and runTags returns it.
     */
    static TrackInfo loaded;
    static final TrackInfoCallback CALLBACK = info -> loaded = info;

    @Test
    public void streamInfoParsesTheServersStatusPage() throws Exception {
        StandInServer server = new StandInServer(0, new File("stubs/media"));
        server.start();
        try {
            String live = "http://127.0.0.1:" + server.getPort() + "/live";
            // Two connections stay open with one byte read each while the status is fetched. The
            // test then expects current and peak listeners of 2 and unique listeners of 1.
            InputStream a = new URL(live).openStream();
            InputStream b = new URL(live).openStream();
            a.read();
            b.read();
            Listener l = runStreamInfo(live);
            a.close();
            b.close();

            assertEquals(0, l.errors.size());
            StreamStatus info = l.info;
            assertEquals(2, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(2, info.peakListeners);
            assertEquals(StandInServer.MAX_LISTENERS, info.maxListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(StandInServer.BITRATE, info.bitrate);
            assertEquals("live", info.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void streamInfoFailuresReportTheStreamAndTheirCode() throws Exception {
        // Binding a free port and closing it leaves a url with no server behind it, which must
        // report code -1.
        ServerSocket s = new ServerSocket(0);
        String none = "http://127.0.0.1:" + s.getLocalPort() + "/live";
        s.close();
        // This server answers 200 with an ordinary HTML page that is not a status page, which must
        // report code -3.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        other.start();
        try {
            String notStatus = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
            Listener noServer = runStreamInfo(none);
            Listener badPage = runStreamInfo(notStatus);

            assertEquals("[" + none + " -1]", noServer.errors.toString());
            assertEquals("[" + notStatus + " -3]", badPage.errors.toString());
            // Both failures must hand over the same StreamStatus.empty() instance.
            assertSame(StreamStatus.empty(), noServer.info);
            assertSame(StreamStatus.empty(), badPage.info);
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void metadataLoadTaskReadsTheTagsOfAnAssetSlice() throws Exception {
        // An asset is a slice of the package file: offset 100, 400 bytes.
        File apk = tmp.newFile("app.apk");
        // The registered slice uses the same descriptor, offset 100 and length 400. The tags are
        // found only if the task sets its data source from the descriptor with that offset and
        // length.
        Files.write(apk.toPath(), new byte[500]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY), 100, 400);
        DataSource slice = DataSource.toDataSource(afd.getFileDescriptor(), 100, 400);
        ShadowMediaMetadataRetriever.addMetadata(slice, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(slice, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(slice, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(slice, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        TrackInfo info = runTags(new MetadataLoadTask(CALLBACK).execute(afd));

        assertEquals("Morning", info.title);
        assertEquals("The Band", info.artist); // no artist tag: the album artist
        assertEquals("Days", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void htmlInfoTaskReadsTheTagsOfARemoteFile() throws Exception {
        String url = "http://localhost:8000/tracks/morning.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");

        TrackInfo info = runTags(new HtmlInfoTask(CALLBACK).execute(url));

        assertEquals("Morning", info.title);
        assertEquals("Singer", info.artist);
        assertEquals("Days", info.album);
        // With no year tag registered, year is expected as "" rather than null.
        assertEquals("", info.year);
    }

    @Test
    public void htmlInfoTaskOnAnUnreadableFileGivesEmptyInfo() throws Exception {
        String url = "http://localhost:8000/tracks/broken.mp3";
        // The registered exception makes the retriever fail on this url, and the task must then
        // deliver the shared TrackInfo.empty() instance.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("bad"));

        assertSame(TrackInfo.empty(), runTags(new HtmlInfoTask(CALLBACK).execute(url)));
    }
}
