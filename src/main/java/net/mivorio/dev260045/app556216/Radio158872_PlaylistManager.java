/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread, then reports each outcome through local broadcasts. A LOAD reads a file and can reject
 * it as too old, an EXPAND builds a larger playlist from string-array resources and can chain into
 * a save, and a SAVE writes the current playlist. The shared static current playlist links these
 * steps: a successful load or expand replaces it, and expand and save read it. Each phase is also
 * written to private shared preferences, so the static status getters can see progress from
 * outside the service.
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

public class Radio158872_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app556216.Radio158872.PlaylistManager.";
    }
    /**
     * Static, so every instance of the service and any other caller in the process reads and
     * writes the same playlist. It may be null until a load or expand succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "net.mivorio.dev260045.app556216.Radio158872.PlaylistManager";

    // extras use a different prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app556216.PlaylistManager.extra.";

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because onHandleIntent creates these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio158872_PlaylistManager() {
        super("Radio158872_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio158872_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
        // accept a saved playlist of any age.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // towards the playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 3,600,000 (one hour), a file stamped 30 minutes
                    // ago has an age of 1,800,000 and is accepted. One stamped 2 hours ago is
                    // STALE, and so is one stamped in the future, because its age is negative. A
                    // STALE load returns null.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, from the same preferences file that
     * PREFS_NAME names. When nothing is stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app556216.Radio158872.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            String pref = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            res = PlaylistStatus.valueOf(pref);
        }
        return res;
    }

    /**
     * Sends the current status name with the broadcast, so receivers can tell which failure
     * happened. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String pathname, String playlistId) {
        Intent broadcost = new Intent();
        broadcost.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcost.addCategory(Intent.CATEGORY_DEFAULT);
        broadcost.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (null != pathname) {
            broadcost.putExtra(EXTRA_PREFIX + "FILENAME", pathname);
        }
        if (null != playlistId) {
            broadcost.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcost);
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, a null filename or an empty filename skips the save, and the error
        // branch below then reports it.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                Intent broadcost = new Intent();
                broadcost.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcost.addCategory(Intent.CATEGORY_DEFAULT);
                broadcost.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcaster.sendBroadcast(broadcost);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on invalid input and when save throws IOException. Either way the result is
        // ERROR_SAVING plus an error broadcast that carries the filename.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The value is kept in the volatile field for this instance and committed to preferences for
     * the static getters. commit writes synchronously, so a getStatus call that comes right after
     * this one sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone so the file write can finish. An
        // expander is still cancelled below.
        if (status == PlaylistStatus.SAVING) {
            // don't interrupt save in progress.
        } else {
            if (null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String action;
        if (null != intent) {
            action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // The default of 24*60*60*1000 = 86,400,000 ms (one day) applies only when the
                // intent has no max-age extra at all.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24*60*60*1000);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation wins over the result, so a playlist that finished loading
                    // after a CANCEL is still reported as CANCELLED_LOADING and is not made
                    // current.
                    if (cancelled || (null != playlistLoader && playlistLoader.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent broadcost = new Intent();
                                broadcost.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcost.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcost.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                                broadcost.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcost);
                            }
                        } else {
                            // Covers a missing file, an I/O error, a stale file, and a loader that
                            // failed or was cancelled without the flags above being set. The
                            // STATUS extra tells these cases apart.
                            Intent broadcost = new Intent();
                            broadcost.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcost.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcost.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            broadcost.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcaster.sendBroadcast(broadcost);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                if (null != basePlaylist) {
                    String basePlaylistId = basePlaylist.id;
                    boolean saveResult;
                    // The four resource ids default to 0 when the extra is absent. They are
                    // resolved through getStringArray further down.
                    int fileNamesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A save after expanding needs both a filename other than "" and an explicit
                    // true flag.
                    saveResult = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        playlist = null;
                        return;
                    } else if (null != basePlaylist) {
                        Resources res = getResources();
                        if (null != res) {
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (null != playlistExpander) {
                                String[] fileNames = res.getStringArray(fileNamesResId);
                                String[] trackTitles = res.getStringArray(trackTitlesResId);
                                String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes its location, format and extra data from the
                                // base playlist, so the built playlist keeps them.
                                playlistExpander.baseUrl = basePlaylist.baseUrl;
                                playlistExpander.format = basePlaylist.format;
                                playlistExpander.folderPath = basePlaylist.folderPath;
                                playlistExpander.extra = basePlaylist.extra;
                                Playlist.PlaylistExpander pe = playlistExpander.expand(fileNames, trackTitles, trackDescriptions, trackTypes);
                                playlist = pe.build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    if (null != playlistExpander  && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (null != playlist) {
                            Intent broadcost = new Intent();
                            broadcost.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcost.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcost.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcost);
                        }

                        // Runs only after the expanded playlist has become current and its
                        // broadcast has gone out. The save reports its own success or failure.
                        if (saveResult) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // The status is set before savePlaylist, which sets it again. Either way,
                // isSavingOrExpanding is true from the moment this intent starts to run.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (null != intent) {
            action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent runs queued
            // intents one at a time and would reach it only after the running load or expand had
            // finished. The intent is still passed on to super, and onHandleIntent ignores it
            // there.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
