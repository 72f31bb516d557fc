/*
 * Runs playlist jobs for the app as an IntentService, so that LOAD, EXPAND and SAVE intents are
 * handled one at a time on a worker thread. Each job records its progress through setStatus, which
 * writes the status to shared preferences for the static getStatus helpers, and reports the
 * outcome as a local broadcast. The loaded or expanded playlist is kept in a static field that
 * later EXPAND and SAVE jobs read. CANCEL is handled on the main thread in onStartCommand, which
 * flags the loader and expander that the worker thread may be using.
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
 * Handles one intent at a time on a worker thread. CANCEL is acted on in onStartCommand on the
 * main thread while that work may still run, so the fields shared between them are volatile. The
 * status is written to shared preferences so other components can read it with getStatus.
 */
public class Radio158921_PlaylistManager extends IntentService {
    // whether this service has been cancelled
    private volatile boolean cancelled;

    // playlist storage object defined outside onHandleIntent to allow cancellation
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Both worker fields are replaced on each job and read from the main thread by onStartCommand
     * and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The in-memory copy of the status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, so it must be set before those broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared by every job and caller in the
     * process. It is null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    public Radio158921_PlaylistManager() {
        super("Radio158921_PlaylistManager");
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value. Callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preferences write, so a broadcast sent next by this
        // thread carries the new status even if the preferences are unavailable.
        status = newStatus;
        // This preferences name and the "STATUS" key must match getStatus.
        SharedPreferences sharedpreferences = getSharedPreferences("net.mivorio.dev260045.app556216.Radio158921.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Used to read the status of the PlaylistManager.
     * The value is persisted in shared preferences.
     *
     * @param context Context used to get to the shared preferences
     * @return status of PlaylistManager or UNKNOWN if no value is set
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedpreferences = context.getSharedPreferences("net.mivorio.dev260045.app556216.Radio158921.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            // Without this check a status that was never written returns UNKNOWN; a stored name is
            // turned back into the enum constant with valueOf.
            if (sharedpreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Return the playlist loaded by the PlaylistManager (if any)
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every action and broadcast name is built by appending a suffix to this prefix, for example
     * "action.LOAD" or "broadcast.ERROR", so senders and receivers must use the same prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app556216.Radio158921.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through the local broadcast manager, so only receivers registered in this
        // app's process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastError(String fileName, String playlistName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is the status at the time of sending, which tells receivers which
        // failure happened, for example NOT_FOUND or CANCELLED_LOADING.
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistName != null) {
            intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlistName);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio158921_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist built
        // with this intent is used however old its data is.
        loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so stopping the service does not
        // mark a running save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @return Playlist Return a Playlist or null if it could not be loaded
     */
    private Playlist loadPlaylist(String fileNameOrUrl, long ageOverride) {
        // make the PlaylistLoader available to methods outside onHandleIntent
        playlistStorage = new Playlist.PlaylistLoader();
        // The result stays null on every path except a fresh, successful load, and onHandleIntent
        // treats null as not loaded.
        Playlist playlist = null;
        if (playlistStorage != null) {
            PlaylistStatus newStatus = null;
            try {
                // The time is taken before the load, so the age is measured against the moment the
                // load started.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, fileNameOrUrl);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = now - playlistStorage.timestamp;
                    // The data is stale only when a positive maximum age is given and the
                    // timestamp is either in the future or older than that limit. For example,
                    // with the one-day default, data two days old gives age 172800000, which is
                    // more than 86400000, so the status becomes STALE and no playlist is built.
                    if (ageOverride > 0 && (age < 0 || age > ageOverride)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // try to initialise a playlist object from the loaded data
                        playlist = playlistStorage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the catch blocks set newStatus, so a load that was cancelled or failed inside
            // the loader without throwing keeps the LOADING status here.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filePath) {
        // A null playlist, a null path or an empty path all fall through to ERROR_SAVING and an
        // error broadcast without touching the storage.
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // Putting the saver into playlistStorage lets a CANCEL or onDestroy reach it, although
            // onDestroy skips it while the status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filePath);
                broadcastManager.sendBroadcast(intent);

                // This return skips the failure handling below, so after a successful save only
                // SAVED and PLAYLIST_SAVED are reported.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileNameOrUrl = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
                // If the intent has no age extra, the maximum age is one day in milliseconds.
                // createLoadIntent always sets the extra to 0.
                long ageOverride = intent.getLongExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileNameOrUrl == null || "".equals(fileNameOrUrl)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileNameOrUrl, null);
                } else {
                    Playlist playlist = loadPlaylist(fileNameOrUrl, ageOverride);
                    // The cancellation check comes before the null check, so a cancelled load is
                    // reported as CANCELLED_LOADING through broadcastError and not as
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileNameOrUrl, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep the loaded playlist
                            currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", fileNameOrUrl);
                            broadcast.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart by this
                            // extra, because each of those results gives a null playlist.
                            broadcast.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", fileNameOrUrl);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The id is saved here so the error broadcasts below can name the playlist
                    // that was asked to be expanded.
                    String originalPlaylistName = playlist.id;
                    Playlist expanded = null;
                    // Each of the four values is a string-array resource id, and 0 is used when
                    // the extra is missing.
                    int filesResourceId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String optionalFileName = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, so when the SAVE_AFTER_EXPANDING flag is
                    // set savePlaylist is reached and reports ERROR_SAVING.
                    boolean save = !"".equals(optionalFileName)
                            && intent.getBooleanExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point stops the job before the expander is
                    // created, and the method returns without sending an EXPANDED broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                // read the track data from the string-array resources
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                playlistExpander.title = playlist.title;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                // The expander takes the playlist's id, name, title, artist,
                                // description and image URL, then adds the tracks from the four
                                // arrays, and build returns the new playlist.
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while expand is running is seen here through the
                    // expander, so the job reports CANCELLED_EXPANDING and does not replace
                    // currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistName);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // keep the expanded playlist
                        currentPlaylist = expanded;
                        broadcast.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs only after PLAYLIST_EXPANDED has been sent, so receivers
                        // get the expanded broadcast before any PLAYLIST_SAVED or error from the
                        // save.
                        if (save) {
                            savePlaylist(expanded, optionalFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistName);
                    }
                } else {
                    // EXPAND needs an earlier successful LOAD or a call to setCurrentPlaylist.
                    // Without one it fails with no playlist id in the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The filename extra may be null or empty, and savePlaylist turns either case into
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent is delivered, not after the
            // queued jobs. That is how a job already running on the worker thread sees the flags
            // it sets.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels again any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included, and onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
