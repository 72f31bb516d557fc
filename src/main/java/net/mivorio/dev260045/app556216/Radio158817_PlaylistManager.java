/*
 * Runs playlist jobs in an IntentService, so LOAD, EXPAND and SAVE intents are handled one at a
 * time on a worker thread, while CANCEL is acted on at once in onStartCommand on the main thread.
 * LOAD reads a playlist file and stores the result in the static lastPlaylist. EXPAND and SAVE
 * work on whatever lastPlaylist holds, so they give an error until a LOAD or EXPAND has set it.
 * Each step writes a PlaylistStatus both to a volatile field and to SharedPreferences, where the
 * static helpers read it. Outcomes are reported through LocalBroadcastManager as LOADED,
 * NOT_LOADED, EXPANDED, SAVED or ERROR broadcasts.
 */
package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.mivorio.dev260045.app556216.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app556216.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app556216.Playlist.PlaylistLoader.LoadState;

public class Radio158817_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager.action.LOAD"; //$NON-NLS-1$

    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager.action.EXPAND"; //$NON-NLS-1$

    public static final String ACTION_SAVE = "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager.action.SAVE"; //$NON-NLS-1$

    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$

    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$

    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

    /**
     * Default maximum age of 86,400,000 ms, used for a LOAD intent that carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 1000l * 60l * 60l * 24l;

    private static final String PREFS_NAME = "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager"; //$NON-NLS-1$

    private static final String PREFS_STATUS = "STATUS"; //$NON-NLS-1$

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist because that
     * check runs only when the maximum age is above zero.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio158817_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This prefix is shared by the ACTION_ and BROADCAST_ strings, but not by the EXTRA_ keys,
     * which have no "Radio158817." segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app556216.Radio158817.PlaylistManager."; //$NON-NLS-1$
    }

    /**
     * Static, so it is shared by all instances and outlives this service within the process. It is
     * set before each LOADED or EXPANDED broadcast so receivers can fetch it with getCurrentPlaylist.
     */
    private static Playlist lastPlaylist;

    static void setCurrentPlaylist(final Playlist value) {
        Radio158817_PlaylistManager.lastPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return Radio158817_PlaylistManager.lastPlaylist;
    }

    /**
     * Reads the persisted status, so callers need no running service instance; it gives UNKNOWN
     * when the preferences hold no status yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREFS_STATUS)) {
            final String name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }


    /**
     * The task fields and the cancelled flag are written by onStartCommand and onDestroy on the
     * main thread and read by the worker thread in onHandleIntent, so they are volatile.
     */
    private volatile PlaylistLoader loadTask;

    private volatile PlaylistExpander expandTask;

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio158817_PlaylistManager() {
        super("Radio158817_PlaylistManager"); //$NON-NLS-1$
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loadTask holds the saver that savePlaylist created, so it is not marked
        // cancelled, and a running save is left to finish.
        if (status!=PlaylistStatus.SAVING && loadTask!=null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = LoadState.CANCELLED;
        }
        if (expandTask!=null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, while 0 from createLoadIntent means no
                // age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (fileName==null || "".equals(fileName)) { //$NON-NLS-1$
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Checked after loading, because a CANCEL can arrive during the load and set
                    // these flags from the main thread.
                    if (cancelled || (loadTask!=null && loadTask.isCancelled()) || (expandTask!=null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist!=null) {
                        if (playlist!=null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers that call getCurrentPlaylist
                            // see this playlist.
                            Radio158817_PlaylistManager.lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, Radio158817_PlaylistManager.this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Radio158817_PlaylistManager.lastPlaylist;
                if (playlist==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept because playlist is reassigned below, and the error
                    // broadcasts still need the id of the playlist that was being expanded.
                    final String lastLoadedPlaylistId = playlist.id;

                    final Playlist lastLoadedPlaylist = playlist;
                    // 0 is not a valid resource id, so an EXPAND intent must supply all four array
                    // ids, or getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test here, and savePlaylist later
                    // turns it into ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveToFileName) //$NON-NLS-1$
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion began skips the expander entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, lastLoadedPlaylist.id);
                        return;
                    } else if (playlist==null) {
                        playlist = null;
                    } else {
                        // From here on the variable holds the expanded playlist, or null on failure
                        playlist = null;
                        final Resources resources = getResources();
                        if (resources!=null) {
                            // The expander starts from the loaded playlist's id and title, and the
                            // lines below copy its description, genre, author and image URL before
                            // the tracks are expanded from the four resource arrays.
                            expandTask = new PlaylistExpander(lastLoadedPlaylist.id, lastLoadedPlaylist.title);
                            if (expandTask!=null) {
                                final String[] fileUris = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandTask.description = lastLoadedPlaylist.description;
                                expandTask.genre = lastLoadedPlaylist.genre;
                                expandTask.author = lastLoadedPlaylist.author;
                                expandTask.imageUrl = lastLoadedPlaylist.imageUrl;
                                playlist = expandTask.expand(fileUris, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel can arrive while expand runs, so this is checked before anything
                    // is broadcast.
                    if (expandTask!=null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastLoadedPlaylistId);
                        return;
                    }
                    if (playlist!=null) {
                        // EXPANDED is set and broadcast before any save that follows, so receivers
                        // see EXPANDED first and then SAVING, followed by SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(lastLoadedPlaylist);
                        if (playlist!=null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio158817_PlaylistManager.lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saves the expanded playlist, not the one loaded before.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveToFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastLoadedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the expanded playlist if an EXPAND has completed since the last LOAD, and
                // otherwise the loaded one.
                final Playlist playlist = Radio158817_PlaylistManager.lastPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the CANCEL intent is queued, so it can flag tasks that
        // the worker thread is running now. The intent is still passed to super and then reaches
        // onHandleIntent, which does nothing with it.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask!=null) {
                loadTask.state = LoadState.CANCELLED;
            }
            if (expandTask!=null) {
                expandTask.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any pending or running
            // task.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, is stale or threw
     * an exception; in each of the last three cases the status records the reason.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        loadTask = new PlaylistLoader();
        Playlist playlist = null;
        if (loadTask!=null) {
            try {
                // The time is taken before the load, so the age does not include the time spent
                // loading.
                final long now = System.currentTimeMillis();
                loadTask.load(this, fileName);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    final long age = now - loadTask.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    // Example with the one-day default: a file stamped 172,800,000 ms before now
                    // is older than 86,400,000 ms, so it is STALE and no playlist is created.
                    if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates its inputs, then writes through a PlaylistLoader that wraps the playlist, and
     * reports the result as SAVED or ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist==null || fileName==null || "".equals(fileName)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loadTask means a CANCEL sent during the save marks this saver as
            // cancelled.
            loadTask = new PlaylistLoader(playlist);
            if (loadTask==null) {
                return;
            }
            try {
                loadTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Status goes into every error broadcast, while the file name and playlist id are added only
     * when they are known.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * The field is updated first because broadcastError reads it. commit writes synchronously, so
     * getStatus in other components sees the new value before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs!=null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

}
