package net.mivorio.dev260045.app556216;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens a station screen under Robolectric as the launcher does and plays the device's part
 * around it: the stand-in server for the remote files and streams (http://localhost:8000), a
 * mounted external storage, media info for the shadow player, and delivery of the intents the
 * app starts to its services (bound services and started ones share one instance; an
 * IntentService handles each intent on the spot).
 */
final class ScreenHarness {

    static final String PACKAGE = "net.mivorio.dev260045.app556216";
    /** How long the shadow player takes to prepare, and how long a file plays (ms). */
    static final int PREPARE_MS = 10;
    static final int DURATION_MS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends Activity> screenClass;
    final Map<Class<?>, Service> services = new HashMap<>();
    StandInServer server;
    ActivityController<? extends Activity> controller;
    Activity screen;
    private int startId;

    ScreenHarness(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> screenClass(String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(name.contains(".") ? name : PACKAGE + "." + name);
    }

    /** Starts the stand-in server and the device's part, then opens the screen as the launcher does. */
    Activity open() throws IOException {
        // A new process: no cache index is held from an earlier run in this JVM.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache(screenClass.getSimpleName() + "_cache.dat", null);
        server = startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run where they are executed; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device plays any source it is given: remote files, streams, assets and cached files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        bindTo(AudioService.class, new Intent(app, AudioService.class));
        bindTo(AudioCacheService.class, new Intent(app, AudioCacheService.class));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screenClass.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        screen = controller.get();
        settle();
        return screen;
    }

    /** A server of the test's own on port 8000, bound by bind. */
    interface Port8000<T> {
        T bind(int port) throws IOException;
    }

    /** Binds a server to port 8000; waits (at most 2 minutes) while another run holds the port. */
    static <T> T onPort8000(Port8000<T> server) throws IOException {
        long giveUp = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return server.bind(8000);
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > giveUp) {
                    throw busy;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /** The stand-in server on port 8000. */
    static StandInServer startServer() throws IOException {
        return onPort8000(port -> {
            StandInServer s = new StandInServer(port, new File("stubs/media"));
            s.start();
            return s;
        });
    }

    /** Registers the binder of a running instance of the service for the app's bindService calls. */
    private void bindTo(Class<? extends Service> c, Intent intent) {
        Service s = service(c);
        ComponentName name = new ComponentName(app, c);
        if (c == AudioService.class) {
            // Every bind intent for the player (START, or PLAY when a rebind is needed).
            shadowOf(app).setComponentNameAndServiceForBindService(name, s.onBind(intent));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, s.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> c) {
        return (T) services.computeIfAbsent(c, k -> Robolectric.buildService((Class<? extends Service>) k).create().get());
    }

    /** Runs what is due on the main looper and delivers started services' intents until all is quiet. */
    void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            deliver(next);
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Lets the shadow player prepare (and play for ms), then settles. */
    void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(PREPARE_MS + ms));
        settle();
    }

    /**
     * Robolectric lists the intents of bindService calls among the started ones: the player's
     * START and the cache's plain intent are only ever bind intents.
     */
    private static boolean isBindIntent(Intent intent, Class<?> c) {
        return (c == AudioService.class && (PACKAGE + ".audio.action.START").equals(intent.getAction()))
                || (c == AudioCacheService.class && intent.getAction() == null);
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            if (isBindIntent(intent, c)) {
                return;
            }
            if (IntentService.class.isAssignableFrom(c)) {
                Service s = Robolectric.buildService((Class<? extends Service>) c, intent).create().get();
                Method handle = findMethod(c, "onHandleIntent");
                handle.setAccessible(true);
                handle.invoke(s, intent);
                s.onDestroy();
            } else {
                service((Class<? extends Service>) c).onStartCommand(intent, 0, ++startId);
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            throw new AssertionError(e.getCause());
        }
    }

    private static Method findMethod(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name, Intent.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new AssertionError(c + " has no " + name);
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The tracks the screen lists. */
    List<AudioItem> tracks() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            items.add((AudioItem) adapter.getItem(i));
        }
        return items;
    }

    /** The index of the first listed track that is a live stream (kind STREAM), an asset or a remote file. */
    int indexOf(AudioItem.Kind kind) {
        List<AudioItem> items = tracks();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == kind) {
                return i;
            }
        }
        throw new AssertionError(screenClass.getSimpleName() + " lists no " + kind);
    }

    /** The row of a track, scrolled into view and laid out. */
    View row(int position) {
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no row for track " + position);
        }
        return holder.itemView;
    }

    /** The context menu that a long press on a track's row opens. */
    ContextMenuBuilder rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The row menu's item of a group (a job), or null when the row does not offer it. */
    static MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks a job from a track row's context menu; the row must offer it. */
    void pick(int position, int group) {
        pick(position, group, true);
    }

    /** As pick, but settle=false leaves the started services' intents undelivered. */
    void pick(int position, int group, boolean settle) {
        MenuItem item = item(rowMenu(position), group);
        if (item == null) {
            throw new AssertionError("row " + position + " offers no item of group " + group);
        }
        screen.onContextItemSelected(item);
        if (settle) {
            settle();
        }
    }

    /** Stops the screen and the services, and the stand-in server. */
    void close() {
        try {
            if (controller != null && !screen.isDestroyed()) {
                controller.pause().stop().destroy();
                settle();
            }
            for (Service s : services.values()) {
                s.onDestroy();
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** The asset folder of the screen's station ("RadioNNNNNN/radio_playlist_556216_260045_NNNNNN"). */
    String folder() {
        String n = screenClass.getSimpleName();
        return n + "/radio_playlist_556216_260045_" + n.substring("Radio".length());
    }

    /**
     * The device's part for a bundled asset's tags: the retriever gets them for the asset's slice
     * of the package (file descriptors are told apart by their offset there).
     */
    static void tagAsset(Context context, String path, String artist, String album, String year) throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(path);
        DataSource slice = DataSource.toDataSource("asset@" + afd.getStartOffset());
        // Left open: closing a descriptor under Robolectric needs java.io opened to it.
        ShadowMediaMetadataRetriever.addMetadata(slice, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(slice, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(slice, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}
