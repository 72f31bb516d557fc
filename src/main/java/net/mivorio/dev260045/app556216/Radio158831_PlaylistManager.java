/*
 * Runs playlist load, expand and save requests queued as intents, one at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * methods can read progress from any component. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD has to succeed before
 * either of them can. Cancel intents are intercepted in onStartCommand on the main thread, which
 * sets flags that the worker checks after loading or expanding.
 */
package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * outcome is reported by local broadcast, and the status is persisted to SharedPreferences so
 * other components can query it through getStatus().
 */
public class Radio158831_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file, and the key under which setStatus stores the status enum name.
     */
    private static final String PLAYLIST_MANAGER = "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";


    /**
     * ACTION_CANCEL also reaches onHandleIntent, but it is acted on only in onStartCommand.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers in this process get
     * it; the ERROR and NOT_LOADED broadcasts carry the status name in EXTRA_STATUS.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.ERROR";


    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted; an
     * intent without this extra would get the one-day default instead.
     */
    static android.content.Intent createLoadIntent(final android.content.Context context, String path) {
        android.content.Intent result = new android.content.Intent(
                ACTION_LOAD, null, context, Radio158831_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, path);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * This matches the start of every ACTION_ and broadcast name, but not the EXTRA_ keys, which
     * use a shorter prefix without the Radio158831 segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.";
    }


    /**
     * Obtained in onCreate, so it is set before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loader of a load or of a save, and onDestroy decides whether to
     * cancel it by looking at status.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent; nothing in this class clears it, so it stays true for the life
     * of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any single service instance, and EXPAND and SAVE in a later
     * instance still find it.
     */
    private static Playlist currentPlaylist;


    public Radio158831_PlaylistManager() {
        super("Radio158831_PlaylistManager");
    }

    /**
     * Returns the built playlist, or null; the caller tells the kinds of null apart by the status
     * and cancel flags.
     */
    private Playlist loadPlaylist(final String path, final long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long time = System.currentTimeMillis();
                this.loader.load(this, path);
                // A cancelled or failed load returns without setting a status, and onHandleIntent
                // then reports it through the cancel flags or the NOT_LOADED broadcast.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                    return result;
                // A positive maximum age rejects playlists that are too old or timestamped in the future
                long age = time - this.loader.timestamp;
                // For example, with maxAgeMillis of 86400000 and a file stamped 172800000 ms
                // before the load began, age exceeds the limit and the status becomes STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // The playlist is built only after the age check passes, then marked FRESH, and
                // AudioService is notified before it is returned.
                result = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so any component with a context can query it without reaching
     * the service; with no stored key the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(final android.content.ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences preferences = context.getSharedPreferences(
                PLAYLIST_MANAGER, android.content.Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_MANAGER_STATUS))
            result = PlaylistStatus.valueOf(preferences.getString(
                    PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Sends the current status name so receivers can tell which failure happened; the path and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String path, String playlistId) {
        final android.content.Intent intent = new android.content.Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (path != null)
            intent.putExtra(EXTRA_FILENAME, path);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio158831_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Used both by SAVE and after an EXPAND; a null playlist or a null or empty path fails at once
     * with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing this.loader while status is SAVING keeps onDestroy from cancelling the save.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, path);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        final android.content.Intent intent = new android.content.Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so getStatus() sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The volatile field is written first, so onDestroy and broadcastError read the new status
        // on their own threads without going through the preferences.
        this.status = status;
        android.content.SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_MANAGER, android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Radio158831_PlaylistManager.currentPlaylist;
    }

    /**
     * The three checks read the persisted status, so they reflect the most recent setStatus from
     * any instance.
     */
    static boolean isExpanding(final android.content.ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a load that is running or pending is marked
        // cancelled, and a live expander is cancelled, before the service goes away.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                android.content.Intent isIntent;
                // LOADING is stored before the path is checked, so pollers see progress at once,
                // and even a bad request passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day in milliseconds; createLoadIntent always passes 0
                // instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    playlist = this.loadPlaylist(path, maxAge);
                    // Cancellation wins over any result, so a playlist that loaded just as a
                    // cancel came in is still reported as CANCELLED_LOADING and is not made
                    // current.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            android.content.Intent result = new android.content.Intent();
                            result.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            result.putExtra(EXTRA_FILENAME, path);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // The broadcast carries whatever status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        isIntent = new android.content.Intent();
                        isIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        isIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        isIntent.putExtra(EXTRA_STATUS, this.status.name());
                        isIntent.putExtra(EXTRA_FILENAME, path);
                        this.broadcaster.sendBroadcast(isIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist; without one the request fails with
                // ERROR_EXPANDING and an error broadcast that carries neither path nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist origPlaylist = getCurrentPlaylist();
                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;
                    int addFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int addTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int addDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int addTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename never saves; a null filename with the flag true still
                    // calls savePlaylist, which then fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander is seeded with the current playlist's four arrays, then
                            // given the four resource string arrays named by the intent's resource
                            // ids; build() produces the new playlist.
                            this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            if (this.expander != null) {
                                String[] aFiles = r.getStringArray(addFilesResId);
                                String[] aTitles = r.getStringArray(addTitlesResId);
                                String[] aDescriptions = r.getStringArray(addDescriptionsResId);
                                String[] aTrackTypes = r.getStringArray(addTrackTypesResId);
                                this.expander.files = origPlaylist.files;
                                this.expander.titles = origPlaylist.titles;
                                this.expander.descriptions = origPlaylist.descriptions;
                                this.expander.trackTypes = origPlaylist.trackTypes;
                                final Playlist.PlaylistExpander pe = this.expander.expand(aFiles, aTitles, aDescriptions, aTrackTypes);
                                playlist = pe.build();
                            }
                        }
                    }
                    // An expander cancelled during expansion beats a built playlist, and the
                    // current playlist stays as it was.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the original playlist, before currentPlaylist is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(origPlaylist);
                        if (playlist != null) {
                            final android.content.Intent expandedIntent = new android.content.Intent();
                            expandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success or replaces it with ERROR_SAVING, so
                // this early write only makes progress visible sooner.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, path);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // The flags are set before stopSelf(), so work still running sees the cancellation
                // when it next checks them.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
