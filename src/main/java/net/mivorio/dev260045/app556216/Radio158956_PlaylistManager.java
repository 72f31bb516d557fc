/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught earlier in onStartCommand on the main thread so it can stop
 * work already in progress. Each step records a PlaylistStatus both in the volatile status field
 * and in private shared preferences, which lets the static is…() helpers answer from any component
 * that has a context, without the service instance. Results go out as local broadcasts carrying
 * the filename, playlist id or status name. The loaded or expanded playlist is kept in a static
 * field, and expand and save both work on it, so without a prior load or setCurrentPlaylist an
 * expand ends with ERROR_EXPANDING and a save with ERROR_SAVING.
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

public class Radio158956_PlaylistManager extends IntentService
{
    /**
     * Base for the action strings and the broadcast names; it is also used as the
     * shared-preferences file name.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app556216.Radio158956.PlaylistManager";

    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREFS_NAME = ACTION_PREFIX;

    /**
     * Key under which setStatus stores the enum constant name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * Set by a cancel request on the main thread and read by the worker thread, hence volatile; it
     * is only ever set to true, so later intents handled by the same instance see it too.
     */
    private volatile boolean cancelled;
    /**
     * Hold the latest expander and loader so onStartCommand and onDestroy, on the main thread, can
     * cancel the work the worker thread is doing.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the status last passed to setStatus; error and not-loaded broadcasts read
     * it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance; expand and save requests take their
     * playlist from here.
     */
    private static Playlist currentPlaylist;

    public Radio158956_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Radio158956_PlaylistManager");
    }

    /**
     * create playlist load intent
     * @param context context
     * @param filename filename
     * @return an Intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent for this service; the max age of 0 makes loadPlaylist accept the file
        // however old it is, unlike the one-day default onHandleIntent applies when the extra is
        // absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio158956_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix()
    {
        // The trailing dot lets callers build or match action strings, e.g. this prefix plus
        // "action.LOAD" equals ACTION_LOAD.
        return ACTION_PREFIX + ".";
    }

    /**
     * load the playlist
     * @param filename filename
     * @param maxAgeMilliSecs maximum age of the file, 0 or less accepts any age
     * @return null if problem or if file old, the playlist otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // Result stays null when the loader reports cancellation or failure without throwing; the
        // status is then left as the caller set it.
        Playlist result = null;

        // Stored in the field before loading so a cancel on the main thread can flag this loader
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (null != playlistLoader)
        {
            try
            {
                // Taken before load, so age is measured from when the request started rather than
                // after the file was read.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled())
                {
                    if (!playlistLoader.hasFailed())
                    {
                        // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                        // before now, age is over the limit and the status becomes STALE; a
                        // timestamp later than now gives a negative age, also rejected unless
                        // maxAge is 0 or less.
                        long age = now - playlistLoader.timestamp;

                        if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs)))
                        {
                            result = playlistLoader.createPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);

                            // AudioService hears about the playlist here, before onHandleIntent
                            // checks for cancellation and broadcasts.
                            AudioService.onPlaylistLoaded(result);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Gets the current status from the shared preferences
     * @param context the service context
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // default status is unknown
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preferences file that setStatus writes, so the persisted status can be read from
        // outside the service.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != preferences)
        {
            // if status contained in preferences, use that
            if (preferences.contains(PREF_STATUS))
            {
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant; setStatus only writes values from name().
                String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

                result = PlaylistStatus.valueOf(statusString);
            }
        }

        return result;
    }

    /**
     * Helper method to broadcast an error with the current status
     *
     * @param playlistFilename the playlist filename
     * @param playlistId       the playlist id
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
        // The status name lets receivers tell which failure occurred, e.g. ERROR_SAVING versus
        // CANCELLED_LOADING; filename and id are added only when known.
        Intent localIntent = new Intent();

            // The action sent by the intent
        localIntent.setAction(BROADCAST_ERROR);

            // default category
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // put the playlist status in the broadcast intent
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != playlistFilename)
        {
            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (null != playlistId)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * @param newCurrentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        // Replaces the playlist that the next expand or save request will use.
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * save a playlist in background
     *
     * @param playlist playlist to save
     * @param playlistFilename playlist filename
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        // A null playlist, or a null or empty filename, skips saving and goes straight to
        // ERROR_SAVING with an error broadcast.
        boolean ok = ((null != playlist) && (null != playlistFilename)) && (!"".equals(playlistFilename));

        if (ok)
        {
            // update status
            setStatus(PlaylistStatus.SAVING);

            try
            {
                // The loader wraps the playlist to save and is kept in the field; onDestroy leaves
                // it alone while status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);

                if (null != playlistLoader)
                {
                    playlistLoader.save(this, playlistFilename);

                    setStatus(PlaylistStatus.SAVED);

                    // broadcast playlist saved
                    Intent localIntent = new Intent();

                    // The action sent by the intent
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);

                    // default category
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // put the playlistFilename in the broadcast intent
                    localIntent.putExtra(EXTRA_FILENAME, playlistFilename);

                    broadcastManager.sendBroadcast(localIntent);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();

                // Falls through to the failure branch below, so I/O errors and bad arguments are
                // reported the same way.
                ok = false;
            }
        }

        if (!ok)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Only the filename is sent; the playlist id is left out.
            broadcastError(playlistFilename, null);
        }

    }

    /**
     * Helper method to update playlist status, storing new status in
     * shared preferences
     *
     * @param newStatus    the new status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // remember current status
        status = newStatus;

        // setStatus is only called from onHandleIntent and the methods it calls, so the blocking
        // commit below runs on the worker thread, not the main thread.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor)
            {
                // playlist status
                editor.putString(PREF_STATUS, newStatus.name());

                editor.commit();
            }
        }
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /*
     * is the service expanding now?
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, not the instance field; a status stored during an earlier
        // run of the service is reported the same way.
        PlaylistStatus playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /*
     * is the service loading or expanding the playlist?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /*
     * is the service saving or expanding the playlist?
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);

        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Local broadcasts are delivered only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // a running save is not interrupted
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            // The loader is cancelled by writing its state directly; loadPlaylist sees this
            // through isCancelled after load returns.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            // Only an expander that is still running or pending is cancelled.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService hands intents here one after another on its worker thread, so load, expand
        // and save requests never overlap within this service.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Status stays LOADING until a final status replaces it; isLoadingOrExpanding
                // reports true in the meantime.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24*60*60*1000 = 86,400,000 ms, one day;
                // createLoadIntent sends 0, meaning any age.
                final long playlistMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                if ("".equals(playlistFilename) || (null == playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(playlistFilename, null);
                }
                else
                {
                    Playlist playlist = this.loadPlaylist(playlistFilename, playlistMaxAgeMilliSecs);

                    // Cancellation is taken from three places: the service-wide flag, the loader,
                    // and the expander field, which holds the last expander this instance created,
                    // if any.
                    boolean interrupted = cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) ||
                            ((this.playlistExpander != null) && this.playlistExpander.isCancelled());

                    // Checked before the result, so a load cancelled after the playlist was built
                    // still reports CANCELLED_LOADING.
                    if (interrupted)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null)
                    {
                        // broadcast playlist loaded
                        Intent localIntent = new Intent();

                            // The action sent by the intent
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                            // default category
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // remember the loaded playlist
                        setCurrentPlaylist(playlist);

                            // put the playlistFilename and playlist id in the broadcast intent
                        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        // The playlist object is not put in the intent; it is reachable through
                        // getCurrentPlaylist.
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                    else
                    {
                        // broadcast playlist not loaded
                        Intent localIntent = new Intent();

                            // The action sent by the intent
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                            // default category
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // put the playlist status in the broadcast intent
                        localIntent.putExtra(EXTRA_STATUS, status.name());

                            // put the filename in the broadcast intent
                        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);

                        // The status here is what loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without an
                        // exception.
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Without a current playlist, the request ends with ERROR_EXPANDING and an error
                // broadcast carrying neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;

                    // Each resource id defaults to 0 when absent, and Resources.getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve, so callers
                    // must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving follows only when the caller asked for it; an empty filename turns it
                    // off.
                    boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist;

                    // A cancel received before this point ends the request here, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);

                        playlist = null;
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();

                        if (null != resources)
                        {
                            // Stored in the field before expanding so a cancel on the main thread
                            // can stop it; it takes the source id and title, and the lines below
                            // copy the rest of the source metadata.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (null != playlistExpander)
                            {
                                String[] files = resources.getStringArray(filesResId);

                                String[] titles = resources.getStringArray(titlesResId);

                                String[] descriptions = resources.getStringArray(descriptionsResId);

                                String[] types = resources.getStringArray(typesResId);

                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.link = sourcePlaylist.link;
                                playlistExpander.image = sourcePlaylist.image;
                                playlistExpander.category = sourcePlaylist.category;

                                playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }

                    // Only the expander's own flag is checked here; the service-wide flag was
                    // checked before expanding began.
                    boolean interrupted = ((this.playlistExpander != null) && this.playlistExpander.isCancelled());

                    if (interrupted)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is stored before AudioService is notified and before the
                        // broadcast below is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the audio service with the playlist that was expanded
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null)
                        {
                            // broadcast playlist expanded
                            Intent localIntent = new Intent();

                                // The action sent by the intent
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                                // default category
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // remember the expanded playlist
                            setCurrentPlaylist(playlist);

                                // put the playlist id in the broadcast intent
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // The expanded playlist now replaces the source as the current
                            // playlist, so a later save or expand works on it.
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // The save runs right away on the same thread, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, playlistFilename);
                        }

                    }
                    else
                    {
                        // Reached when no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Save works on the shared current playlist; if none has been set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent; a
     * cancel handled only in the queue would be seen after the work it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // handle the cancel intent
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Set first so an expand that has not reached its cancelled check yet stops there.
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
