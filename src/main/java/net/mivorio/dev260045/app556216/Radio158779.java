/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the list and controls in step with local broadcasts. onCreate either builds the playlist
 * straight from resource arrays or asks Radio158779_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then adopts the manager's copy through the static getCurrentPlaylist
 * holder. onStart binds the player and cache services and registers three receivers, and onStop
 * unbinds and unregisters them, so the fields audioService, audioCacheService and playlist are
 * only usable between those calls. Row clicks and context-menu actions send intents to the
 * services; ringtone requests pass through a settings-permission and storage-permission flow that
 * parks its target in pendingType and pendingTrackIndex. A CacheSyncTask run after the cache
 * service connects reconciles cache entries with the playlist and files on disk.
 */
package net.mivorio.dev260045.app556216;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause and stop buttons (wired in onCreate)
 * and the item-click and context-menu listener for the PlaylistAdapter built in
 * refreshPlaylistView, so all user actions arrive at methods of this class.
 */
public class Radio158779 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered with the local broadcast manager in onStart for the five audio broadcast actions
     * and unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isThisPlaylist;

            String action = intent.getAction();

            // Broadcasts about some other playlist are ignored, so the controls here never show
            // another playlist's state; this also returns early when the service is not yet
            // connected or no playlist exists.
            isThisPlaylist = isPlaylistPlaying();

            if (!isThisPlaylist) {
                // The audio service isn't playing this playlist
                return;
            }

            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // null or unknown name, which would end this receiver with an exception.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared: show its title, show the pause button, stop
                    // any blink and reset the seek bar and time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayControls(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateNowPlaying reads the position from the service and schedules
                        // progressRunnable, which keeps the time text moving once per second while
                        // playing.
                        updateNowPlaying();

                        updatePlayControls(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink timer, whose runnable
                    // flips the time label's visibility on each tick.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop, except when it already shows the no-track
                        // hint, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every row is redrawn so the adapter can show the new playback state against the
                // current item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0; both branches set the time text,
                    // and only this one also moves the seek bar.
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setCurrentTimeText(text);
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(pos);
                    setCurrentTimeText(text);
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text is replaced by the no-track hint rather
                // than left blank.
                if (text == null || text.length() == 0) {
                    // Provide some hint
                    text = getString(R.string.no_track);
                } else {
                    // While the service is stopped, incoming text is dropped in favour of an empty
                    // title unless the title already shows the hint; for example statusText "Song
                    // A" and incoming "Song B" give "".
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title; a broadcast without a
                // message leaves the title unchanged.
                String msg = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions sent after setAsRingtone starts
     * SetRingtoneService; neither action changes the activity's state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reconciles cache-service entries for each playlist track on a background thread and returns
     * a Boolean telling whether any entry changed; onPostExecute then redraws the list.
     * cacheConnection creates it, sets activity and executes it once the cache service connects,
     * and onStop cancels it. It reads the activity's fields directly from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute(); doInBackground dereferences it without a check.
         */
        Radio158779 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;

            // Without a playlist or a connected cache service nothing is compared and the task
            // reports no change.
            if (playlist != null && cacheService != null) {

                // Loop thru playlist and set items' status according to the cache

                boolean isWiFi = NetworkUtils.isAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                // With a service connected the loop also marks the current track's playing,
                // streaming or paused state; the other branch only reconciles cached flags.
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against the
                    // empty item instead of the service's current item.
                    AudioItem selectedItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String trackUri = item.uri;
                        boolean currentTrack = item.isSameAs(selectedItem);

                        if (cacheService.containsKey(trackUri)) {

                            // The uri is in the cache

                            CacheItem cacheItem = cacheService.getItem(trackUri);

                            if (cacheItem.cached) {

                                // Item is downloaded

                                if (!(isWiFi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    cacheService.setCached(trackUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (isWiFi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setCached(trackUri, true);
                                } else {
                                    cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries are downloaded only when auto-download is allowed,
                            // and only for downloadable items that are not live streams.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Download to cache
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isThisPlaylist || !currentTrack)) {
                                cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track of this playlist is marked STREAMING or PLAYING while
                        // the service plays and PAUSED while it is paused; a stopped service
                        // leaves its entry as is.
                        if (isThisPlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    // We are streaming
                                    cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String trackUri = item.uri;

                        if (cacheService.containsKey(trackUri)) {

                            // The uri is in the cache

                            CacheItem cacheItem = cacheService.getItem(trackUri);

                            if (cacheItem.cached) {

                                // Item is downloaded

                                if (isWiFi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // File still present and network flag set: the entry is right
                                    // as it is, so the loop moves on without counting a change.
                                    continue;
                                }
                                cacheService.setCached(trackUri, false);
                            } else {
                                // Entries that are neither cached nor DOWNLOADED are left alone in
                                // this branch.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isWiFi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setCached(trackUri, true);
                                } else {
                                    cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The result is boxed as an Object because the task uses the raw AsyncTask type.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, and an unchanged cache does not cost a full redraw.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the Radio158779_PlaylistManager service started by loadPlaylist,
     * expandPlaylist and savePlaylist; registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean startPlay = false;

                // startPlay is computed against the old playlist field before it is replaced, so
                // the service only receives the new playlist here if it held none or a matching
                // one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    startPlay = true;
                }

                // A loaded playlist starts with repeat OFF, while shuffle carries over from
                // getShuffleMode, which reads the old playlist, then the service, then falls back
                // to SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through this static holder; a null copy skips
                // adoption entirely.
                Playlist playlistCopy = Radio158779_PlaylistManager.getCurrentPlaylist();

                if (playlistCopy != null) {
                    // Apply the play mode settings.

                    playlist = playlistCopy;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and player state into the new playlist
                    // and hands it to the service, so the highlighted row matches what is playing.
                    restorePlaybackState(playlist);

                    refreshPlaylistView();

                    // The adopted playlist is written back through the manager's SAVE action,
                    // which republishes it via setCurrentPlaylist first.
                    savePlaylist();

                    if (startPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A service already paused on this playlist when the load arrives gets the
                    // same blinking time that a Paused broadcast would start.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not found.
                // Expand playlist
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as the loaded case, but without savePlaylist or updateNowPlaying;
                // expandPlaylist asks the manager to save through the SAVE_AFTER_EXPANDING extra
                // instead.
                boolean startPlay = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    startPlay = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistCopy = Radio158779_PlaylistManager.getCurrentPlaylist();

                if (playlistCopy != null) {
                    // Apply the play mode settings.

                    playlist = playlistCopy;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaybackState(playlist);

                    refreshPlaylistView();

                    if (startPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation started by expandPlaylist stops whether or not a playlist
                // copy was available.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws; only an
                    // expansion error stops the refresh animation, since expansion is what starts
                    // it.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dialog ids passed to showDialog and removeDialog and handled in onCreateDialog and
     * onPrepareDialog: the track-info dialog and the progress dialog shown while metadata is
     * fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_METADATA = 3;

    /**
     * Context-menu group ids; each menu item's id carries the row position, so the group id alone
     * picks the action in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_IMMEDIATELY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_CACHE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_CACHE_STATE = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

    private static boolean enabled = true;

    /**
     * Shared by all instances of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallbacks pass it
     * to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * Mirrors the last text passed to setTrackTitle; saved and restored across recreation and
     * compared against the no-track hint by the receiver.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared in onDestroy; every use checks it for null
     * because broadcasts and clicks can arrive before the connection.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * serviceBound is true once the player connection is up; together with serviceBinding it
     * prevents a second bindService call and lets onStop unbind a binding that has not connected
     * yet.
     */
    private boolean serviceBound = false;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The running cache sync, kept so onStop can cancel it; a new one starts on each cache-service
     * connection.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated body of the track-info dialog, used by onPrepareDialog to fill its fields and
     * by onSaveInstanceState to read its scroll position.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog, filled by showTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 means no request in progress; otherwise the ringtone kind (1, 2 or 3) waiting for a
     * permission dialog or the write-settings screen. The same value is used as the permission
     * request code.
     */
    private int pendingType = -1;

    /**
     * Row index of the track to set as a sound while a permission request is pending, -1 when
     * none.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private TextView timeCurrentView;

    /**
     * Replaced by applyToolbarColors before any view is tinted.
     */
    private int themeColor = -536870913;

    private int themeTextColor = -536870913;

    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean timeVisible = false;

    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds only
     * while it is true.
     */
    private boolean cacheBound;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * The item whose metadata is being fetched for the track-info dialog; it is saved as
     * "GettingTrackInfo" so a fetch in progress survives recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata fetch; cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared once results arrive.
     */
    MetadataTask metadataTask;

    /**
     * isNewHtml compares a live stream's uri against this; a matching uri skips the network fetch
     * and shows empty stream status. It is volatile so a value written on one thread is seen on
     * others.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a playlist the manager must load or expand; it selects
     * the manager path in onCreate and onRestart and gates saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next service connection or playlist refresh plays track 0; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, present only while needRefreshAction holds; startRefreshAnimation
     * records a pending request in startProgressWhenReady when this is still null so
     * onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open; its buttons and cancel listener reset it, and
     * onCreate uses it to pick the load age.
     */
    boolean showingTrackInfo;

    private int rotation = -1;

    /**
     * The playlist shown in the list; replaced by the service's instance when they match on
     * connection, and by the manager's copy when a load or expansion finishes.
     */
    private Playlist playlist;

    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra, -1 when none; whichever of
     * onServiceConnected or refreshPlaylistView runs first with both playlist and service consumes
     * it.
     */
    private int autoPlayTrack = -1;

    private CacheBinding infoTask;

    /**
     * Receives the AudioService binding requested in onStart or playTrack; the binder must be a
     * ServiceBinder whose reference yields the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            boolean isThisPlaylist;

            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null) {
                isThisPlaylist = isPlaylistPlaying();
                if (isThisPlaylist) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // A non-empty matching playlist in the service wins: the activity adopts the service's
            // instance so both share one index and state. An empty service instead gets this
            // playlist; a non-empty service playlist that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // recyclerView is set in onCreate, before any service connection can
                        // arrive.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A requested track is played once the service is available; an explicit track
                // takes priority over the pending play of track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding from onStart; the shared cache file is selected
     * before this activity's own cache file is merged into it, and only then is the sync task
     * started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158779_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio158779.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost cache connection only clears the flags; audioCacheService is dropped in
            // onStop.
            cacheBound = false;
            infoTask = null;
        }
    };
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows the progress view in the refresh item, or, before the menu exists, records the request
     * so onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also drops any recorded request, so a menu created afterwards does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check only applies
     * from M on.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Parks the ringtone request, then asks the user to open the write-settings screen;
     * onActivityResult picks the request up again under request code 50. Any other button or a
     * cancel clears the pending request.
     */
    private void requestSettingsPermission(int pendingType, int pendingTrackIndex) {

        this.pendingType = pendingType;
        this.pendingTrackIndex = pendingTrackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                Radio158779.this.pendingType = -1;
                                Radio158779.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio158779.this.pendingType = -1;
                        Radio158779.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second stage of setting a sound: holds the request until WRITE_EXTERNAL_STORAGE is granted,
     * then applies it. The type doubles as the permission request code, so
     * onRequestPermissionsResult can map the grant back to the sound kind.
     */
    private void requestRingtonePermission(final int type, final int pendingTrackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = pendingTrackIndex;

        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while storage permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale should be shown, the explanation dialog comes first and its OK
            // button issues the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio158779.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel
                                        Radio158779.this.pendingType = -1;
                                        Radio158779.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio158779.this.pendingType = -1;
                                Radio158779.this.pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    type);
            return;
        }

        // Permission already held: apply at once, mapping type 3 to 4 as
        // onRequestPermissionsResult does, so ringtoneTypeName sees 1, 2 or 4.
        switch (type) {
            case 1:
                setAsRingtone(pendingTrackIndex, 1);
                break;
            case 2:
                setAsRingtone(pendingTrackIndex, 2);
                break;
            case 3:
                setAsRingtone(pendingTrackIndex, 4);
                break;
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * A device counts as having telephony unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // The device has no telephony
                return false;
            }
        }
        return true;
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes, separate from the per-activity
     * file used by getPreferences.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * False for a null or empty file name or when the cache service is gone; otherwise tests the
     * file at the path the cache service gives. Called from CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Carries the service's position into a newly loaded playlist and hands it to the service. If
     * the service holds an unrelated playlist that differs from the current one, it returns and
     * the service keeps playing that one.
     */
    private void restorePlaybackState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when its playlist's item at that index
                    // is the item it is playing; otherwise the item is searched in the new
                    // playlist, first as an item and then by uri. For example index -1 with a
                    // current item found at 3 in the new playlist gives 3.
                    int trk = servicePlaylist.getCurrentIndex();

                    if (trk == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trk), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trk = newPlaylist.indexOf(current);
                            if (trk == -1) {
                                // Track not found, search by its uri
                                trk = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trk = -1;
                        }
                    }

                    // An index the new playlist cannot hold, such as -1 after a failed search,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trk)) {
                        newPlaylist.setCurrentIndex(trk);
                    }
                }
                // The service's state is copied whenever it has a playlist, even when the index
                // step is skipped because the playlists are equal.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only when it plays this playlist.
     * The title is only re-read while trackTitleView is null, which happens after playTrack or
     * onStop clears it.
     */
    private void updateNowPlaying() {
        boolean isThisPlaylist;

        if (audioService != null) {
            isThisPlaylist = isPlaylistPlaying();
            if (isThisPlaylist) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // A position of -1 is shown as "0:00" rather than formatted.
                    int progress = audioService.getPosition();
                    String text;
                    if (progress != -1) {
                        text = TimeFormatter.format(progress);
                    } else {
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Starts the once-per-second progress updates; progressRunnable
                            // reschedules itself while the service keeps playing.
                            timeCurrentView.postDelayed(progressRunnable, 1000L);
                        }
                    }
                } else {
                    String s = "0:00";
                    setCurrentTimeText(s);
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows the pause button only when playback is on and the service is playing this playlist;
     * otherwise the play button. Buttons are looked up lazily because the control stub is inflated
     * in onCreate.
     */
    private void updatePlayControls(boolean isPlaying) {

        boolean isThisPlaylist = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text can still be saved
     * and restored.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Each tick applies timeVisible and then flips it, so the time label alternates; for example
     * false gives INVISIBLE on this tick and VISIBLE on the next.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int state;
                if (timeVisible) {
                    state = View.VISIBLE;
                } else {
                    state = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(state);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and reposts itself after 1000
     * ms while the service keeps playing, so updates stop on their own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String s;
                    if (progress != -1) {
                        s = TimeFormatter.format(progress);
                    } else {
                        s = "0:00";
                    }
                    seekBar.setProgress(progress);
                    setCurrentTimeText(s);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int progress = audioService.getPosition();
                    String s;
                    if (progress != -1) {
                        s = TimeFormatter.format(progress);
                    } else {
                        s = "0:00";
                    }
                    setCurrentTimeText(s);

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Applies the mode to both the activity's and the service's playlist objects and writes it
     * under PLAYLIST_MODE; commit writes synchronously before the toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMsg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Set shuffle mode in shared prefs, so if the service gets terminated
        // and then restarts it can pick up the shuffle mode and start with it.
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (successMsg != null && successMsg.length() > 0) {
            showToast(successMsg);
        }
    }

    /**
     * The service receives the mode through its own setter rather than through the playlist
     * object, and it is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Set repeat mode in shared prefs, so if the service gets terminated
        // and then restarts it can pick up the repeat mode and start with it.
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (successMsg != null && successMsg.length() > 0) {
            showToast(successMsg);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-null item, not a
     * live stream, and telephony for type 1; only then SetRingtoneService is started with the
     * item, the playlist folder and the type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        // Live stream
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        // No telephony
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Selects the index on the playlist, then sends the service a play intent for that index. The
     * item is taken from the adapter, so the index must be valid for it and both the adapter and
     * the service must exist.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", index);

            startService(intent);

            // Clear track title
            trackTitleView = null;

            // Without a binding the play intent is also used to bind; the connection callback then
            // updates the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4; any other value throws IllegalArgumentException, which is why
     * callers map type 3 to 4 first.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 4:
                id = R.string.alarm_sound;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 1:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Takes the mode from the activity's playlist, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The descriptor playlist is published through setCurrentPlaylist before the
     * service starts so the manager can read it; the reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio158779_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.path = "Radio158779/radio_playlist_556216_260045_158779";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio158779_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158779_track_files);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158779_track_titles);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158779_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158779_track_types);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158779_playlist.json");

        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the age limit in milliseconds; the
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.action.LOAD",
                null,
                this,
                Radio158779_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158779_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * One Toast is reused, so a quick second message replaces the first instead of queueing behind
     * it; empty messages are ignored.
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * May be called from a task callback, so all dialog work is posted to the main-thread handler.
     * It clears the fetch state, closes the progress dialog and fills the track-info fields before
     * showing the dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {

        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_METADATA);

                    String title;
                    String shoutcast;
                    // The empty status is matched by identity, so only the shared empty instance
                    // counts as no data.
                    if (info != null && info != StreamStatus.empty()) {

                        String lineBreak = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // A song title is added below the item title after a blank line; for
                            // example "Jazz FM" and "Tune" give "Jazz FM", an empty line, then
                            // "Tune".
                            title = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Status 0 selects the offline text; the other lines list current and
                        // unique, peak and maximum listeners and the bitrate, one per line.
                        shoutcast = getString((info.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                                lineBreak +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null value that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The current playlist must be published before the SAVE intent starts, since the manager
     * reads it from the static holder.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.action.SAVE",
                null,
                this,
                Radio158779_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158779_playlist.json");
        Radio158779_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under "listIndex";
     * player state and current track are stored only when a playlist exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor ed = sharedPreferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row. A pending auto-play runs only if the service is stopped or paused on
     * another playlist, and the request is cleared either way; for example a service playing
     * another playlist drops it without playing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158779));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int firstIndex;
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            firstIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        // Now check auto-play settings
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }

        }
    }

    /**
     * -1 means no color was given, so the text color of the toolbar theme is used if the attribute
     * resolves; the result tints the play, pause and stop buttons and colors the title and time
     * text.
     */
    private void applyToolbarColors(int buttonsColor) {

        int theme;
        if (buttonsColor == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = buttonsColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = buttonsColor;
        }

        themeTextColor = themeColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, theme),
                    themeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158779_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match those read in onCreate. The dialog's scroll position is
     * read from its live view only while it is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen; if the grant was given and a
        // request is parked, it continues to the storage-permission stage, and otherwise the
        // parked request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // Request codes 1, 2 and 3 are the sound kinds chosen in onContextItemSelected, mapped
        // here to types 1, 2 and 4; only a granted first result applies the sound.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The parked request is cleared after any result, so a later grant cannot act on an old
        // row.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores dialog and status state, then picks where the
     * playlist comes from: the manager when the resources are expandable, or the resource arrays
     * directly. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158779_activity_title);

        // The control row is a ViewStub filled with the radio controls layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when the track-info dialog was open or a metadata fetch was in progress before
        // recreation.
        boolean isStateNotNull;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isStateNotNull = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isStateNotNull = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isStateNotNull = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request starts; only the flags
        // are set, and the animation resumes when an expansion is running.
        if (!Radio158779_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio158779_track_types, R.array.Radio158779_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Don't refresh while track info is shown or being fetched
                long maxAge = 86400000L;
                if (showingTrackInfo || isStateNotNull) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built straight from the resource arrays with no
                // manager round trip, then shown at once.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.path = "Radio158779/radio_playlist_556216_260045_158779";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Radio158779_track_files,
                        R.array.Radio158779_track_titles,
                        R.array.Radio158779_track_descriptions,
                        R.array.Radio158779_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio158779_track_types, R.array.Radio158779_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio158779_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // This allows using the media volume control when the activity is playing
        setVolumeControlStream(3);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            // The dialog body is inflated once per dialog creation and kept in trackInfoView; both
            // closing paths reset showingTrackInfo.
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_METADATA:

                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so it is
                // rebuilt for the next request.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For track info each section's heading, line and text are shown
     * only when the matching field is non-empty; for metadata it starts the fetch that matches the
     * item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View labelView;
                View lineView;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {

                    String s;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        s = trackInfoTitle;
                    } else {
                        s = getString(R.string.track_has_no_title);
                    }
                    text.setText(s);
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Scrolling is posted so it happens after layout, when the text has a
                            // height to scroll within.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_METADATA) {
            // Live streams fetch stream status unless the uri equals lastBadHtml; other items use
            // HtmlInfoTask for non-asset uris and MetadataLoadTask on an asset descriptor.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.DialogListener listener =
                                new StreamInfoTask.DialogListener() {

                                    @Override
                                    public void onTrackInfo(StreamStatus info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                @Override
                                                public final void run() {

                                                    pendingTrackItem = null;
                                                    metadataTask = null;
                                                    removeDialog(DIALOG_METADATA);
                                                }
                                            });
                                        }
                                    }
                                };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Radio158779TrackInfoCallback(this, item);
                    if (!item.isAsset()) {
                        HtmlInfoTask task = new HtmlInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        metadataTask = task;
                        try {
                            AssetFileDescriptor assetFileDescriptor;
                            String filename = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }

                            assetFileDescriptor = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {

                                        removeDialog(DIALOG_METADATA);
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                // Nothing to fetch: the progress dialog is removed on the next turn of the message
                // loop.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {

                            removeDialog(DIALOG_METADATA);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced into the action bar with its icon when visible, and removed
        // from the menu otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; an animation requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The share text comes from the service's current title and shareable uri; without a
            // current track it falls back to describing the playlist's current item, and finally
            // to the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            }
            // The scroll position is saved first so the rebuilt list can return to it after
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Shuffle items leave handled false so the base class also receives them after the
            // mode is set.
            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items are only handled here while a playlist exists; otherwise the base class
            // gets them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            default:
                handled = false;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the three receivers; each receiver field is null after
     * onStop, so every start registers each receiver once. updateNowPlaying at the end only acts
     * if the player connection already exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // The binding intent carries the START action and player type 3.
                Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {

            // Register broadcast receiver.

            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            // Register broadcast receiver.

            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {

            // Register broadcast receiver.

            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158779.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * When the playlist is expandable, a stopped-then-restarted activity asks the manager again: a
     * playlist last expanded is expanded anew, and a saved one is reloaded if older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio158779_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload, refreshing only if older than a day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the sync
     * task, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio158779_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // A binding still in progress is unbound as well, so a connection that arrives late
            // cannot target a stopped activity.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    /**
     * Builds "Title (album, artist, year)" from the non-empty parts, adds the uri for shareable
     * items and wraps the result in the listening_to text; for example title "Song", no album,
     * artist "Band" and year "1999" give "Song (Band, 1999)". Without a title the uri alone is
     * used.
     */
    private String describeTrack(AudioItem item) {

        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                s = title;
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasShoutcast) {
                            s += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasShoutcast) {
                            s += ", " + shoutcast;
                        }
                    } else {
                        if (hasShoutcast) {
                            s += shoutcast;
                        }
                    }
                    s += ")";
                }
                if (item.isShareable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {

                // Play sends the playlist's current index, or 0 with no playlist, together with
                // player type 3.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent i = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int trk;
                        if (playlist != null) {
                            trk = playlist.getCurrentIndex();
                        } else {
                            trk = 0;
                        }
                        i.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trk);
                        i.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                        startService(i);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(i);
                    }
                    break;

                // With this playlist playing, prev and next are passed to the service; otherwise
                // they only move the playlist's own index and redraw the list.
                case R.id.prev:
                    boolean isThisPlaylist = isPlaylistPlaying();
                    if (isThisPlaylist) {
                        Intent i = new Intent(audioService.getRewindAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    isThisPlaylist = isPlaylistPlaying();
                    if (isThisPlaylist) {
                        Intent i = new Intent(audioService.getSkipAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle: {

                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the
                    // mode getShuffleMode reports.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {

                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with
                    // no playlist it starts from OFF.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int base, int title) {
        // -1 means no base color, in which case the control row keeps its background; the title
        // color is applied either way.
        if (base != -1) {
            toolbarColor = base;
            LinearLayout castMiniController = (LinearLayout) findViewById(R.id.music_controls);
            if (castMiniController != null) {
                castMiniController.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(title);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id; the ringtone entry also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 goes straight to the
        // base class.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_METADATA);
                        }
                    }
                    break;
                // The sound entries first make sure system settings can be written, then continue
                // to the storage-permission stage in requestRingtonePermission.
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_FROM_CACHE:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_MENU_GROUP_PLAY_IMMEDIATELY:
                    // Download to the cache and play once downloaded
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Separate request codes from IdGenerator keep the play and load
                            // PendingIntents from matching, and so from reusing, earlier ones.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent _intent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            _intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", position);
                            _intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                _intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            _intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158779_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {

                                // Override the default notification title
                                _intent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);
                            }

                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist file, together with the playlist id and the manager's
                            // action prefix.
                            Intent _intent_landed = Radio158779_PlaylistManager.createLoadIntent(this, "Radio158779_playlist.json");
                            _intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), _intent_landed, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, _intent, 0);
                            if (playIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();

                                return true;
                            }

                            boolean wiFiOnly = false;

                            // The bound cache service downloads directly; without it a DOWNLOAD
                            // intent carries the same uri and the play intent as its auto-play
                            // target.
                            if (audioCacheService != null) {

                                audioCacheService.download(audioItem.uri, wiFiOnly, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                String downloadURL = audioItem.uri;
                                cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", downloadURL);

                                // Configure immediate play
                                cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", playIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent;
                                downloadIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                String downloadURL = audioItem.uri;
                                downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", downloadURL);
                                downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Pause and stop apply only to the current row of the playlist the service is
                // playing.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // On this playlist's current row the service is reset as well; on any row the
                // cache value for the uri is set to 0 when the cache service is connected.
                case CONTEXT_MENU_GROUP_RESET_CACHE_STATE:
                    if (audioService != null && playlist != null) {
                        boolean resetPlayer = false;

                        boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(position), 0);
                            }
                            resetPlayer = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(position), 0);
                            resetPlayer = true;
                        }

                        if (resetPlayer) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {

                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                String deleteURL = audioItem.uri;
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", deleteURL);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Each handled group ends here or returns true earlier, so every recognised group
            // reports the item as consumed whether or not an action ran.
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
