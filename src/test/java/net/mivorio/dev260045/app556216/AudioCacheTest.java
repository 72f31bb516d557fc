/*
 * Exercises AudioCacheService against a local HTTP server that serves a 300 KiB random track and a
 * copied live file. Robolectric only records the services a service starts, so the tests build
 * FileDownloader, AudioCacheLoader and AudioCacheSaver themselves from the recorded intents, in
 * the order the cache starts them. Background work posts back to the main looper, so await idles
 * that looper while polling for a state change. Every cache broadcast lands in received, where
 * actions() filters it by suffix. tearDown destroys each started cache service and stops the
 * server.
 */
package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for every action, broadcast and extra name used here, so that these strings match the
     * app's own.
     */
    private static final String P = "net.mivorio.dev260045.app556216.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private String base;
    /**
     * Seeded with 7, so each run serves the same bytes, which are later compared byte for byte
     * with the cached file.
     */
    private byte[] track;
    private Application app;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Each cache service a test starts is kept here so that tearDown can destroy it. A test that
     * destroys one early must also remove it from this list.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    /**
     * Keeps broadcasts in arrival order, which the tests rely on when they read the last one or
     * compare lists of keys.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The cache services are run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = tmp.newFolder("server");
        track = new byte[300 * 1024];
        new Random(7).nextBytes(track);
        Files.write(new File(folder, "track.mp3").toPath(), track);
        // The path is relative to the working directory of the test run, so the tests must run
        // from the module root.
        Files.copy(new File("stubs/media/" + StandInServer.LIVE_FILE).toPath(), new File(folder, StandInServer.LIVE_FILE).toPath());
        // Port 0 lets the server take any free port, so base is built from the port it reports.
        server = new StandInServer(0, folder);
        server.start();
        base = "http://localhost:" + server.getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // These are the six cache broadcasts the tests observe. Downloader broadcasts are only
        // added by the one test that needs them.
        for (String a : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: its services and receiver leave it.
        for (ServiceController<AudioCacheService> c : caches) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    private ServiceController<AudioCacheService> startCache(Intent intent) {
        // The service is always created. It only gets a start command when an intent is given, so
        // startCache(null) returns a service that tests drive through its methods alone.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, intent).create();
        caches.add(c);
        return intent != null ? c.startCommand(0, 1) : c;
    }

    private ServiceController<AudioCacheService> startCache(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return startCache(intent);
    }

    /** The next intent the app started for the given service class. */
    private Intent started(Class<?> service) {
        Intent intent;
        // Each call takes intents off the app's started-service queue. Intents for other classes
        // are dropped along the way, so repeated calls return successive starts of the same
        // service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    /**
     * Returns the FROM_URI extras of matching broadcasts with duplicates kept, so comparing with a
     * one-element list also checks that the broadcast came exactly once.
     */
    private List<String> actions(String suffix) {
        List<String> keys = new ArrayList<>();
        for (Intent i : received) {
            if (i.getAction().endsWith(suffix)) {
                keys.add(i.getStringExtra(P + "extra.FROM_URI"));
            }
        }
        return keys;
    }

    /** Runs the main looper until the check holds (background services and tasks post to it). */
    private static void await(java.util.function.BooleanSupplier check) throws InterruptedException {
        // Idling first lets posted callbacks run before each check. The 10 ms sleep gives
        // background threads time to progress, and the loop gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Starts a download through the DOWNLOAD intent and runs the FileDownloader it starts. */
    private AudioCacheService download(String key) throws Exception {
        // The DOWNLOAD intent makes the cache start FileDownloader. The test runs that downloader,
        // then waits for either end state, so a failed download also returns and can be inspected.
        AudioCacheService cache = startCache("DOWNLOAD", key).get();
        Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        await(() -> cache.getItem(key).state == CacheItem.CacheState.DOWNLOADED
                || cache.getItem(key).state == CacheItem.CacheState.ERROR);
        return cache;
    }

    @Test
    public void downloadLandsInTheCacheOnce() throws Exception {
        String key = base + "track.mp3";
        AudioCacheService cache = download(key);
        CacheItem item = cache.getItem(key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(cache.getFilePath(item.fileName));
        assertEquals(cache.getPath(key), file.getPath());
        assertTrue(Arrays.equals(track, Files.readAllBytes(file.toPath())));
        // Exactly one DOWNLOADED broadcast is expected, for this key.
        assertEquals(Arrays.asList(key), actions(".DOWNLOADED"));

        // Done, the download notification is gone; a cached track is not downloaded again.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A repeat request for a cached key still returns true. Its ALREADY_IN_CACHE broadcast
        // only arrives once the main looper has idled.
        assertTrue(cache.download(key));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(key), actions(".ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntent() throws Exception {
        String key = base + "track.mp3";
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", key);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // The play intent is wrapped as a service PendingIntent. When the cache sends it, it shows
        // up as the next recorded service start, after the FileDownloader intent that started()
        // has already taken.
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        AudioCacheService cache = startCache(intent).get();
        Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        await(() -> cache.getItem(key).state == CacheItem.CacheState.DOWNLOADED);
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        assertEquals(P + "audio.action.PLAY", sent.getAction());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        String live = base + "live";
        String next = base + "track.mp3";
        // The live download is queued first and the track second. One FileDownloader instance
        // receives both commands, with start ids 1 and 2.
        ServiceController<AudioCacheService> controller = startCache("DOWNLOAD", live);
        AudioCacheService cache = controller.get();
        cache.download(next);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        // The cancel is only issued once the live item is downloading, so it hits a running
        // download rather than a queued one.
        await(() -> cache.getItem(live).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(live);
        // cancelDownload makes the cache start FileDownloader again with the cancel intent. That
        // intent is handed to the same downloader as its third command.
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 3);
        await(() -> cache.getItem(next).state == CacheItem.CacheState.DOWNLOADED);
        // The cancelled item ends as CANCELLED rather than ERROR, and only the queued track
        // reports DOWNLOADED.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(live).state);
        assertEquals(Arrays.asList(next), actions(".DOWNLOADED"));
        assertEquals(0, actions(".ERROR").size());
    }

    @Test
    public void cancelForAQueuedDownloadStopsItWhenItsTurnComes() throws Exception {
        // The same receiver is registered again for the downloader's own broadcasts. This test
        // talks to FileDownloader directly, with no cache service in between.
        IntentFilter filter = new IntentFilter(FileDownloader.BroadcastActions.DOWNLOADED);
        filter.addAction(FileDownloader.BroadcastActions.CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The worker takes the queue in turn once all three intents have arrived.
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        shadowOf(worker).pause();
        File[] files = {tmp.newFile("first.mp3"), tmp.newFile("second.mp3")};
        String[] uris = {base + "track.mp3", base + StandInServer.LIVE_FILE};
        for (int i = 0; i < 2; i++) {
            // tmp.newFile creates the files, so they are deleted first. A missing second file then
            // shows that the cancelled download wrote nothing.
            files[i].delete();
            Intent download = new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uris[i])
                    .putExtra(FileDownloader.EXTRA_TO_PATH, files[i].getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L);
            downloader.onStartCommand(download, 0, i + 1);
        }
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uris[1]).putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L), 0, 3);
        shadowOf(worker).unPause();
        // No cache service runs here, so exactly two broadcasts are expected: one DOWNLOADED and
        // one CANCELLED.
        await(() -> received.size() == 2);
        assertEquals(Arrays.asList(uris[0]), actions(".DOWNLOADED"));
        assertEquals(Arrays.asList(uris[1]), actions(".CANCELLED"));
        assertTrue(Arrays.equals(track, Files.readAllBytes(files[0].toPath())));
        assertFalse(files[1].exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String key = base + "track.mp3";
        AudioCacheService cache = download(key);
        File file = new File(cache.getPath(key));
        assertTrue(file.exists());
        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", key);
        // The delete goes straight to the running service's onStartCommand with start id 2, as a
        // second start would.
        cache.onStartCommand(delete, 0, 2);
        await(() -> !actions(".DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.isCached(key));
        assertEquals(Arrays.asList(key), actions(".DELETED"));
    }

    @Test
    public void indexIsSavedAndLoadedBack() throws Exception {
        String index = "test_cache.dat";
        String key = base + "track.mp3";
        // This service is only created, with no start command. Choosing the index with selectFile
        // is what starts the loader.
        ServiceController<AudioCacheService> first = startCache(null);
        first.get().selectFile(index);
        Robolectric.buildService(AudioCacheLoader.class, started(AudioCacheLoader.class)).create().startCommand(0, 1);
        await(() -> actions(".ERROR").size() == 1); // no index file yet
        first.get().download(key);
        Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        await(() -> first.get().isCached(key));
        // The last download done saves the changed index.
        Robolectric.buildService(AudioCacheSaver.class, started(AudioCacheSaver.class)).create().startCommand(0, 1);
        await(() -> received.get(received.size() - 1).getAction().endsWith(".SAVED"));
        String path = first.get().getPath(key);
        // The service is destroyed early, so it leaves caches to avoid a second destroy in
        // tearDown.
        first.destroy();
        caches.remove(first);
        // Clears the cache held under this index name, so the second service's selectFile has to
        // load the saved file, as its LOADED broadcast shows.
        AudioCacheService.putCache(index, null);

        AudioCacheService second = startCache(null).get();
        second.selectFile(index);
        Robolectric.buildService(AudioCacheLoader.class, started(AudioCacheLoader.class)).create().startCommand(0, 1);
        await(() -> received.get(received.size() - 1).getAction().endsWith(".LOADED"));
        CacheItem item = second.getItem(key);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The loaded entry resolves to the same file path that the first service used.
        assertEquals(path, second.getFilePath(item.fileName));
    }

    @Test
    public void entriesGatheredBeforeTheFirstIndexIsChosenAreKept() throws Exception {
        String key = base + "track.mp3";
        // The download finishes before any index is chosen, and choosing one afterwards must keep
        // that entry.
        AudioCacheService cache = download(key);
        cache.selectFile("first_cache.dat");
        assertTrue(cache.isCached(key));
    }

    @Test
    public void missingFileOnTheServerEndsInError() throws Exception {
        // The server folder holds no such file, so the download ends in ERROR rather than
        // DOWNLOADED.
        String key = base + "missing.mp3";
        AudioCacheService cache = download(key);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(key).state);
        Intent error = received.get(received.size() - 1);
        assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
        // The error broadcast names the key in its FILE extra, and its message carries the HTTP
        // 404 status.
        assertEquals(key, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }
}
