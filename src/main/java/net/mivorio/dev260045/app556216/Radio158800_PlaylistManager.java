/*
 * Runs playlist loading, expansion and saving on IntentService's single worker thread, and reports
 * progress as a PlaylistStatus kept both in a field and in shared preferences, plus local
 * broadcasts. onStartCommand catches CANCEL on the main thread, setting the flag and cancelling
 * the active loader or expander before the intent is queued. onHandleIntent then dispatches LOAD,
 * EXPAND or SAVE. LOAD and EXPAND replace the static currentPlaylist, and SAVE writes it out.
 * Activities read the outcome through the static status helpers and getCurrentPlaylist.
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

/**
 * IntentService handles queued intents one at a time on a worker thread, so two actions never
 * overlap; onStartCommand and onDestroy run on the main thread.
 */
public class Radio158800_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread replaces it on each load or save while the main thread
     * may cancel it in onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast below goes through it, so only receivers in this app's
     * process get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the NOT_LOADED
     * broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives any one service instance; LOAD and EXPAND replace it, SAVE reads it,
     * and Activities reach it through the static accessors without synchronization.
     */
    private static Playlist currentPlaylist;

    public Radio158800_PlaylistManager() {
        super("Radio158800_PlaylistManager");
    }

    /**
     * External classes may want to use this.
     * Returns an Intent that, when supplied to <code>Context.startService()</code>,
     * initiates a load to the specified playlist.
     */

    static Intent createLoadIntent(Context aContext, String aFilename) {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.action.LOAD", null,
                aContext, Radio158800_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", aFilename);
        // A value of 0 turns off the freshness check, because loadPlaylist applies only positive
        // limits; leaving the extra out would apply the 86400000 ms default in onHandleIntent
        // instead.
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * All actions and broadcasts initiated or sent by this service
     * share this prefix
     */
    public static String getActionPrefix() {
        // Action and broadcast strings start with this prefix; the extra keys use a shorter prefix
        // and do not match it.
        return "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.";
    }

    /**
     * Loads the playlist specified by aFilename.
     *
     * @param aFilename        The name of the playlist file to load
     * @param aMaxAgeMillisecs If positive, the age of the loaded file must not be greater than this
     * @return The Playlist instance or null if not-FRESH
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while load() is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
            try {
                // Captured before load() so the age is measured from when the request began, not
                // from when reading finished.
                long loadingStartTime = System.currentTimeMillis();
                playlistLoader.load(this, aFilename);
                // On cancel or failure, returns null without setting a status, so LOADING remains
                // and onHandleIntent decides which broadcast to send.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return playlist;
                long finalFileCreationTime = playlistLoader.timestamp;
                // Example: a file stamped 1,000 ms before the start gives age 1,000, which passes
                // a limit of 86,400,000; a stamp later than the start gives a negative age and
                // counts as STALE.
                long age = loadingStartTime - finalFileCreationTime;
                if (aMaxAgeMillisecs > 0L && (age < 0L || age > aMaxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent assigns
                // currentPlaylist and sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }


    /**
     * Gets the current PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper aContext) {
        // Reads the persisted value rather than the instance field, so callers get the last status
        // even when no service instance exists; valueOf throws if the stored string is not a
        // constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = aContext.getSharedPreferences(
                "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager",
                0);
        if (sharedPreferences != null)
            if (sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Broadcasts an ERROR_ACTION to the local broadcast manager
     * Only aFilename or aPlaylistId should be supplied
     */
    private void broadcastError(String aFilename, String aPlaylistId) {
        // The STATUS extra comes from the field, so callers set the status first; every caller
        // here does.
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
        if (aFilename != null)
            intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", aFilename);
        if (aPlaylistId != null)
            intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current Playlist from an external class
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * A null playlist, or a null or empty name, skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException; only success returns early.
     */
    private void savePlaylist(Playlist aPlaylist, String aFilename) {
        if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loader, and because status is SAVING, onDestroy will not
            // mark it cancelled.
            playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, aFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", aFilename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFilename, null);
    }

    /**
     * Saves the status in shared preferences for retrieval by outside classes, particularly Activities
     */
    private void setStatus(PlaylistStatus aStatus) {
        // The field is updated first for in-process readers; commit() writes synchronously, so
        // getStatus sees the new value once this returns.
        status = aStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Exposes the currentPlaylist for use by Activities
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if the playlist is expanding
     */
    static boolean isExpanding(ContextWrapper aContext) {
        // Each of these helpers reads shared preferences on every call through getStatus.
        return getStatus(aContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus status = getStatus(aContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus status = getStatus(aContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result path sends a broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // don't cancel a save in progress
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        if (aIntent != null) {
            final String action = aIntent.getAction();
            if ("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = aIntent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
                // With no extra the limit is one day (86400000 ms); createLoadIntent passes 0,
                // which disables the check.
                long maxAgeMillisecs = aIntent.getLongExtra(
                        "net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just before CANCEL is dropped and currentPlaylist is left unchanged.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
                        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    // Reached when no playlist came back and nothing was cancelled; the STATUS
                    // extra is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
                    // reported failure.
                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
                    intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                }
            } else if ("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist; if there is none, the outer
                // else reports ERROR_EXPANDING with no playlist id.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each of the four resource ids defaults to 0 when absent, and 0 is not a
                    // valid resource id for getStringArray.
                    int filesResId = aIntent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", 0);
                    String[] files;
                    int titlesResId = aIntent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", 0);
                    String[] titles;
                    int descriptionsResId = aIntent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    String[] descriptions;
                    int trackTypesResId = aIntent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String[] trackTypes;
                    String filename = aIntent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
                    // Example: a missing filename (null) with the flag true still gives true,
                    // because only the empty string is excluded; savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && aIntent.getBooleanExtra(
                            "net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any resources are read, so a queued EXPAND that arrives after
                    // CANCEL does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.artist = sourcePlaylist.artist;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.album = sourcePlaylist.album;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                // Metadata is copied onto the expander before expand(), so the
                                // built playlist carries the source's artist, description, album
                                // and image.
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived during expand(); currentPlaylist is left as
                    // the source.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, not the newly built one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (newPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers of PLAYLIST_EXPANDED see
                            // the expanded playlist.
                            currentPlaylist = newPlaylist;
                            intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = aIntent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect even while
        // onHandleIntent is busy with an earlier request.
        if (aIntent != null)
            if ("net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.action.CANCEL".equals(aIntent.getAction())) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf() with no start id stops the service whatever intents are still
                // pending, which leads to onDestroy.
                stopSelf();
            }
        // CANCEL is still passed to super, so it is also queued and later reaches the empty branch
        // in onHandleIntent.
        return super.onStartCommand(aIntent, aFlags, aStartId);
    }

}
