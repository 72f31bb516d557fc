/*
 * Loads a playlist from a named file, expands the current playlist with tracks from string-array
 * resources, and saves it back, reporting each outcome through local broadcasts. Work intents run
 * one at a time on the worker thread in onHandleIntent. A cancel intent is caught earlier in
 * onStartCommand on the main thread, where it sets a flag and cancels the loader or expander in
 * use. Each step's status goes both into a field and into private SharedPreferences, so the static
 * query methods can read it without a service instance. The loaded or expanded playlist is kept in
 * a static field that expand and save read.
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

public class Radio158970_PlaylistManager extends IntentService {

    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the latest load or save. onStartCommand and onDestroy reach into it
     * from the main thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand. Once a cancel reaches this instance, later loads
     * and expansions it handles are reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app556216.Radio158970.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by every service instance and caller. It is set after a successful load or expansion
     * and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * All action and broadcast names are built from this prefix, so receivers filter on the full
     * strings below.
     */
    public static final String ACTION_PREFIX = "net.mivorio.dev260045.app556216.Radio158970.PlaylistManager." ;
    public static final String PLAYLIST_FILENAME_EXTRA = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_EXTRA = "net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String FILES_RESOURCE_ID_EXTRA = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RESOURCE_ID_EXTRA = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RESOURCE_ID_EXTRA = "net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RESOURCE_ID_EXTRA = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String STATUS_EXTRA = "net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = "net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX  + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST= ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST= ACTION_PREFIX + "action.CANCEL";

    public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio158970_PlaylistManager() {
        super("Radio158970_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this intent
     * is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio158970_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }


    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even after the
     * service instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string matches no constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager. It is created here, before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // The loader is left alone while saving, so a save in progress is not marked cancelled
        // when the service stops.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending()  || playlistFile.isRunning())) {
            // stop a load that is still going on
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            // likewise stop an expansion that is still going on
            expander.cancel();
        }

        super.onDestroy();


    }


    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action
     * string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // load playlist file from the given file

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // 24*60*60*1000 = 86,400,000 ms. It is used only when the intent has no max-age
                // extra.
                final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, MILLIS_PER_DAY);

                // A missing or empty name never reaches the loader. Its error broadcast carries
                // ERROR_LOADING and omits the filename when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist. A playlist finished just before a cancel is therefore dropped and
                    // not made current.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees it.
                            setCurrentPlaylist(playlist);
                            i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {   // playlist not loaded
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader failed without throwing, it stays LOADING.
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(STATUS_EXTRA, status.name());
                        i.putExtra(PLAYLIST_FILENAME_EXTRA,filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                // expand the current playlist with the tracks listed in the given resources

                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the rest of this branch works on one snapshot
                // even if setCurrentPlaylist runs meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = playlist.id;
                    // Missing resource extras default to 0. No resource has id 0, so
                    // getStringArray below would throw for such an intent.
                    final int filesResId = intent.getIntExtra(FILES_RESOURCE_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // A save needs the extra set to true and a filename that is not empty. A null
                    // filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist expandedPlaylist = null;

                    // An early cancel returns before any resources are read or an expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) { // only expand if the playlist exists and resources are available
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // These fields are copied from the current playlist so the
                                // expanded playlist keeps its loader, archive id, title and
                                // description.
                                expander.loader = playlist.loader;
                                expander.archiveId = playlist.archiveId;
                                expander.title = playlist.title;
                                expander.description = playlist.description;

                                // If this yields null, the branch below reports ERROR_EXPANDING.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    } // playlist

                    // Expander cancellation wins over a built result, as in the load branch.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist as it was before expansion. The expanded
                        // one becomes current just below.
                        AudioService.onPlaylistExpanded(playlist);

                        Playlist newPlaylist = expandedPlaylist;

                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            i.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first, then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // playlist not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // assume we have current playlist, just use that

                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                final String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                savePlaylist(currentPlaylist, playlistFilename);

            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        } // intent
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore acts
     * on work already in flight instead of waiting behind it. The super call still queues the
     * cancel intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {

                cancelled = true;

                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // onDestroy, which follows, repeats the cancellation for any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // The new loader replaces the previous one in the field, so a cancel or onDestroy reaches
        // this load.
        playlistFile = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistFile != null) {

            try {

                // now is captured before loading, so time spent loading does not add to the file's
                // age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    long fileAgeMillis = now - playlistFile.timestamp;

                    // With a one-day limit, a timestamp 30 hours old gives 108,000,000 >
                    // 86,400,000, so the result is STALE and null. A timestamp in the future gives
                    // a negative age and is also STALE. A limit of 0 skips this check.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist =  playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);

                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first. A missing file maps to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Ends either with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast. A
     * null playlist or a null or empty name goes straight to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The status is set to SAVING before this loader is stored, so onDestroy sees SAVING
            // and does not cancel the save.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(PLAYLIST_SAVED_BROADCAST);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(i);

                return;

            } catch (IOException e) {
                // An IOException falls through to the error status and broadcast after the if
                // block.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The status is read from the field, so callers set it before calling. The filename and id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        if(filename != null) {
            i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if(playlistId != null) {
            i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(i);

    }

    /**
     * The field and the preferences are both updated. commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // Set before the preferences write, so broadcasts sent on this thread right after use the
        // new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Static so callers outside the service can set or replace the playlist that expand and save
     * will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
