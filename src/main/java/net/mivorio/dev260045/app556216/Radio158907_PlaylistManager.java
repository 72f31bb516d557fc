/*
 * Runs playlist work on an IntentService worker thread. Load intents read a file through a
 * PlaylistLoader and, if it is new enough, make it the static current playlist. Expand intents
 * build a larger playlist from four string-array resources and can then save it. Save intents
 * write the current playlist to a file. Each outcome is announced with a local broadcast carrying
 * the file name, playlist id or status name. Cancel intents are caught in onStartCommand on the
 * main thread, which marks the running loader or expander cancelled while the worker is still
 * busy, so those fields are volatile.
 */
package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the worker thread. Each status change is
 * also written to shared preferences so other components can read it with getStatus(), even after
 * the service stops.
 */
public class Radio158907_PlaylistManager extends IntentService {
    /**
     * Shared with onStartCommand and onDestroy so they can mark an in-flight load or save
     * cancelled; each load and each save puts a new loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value written by setStatus; broadcasts read this field instead of going back to shared
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class; onHandleIntent checks it after
     * a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and other classes can reach it through
     * getCurrentPlaylist; replaced after each successful load or expansion.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Doubles as the shared preferences file name (PREFS) and as the start of every action and
     * broadcast string; the EXTRA keys use a different prefix.
     */
    private static final String PREFIX    = "net.mivorio.dev260045.app556216.Radio158907.PlaylistManager";
    private static final String BROADCAST = PREFIX + ".broadcast";
    private static final String EXTRA     = "net.mivorio.dev260045.app556216.PlaylistManager.extra";

    private static final String PREFS  = PREFIX;
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD   = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE   = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    private static final String BROADCAST_ERROR      = BROADCAST + ".ERROR";
    private static final String BROADCAST_LOADED     = BROADCAST + ".PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED   = BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED      = BROADCAST + ".PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME              = EXTRA + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                = EXTRA + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = EXTRA + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA + ".SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age used when a load intent carries no
     * max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Every ACTION_ and BROADCAST_ string begins with this value, so a receiver can match all of
     * them by prefix.
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    // Builds an intent asking the service to load the given playlist file, whatever its age
    static Intent createLoadIntent(final Context context, final String uri) {
        Intent loadIntent = new Intent(ACTION_LOAD,
                                       null,
                                       context,
                                       Radio158907_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, uri);
        // Zero turns the staleness check off, because loadPlaylist only applies it when
        // maxAgeMillis is greater than 0.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    // Load a playlist file; returns null if it is older than maxAgeMillis (when positive)
    private Playlist loadPlaylist(final String uri, final long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, uri);
                // If the loader was cancelled or failed without throwing, no status is set here
                // and null is returned, so the status stays at LOADING from the caller.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 and a timestamp 90,000,000 ms
                    // old, age exceeds the limit and the result is STALE; a timestamp in the
                    // future gives a negative age and is also stale.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the persisted status rather than the field, so other components can call it even when
     * no instance of this service exists.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when the key was never written; Enum.valueOf throws if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains(STATUS)))
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the file name
     * and id are added only when non-null.
     */
    private void broadcastError(final String uri, final String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (uri != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, uri);
        if (id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    public Radio158907_PlaylistManager() {
        super("Radio158907_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent i) {
        // Intents are handled one at a time. Each branch sets its in-progress status first, so
        // getStatus reports the work while it runs.
        Playlist pl;
        if (i != null) {
            final String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String uri = i.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always supplies
                // 0, which disables the age check.
                final long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if ((uri != null) && (!"".equals(uri))) {
                    pl = loadPlaylist(uri, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // is reported as CANCELLED_LOADING even if a playlist was produced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(uri, null);
                        return;
                    }
                    if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, uri);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers stale, not-found, I/O-error and failed loads; the status name in
                        // the extra tells receivers which one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, uri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the file name is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(uri, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is current, so a successful load (or an
                // earlier expansion) must come first.
                pl = currentPlaylist;
                if (pl != null) {
                    boolean saveAfterExpanding = false;
                    final String id    = pl.id;
                    // Missing resource ids default to 0.
                    final int filesId  = i.getIntExtra(EXTRA_FILES_RES_ID,  0);
                    final int titlesId = i.getIntExtra(EXTRA_TITLES_RES_ID,  0);
                    final int descsId  = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
                    final int typesId  = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String uri = i.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks the save flag. A missing name still lets it
                    // through, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(uri))
                        saveAfterExpanding = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so a cancel arriving on the
                            // main thread can reach it.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                final String[] files  = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descsId);
                                final String[] trackTypes = res.getStringArray(typesId);
                                // A local reference keeps the chained expand and build calls on
                                // this expander even if the field is replaced meanwhile.
                                final Playlist.PlaylistExpander exp = expander;
                                // Copies metadata from the current playlist, so the expanded
                                // playlist keeps the same annotation, image, creator and info.
                                exp.annotation = pl.annotation;
                                exp.image = pl.image;
                                exp.creator = pl.creator;
                                exp.info = pl.info;
                                expandedPlaylist = exp
                                      .expand(files, titles, descriptions, trackTypes)
                                      .build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a non-null result, so a playlist built by
                    // a cancelled expander is discarded.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was expanded, before
                        // currentPlaylist is switched to the new one.
                        AudioService.onPlaylistExpanded(pl);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs synchronously on the same worker thread, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, uri);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String file = i.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the moment; if there is none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here. Cancellation is actioned by onStartCommand();
            }
        }
    }

    /**
     * Checks its inputs, then wraps the playlist in a new loader and writes it to the given file
     * name.
     */
    private void savePlaylist(final Playlist pl, final String uri) {
        if ((pl == null) || (uri == null) || ("".equals(uri))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uri, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, so a cancel intent can mark it cancelled; onDestroy leaves
        // it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null)
            return;
        try {
            loader.save(this, uri);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, uri);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uri, null);
        }
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, before it waits in the worker
     * queue. That is why cancel requests are acted on here rather than in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent i, final int flags, final int startId) {
        if (i != null) {
            final String action = i.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel
                if (expander != null)
                    expander.cancel(); // cancel
                // stopSelf() without a start id ends the service even with intents still queued,
                // and those intents are not handled.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass like any other intent.
        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance; every broadcast this class sends goes through it and
        // stays within the app.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless the status is
        // SAVING, so a save in progress is not interrupted by the service ending.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel(); // cancel
        super.onDestroy();
    }

    /**
     * Keeps the field and the stored value equal. commit() writes synchronously so getStatus()
     * sees the new value immediately.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, then the same value is persisted under the STATUS key for
        // getStatus.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(STATUS, status.name());
                e.commit();
            }
        }
    }
}
