/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist
 * from four string-array resources with a Playlist.PlaylistExpander, and SAVE writes the current
 * playlist back through a loader. Each step records a PlaylistStatus with setStatus, which stores
 * it in the status field and in SharedPreferences, so the static getStatus and is… helpers can
 * read it from any ContextWrapper. Outcomes go out as local broadcasts (loaded, not loaded,
 * expanded, saved or error). A successful playlist is kept in a static field before its broadcast
 * is sent. CANCEL is handled in onStartCommand on the main thread by flagging the live loader and
 * expander, and the worker checks those flags after each long step.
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
 * Handles the LOAD, EXPAND and SAVE actions one at a time on the IntentService worker thread.
 * CANCEL is acted on as soon as it arrives. Status is kept in a field and in SharedPreferences so
 * other components can read it through getStatus.
 */
public class Radio158838_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save; it is reassigned by each one. It is volatile because
     * onStartCommand and onDestroy change its state from the main thread while the worker thread
     * is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander created by the most recent EXPAND; the main thread reads it to cancel the
     * expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. Once it is true, a LOAD in this instance reports
     * CANCELLED_LOADING after loading, and an EXPAND reports CANCELLED_EXPANDING before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only when a LOAD intent has no MAX_AGE_MILLISECS
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day in milliseconds

    /**
     * Static, so the playlist outlives this service instance and is shared by LOAD, EXPAND, SAVE
     * and any caller of getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Radio158838_PlaylistManager() {
        super("Radio158838_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app556216.Radio158838.PlaylistManager." ;
    }
    
    /**
     * Puts 0 in the max-age extra, which loadPlaylist treats as "accept any age", so intents built
     * here never get the one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistPath) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.action.LOAD", null, context, Radio158838_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", playlistPath);
        loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
    
    /**
     * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise it
     * returns null. The status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader is
     * cancelled or fails without throwing, the status stays LOADING as the caller set it. Example:
     * with maxAge 86,400,000 and a timestamp 25 hours old, age = 90,000,000, which is greater than
     * the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String playlistPath, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if ( playlistFile != null ) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // The clock is read before load runs, so the age is measured from when loading
                // started.
                long currentTimeMillisecs = java.lang.System.currentTimeMillis();
                playlistFile.load(this, playlistPath);
                if ( !playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMillisecs = currentTimeMillisecs - playlistFile.timestamp;
                    // A max age of 0 or less turns the age check off. A negative age, meaning a
                    // timestamp in the future, counts as stale.
                    if ( maxAgeMillisecs <= 0 || ( ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) ) {
                        playlist = playlistFile.createPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told before the caller sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } 
            } catch (FileNotFoundException notfound) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException loaderror) {
                loaderror.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            // UNKNOWN serves as "no exception caught", so a status set in the try block is
            // overwritten only by an error.
            if ( errorStatus != PlaylistStatus.UNKNOWN )
                setStatus(errorStatus);
        }
        
        return playlist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Reads the persisted status rather than the field, so it works without a service instance and
     * still reflects the last status after the service has stopped. It returns UNKNOWN when
     * nothing has been stored yet. valueOf would throw on text that is not a constant name;
     * setStatus only ever writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager", Context.MODE_PRIVATE);
        if ( settings != null && settings.contains("STATUS") )
            readStatus = PlaylistStatus.valueOf(settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        
        return readStatus;
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so that broadcasts sent afterwards on this thread carry the
        // new status.
        this.status = status;

        SharedPreferences settings = getSharedPreferences("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager", Context.MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier intent. The super call still queues the CANCEL, and
        // onHandleIntent ignores it.
        if ( intent != null ) {
            String action = intent.getAction();
            if ( "net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.action.CANCEL".equals(action) ) {
                cancelled = true;

                if ( playlistFile != null )
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if ( expander != null )
                    expander.cancel();

                // Stopping leads to onDestroy, which cancels a loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // cancel load or expand if currently in progress
        if ( status != PlaylistStatus.SAVING ) {
            if ( playlistFile != null && ( playlistFile.isPending() || playlistFile.isRunning() ) )
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.action.LOAD".equals(action)) {
                // Set before validating the extras, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String playlistFile = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS );
                
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if ( playlistFile == null || "".equals(playlistFile) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
                    
                    // Cancellation wins even when a playlist was returned. The check also covers
                    // an expander left over from an earlier EXPAND that was cancelled.
                    if ( cancelled || ( this.playlistFile != null && this.playlistFile.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                        return ;
                    }

                    // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING, and
                    // receivers get it in the STATUS extra.
                    if ( playlist == null ) {
                        final Intent notLoadedIntent = new Intent() ;
                        notLoadedIntent.setAction("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", playlistFile);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return ;
                    }

                    if ( playlist != null ) {
                        final Intent loadedIntent = new Intent() ;
                        loadedIntent.setAction("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers calling getCurrentPlaylist see
                        // this playlist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", playlistFile);
                        loadedIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if ( "net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.action.EXPAND".equals(action) ) {
                // Expansion works on the playlist stored by a previous LOAD or EXPAND; without one
                // it fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = getCurrentPlaylist();
                if ( playlist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return ;
                }
                          
                Playlist expandedPlaylist = null;
                final String playlistId = playlist.id;
                // Each array id defaults to 0, which is not a valid resource id, so callers must
                // supply all four ids or getStringArray will throw.
                final int fileArrayId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titleArrayId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionArrayId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypeArrayId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String playlistFile = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
                // An empty filename turns off save-after. A null filename does not, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = "".equals(playlistFile) ? false : intent.getBooleanExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                // This check happens before any resources are read, so a cancel received earlier
                // skips the whole expansion.
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if ( playlist != null ) {
                    Resources res = getResources();
                    if ( res != null ) {
                        // The expander takes id and title in its constructor and the other
                        // metadata from the current playlist. The arrays are passed in the order
                        // files, titles, descriptions, track types.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if ( expander != null ) {
                            String[] fileArray = res.getStringArray(fileArrayId);
                            String[] titleArray = res.getStringArray(titleArrayId);
                            String[] descriptionArray = res.getStringArray(descriptionArrayId);
                            String[] trackTypeArray = res.getStringArray(trackTypeArrayId);

                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expander.creator = playlist.creator;
                            expander.link = playlist.link;

                            expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                        }
                    }
                }

                // This second check catches a cancel that arrived during expand, even if a
                // playlist was built.
                if ( expander != null && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return ;
                }
                
                if ( expandedPlaylist != null ) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if ( expandedPlaylist != null ) {
                        final Intent expandedIntent = new Intent() ;
                        expandedIntent.setAction("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, as in LOAD, so receivers see the expanded
                        // playlist.
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving runs within the same intent, after the EXPANDED broadcast, moving the
                    // status to SAVING and then to SAVED or ERROR_SAVING.
                    if ( saveAfter )
                        savePlaylist( expandedPlaylist, playlistFile );
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ( "net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.action.SAVE".equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = getCurrentPlaylist();
                final String playlistFile = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
                // savePlaylist checks for a null playlist or a missing filename itself.
                savePlaylist( playlist, playlistFile );
            } else if ( "net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.action.CANCEL".equals(action) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new loader and writes it to the file. The result is SAVED plus a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an error broadcast if the input is invalid or
     * an IOException is thrown.
     */
    private void savePlaylist( Playlist playlist, String playlistFile ) {
        if ( playlist == null || playlistFile == null || "".equals(playlistFile) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, replacing any loader from LOAD; onDestroy checks this field
            // together with the status.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            
            if ( this.playlistFile != null ) {
                try {
                    this.playlistFile.save(this, playlistFile);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    // broadcast a message announcing that the playlist was saved
                    final Intent savedIntent = new Intent() ;
                    savedIntent.setAction("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", playlistFile);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch ( IOException saverror ) {
                    saverror.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFile, null);
                }
            }
        }
    }
    
    /**
     * The STATUS extra comes from the field, so callers call setStatus before this. FILENAME and
     * PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent errorIntent = new Intent() ;
        errorIntent.setAction("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
        if ( playlistFile != null )
            errorIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", playlistFile);
        if ( playlistId != null )
            errorIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
