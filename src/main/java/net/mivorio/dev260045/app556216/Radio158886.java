/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService through start intents and direct calls. The playlist is either built at once from
 * resource arrays or loaded and expanded by Radio158886_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new list and adapter. AudioServiceReceiver
 * turns playback broadcasts into title, time, seek bar, button and blink updates, but only while
 * the service is playing a list that matches this one. onStart binds the audio and cache services
 * and registers the receivers, and onStop saves, cancels, unbinds and unregisters them. Context
 * menu items carry the action as group id and the playlist position as item id, and track info is
 * fetched in the background behind a managed progress dialog.
 */
package net.mivorio.dev260045.app556216;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio158886 extends MivorioActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    /**
     * Playlist file name sent to the playlist manager with every LOAD, SAVE and EXPAND request and
     * used by createLoadIntent for the download-then-play path, so all of them read and write the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio158886_playlist.json";

    /**
     * Preference file that getPrefs opens for the shuffle and repeat modes. The list scroll
     * position, player state and current track go through getPreferences(MODE_PRIVATE) instead,
     * which is a separate per-activity file, so the two sets of keys never share a file.
     */
    private static final String PREF_NAME = "net.mivorio.dev260045.app556216.AudioActivity";
    private static final String PREF_LAST_POSITION = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Holds a ShuffleMode constant name written by setPlaylistMode and parsed with valueOf in
     * getPlaylistMode, so a stored string that matches no constant makes that parse throw
     * IllegalArgumentException.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the instance state bundle. onSaveInstanceState writes every one of them except that
     * the item and scroll keys are written only conditionally, and onCreate reads them back only
     * when a saved bundle exists.
     */
    private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids for showDialog. The progress dialog is shown first, and showTrackInfo
     * removes it and then shows DIALOG_TRACK_INFO once the information has been collected.
     */
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /*--------------------------------------------------------------------------------
     *  Fields
     *--------------------------------------------------------------------------------*/

    // Options
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate the context menu entries built in onCreateItemContextMenu and are checked
     * again in onContextItemSelected. With the values set here, only the share entry is added next
     * to track info.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // Toast
    private Toast toast = null;

    // General state
    private Playlist playlist;
    /**
     * Starting tint for the controls. applyThemeColor replaces it from the toolbar theme in
     * onCreate, or with the swatch text color in onToolbarSwatchReady, and then applies it as the
     * play, pause and stop color filter and the title and time text color.
     */
    private int currentColor = -536870913;
    private int toolbarColor;
    private int toolbarTintColor = -536870913;
    /**
     * serviceStarting is set before bindService is called, so onStart does not bind twice while
     * the connection is pending, and onStop still unbinds a binding whose onServiceConnected has
     * not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Flag flipped by each blink tick; it picks whether the next tick shows or hides the time
     * text.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created in a field initializer, so it belongs to the thread that builds the activity, the
     * main thread. Dialog removal and showTrackInfo work are posted through it.
     */
    final private Handler handler = new Handler();
    private SeekBar seekBar;
    /**
     * Display rotation captured once in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. It is
     * consumed and reset either by onServiceConnected or by setupList, whichever first runs with
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean startFromFirst;
    int accentColor = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    // Service and broadcasts
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart only when the field is null and are
     * unregistered and nulled in onStop, so each is registered at most once per visible period.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation started by cacheConnection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    // Layout
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    // Actions and progress
    private boolean retainedForConfig;
    /**
     * True when showRefreshItem was called before the options menu existed; onCreateOptionsMenu
     * then shows the spinner. It is kept across recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only when the playlist is
     * expandable from resources.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable on the track resource arrays. It decides between the
     * playlist manager path and building the list directly, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item found in onCreateOptionsMenu; it is null when the menu has not been built
     * yet or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Track info view inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Track info fields are filled by showTrackInfo on the main thread, shown by onPrepareDialog,
     * and carried across recreation through the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true when the track info dialog is shown and cleared by its OK button or cancel.
     * onPrepareDialog fills the fields and onSaveInstanceState records the scroll position only
     * while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched and the task fetching it. showTrackInfo, the progress
     * dialog's cancel and onDestroy clear them, and pendingItem is saved so a recreated activity
     * can repeat the fetch.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a stop blanks the title, and it is saved so
     * onCreate can restore the title line.
     */
    private String statusText;
    /**
     * Stream URL that hasNewHtml compares against before fetching stream info. Declared volatile,
     * so a write from any thread is seen by the main-thread reads.
     */
    volatile String lastBadHtml;

    // Last pending set ringtone action
    private int pendingTrack = -1;
    /**
     * Ringtone request kept while the write-settings screen or the storage permission request is
     * outstanding, with -1 meaning none. pendingType also serves as the permission request code,
     * so onRequestPermissionsResult gets 1, 2 or 3 back.
     */
    private int pendingType = -1;

    /**
     * Found in onCreate and used without null checks in several places, so the audio_main layout
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the cache service connects and cleared in onStop. While it is null, download and
     * delete requests fall back to start intents for AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding cacheConnectionTask;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    private static boolean enabled = true;

    // Blink helper
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the time text and flips titleBlinkOn. Starting from false, the
        // first tick hides the text and the second shows it. BlinkTimer is started in the Paused
        // state and stopped on every other state and in onStop.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Progress update runnable
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, writes it to the seek bar and the time text, and reposts
        // itself after 1000 ms only while the service reports playing, so the updates stop on
        // their own after a pause or stop. A position of -1 shows "0:00"; ProgressBar clamps the
        // -1 progress to its minimum.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting on the seek bar ties the next update to that view's message
                        // queue; the branch without a seek bar reposts on the time view instead.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*--------------------------------------------------------------------------------
     *  BroadcastReceivers
     *--------------------------------------------------------------------------------*/

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the five playback actions registered in onStart. STATE_CHANGED sets the buttons,
         * blink and progress for the new state and refreshes every row; POSITION_CHANGED moves the
         * seek bar and time; NOW_PLAYING_TEXT_CHANGED and ERROR write to the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist, or any broadcast while no service is bound, leave
            // this screen untouched, so another list playing in the same service cannot overwrite
            // this title or time.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the PlaybackState constant names.
                AudioService.PlaybackState pbs = AudioService.PlaybackState.valueOf(state);

                switch (pbs) {
                    // A new track is loading: take the service title, show the pause button, stop
                    // any blink that a previous pause left running, and reset the progress to
                    // zero.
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
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time text; the next
                    // Playing, Preparing or Stopped state stops the blink and makes the text
                    // visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    // The seek bar is looked up again because onStop nulls it. The title is
                    // blanked unless it already shows the no_track text, so a stop clears the last
                    // track name but keeps the no-track message.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws all rows so each row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. Otherwise, if the service
                // is stopped and the title shows something other than no_track, the text becomes
                // "", for example a late "Song A" after a stop leaves the title blank.
                String text = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState pbs = audioService.getState();
                    if ((pbs == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and an expansion error only
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service list with
                // the previous list. It is true when the service has no list yet or is on this
                // screen's list, and it decides whether the service is moved to the new instance.
                boolean playAfterLoad = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || (audioService.getPlaylist().matches(Radio158886.this.playlist)));
                // Repeat is reset to OFF and shuffle taken from getPlaylistMode for the new list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio158886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio158886.this.playlist = newPlaylist;
                    Radio158886.this.playlist.repeatMode = repeatMode;
                    Radio158886.this.playlist.shuffleMode = shuffle;
                    // The service is synced first so the current track index carries into the new
                    // list, then the adapter gets the list, and then the result is saved back
                    // through the manager.
                    syncServicePlaylist(Radio158886.this.playlist);
                    setupList();
                    savePlaylist();
                    if (playAfterLoad) {
                        audioService.setPlaylist(Radio158886.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        // Mirrors onServiceConnected: a paused track in the newly installed list
                        // restarts the time blink.
                        if (isPlayingThisPlaylist() &&
                                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable starts an expansion from the resource arrays,
                // which later answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the LOADED branch but without savePlaylist, since expandPlaylist already
                // sent the request with SAVE_AFTER_EXPANDING set.
                boolean playAfterExpand = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || (audioService.getPlaylist().matches(Radio158886.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio158886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio158886.this.playlist = newPlaylist;
                    Radio158886.this.playlist.repeatMode = repeatMode;
                    Radio158886.this.playlist.shuffleMode = shuffle;
                    syncServicePlaylist(Radio158886.this.playlist);
                    setupList();
                    if (playAfterExpand) {
                        audioService.setPlaylist(Radio158886.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field and holds a PlaylistStatus name; valueOf
                // throws for an unknown name.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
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
     * Registered in onStart for the ringtone set and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*--------------------------------------------------------------------------------
     *  ServiceConnection
     *--------------------------------------------------------------------------------*/

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, which may be null, then reconciles
        // playlists. An empty service receives this list; a service on a matching list is kept and
        // its instance adopted here; a service on a different list is left alone. A pending
        // auto-play runs last.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // The flag is set even if the reference returned null, so onStart will not bind again;
            // the null checks below then skip the rest.
            Radio158886.this.serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                // A service paused on this list restarts the blink, which onStop stopped.
                if (isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist playing = audioService.getPlaylist();
                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Auto-start is switched off on both paths, so handing over the list by itself
                    // does not start playback.
                    audioService.setAutoStart(false);
                } else if (playlist.matches(playing)) {
                    playlist = playing;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // Copy the playing playlist over the one we were issued.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playing);
                    }
                }
                // autoPlayTrack wins over startFromFirst. Both are cleared here, so the same
                // request is not played again from setupList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio158886.this.serviceBound = false;
        }
    };

    /**
     * On connect the cache service selects its data file and merges this activity's cache file
     * into it before the reconciliation task starts, so the task sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158886_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Radio158886.this;
            cacheTask.execute();
        }

        // Clearing cacheBound lets the next onStart bind again.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheConnectionTask = null;
        }
    };

    /**
     * Reconciles cache entries for each playlist track with the files on disk and with the current
     * playback. doInBackground returns true when any entry changed, and onPostExecute then redraws
     * the list. activity must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Radio158886 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean result = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (activity.playlist != null && cacheService != null) {
                // When caching is not allowed every alreadyDownloaded test below is false. A
                // cached item is then marked uncached and a DOWNLOADED item reset to NONE even if
                // its file still exists.
                boolean allowCaching = NetworkUtils.isAvailable();
                boolean allowBackgroundDownloads = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When this list is not the one playing, the current track is
                    // AudioItem.empty() and playing is false, so the play-state repair below
                    // treats no track here as current.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            boolean trackInfoAvailable = cacheService.containsKey(trackUri);
                            if (trackInfoAvailable) {
                                CacheItem cacheItem = cacheService.getItem(trackUri);
                                // A cached entry whose file name is empty or whose file is missing
                                // is marked uncached, for example after the file was removed from
                                // storage.
                                if (cacheItem.cached) {
                                    boolean alreadyDownloaded = allowCaching
                                        && (cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(cacheService
                                                .getFilePath(cacheItem.fileName)).exists());
                                    if (!alreadyDownloaded) {
                                        cacheService.setCached(trackUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean alreadyDownloaded = allowCaching
                                        && (cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(cacheService
                                                .getFilePath(cacheItem.fileName)).exists());
                                    if (alreadyDownloaded) {
                                        cacheService.setCached(trackUri, true);
                                    } else {
                                        cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state is read from the item fetched before the updates
                                // above; whether setState changes that same object depends on the
                                // cache service.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry starts downloading only when background downloads
                                // are allowed and the track is downloadable and not a live stream.
                                if (allowBackgroundDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Not playing anything anymore
                                    if (!playing || !isCurrentTrack) {
                                        cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED when paused. In any other service state continue skips
                            // it, leaving its entry unchanged.
                            if (playing && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setState(trackUri, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean trackInfoAvailable = cacheService.containsKey(trackUri);
                            if (trackInfoAvailable) {
                                CacheItem cacheItem = cacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    boolean alreadyDownloaded = allowCaching
                                        && (cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(cacheService
                                                .getFilePath(cacheItem.fileName)).exists());
                                    if (!alreadyDownloaded) {
                                        result = true;
                                        cacheService.setCached(trackUri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean alreadyDownloaded = allowCaching
                                        && (cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(cacheService
                                                .getFilePath(cacheItem.fileName)).exists());
                                    if (alreadyDownloaded) {
                                        cacheService.setCached(trackUri, true);
                                    } else {
                                        cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean resultBoolean = (Boolean) result;
            if (!isCancelled()) {
                if (resultBoolean && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /*--------------------------------------------------------------------------------
     *  Lifecycle callbacks
     *--------------------------------------------------------------------------------*/

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves window coloring to the superclass default.
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls and list, restores saved dialog and title state, then picks how the
     * playlist arrives. An expandable list is requested from the playlist manager; otherwise it is
     * built synchronously from the resource arrays and shown at once. If the manager is already
     * busy, no new request is sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio158886_activity_title);

        // The controls stub is inflated with radio_controls. With NO_ID the inflated root keeps
        // the id from that layout rather than taking the stub's id.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as not yet resolved.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);

            trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
            // Restores the title line right away; setTrackTitle also puts the text back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_READY, false);
            needRefresh = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, false);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, false);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startFromFirst = false;

        final String streamPrefix = "Radio158886/radio_playlist_556216_260045_158886";

        // When the manager is idle, an expandable list is loaded with a maximum age of 86400000
        // ms, that is 24 hours. If the track info dialog is showing or a fetch is pending, the
        // maximum age becomes 0 instead.
        if (!Radio158886_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158886_track_types,
                                                                        R.array.Radio158886_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long ageMilliseconds = (showingTrackInfo || pendingItem != null) ? 0 : 86400000;
                loadPlaylist(ageMilliseconds);
            } else {
                // Built directly from the four resource arrays with the stream path prefix; the
                // list is owned by this class name, gets the saved shuffle mode and repeat OFF,
                // and setupList shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = streamPrefix;
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio158886_track_files,
                        R.array.Radio158886_track_titles,
                        R.array.Radio158886_track_descriptions,
                        R.array.Radio158886_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                setupList();
            }
        } else {
            // The manager is already working, so no request is sent and its broadcast will deliver
            // the list. Expandability is recomputed only on a fresh start because restored state
            // already carries it, and the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                int arrayId = R.array.Radio158886_track_types;
                playlistExpandable = Playlist.isExpandable(this, arrayId,
                                                                        R.array.Radio158886_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio158886_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to resolve the control tint from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Binds the audio service with the START action and player type extra, binds the cache
     * service, and registers the three receivers on the local broadcast manager. The null and flag
     * checks pair each of these with the release in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheBound) {
            // bindService returns whether the bind was accepted, so cacheBound is true before
            // onServiceConnected arrives; onStop then unbinds even a connection still pending.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls from any service reference still held from an earlier binding,
        // before the new connection arrives.
        updateNowPlaying();
    }

    /**
     * The request code is the pendingType sent by setRingtoneWithPermission, so 1 sets a ringtone,
     * 2 a notification sound and 3 an alarm. For example, code 2 with a grant calls
     * setRingtone(pendingTrack, TYPE_NOTIFICATION). The pending pair is cleared afterwards
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Request 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the stored request continues to
     * the storage permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrack != -1)) {
                    setRingtoneWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels the track info task so it does not report into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When returning from the stopped state with an expandable list, the manager's status decides
     * the refresh: EXPANDED starts a new expansion and SAVED reloads with a 24 hour maximum age.
     * Any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio158886_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only for a configuration-change retain; onPause resets it.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll position is captured only while that dialog is showing and its view
     * has a scroll view; otherwise no scroll key is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVED_INSTANCE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops the view references
     * so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            final boolean notSavingOrExpanding =
                    !Radio158886_PlaylistManager.isSavingOrExpanding(this);
            if (notSavingOrExpanding) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting is included because bindService was already called, and the binding must
        // be released even if it never connected.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            this.serviceBound = false;
            serviceStarting = false;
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

        // The title and seek bar references are dropped so the next lookups use the current views.
        trackTitleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Also runs when no refresh was requested, which clears progressWhenReady.
        hideRefreshItem();
    }

    @Override
    protected void setContentView() {
        // Uses audio_main, which must contain the recycler, the controls stub and the ad layout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /*--------------------------------------------------------------------------------
     *  Overrides
     *--------------------------------------------------------------------------------*/

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key to decide whether the parent
        // screen can be reached.
        return reachabilityChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158886_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Saves the first fully visible row, the player state and the current index each time the
        // activity leaves the foreground.
        super.onPause();

        savePosition();
        retainedForConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same layout as onCreate does.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Keeps share as an action with its icon when shareVisible is true and removes it otherwise.
     * The refresh item is kept only when needRefresh is true. For example, an expansion started
     * before the menu existed set progressWhenReady, so the spinner is shown now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items this method handles return true; others, including both shuffle items whose result
     * stays false, are passed to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The repeat items do nothing while there is no playlist, and then fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The scroll position is saved before the expansion replaces the list, so setupList
            // can scroll back to it.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // With a current track in the service, the text is the listening_to string with the
            // service title, followed by the item URI when it is shareable, for example "Song"
            // plus " " plus its URI. Without one, the playlist's current item is described by
            // buildNowPlayingText instead.
            case R.id.share:
                String msg = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlayingTitle = audioService.getTrackTitle();
                    if ((nowPlayingTitle != null) &&
                        (nowPlayingTitle.length() > 0)&&
                        !(nowPlayingTitle.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if ((nowPlaying != null) && nowPlaying.isShareable()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += nowPlaying.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    msg = buildNowPlayingText(nowPlaying);
                }


                // An empty message falls back to listening_to with the app name.
                if ((msg == null) || (msg.length() == 0)) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through a service intent built from the service's own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Play hands this list to the service and starts it at the list's current index. Pause and
     * stop send the service's actions. Previous and next go to the service when it is on this list
     * and otherwise only move this list's index. The shuffle and repeat indicators toggle the
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The list is handed to the service before the play intent, so the intent's
                    // track index refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When another list or no list is playing, only this playlist's index moves and
                // the rows redraw; nothing is sent to the service.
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
            } else if (viewId == R.id.next) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing list or
                // mode treated as OFF. For example, ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch, so the controls keep their current background; the text color is
        // applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Positions outside the list get no menu. The menu item id is the position and the group
        // id the action: 6 is info, 1 to 3 are the sound settings and 4 is share. The ringtone
        // entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 goes to the superclass, and so do unknown groups. Each action re-checks its
        // option flag or playlist state because the list may have changed since the menu was
        // built.
        boolean result = true;

        final int id = item.getItemId();
        if (id == -1) {
            result = super.onContextItemSelected(item);
        } else {
            // The group id is the action and id is the playlist position, as set in
            // onCreateItemContextMenu.
            switch (item.getGroupId()) {
                case 1: // Set ringtone
                    if (ringtoneAllowed) {
                        // Without write-settings access the request is stored and the settings
                        // screen opened; onActivityResult resumes it. With access it goes on to
                        // the storage permission step.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, id);
                        } else {
                            setRingtoneWithPermission(1, id);
                        }
                    }
                    break;

                case 2: // Set notification sound
                    if (notificationSoundAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, id);
                        } else {
                            setRingtoneWithPermission(2, id);
                        }
                    }
                    break;

                case 3: // Set alarm sound
                    if (alarmSoundAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, id);
                        } else {
                            setRingtoneWithPermission(3, id);
                        }
                    }
                    break;

                // Shares a text describing this row's item, not the playing track, with the
                // app-name fallback for an empty text.
                case 4: // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(id);
                            if (playlistItem != null) {
                                String msg = buildNowPlayingText(playlistItem);
                                if ((msg == null) || (msg.length() == 0)) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Show track status
                    // Only the item is stored here; showing the progress dialog makes
                    // onPrepareDialog start the fetch for pendingItem.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null) {
                            final boolean remoteTrack = playlistItem.type.isLiveStream();
                            pendingItem = playlistItem;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // Download track and play it when done
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null) {
                            // Live streams and items that are not downloadable are ignored. Each
                            // PendingIntent gets its own IdGenerator request code, because
                            // PendingIntents whose intents differ only in extras and share a
                            // request code would be treated as the same one.
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist pl = playlist;
                                String title = playlistItem.title;

                                Intent playIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", id);
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                                if (pl != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", pl.id);
                                }
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio158886_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);
                                }

                                // A second PendingIntent carries the manager's load request for
                                // this playlist file, so the play request can come with a way to
                                // reload the list.
                                Intent loadIntent = Radio158886_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY and the play PendingIntent is
                                    // sent to AudioCacheService.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", playlistItem.uri);
                                        intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12: // Download track
                    if (playlist != null) {
                        // Same eligibility rule as the download-and-play case, but with no play
                        // request and AUTOPLAY false.
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs a bound cache service; without one nothing is
                    // sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // Start Playback
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause and stop act only when the service is on this list and the row is its
                    // current track, so acting on another row does not stop the playing one.
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.matches(audioService.getPlaylist());
                        if (playingThis && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.matches(audioService.getPlaylist());
                        if (playingThis && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: // Stop and Remove Cached Item
                    // For the current track the player is reset and its cache value set to 0. For
                    // any other row only the cache value is reset, and only with a bound cache
                    // service. The rows redraw only when something was done.
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.matches(audioService.getPlaylist());
                        boolean handled = false;
                        if (playingThis && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(id), 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(id), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete cached track
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; other ids go to the superclass. The info dialog's OK and
        // cancel clear showingTrackInfo, which onPrepareDialog and onSaveInstanceState read.
        Dialog result = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS_TRACK_INFO: {
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next showDialog builds a new one. Without a running task the cancel only
                // dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                result = progressDialog;
            }
            break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section's heading, line and text is shown only when its field
        // is non-empty, and the title falls back to track_has_no_title. For the progress dialog,
        // preparing it starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                 ? trackInfoTitle
                                 : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                // Artist, album and year follow the same pattern; showTrackInfo sets all three to
                // "", so these sections stay hidden for items it fills.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                field = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                field = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                field = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoDescription);
                        field.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // trackInfoScrollY is 0 after showTrackInfo and the saved value after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
        }
        break;

        case DIALOG_PROGRESS_TRACK_INFO:
            // Without an item there is nothing to fetch, so the dialog is removed in a posted
            // runnable, after the current showDialog call has finished.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            // A live stream whose URL equals lastBadHtml is shown at once with empty stream status
            // and no network request. Any other stream URL starts a StreamInfoTask that reports
            // through the dialog listener.
            if (pendingItem.type.isLiveStream()) {
                if (!hasNewHtml(pendingItem.uri)) {
                    showTrackInfo(pendingItem, StreamStatus.empty());
                } else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    StreamInfoTask.DialogListener target = new Radio158886TrackInfoDialogListener(this, item);
                    StreamInfoTask streamTask = new StreamInfoTask(target);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
            } else {
                final AudioItem item = pendingItem;
                pendingItem = item;
                TrackInfoCallback target = new Radio158886TrackInfoLoadedCallback(this, item);
                String streamUrl = pendingItem.uri;
                // An asset is opened with the playlist folder as prefix, for example folder
                // "music" and URI "a.mp3" open "music/a.mp3". If opening fails, the pending state
                // is cleared and the info is shown with empty status.
                if (item.isAsset()) {
                    MetadataLoadTask loadTask = new MetadataLoadTask(target);
                    pendingTask = loadTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist.folder;
                        if ((folder != null) && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        loadTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamStatus.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Items that are neither live streams nor assets are fetched by HtmlInfoTask
                    // from their URI.
                    HtmlInfoTask htmlTask = new HtmlInfoTask(target);
                    pendingTask = htmlTask;
                    htmlTask.execute(new String[]{streamUrl});
                }
            }
            break;
        }
    }

    void showTrackInfo(AudioItem item, StreamStatus trackInfo) {
        // Pending state is cleared at once; the dialog work is posted to the main-thread handler,
        // so callbacks from any thread reach the views on that thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem localItem = item;
            final StreamStatus localInfo = trackInfo;
            Runnable runnable = new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    String shoutcastInfo = "";
                    // StreamStatus.empty() is compared by identity, so only that exact instance
                    // counts as "no info".
                    if ((localInfo != null) && (localInfo != StreamStatus.empty())) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = localInfo.getSongTitle();
                        // A non-empty song title is placed under the item title after a blank
                        // line, for example "Station" and "Song" give "Station", separator,
                        // separator, "Song". An empty one leaves only the item title.
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = localItem.title + separator + separator + trackInfoTitle;
                        } else {
                            trackInfoTitle = localItem.title;
                        }
                        // A non-zero status reads as online, then current and unique listeners,
                        // peak, maximum and bitrate follow, one per line.
                        shoutcastInfo += getString((localInfo.status != 0)
                                                 ? R.string.metadata_status_online
                                                 : R.string.metadata_status_offline);
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                                                             localInfo.currentListeners,
                                                                             localInfo.uniqueListeners);
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                                                            localInfo.peakListeners);
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                                                            localInfo.maxListeners);
                        shoutcastInfo += separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                                                            localInfo.bitrate);
                    } else {
                        trackInfoTitle = localItem.title;
                    }
                    // The stream summary goes into the shoutcast section; artist, album and year
                    // are reset to "" and the description comes from the item.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = localItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    boolean hasNewHtml = hasNewHtml(localItem.uri);
                }
            };

            handler.post(runnable);
        }
    }

    private boolean hasNewHtml(String streamUrl) {
        // False for a null URL or for the URL stored in lastBadHtml, for example a stream whose
        // URL equals lastBadHtml is not fetched again.
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /*--------------------------------------------------------------------------------
     *  PlayListAdapter interface implementation
     *    PlaylistAdapter.ContextMenuListener
     *    PlaylistAdapter.ItemClickListener
     *--------------------------------------------------------------------------------*/

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /*--------------------------------------------------------------------------------
     *  Misc. helper methods
     *--------------------------------------------------------------------------------*/

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text inside listening_to. Title, album, artist and year give "T (Album,
        // Artist, Year)", with only the present parts in the parentheses. A shareable item appends
        // its URI after a space. An untitled item uses only its URI, and a null item gives
        // listening_to with "".
        String trackTitle = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                trackTitle = itemTitle;

                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;

                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;

                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String desc = item.uri;
                if (desc != null && desc.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        // Order of sources: the saved preference, then this playlist's mode, then the service's,
        // then SEQUENTIAL.
        Playlist.ShuffleMode result = null;
        String savedMode = getPrefs().getString(PREF_SHUFFLE_MODE, null);
        if (savedMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
        }
        if (result == null) {
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return getSharedPreferences(PREF_NAME, 0);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the playlist file no older than maxAge. The answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.action.LOAD", null,
                Radio158886.this, Radio158886_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int type, int id) {
        // The request is stored before the dialog opens because the answer comes back later in
        // onActivityResult with request code 50. Negative, cancel or any other button drops it.
        pendingType = type;
        pendingTrack = id;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });

    }

    private void setRingtoneWithPermission(int type, int id) {
        // The stored pair is kept while a permission request is outstanding, with the type as
        // request code. When the storage permission is already granted, the sound is set at once
        // and the pair cleared. A rationale dialog comes first when the system asks for one.
        pendingType = type;
        pendingTrack = id;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio158886.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    private void setupList() {
        // The adapter is created once and later only given the new list, so scroll and item views
        // are reused. The saved row position is restored, and an auto-play runs only when the
        // service is stopped, or paused on a different list.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio158886);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(PREF_LAST_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = (playlist.matches(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // startFromFirst plays track 0 under the same rule; without either request the
                    // method returns early.
                    if (startFromFirst) {
                        boolean samePlaylist = (playlist.matches(audioService.getPlaylist()));
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                }
                startFromFirst = false;
            }
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is saved as 0. commit writes synchronously so
            // the values are stored before the activity goes away.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LAST_POSITION, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(PREF_CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Registers a playlist built from the expander settings as the manager's current list,
        // then asks the manager to expand the four resource arrays into it and save the result to
        // the playlist file. The spinner stays until PLAYLIST_EXPANDED or an expansion error
        // arrives.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio158886_PlaylistManager.class);

        final String prefix = "Radio158886/radio_playlist_556216_260045_158886";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = prefix;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio158886_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Radio158886_track_files);

        expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Radio158886_track_titles);

        expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Radio158886_track_descriptions);

        expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Radio158886_track_types);

        expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME",
                              PLAYLIST_FILENAME);

        expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);

        startService(expandIntent);

        showRefreshItem();
    }

    private void playTrack(int index) {
        // The list index is set even when nothing can be played. Playback starts only if the
        // adapter returns an item for the index and a service is held.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", index);
            startService(intent);

            // The title reference is dropped so updateNowPlaying reads the new track title instead
            // of skipping it.
            trackTitleView = null;

            // Without a binding the play intent is also used to bind; otherwise the controls
            // refresh from the service.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void savePlaylist() {
        // The manager receives the list through setCurrentPlaylist before the SAVE request is
        // started, so the request refers to this list.
        Intent saveIntent = new Intent("net.mivorio.dev260045.app556216.Radio158886.PlaylistManager.action.SAVE", null,
                this, Radio158886_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio158886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the service, keeping the current track when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so the isEqualTo test compares the service list
        // with the new list. When they differ but match, the track index is rebuilt in the new
        // list. It tries the service list's index first, then the service's current item by
        // equality, then by URI; for example a current item missing from the list leaves the index
        // unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                if (!current.isEqualTo(playlist)) {
                    // A service on an unrelated list is left untouched and does not get this list.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so saved player state reflects
                // what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updateNowPlaying() {
        // Acts only when the service plays this list. The title is read only while the title view
        // reference is null, and the progress updater starts when playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                final int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            final boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings check, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // No TelephonyManager counts as having telephony; PHONE_TYPE_NONE does not.
        boolean result = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            result = mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this list, and exactly one of play or pause is visible when both
        // buttons exist.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

        // The mode goes to the service, this list and the preferences; menu calls pass a null
        // message, so no toast appears for them.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, newMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showRefreshItem() {
        // Without a menu item yet, the request is remembered in progressWhenReady for
        // onCreateOptionsMenu.
        progressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private void hideRefreshItem() {
        // A null action view puts the normal refresh icon back.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void setCurrentTime(String text) {
        // The view is looked up lazily because onStop and playTrack drop references.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even if the view is missing, so saved state and stop handling
        // still see the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void applyThemeColor(int textColor) {

        // -1 means resolve from the toolbar theme; a theme that does not resolve keeps the
        // previous color. toolbarTintColor is derived too, but the controls below use
        // currentColor.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            currentColor = textColor;
        }
        toolbarTintColor = currentColor;

        int ct = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (ct != 0) {
            int toolbarColor = this.currentColor;
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, ct), toolbarColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(currentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(currentColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String text) {
        // One Toast is reused, so quick toggles replace its text instead of queueing more toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are named; any other type throws
        // IllegalArgumentException.
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        // The mode goes to this list, to the service's list even when it is a different one, and
        // to the preferences.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist airplayPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (airplayPlaylist != null) {
            airplayPlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_SHUFFLE_MODE, newMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRingtone(int position, int type) {

        // Requires mounted external storage, a valid index and a track that is not a live stream.
        // A ringtone also needs a phone radio. The item, playlist folder and type then go to
        // SetRingtoneService, and every failure is reported by a toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position))
                               ? playlist.getItem(position)
                               : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when no service is held, no playlist exists, or the service's list does not match
        // this one.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private static String getEventName() {
        // Lowercases "Radio" and appends the suffix, giving "radio_event".
        final String EVENT_SUFFIX = "_event";
        String result = "Radio".toLowerCase() + EVENT_SUFFIX;
        return result;
    }
}
