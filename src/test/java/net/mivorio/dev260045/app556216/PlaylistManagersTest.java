/*
 * Runs the LOAD, EXPAND, SAVE and CANCEL intents against each of 26 station playlist managers,
 * with one run per id. Each run finds the class Radio<id>_PlaylistManager by reflection and reads
 * its action prefix. It then listens through LocalBroadcastManager for the five result broadcasts
 * under that prefix. Intents go straight to onHandleIntent on a service that Robolectric has
 * created. The main looper is idled after each one so the local broadcasts reach the receiver
 * before any assertion. Status and the current playlist are read through static methods of the
 * manager, so that state carries across the intents of one test.
 */
package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** LOAD, EXPAND (with save) and CANCEL of each of the 26 playlist managers, started as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Every extra key is E followed by its name, such as E + "FILENAME".
     */
    private static final String E = "net.mivorio.dev260045.app556216.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> ids = new ArrayList<>();
        // The id string is split on single spaces, and each id becomes one parameter set; name
        // "{0}" labels each run with its id.
        for (String id : ("158763 158779 158786 158793 158800 158810 158817 158824 158831 158838 158845 158872 "
                + "158879 158886 158900 158907 158921 158928 158935 158942 158949 158956 158963 158970 158984 252735")
                .split(" ")) {
            ids.add(new Object[] {id});
        }
        return ids;
    }

    private final String id;
    private Class<?> manager;
    private String prefix;
    private String file;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in arrival order; lastBroadcast, actions and the index-based checks all
     * rely on that order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagersTest(String id) {
        this.id = id;
    }

    @Before
    public void setUp() throws Exception {
        manager = Class.forName("net.mivorio.dev260045.app556216.Radio" + id + "_PlaylistManager");
        // The method is invoked with a null receiver, so getActionPrefix must be static on each
        // manager.
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        file = "Radio" + id + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only if it lists every category the broadcast carries, so the
        // default category is listed; an intent with no categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Service start() {
        // Only onCreate runs here; intents are passed in afterwards through handle or
        // onStartCommand.
        return (Service) Robolectric.buildService((Class<? extends Service>) manager).create().get();
    }

    /** What the IntentService worker does with an intent the app started. */
    private void handle(Service service, Intent intent) throws Exception {
        // getDeclaredMethod looks only at the manager class itself, so each manager must declare
        // onHandleIntent; setAccessible is needed because the method is protected.
        Method m = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so idling
        // it fills the broadcasts list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, context, manager);
    }

    private Intent load(long maxAge) {
        // maxAge is in milliseconds: 86400000 is one day, and 1 makes any file older than a
        // millisecond too old.
        return intent("LOAD").putExtra(E + "FILENAME", file).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND intent a screen sends, after handing its manager the playlist shell. */
    private Intent expand() throws Exception {
        // The shell holds only the folder and owner, and it is set as the manager's static current
        // playlist. The EXPAND intent carries only resource ids and flags.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
        pe.path = "Radio" + id + "/radio_playlist_556216_260045_" + id;
        pe.ownerClassName = "net.mivorio.dev260045.app556216.Radio" + id;
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, pe.build());
        // Every manager is given Radio158779's arrays, so each one expands the same three tracks.
        return intent("EXPAND")
                .putExtra(E + "FILES_RES_ID", R.array.Radio158779_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Radio158779_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Radio158779_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Radio158779_track_types)
                .putExtra(E + "FILENAME", file)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) manager.getDeclaredMethod("getStatus", ContextWrapper.class).invoke(null, context);
    }

    private Playlist current() throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private String lastBroadcast() {
        // This throws if no broadcast has arrived. It returns the text after the last dot:
        // "…broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void loadExpandSaveLoadAndSave() throws Exception {
        Service service = start();
        // No playlist file exists yet, so the first load ends NOT_FOUND.
        handle(service, load(86400000L));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // The STATUS extra carries the status as its name string.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(E + "STATUS"));

        // EXPAND with save sends two broadcasts, at indexes 1 and 2, hence actions(1).
        handle(service, expand());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", actions(1));
        Playlist expanded = current();
        assertEquals(3, expanded.size());
        assertEquals("Radio" + id + "/radio_playlist_556216_260045_" + id, expanded.folder);
        assertEquals(expanded.id, broadcasts.get(1).getStringExtra(E + "PLAYLIST_ID"));

        // The file saved by EXPAND is under a day old, so it loads as FRESH.
        handle(service, load(86400000L));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertTrue(current().matches(expanded));
        assertEquals(3, current().size());

        handle(service, intent("SAVE").putExtra(E + "FILENAME", file));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());

        // The 5 ms pause makes the saved file's time older than the 1 ms maxAge, so the load finds
        // it STALE even after the re-save just above.
        Thread.sleep(5);
        handle(service, load(1));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    }

    @Test
    public void cancelStopsTheQueuedExpandAndLoad() throws Exception {
        Service service = start();
        Intent expand = expand();
        // CANCEL goes through onStartCommand and takes effect before the EXPAND that was built
        // earlier is handled.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        handle(service, expand);
        // The cancelled expansion sends only ERROR, leaves the empty shell as the current playlist
        // and writes no file.
        assertEquals("[ERROR]", actions(0));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(E + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(0, current().size());
        assertFalse(context.getFileStreamPath(file).exists());

        // The later LOAD is cancelled too, so the cancel carries past the first intent it stopped.
        handle(service, load(0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR", lastBroadcast());
    }

    /**
     * The action suffixes from index from onward are formatted by List.toString, for example
     * "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]".
     */
    private String actions(int from) {
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts.subList(from, broadcasts.size())) {
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return names.toString();
    }
}
