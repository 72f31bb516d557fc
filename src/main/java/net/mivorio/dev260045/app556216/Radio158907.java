/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, skip and row-menu actions to a bound AudioService through start
 * intents. Broadcasts from the audio service, the playlist manager service and the ringtone
 * service arrive through local receivers that onStart registers and onStop removes, and they
 * update the title, time, seek bar and play/pause buttons. A second binding to AudioCacheService
 * lets a background CacheSyncTask match each row's cache state against the files on disk and
 * against what the player is doing. Row menu choices for ringtone, notification and alarm sounds
 * pass through write-settings and storage permission steps, with the pending choice carried
 * between callbacks, before SetRingtoneService is started. A track-info dialog is filled from a
 * stream status query, an asset metadata read or a URL read, and its text survives recreation
 * through the saved instance state.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the play, pause and stop buttons wired in onCreate. It is also
 * the PlaylistAdapter's listener for row taps and row context menus, which the adapter reports
 * back by row position.
 */
public class Radio158907 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Starts at -1 as a not-yet-set marker. onCreate fills it once from AppInfo.getAccentColor,
     * and both share paths pass it to AppInfo.getAppName when they have no track text of their
     * own.
     */
    int appNameResId = -1;
    /**
     * Set in onToolbarSwatchReady only when a swatch other than -1 arrives, and then painted as
     * the background of the music controls.
     */
    private int toolbarSwatch;
    /**
     * Mirrors the text that setTrackTitle last put in the title, even while the view is missing.
     * It is saved as StatusText. The Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value for the cache service, so onStop unbinds only after a bind
     * that was accepted. The cache connection's disconnect callback and onStop both clear it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task is created each time the cache service connects. onStop cancels and drops it,
     * so a late onPostExecute skips the adapter refresh.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBinding cacheStatusHelper;
    /**
     * The three request codes name the sound to set and travel as the permission request code.
     * requestStoragePermissionAndSet and onRequestPermissionsResult map 1, 2 and 3 to
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int FILE_SAVE_REQUEST_RINGTONE = 1;
    private static final int FILE_SAVE_REQUEST_NOTIFICATION = 2;
    private static final int FILE_SAVE_REQUEST_ALARM = 3;
    /**
     * pendingRequestCode and pendingRequestType keep the chosen sound and the playlist row index
     * across the write-settings screen and the permission dialog. -1 in either means nothing is
     * pending, and every end or cancel of that flow sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * URL of the live stream whose status query last reported an error. hasNewHtml returns false
     * for it, so opening that stream's info again shows the dialog without a new query. It
     * survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through Radio158907_PlaylistManager: it is loaded, expanded, saved on stop and reloaded
     * on restart. When false, onCreate builds it straight from the resources.
     */
    private boolean playlistExpandable;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the toast on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * currentColor tints the play, pause and stop icons and the title and time text. activeColor
     * starts from currentColor and takes the toolbar theme's accent when that theme resolves.
     * applyThemeColors replaces both.
     */
    private int currentColor = -536870913;
    private int activeColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks a bind that has been asked for, and onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the row menu entries and the handling of those entries. With the
     * initial values here, the ringtone, notification and alarm entries are not added and their
     * groups do nothing, while share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Asks for row 0 to start once both the service and the playlist are ready. onCreate clears
     * it, and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Chooses, in onCreateOptionsMenu, between keeping the share action as an always-shown icon
     * and removing it from the menu.
     */
    private boolean shareIndicatorEnabled = true;
    /**
     * Blink phase for the current-time view. Each tick applies the phase and then flips it, so the
     * view alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread. showTrackInfo and
     * onPrepareDialog use it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * refreshMenuItem exists only while the menu keeps a refresh entry. startProgressWhenReady
     * records a spinner request made before the menu was built, and needRefreshAction decides
     * whether the refresh entry is kept at all; both flags are saved in the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Rotation of the default display, read in onCreate. It stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Row to auto-play, read from the AutoPlayTrack extra only on a fresh start; -1 means none. It
     * is cleared after the first attempt in onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog is up. The dialog's OK and cancel clear it, and it is saved
     * so the dialog state is known after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. onServiceConnected may replace it with the service's matching instance,
     * after which both share the same object.
     */
    private Playlist playlist;
    /**
     * Player binding. On connect it records the service, redraws the controls, reconciles the two
     * playlists and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Every later use tests audioService for null, so a null from serviceReference leaves the
            // playlist untouched and skips auto-play below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            // Marked bound before updatePlaybackUi, so the redraw and the playTrack calls below
            // see a connected service.
            serviceBound = true;
            updatePlaybackUi();
            // A paused player on this playlist is shown by a blinking current time. The blink is
            // restarted here because onStop stopped it.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Sync activity's playlist with service's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes ours, and a matching one replaces
                // ours. A different one leaves both playlists as they are, and only the auto-play
                // below can still hand ours to the service.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in service yet, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Same playlist, use the service's instance
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter is pointed at the service's instance, so its rows follow the
                    // service's current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track wins over the general auto-play flag. For example,
                // AutoPlayTrack 4 plays row 4 and clears both values, while autoPlayPending alone
                // plays row 0. Both are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Cache binding. On connect it selects the shared cache file, merges this screen's own file
     * (the format gives Radio158907_cache.dat), and then starts a CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            String str = "Radio158907";
            audioCacheService.mergeFile(String.format("%s_cache.dat", str));
            // The task reads activity fields on a worker thread, so its activity reference is set
            // before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio158907.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // A lost connection drops the bound flag. audioCacheService itself is cleared only in
            // onStop.
            cacheBound = false;
            cacheStatusHelper = null;
        }
    };
    /**
     * Started when the player pauses on this playlist. It is stopped on Preparing, Stopped and
     * Playing and in onStop, and each time the time view is also forced visible so the view never
     * stays hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the time text from the service's position. It posts itself again
     * 1000 ms later while the player is playing, so updates stop on their own after a pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                // With a seek bar the repost goes through the bar; without one, the time view
                // carries the repost instead.
                if (Radio158907.this.seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = Radio158907.this.audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (Radio158907.this.audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * One checker is shared by all instances, and isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ReachabilityChecker sParentChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Matches each playlist row's cache entry against the files on disk and the player's state,
     * off the main thread. It returns whether anything changed, so onPostExecute can redraw the
     * rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio158907 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;
            // With no playlist or no cache service nothing is checked and the result is false.
            if (currentPlaylist != null && cacheService != null) {
                // cacheReadable comes from NetworkUtils.isAvailable and gates every file check
                // below. When it is false, each cached entry is marked uncached and each
                // downloaded one falls back to NONE. canDownload gates starting queued downloads.
                boolean cacheReadable = NetworkUtils.isAvailable();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                // With a bound player the loop also syncs playback states. Without one, the else
                // branch below only checks files.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The player's current item is compared only when the player holds this
                    // playlist. The state update at the end of the loop also requires
                    // playingThisPlaylist, so otherwise no row takes a player state.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Rows with no cache entry are skipped. A cached flag whose file is
                            // gone becomes uncached. A DOWNLOADED entry not yet flagged becomes
                            // cached if its file exists, or NONE if not. For example, a DOWNLOADED
                            // row whose file was deleted ends as NONE and sets changed.
                            if (cacheService.containsKey(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED entry starts its download when downloading is allowed
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING mark is reset to STOPPED on every row other than the
                                // player's current one, and on all rows when the player is on
                                // another playlist.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row takes STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other player state, the continue
                            // leaves both the stored state and changed as they were.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run. Each continue skips a row whose
                    // entry already agrees with the disk, so changed is set only for real updates.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (cacheService.containsKey(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so that onPostExecute can read it from the generic AsyncTask result.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // The refresh is skipped when the task was cancelled (onStop does this), when nothing
            // changed, or when the list view is gone.
            if (!isCancelled() && bool.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Turns player broadcasts into UI updates. They are dropped when the service is not on this
     * playlist, so playback started from another screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the STATE extra must
                // carry one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the seek bar
                    // and time, since a new track is starting.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the time blink, which every other
                    // handled state stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so each row's playing marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. With a seek bar, both the bar and the time are
                // updated; otherwise only the time text changes.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                    return;
                }
                int i = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(i));
            } else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is replaced by an empty
                // title while the player is stopped, unless the title already reads no_track; for
                // example, a title arriving after Stopped leaves the title blank.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)
                    && (error = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE")) != null) {
                // Only an ERROR broadcast that carries a message reaches here, and it puts the
                // message in the title. TRACK_CHANGED passes through with no change.
                setTrackTitle(error);
            }
        }
    }

    // UI Helper Methods
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this playlist is the one playing; otherwise the play
        // button shows, even when the service plays another playlist. Both views are looked up on
        // first use.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String str) {
        // The view is looked up lazily, and the text is dropped while the controls are not
        // inflated.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTrackTitle(String str) {
        // statusText is stored before the view lookup, so the text survives in the saved state
        // even when there is no view yet.
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    private void applyThemeColors(int col) {
        // -1 asks for the toolbar theme's text color. When the theme attribute does not resolve,
        // currentColor keeps its previous value instead of becoming -1.
        if (col == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                col = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                currentColor = col;
            }
        } else {
            currentColor = col;
        }

        // activeColor defaults to currentColor and is replaced by the theme's accent when the
        // theme resolves.
        activeColor = currentColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), currentColor);
        }

        // The icons are tinted with SRC_IN, so only their shapes take the color.
        ImageView playArrow = (ImageView) findViewById(R.id.play);
        if (playArrow != null) {
            playArrow.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseArrow = (ImageView) findViewById(R.id.pause);
        if (pauseArrow != null) {
            pauseArrow.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(currentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(currentColor);
        }
        ImageView stopArrow = (ImageView) findViewById(R.id.stop);

        if (stopArrow != null) {
            stopArrow.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with a null or empty name; otherwise true when the path
        // from getFilePath exists on disk. CacheSyncTask calls this from its worker thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // File Save and Permission Methods
    private void requestStoragePermissionAndSet(final int requestCode, final int mediaType) {
        // The request is stored before any dialog, so the rationale dialog and the permission
        // result know what to set. If storage permission is already granted, the sound is set at
        // once and the pending pair cleared. Otherwise a rationale dialog or a direct request
        // follows, and the answer arrives in onRequestPermissionsResult under requestCode.
        pendingRequestCode = requestCode;
        pendingRequestType = mediaType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Negative, positive and any other button share one listener, so the
                        // button id decides. Only OK asks for the permission; every other button
                        // clears the pending request.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio158907.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes other than 1, 2 and 3 do nothing here, but they still clear the pending request.
        switch (requestCode) {
            case FILE_SAVE_REQUEST_RINGTONE:
                setAsRingtone(mediaType, RingtoneManager.TYPE_RINGTONE);
                break;
            case FILE_SAVE_REQUEST_NOTIFICATION:
                setAsRingtone(mediaType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case FILE_SAVE_REQUEST_ALARM:
                setAsRingtone(mediaType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private void setAsRingtone(int mediaType, int ringtoneType) {
        // Requires mounted external storage, a playlist, and a valid row index in mediaType. Live
        // streams are refused, and a ringtone also needs telephony. Otherwise the item, the
        // playlist folder and the type go to SetRingtoneService, which does the work away from
        // this screen.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem;
            if (playlist != null) {
                if (playlist.isValidIndex(mediaType)) {
                    selectedItem = playlist.getItem(mediaType);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, Radio158907.this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String format = getString(R.string.unable_to_set_no_external_storage, Radio158907.this.getRingtoneTypeName(ringtoneType));
        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int i) {
        // Callers in this class pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so they
        // never reach the throw.
        switch (i) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    // Track Info Methods
    String trackInfoTitle;
    /**
     * The track-info text shown by dialog 2. showTrackInfo fills it, onPrepareDialog shows each
     * non-empty part, and onSaveInstanceState keeps it across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * pendingTrackItem is the row whose info is being fetched, saved as GettingTrackInfo.
     * pendingTrackInfoTask is the running fetch, cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    MetadataTask pendingTrackInfoTask;

    private String describeTrack(AudioItem audioItem) {
        // Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song
        // (A, 1999)", and with isShareable and URL "u" the text becomes "Song (A, 1999) u".
        // With no title the URL alone is used; with neither, the context is empty but is still
        // wrapped in listening_to.
        String context = "";
        if (audioItem != null) {
            String str = audioItem.title;
            if (str != null && str.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    str = str + " (";
                    if (hasArtist) {
                        str = str + artist;
                        if (hasAlbum) {
                            str = str + ", " + album;
                        }
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasAlbum) {
                        str = str + album;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear) {
                        str = str + year;
                    }
                    str = str + ")";
                }
                context = audioItem.isShareable() ? (str.length() > 0 ? str + " " : str) + audioItem.uri : str;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                context = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, context);
    }

    void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus) {
        // Clears the pending fetch first, then does the dialog work through the handler, so task
        // callbacks running off the main thread can call this.
        pendingTrackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed so it is built fresh for the next fetch.
                    removeDialog(3);
                    StringBuilder stringBuilder;
                    // A null or empty status gives the plain title and no stream block. Otherwise
                    // the stream's song title, if any, goes below the track title after a blank
                    // line: title Radio with song Tune gives Radio, a blank line, and Tune.
                    if (streamStatus == null || streamStatus == StreamStatus.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String str = System.getProperty("line.separator");
                        trackInfoTitle = streamStatus.getSongTitle().length() > 0 ? audioItem.title + str + str + streamStatus.getSongTitle() : audioItem.title;
                        stringBuilder = new StringBuilder();
                        // A non-zero status reads as online. The stream block then lists current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        stringBuilder.append(getString(streamStatus.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(str);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamStatus.currentListeners), Integer.valueOf(streamStatus.uniqueListeners)})).append(str);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamStatus.peakListeners)})).append(str);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamStatus.maxListeners)})).append(str);
                        stringBuilder.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamStatus.bitrate)}));
                        trackInfoShoutcast = stringBuilder.toString();
                    }
                    // Artist, album and year are cleared and the scroll is reset, so nothing from
                    // a previous track shows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    private static String buildEventName() {
        // Returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio158907_activity_title);
        return activityTitle;
    }

    // Asks the playlist manager to expand the playlist from the track resources
    private void reloadPlaylist() {
        // Stores a newly built playlist in Radio158907_PlaylistManager before the EXPAND intent is
        // sent. The intent then carries the four resource arrays and the JSON file name, and asks
        // the service to save after expanding.
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158907_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio158907/radio_playlist_556216_260045_158907";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio158907_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158907_track_files);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158907_track_titles);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158907_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158907_track_types);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158907_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // The parent activity class names come from the activity_000_classes string array.
        String[] stringArray = resources.getStringArray(R.array.activity_000_classes);
        return stringArray;
    }

    @Override
    protected boolean isParentReachable() {
        MivorioActivity.ReachabilityChecker reachabilityChecker = sParentChecker;
        String string = "material";
        return reachabilityChecker.isReachable(this, string);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the manager to load the saved JSON playlist, passing the maximum age it will
        // accept; callers pass 86400000 ms (24 hours) or 0. The answer arrives as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.action.LOAD", null, this, Radio158907_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158907_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // Creates the adapter the first time and rebinds it afterwards. It then scrolls to the
        // saved listIndex and tries any pending auto-play.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) { // No adapter yet
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158907));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                int curIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(curIndex);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                    // Auto-play starts only when the player is stopped, or paused on another
                    // playlist, so a track already playing is not interrupted. autoPlayTrack is
                    // cleared even when nothing plays.
                    if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    // Playlist Management Methods
    private SharedPreferences getPlayerPreferences() {
        // Shared player preferences file. PLAYLIST_MODE and REPEAT_MODE are stored here, unlike
        // listIndex, which lives in the activity's own preferences.
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        // Precedence runs from the saved PLAYLIST_MODE, to the current playlist, to the service,
        // to SEQUENTIAL. For example, with nothing saved and no playlist yet, a service in SHUFFLE
        // yields SHUFFLE. A saved name that is not a ShuffleMode makes valueOf throw.
        String savedOrder = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistOrder = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (playlistOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistOrder;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // An empty or not yet laid out list gives NO_POSITION, which is stored as 0 so
            // refreshPlaylistView scrolls to the top.
            int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisible == RecyclerView.NO_POSITION) {
                completelyVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", completelyVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously and returns once the values are stored.
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service whose playlist matches ours.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Only API 23 and above gate writing system settings; older releases need no grant.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int mediaType) {
        // Sends the user to this package's write-settings screen with request code 50.
        // onActivityResult rechecks the grant and then continues with the storage step for the
        // stored row.
        pendingRequestCode = requestCode;
        pendingRequestType = mediaType;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by button id. Dismissing
        // the dialog with back goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Progress Bar Methods
    private void showRefreshItem() {
        // If the menu is not built yet the request is remembered, and onCreateOptionsMenu starts
        // the spinner when it finds the refresh item.
        MenuItem menuItem = refreshMenuItem;
        if (menuItem != null) {
            MenuItemCompat.setActionView(menuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void hideRefreshItem() {
        // Also clears the deferred request, so a later menu build does not show a stale spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Redraws only while this playlist is the one playing. The title is written only when
        // trackTitleView is null, which happens after onStop or playTrack clears it. While
        // playing, a progress repost is scheduled.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager before the SAVE intent, so the service has
        // this list to write to the JSON file.
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.action.SAVE", null, this, Radio158907_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158907_playlist.json");
        Radio158907_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Menu and Context Menu Methods
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's item id is the row position, and its group id names the action: 6 track
        // info, 1 ringtone (only with telephony), 2 notification sound, 3 alarm sound, 4 share. An
        // invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            boolean hasTelephony;
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                hasTelephony = hasTelephony();
                if (hasTelephony) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu, and -1 goes to the
        // superclass. The groups handled here return true even when their conditions fail and
        // nothing is done.
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            String message;
            int i;
            // Groups 1 to 4 and 6 come from this class's row menu; groups 11 to 19 are also
            // handled here.
            int selectedMenuId = item.getGroupId();
            Intent intent = null;
            Intent serviceIntent;
            switch (selectedMenuId) {
                case 1:
                    // The write-settings grant is checked first. Without it the settings screen
                    // opens, and onActivityResult later resumes with the storage step for the same
                    // row.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(FILE_SAVE_REQUEST_RINGTONE, listIndex);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_REQUEST_RINGTONE, listIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(FILE_SAVE_REQUEST_NOTIFICATION, listIndex);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_REQUEST_NOTIFICATION, listIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(FILE_SAVE_REQUEST_ALARM, listIndex);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_REQUEST_ALARM, listIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Builds a plain-text send intent from describeTrack. A missing playlist
                        // or item shows a toast instead.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(listIndex);
                            if (selectedItem != null) {
                                message = describeTrack(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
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
                case 6:
                    // Only stores the row and shows progress dialog 3; onPrepareDialog then starts
                    // the fetch for pendingTrackItem.
                    if (playlist != null) {
                        AudioItem updateItem = playlist.getItem(listIndex);
                        if (updateItem != null) {
                            updateItem.type.isLiveStream();
                            pendingTrackItem = updateItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep this PendingIntent and the
                            // fallback one from matching earlier PendingIntents, whose stored
                            // extras would otherwise be handed back.
                            i = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent startIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", listIndex);
                            startIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);

                            // Include playlist information
                            if (playlist != null) {
                                startIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The PLAY intent carries the row index, player type, playlist id, the
                            // manager's action prefix and, when present, the title.
                            startIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158907_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);
                            }

                            // Add fallback playlist load intent
                            Intent loadIntent = Radio158907_PlaylistManager.createLoadIntent(this, "Radio158907_playlist.json");
                            PendingIntent fallbackIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            startIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", fallbackIntent);

                            PendingIntent startOnDownloadCompleteIntent = PendingIntent.getService(this, i, startIntent, 0);
                            // With a bound cache service the download is started directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true is sent, and both
                            // paths hand over the same PendingIntent.
                            if (startOnDownloadCompleteIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, startOnDownloadCompleteIntent);
                                } else {
                                    serviceIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", startOnDownloadCompleteIntent);
                                    startService(serviceIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Downloads without auto-play. A missing cache binding falls back to a
                            // DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }
                            serviceIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it this group does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the row.
                    playTrack(listIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only on the row the service is currently on within this
                    // playlist.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;
                case 18:
                    // Resets the stored value for the row to 0, and also resets the player when
                    // the row is the current one of this playlist. A successful change redraws the
                    // rows.
                    if (audioService != null && playlist != null) {
                        boolean ok = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(listIndex), 0);
                            }
                            ok = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(listIndex), 0);
                            ok = true;
                        }
                        if (ok) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when unbound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            serviceIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Activity Lifecycle Methods
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant now holds and both pending values are set, the storage step runs for the stored
        // sound and row; without the grant the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingRequestType == -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands our playlist to the service and starts from the playlist's current index, or
        // 0 without a playlist. Previous and next go to the service while this playlist plays;
        // otherwise they only move our selection and redraw the rows.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Give service our playlist object
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the order that
                // getPlaylistOrder reports.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode. With no playlist the cycle starts from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean restoredShowingTrackInfo;
        Intent intent;
        super.onCreate(bundle);
        // The local broadcast manager is fetched here, before onStart registers the receivers on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158907_activity_title);

        // Inflate the radio controls into the music controls stub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The radio control layout is inflated into the stub. setInflatedId(NO_ID) lets the
        // inflated root keep its own id.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View newView = musicControls.inflate();
            if (newView == null) {
                musicControls.setVisibility(View.GONE);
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

        // Initialize RecyclerView and LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAccentColor(this);
        }

        // Restore instance state
        if (bundle != null) {
            // Restores the info dialog and title state. A saved pendingTrackItem means a fetch was
            // under way, and it counts as showing track info for the playlist age choice below.
            restoredShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowingTrackInfo = false;
        }
        intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // play the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load or expand playlist as appropriate
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON file, accepting
        // 86400000 ms (24 hours) of age, or 0 while track info is showing; any other playlist is
        // built from the resource arrays at once. When the manager is busy, the flags are
        // recomputed on a fresh start, the spinner shows while it expands, and the playlist is
        // left to PlaylistManagerReceiver.
        if (!Radio158907_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio158907_track_types,
                    R.array.Radio158907_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs =
                        !showingTrackInfo && !restoredShowingTrackInfo
                                ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio158907/radio_playlist_556216_260045_158907";
                Playlist.PlaylistExpander filesBuilder = builder.fromResources(this,
                        R.array.Radio158907_track_files,
                        R.array.Radio158907_track_titles,
                        R.array.Radio158907_track_descriptions,
                        R.array.Radio158907_track_types);
                filesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filesBuilder.shuffleMode = getPlaylistOrder();
                filesBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filesBuilder.ownerClassName = getClass().getName();
                this.playlist = filesBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158907_track_types, R.array.Radio158907_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio158907_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // 3 is the music stream, so the volume keys adjust playback volume on this screen.
        setVolumeControlStream(3);

        // Set up ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set initial theme colors
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the track-info view with an OK button, and 3 is an
     * indeterminate progress dialog. Dialog 2 is refilled in onPrepareDialog each time it shows;
     * dialog 3 is removed after each use, so it is built again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        AlertDialog.Builder builder;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                Dialog dialog = builder.create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog. With no task running, a cancel leaves the pending
                // item as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Get the MenuItem for the Share action
        if (shareIndicatorEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Set the Share action to be always shown as an icon
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    // Set the Share action to be always shown as an icon
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info fetch and drops the service reference as the activity goes
        // away.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so they also reach the superclass. Repeat items count
        // as handled only when there is a playlist.
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the list is rebuilt from
                // resources.
                savePlaylistState();
                reloadPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text comes first from the service's track title, unless it is no_track,
                // plus the item's URI when the item is shareable. Next comes describeTrack of the
                // playlist's current row, and last the app name. For example, title Tune with
                // shareable URI u gives the listening_to text for Tune, a space, then u.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    AudioItem audioItem;
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and player state on every pause, so the next
        // refreshPlaylistView scrolls back.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Dialog 2 is refilled each time it is shown, and dialog 3 starts the fetch for
        // pendingTrackItem.
        super.onPrepareDialog(dialogId, dialog);
        String title;
        if (dialogId == 2) {
            // Each section's heading, divider and text are shown (0 is VISIBLE) when its text is
            // non-empty and hidden (8 is GONE) otherwise. An empty title shows track_has_no_title
            // instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                title = trackInfoArtist;
                if (title != null && title.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                title = trackInfoAlbum;
                if (title != null && title.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                title = trackInfoYear;
                if (title != null && title.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                title = trackInfoShoutcast;
                if (title != null && title.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                if (description != null && description.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out, once
                            // the scroll range includes it.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                String assetPath;
                // A live stream queries its status unless its URL failed before, in which case the
                // dialog shows with an empty status. Other items read metadata from the bundled
                // asset or from the URL.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        // An error records the URL in lastBadHtml, and a cancel clears the pending
                        // item.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DialogListener() {
                            public final void onTrackInfo(StreamStatus streamStatus) {
                                showTrackInfo(audioItem, streamStatus);
                            }

                            public final void onError(String url, int code) {
                                lastBadHtml = audioItem.uri;
                            }

                            public final void onCancelled() {
                                pendingTrackItem = null;
                            }
                        });
                        pendingTrackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }
                } else {
                    String assetsUrl;
                    pendingTrackItem = audioItem;
                    TrackInfoCallback metadataListener = new Radio158907TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        // Bundled asset files are read through an asset file descriptor
                        MetadataLoadTask loadTask = new MetadataLoadTask(metadataListener);
                        pendingTrackInfoTask = loadTask;
                        try {
                            assetsUrl = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when that folder
                            // is non-empty: folder f and URI a.mp3 open f/a.mp3, while an empty
                            // folder opens a.mp3.
                            assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetsUrl : assetsUrl;
                            loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Otherwise the track info is read from the track's URL
                        HtmlInfoTask cgTask = new HtmlInfoTask(metadataListener);
                        pendingTrackInfoTask = cgTask;
                        cgTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strings, int[] grantResults) {
        // 0 in grantResults is PERMISSION_GRANTED, and pendingRequestType holds the row index
        // chosen in the menu. A denied or empty result does nothing, and the pending pair is
        // cleared in every case.
        switch (requestCode) {
            case FILE_SAVE_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_SAVE_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_SAVE_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, strings, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status reloads from resources, a
        // SAVED one loads the JSON with a 24-hour limit, and any other status leaves the list as
        // it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Radio158907_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        String str;
        // Saves the keys that onCreate reads back. The scroll offset is taken from the live dialog
        // view only while the info dialog is showing.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            str = "TrackInfoScrollY";
            View findViewById = trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt(str, trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        str = "StartProgressWhenActionReady";
        bundle.putBoolean(str, startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        str = "PlaylistIsExpandable";
        bundle.putBoolean(str, playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Initialize playerType from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bindService while a connection is still pending; both
            // flags are reset in onStop.
            bindRequested = true;
            // The START intent names the service for the bind and carries a player type of 3.
            Intent startIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheBound) {
            // Unlike the player, the cache bind has no pending flag: cacheBound is true from the
            // moment the bind is accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts
        if (audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // process arrive. Each receiver is registered once and removed in onStop.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws from the service in case it is already bound; otherwise onServiceConnected does
        // this later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            boolean isBusy = Radio158907_PlaylistManager.isSavingOrExpanding(this);
            if (!isBusy) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelling the sync task keeps it from refreshing the adapter after the cache
            // service is unbound below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or still pending bind is undone here.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are dropped so they are looked up again, and the next
        // updatePlaybackUi rewrites the title.
        trackTitleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Also clears any deferred spinner request.
        hideRefreshItem();
    }

    private boolean hasNewHtml(String str) {
        // False for null and for the URL that last failed. For example, after stream u fails,
        // hasNewHtml(u) is false, and its info shows without a new query.
        return str != null && !str.equals(lastBadHtml);
    }

    private void playTrack(int position) {
        // Selects the row in our playlist first, so the service starts at it once it is given the
        // playlist. Nothing is sent when the adapter has no item at the position or no service is
        // bound.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (!(audioItem == null || audioService == null)) {
            // Give service our playlist and send the right intent
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes the next updatePlaybackUi write the new track's title.
            trackTitleView = null;
            // When not yet bound, the PLAY intent is also used to bind, and onServiceConnected
            // redraws; otherwise the controls are redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i >= 0) {
            playTrack(i);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int wVibrantSwatch, int themeColor) {
        // -1 means no swatch, so the controls keep their background. The theme color is applied in
        // every case, where -1 means the toolbar theme's text color.
        if (wVibrantSwatch != -1) {
            toolbarSwatch = wVibrantSwatch;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Apply the shuffle mode to our playlist and the service's playlist, then remember it
        if (playlist != null) {
            // The mode is set on both our playlist and the service's, which may be separate
            // objects. It is saved as PLAYLIST_MODE, which getPlaylistOrder reads first. Menu
            // items pass a null message, so they show no toast.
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
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Send the new repeat mode to the audio service and remember it
        if (audioService != null) {
            // The service receives the mode through setRepeatMode, while our playlist's field is
            // set directly. The mode is saved as REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void syncServicePlaylist(Playlist playlist) {
        // Without a service or playlist nothing happens. A service playlist that is neither the
        // same nor matching is left in place. Otherwise the new playlist takes the service's
        // current track and state and is handed to the service; it is also handed over when the
        // service has no playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the one playing. Otherwise
                    // the playing item is searched for in the new list, first as an item and then
                    // by URI. For example, if the service plays URI u, now row 7 of the new list,
                    // row 7 becomes current. If neither search finds it, the index is -1 and is
                    // applied only if isValidIndex accepts it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state, so savePlaylistState stores that state.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces ours and is synced to the
     * service, a missing saved list triggers a rebuild from resources, and an expanding error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service has no playlist or holds this one
                boolean syncServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The sync flag above is computed against the old playlist, before that playlist
                // is replaced below.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist srcPlaylist = Radio158907_PlaylistManager.getCurrentPlaylist();

                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the loaded case writes the list back to the JSON file and restarts the
                    // paused blink.
                    savePlaylist();

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list that could not be loaded is rebuilt from the resource arrays.
                reloadPlaylist();
            } else if ("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist srcPlaylist = Radio158907_PlaylistManager.getCurrentPlaylist();

                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("net.mivorio.dev260045.app556216.Radio158907.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus psValue = PlaylistStatus.valueOf(status);
                    switch (psValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
