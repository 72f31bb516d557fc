/*
 * Runs playlist loading, template expansion and saving on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome through in-process local broadcasts. Progress
 * is written both to a volatile field and to a private shared-preferences file, so the static
 * status queries can read it from any context without a service instance. The loaded or expanded
 * playlist is kept in a static field that the static getter and setter share with other
 * components. Cancel intents are intercepted in onStartCommand on the main thread, which flags
 * whichever loader or expander the fields hold, so the worker sees the cancellation once its
 * current step returns.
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
 * Handles load, expand, save and cancel intents one at a time on a worker thread. The status is
 * stored in shared preferences so other components can read it through getStatus.
 */
public class Radio158779_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix; getActionPrefix exposes it so
     * receivers can build matching filters.
     */
    private static final String BASE_ACTION_NAME = "net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.";
    /**
     * Name of the private shared-preferences file that holds the last status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app556216.Radio158779.PlaylistManager";
    private static final String ACTION_LOAD = BASE_ACTION_NAME + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION_NAME + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION_NAME + "action.SAVE";
    private static final String ACTION_CANCEL = BASE_ACTION_NAME + "action.CANCEL";
    /**
     * These broadcasts go only through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_ERROR_BROADCAST = BASE_ACTION_NAME + "broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST = BASE_ACTION_NAME + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = BASE_ACTION_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = BASE_ACTION_NAME + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = BASE_ACTION_NAME + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When the extra is missing, onHandleIntent uses one day, while createLoadIntent always stores
     * 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives any one service instance; LOAD and EXPAND replace it only
     * on success, and the static getter and setter share it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * static getStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent on the main thread while the worker may be mid-job; nothing in this
     * class clears it, so later LOAD and EXPAND intents handled by the same instance end as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * These hold the most recent job objects so onStartCommand and onDestroy can cancel them from
     * the main thread; savePlaylist also reuses playlistLoader for its save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio158779_PlaylistManager()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("Radio158779_PlaylistManager");
    }

    /**
     * Builds a LOAD intent aimed at this service; the caller still has to start it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio158779_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0, loadPlaylist skips the age check, so any successfully read playlist counts as
        // FRESH whatever its timestamp.
        long maxAgeMillis = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    public static String getActionPrefix() {
        return BASE_ACTION_NAME;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The current status name is attached so receivers can tell which failure occurred, such as
     * CANCELLED_LOADING versus ERROR_SAVING; null ids are left out rather than stored as extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, for example before any instance has
     * handled an intent.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the committed status, so they report the last step any instance recorded,
     * even after the process that recorded it is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it has to exist before onHandleIntent runs,
        // which onCreate ensures.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any unfinished loader work unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // Unlike the loader, the expander is stopped whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the loader read it without cancelling or failing and it is not
     * older than maxAgeMillis; otherwise returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or left as it was when the loader reports cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving on the main thread during the
        // load reaches this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before the load, so age is measured from when loading started. Example:
                // maxAgeMillis 86400000 and a stored timestamp 90000000 ms before now gives age
                // 90000000, over the limit, so status becomes STALE and null is returned; a future
                // timestamp gives a negative age and is also stale.
                long now = System.currentTimeMillis();
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first; in the other order a missing file would report ERROR_LOADING instead of
                // NOT_FOUND.
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed() )
                {
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        // the playlist is out of date so we need refresh
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e)
            {
                // it wasn't there
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected up front with ERROR_SAVING and an
     * error broadcast; otherwise the playlist is wrapped in a loader that writes it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in playlistLoader so onDestroy, seeing SAVING, leaves it alone, while a cancel
        // intent still sets its state to CANCELLED.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
        {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // Status is committed before the broadcast so receivers calling getStatus already see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding is true for the
                // whole load; a bad filename then overwrites it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename != null && !"".equals(filename))
            	{
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and overrides its result even
                    // if a playlist was read; playlistExpander keeps the last EXPAND's expander,
                    // so one cancelled earlier also makes this load report CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        // cancel trumps all
                        Radio158779_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // report whether the playlist could be loaded
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only here on success, so a failed load
                                // keeps the previous playlist available to EXPAND and SAVE.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers get the reason from the status name, e.g. STALE, NOT_FOUND
                            // or ERROR_LOADING as set by loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call from another thread cannot swap
                // the template during expansion.
                Playlist template = currentPlaylist;
                if (template != null) {
                    String templateId = template.id;
                    // These four string-array resource ids are read as parallel arrays and passed
                    // together to expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes the equals test false, so it does not by itself turn
                    // saving off; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read; this branch returns at once, skipping
                    // the later check that covers only the expander.
                    if (cancelled)
                    {
                        // cancel trumps all
                        Radio158779_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the template's id, name and metadata and is
                            // stored in the field so a cancel can reach it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(template.id, template.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = template.author;
                                playlistExpander.description = template.description;
                                playlistExpander.imageUrl = template.imageUrl;
                                playlistExpander.category = template.category;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion overrides the result even when build produced a
                    // playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // cancel trumps all
                        Radio158779_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the template, not the expanded playlist, and is
                        // called before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(template);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            // The success broadcast carries the expanded playlist's id, while
                            // error broadcasts carry templateId captured before expansion.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs inside the same worker call, so status moves from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING before the next
                            // intent is handled.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    // Without a template there are no ids to report, so the error broadcast
                    // carries none.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
                // savePlaylist sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy instead of waiting behind the current job.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued,
                // and onDestroy then runs its own cancellation of the loader and expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, id);
    }

}
