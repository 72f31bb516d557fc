/*
 * Shows a list of audio items in a RecyclerView and controls an AudioService from it. It mirrors
 * the service's state, elapsed time and now-playing text, which arrive as local broadcasts. The
 * playlist is built straight from resource arrays, or, when it can be expanded, by a playlist
 * manager service that loads, expands and saves it. That service reports back through broadcasts
 * and hands the result over through a static current-playlist slot. onStart binds the audio and
 * cache services and registers three receivers, and onStop undoes each of these. The playlist,
 * audioService and cacheService fields are shared by the receivers, the service connections, the
 * click handlers and a background cache-sync task.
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
 * Rows call back into onItemClick and onCreateItemContextMenu through the adapter's listener
 * interfaces. Control buttons route through onClick, with this activity passed to the adapter as
 * each listener.
 */
public class Radio158786 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Every broadcast is dropped unless the bound service is playing a playlist that matches this
     * activity's playlist, so playback started from another screen does not change this screen's
     * controls or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio158786.this.isPlayingCurrentPlaylist()) {
                return;
            }
            // Stays null unless the now-playing branch finds non-empty text and a bound service. A
            // null state passes the later "not Stopped" test, so the text is then shown.
            AudioService.PlaybackState state = null;
            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant: valueOf
                // throws on null or on an unknown name, which would surface from this receiver.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // A track is being opened. The title comes from the service, the pause button
                    // shows because the early return already proved this playlist is current, and
                    // the seek bar and time restart at "0:00".
                    case Preparing:
                        if (Radio158786.this.audioService != null) {
                            Radio158786.this.setTrackTitle(Radio158786.this.audioService.getTrackTitle());
                        }
                        Radio158786.this.updatePlayPauseButtons(true);
                        Radio158786.this.stopBlinking();
                        if (Radio158786.this.seekBar != null) {
                            Radio158786.this.seekBar.setProgress(0);
                        }
                        Radio158786.this.setCurrentTimeText("0:00");
                        break;
                    // resetProgress may look up the seek bar itself. The title is cleared only
                    // when it holds something other than the no-track text, so that placeholder
                    // survives a stop.
                    case Stopped:
                        Radio158786.this.resetProgress();
                        Radio158786.this.updatePlayPauseButtons(false);
                        Radio158786.this.stopBlinking();
                        if (Radio158786.this.statusText != null && !Radio158786.this.statusText.equals(Radio158786.this.getString(R.string.no_track))) {
                            Radio158786.this.setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi re-reads the position from the service and, while it is
                    // playing, schedules progressUpdater to tick once per second.
                    case Playing:
                        Radio158786.this.updatePlaybackUi();
                        Radio158786.this.updatePlayPauseButtons(true);
                        Radio158786.this.stopBlinking();
                        break;
                    // Paused shows the play button and makes the elapsed time flash, which
                    // stopBlinking in the other branches undoes.
                    case Paused:
                        Radio158786.this.updatePlayPauseButtons(false);
                        Radio158786.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so that per-row playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = Radio158786.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar is only used if an earlier lookup cached it. When it is null, only the
            // time text is updated, and the same extra is read again for that.
            if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio158786.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    Radio158786.this.seekBar.setProgress(position);
                    Radio158786.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                Radio158786.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text falls back to the no-track string. Example: the text is
            // "Song A", the service is Stopped and the title shows "Old", so the title is cleared;
            // the same text while Playing replaces the title with "Song A".
            if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio158786.this.getString(R.string.no_track);
                } else if (Radio158786.this.audioService != null) {
                    state = Radio158786.this.audioService.getState();
                }
                if (state != AudioService.PlaybackState.Stopped || Radio158786.this.statusText == null || Radio158786.this.statusText.equals(Radio158786.this.getString(R.string.no_track))) {
                    Radio158786.this.setTrackTitle(nowPlayingText);
                    return;
                } else {
                    Radio158786.this.setTrackTitle("");
                    return;
                }
            }
            // Track changes need no work here, because the Preparing state that accompanies them
            // already refreshes the title and progress.
            if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A missing message leaves the current title untouched; otherwise the error text takes
            // the title's place until the next state or text update.
            if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio158786.this.setTrackTitle(errorMessage);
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
     * Takes the results of the playlist manager's load, expand and save requests. A new playlist
     * is picked up from the manager's static current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the old one. It is also true when the service holds no playlist yet, which
                // lets the new list be installed.
                boolean playlistMatches = Radio158786.this.audioService != null && (Radio158786.this.audioService.getPlaylist() == null || Radio158786.this.audioService.getPlaylist().matches(Radio158786.this.playlist));
                // A freshly loaded playlist always starts with repeat off and the default shuffle
                // mode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = Radio158786.this.getDefaultShuffleMode();
                Playlist currentPlaylist = Radio158786_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio158786.this.playlist = currentPlaylist;
                    Radio158786.this.playlist.repeatMode = repeatMode;
                    Radio158786.this.playlist.shuffleMode = defaultShuffleMode;
                    // The service is synced first so the new list's current index follows the
                    // track it is playing. After that the adapter shows the list and the result is
                    // written back to the playlist file.
                    Radio158786.this.syncServicePlaylist(Radio158786.this.playlist);
                    Radio158786.this.refreshAdapter();
                    Radio158786.this.savePlaylist();
                    if (playlistMatches) {
                        Radio158786.this.audioService.setPlaylist(Radio158786.this.playlist);
                        Radio158786.this.audioService.playerType = 3;
                    }
                    Radio158786.this.updatePlaybackUi();
                    // The service may already be paused on this playlist, in which case the
                    // elapsed time resumes flashing.
                    if (Radio158786.this.audioService != null && Radio158786.this.isPlayingCurrentPlaylist() && Radio158786.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio158786.this.startBlinking();
                    }
                }
                return;
            }
            // No stored playlist could be loaded, so the list is expanded from the resource arrays
            // instead; that result arrives later as PLAYLIST_EXPANDED.
            if ("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio158786.this.refreshPlaylist();
                return;
            }
            // Same handling as a load, without a save here, because refreshPlaylist asks the
            // manager to save after expanding. The refresh spinner stops even when the slot holds
            // no playlist.
            if ("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = Radio158786.this.audioService != null && (Radio158786.this.audioService.getPlaylist() == null || Radio158786.this.audioService.getPlaylist().matches(Radio158786.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = Radio158786.this.getDefaultShuffleMode();
                Playlist currentPlaylist = Radio158786_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio158786.this.playlist = currentPlaylist;
                    Radio158786.this.playlist.repeatMode = repeatMode;
                    Radio158786.this.playlist.shuffleMode = defaultShuffleMode;
                    Radio158786.this.syncServicePlaylist(Radio158786.this.playlist);
                    Radio158786.this.refreshAdapter();
                    if (playlistMatches) {
                        Radio158786.this.audioService.setPlaylist(Radio158786.this.playlist);
                        Radio158786.this.audioService.playerType = 3;
                    }
                }
                Radio158786.this.stopRefreshAnimation();
                return;
            }
            if ("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // The status extra must name a PlaylistStatus constant. Only an expansion error needs
            // cleanup, namely stopping the refresh spinner started by refreshPlaylist.
            if ("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Radio158786.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable queries it.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    private static final String ANALYTICS_CATEGORY = "Radio";
    private static final String PREFS_NAME = "net.mivorio.dev260045.app556216.AudioActivity";
    /**
     * The load, expand and save requests all name this file, so they read and write the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio158786_playlist.json";
    private static final String PLAYLIST_PATH = "Radio158786/radio_playlist_556216_260045_158786";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must match in
     * both places or that value is lost when the activity is recreated.
     */
    private static final String TRACK_INFO_TAG = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
    private static final String LAST_BAD_URL_TAG = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PROGRESS_PENDING_TAG = "StartProgressWhenActionReady";
    private static final String REFRESH_PENDING_TAG = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_TAG = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Keys in this activity's private preferences: savePlaybackState writes them and
     * refreshAdapter reads the list position back to scroll to it.
     */
    private static final String CURRENT_LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String SAVED_TRACK_KEY = "currentTrack";
    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills
     * it.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WAITING_FOR_TRACK_INFO_DIALOG = 3;
    /**
     * Permission request codes, also used as the pending "type". setAsSoundWithPermission and
     * onRequestPermissionsResult map them to sound types: ringtone 1→1, notification 2→2, alarm
     * 3→4.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound change.
     */
    private static final int WRITE_SETTINGS_ACTIVITY = 50;
    /**
     * Launch-intent extra holding the row index to play on a fresh start; -1 means none.
     */
    private static final String AUTO_PLAY_EXTRA = "AutoPlayTrack";
    private static boolean enabled = true;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and it is later passed to
     * AppInfo.getAppName when building share text.
     */
    int accentColor = -1;

    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheBinding serviceHolder;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Together with pendingTrackIndex, it records which sound type and row a permission request is
     * for. Both go back to -1 once the request resolves, and onActivityResult retries only when
     * neither is -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int themeColor = -536870913;
    private int themeTint = -536870913;
    private int toolbarColor;

    /**
     * Copy of the last text passed to setTrackTitle. It is saved in the bundle, restored before
     * any view lookup, and compared against the no-track string by the receiver.
     */
    private String statusText;

    /**
     * True once onServiceConnected has run and false after disconnect or onStop.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as a bind is issued, so onStart and playTrack do not bind twice while waiting
     * for the connection; onStop unbinds when either flag is set.
     */
    private boolean audioBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * When true, the playlist comes through the manager service: onStop saves it, onRestart
     * reloads it and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first row to play once both the playlist and the service exist. onCreate sets
     * it false, and it is consumed by refreshAdapter or the audio connection.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    boolean showingTrackInfo;
    /**
     * A refresh spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * replays it and the value survives recreation through the bundle.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean refreshPending;
    /**
     * Null until the menu is built with refresh enabled; the start and stop spinner methods only
     * touch it when set.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description, saved on rotation and reapplied once the dialog lays
     * out.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. These fields are filled by showTrackInfo or elsewhere
     * and saved in the bundle, so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. Non-null means a fetch is pending, so it is saved in the
     * bundle to restart the fetch after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; the waiting dialog's cancel and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Restored from the bundle and compared by isUrlChanged: a live stream whose URL equals it
     * skips the network fetch and shows only the item's own text. volatile makes writes from any
     * thread visible.
     */
    volatile String lastBadUrl;
    /**
     * Created with no looper argument, so it posts to the thread that constructed the activity;
     * showTrackInfo relies on this to touch dialogs from a fetch callback.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility to apply on the next blink tick; it flips each time, so the time alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Row index from the launch intent. It is consumed once, by refreshAdapter or by the audio
     * connection, whichever first has both a playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    // Toggles the elapsed time view while playback is paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        // Does nothing until the time view has been looked up, so ticks before then leave the flip
        // state unchanged.
        @Override
        public void run() {
            if (Radio158786.this.currentTimeView != null) {
                Radio158786.this.currentTimeView.setVisibility(Radio158786.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio158786.this.blinkVisible = !Radio158786.this.blinkVisible;
            }
        }
    });

    /**
     * The argument is an icon colour, with -1 meaning derive it from the text colour of the
     * toolbar theme. If no toolbar theme attribute resolves, the previous themeColor stays.
     * themeTint starts as themeColor and becomes the theme's accent when a theme exists.
     */
    private void applyToolbarColor(int i) {
        if (i == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.themeColor = i;
            }
        } else {
            this.themeColor = i;
        }
        this.themeTint = this.themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }
        // Controls not present in the inflated layout are skipped, so a layout without a stop
        // button still works.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Lower-cases the category and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Builds share text as title plus a bracketed list of the artist, album and year that are
     * non-empty. A shareable item's URI is appended after a space, and a missing title falls back
     * to the URI alone. Example: title "Song", artist "A", no album, year "1999", not shareable →
     * "Song (A, 1999)" inside the listening_to format.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist != null && !artist.isEmpty()) {
                    hasArtist = true;
                }
                if (album != null && !album.isEmpty()) {
                    hasAlbum = true;
                }
                if (year != null && !year.isEmpty()) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        // With no artist the album comes first, so album "B" and year "1999" give
                        // "Song (B, 1999)".
                        title = hasYear ? title + album + ", " + year : title + album;
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Inside this branch the title is never empty, so a single space always separates
                // it from the URI.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        str = " ";
                    }
                    title = title + str + audioItem.uri;
                }
                str = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }
        // Even an item with neither title nor URI yields the format string with an empty argument,
        // not an empty result.
        return getString(R.string.listening_to, str);
    }

    /**
     * Returns SEQUENTIAL, since the local variable starts non-null. New and loaded playlists, the
     * expander and the shuffle toggle use it as their starting mode.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Private preferences file shared by setRepeatMode and setShuffleMode, which persist the mode
     * names under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Accepts only sound types 1, 2 and 4, matching setTrackAsSound's callers; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int labelRes;

        switch (type) {
            case 1:
                labelRes = R.string.ringtone;
                break;
            case 2:
                labelRes = R.string.notification_sound;
                break;
            case 4:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelRes);
    }

    /**
     * A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
     * false. This hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False until the service is connected and a playlist exists; otherwise Playlist.matches
     * decides whether the service is working on this activity's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * A null URL never counts as changed. Example: lastBadUrl is null and url is "x" → true; url
     * equal to lastBadUrl → false.
     */
    private boolean isUrlChanged(String url) {
        return !(url == null || url.equals(this.lastBadUrl));
    }

    /**
     * The field is read once into a local, so the null check and the path lookup use the same
     * service even if onStop clears the field meanwhile. An empty or null name means nothing is
     * cached.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = this.cacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * maxAge is in milliseconds: onCreate passes 86400000 (24 hours) or 0, and onRestart passes
     * 86400000. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.action.LOAD", null, this, Radio158786_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Moves the playlist cursor, then resolves the item through the adapter. Nothing is sent when
     * the adapter is missing, the row is absent or the service reference is null.
     */
    private void playTrack(int itemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if (item != null && this.audioService != null) {
            // The service receives the whole playlist plus a play intent naming the row;
            // auto-start is turned off because the intent itself starts playback.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi re-read the track title from
            // the service, since it only sets the title when that view is null.
            this.trackTitleView = null;
            // If the reference remains but the binding has dropped, it binds again; the UI refresh
            // then happens in onServiceConnected.
            if (!this.audioBound) {
                this.audioBindRequested = true;
                bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist in. It then scrolls to the
     * position saved by savePlaybackState and finally handles any pending auto-play.
     */
    private void refreshAdapter() {

        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio158786));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // Defaults to row 0 when no position was saved.
            int index = preferences.getInt(CURRENT_LIST_INDEX_KEY, 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // An explicit launch row wins over autoPlayFirst. Playback starts only if the service is
        // stopped, or paused on a different playlist, so an ongoing track is never interrupted.
        // The launch row is discarded even when nothing plays.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistsMatch = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                boolean playlistsMatch = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            this.autoPlayFirst = false;
        }
    }

    /**
     * Builds a playlist descriptor (path, source, modes, owner class) and places it in the
     * manager's static slot. It then asks the manager to expand it from the four resource arrays
     * and save the result. PLAYLIST_EXPANDED or an expansion error later stops the spinner started
     * here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158786_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio158786_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158786_track_files);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158786_track_titles);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158786_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158786_track_types);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stores the type and row before showing the rationale, because the outcome arrives later in
     * onActivityResult. Any button other than OK, or cancelling, clears both pending values.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        this.pendingPermissionCode = type;
        this.pendingTrackIndex = itemIndex;

        String rationaleMessage = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own toggle;
                        // the result returns under WRITE_SETTINGS_ACTIVITY.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                        startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(rationaleMessage, clickHandler, cancelListener);
    }

    /**
     * Looks the seek bar up if it is not cached, since onStop clears it; "0:00" is written even
     * when no seek bar exists.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stores the first fully visible row, the player state name and the current index. When no row
     * is fully visible (-1, e.g. a row taller than the screen) it stores 0. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int completelyVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleIndex == -1) {
                completelyVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(CURRENT_LIST_INDEX_KEY, completelyVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, this.playlist.playerState.name());
                        editor.putInt(SAVED_TRACK_KEY, this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values exist before a refresh or the
                    // next onCreate reads them.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed over through
     * the manager's static slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.action.SAVE", null, this, Radio158786_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio158786_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Three paths: already granted → apply the sound now and clear the pending values; a rationale
     * is due → explain first; otherwise → request directly with the type as request code. The last
     * two finish in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void setAsSoundWithPermission(int type, int itemIndex) {
        this.pendingPermissionCode = type;
        this.pendingTrackIndex = itemIndex;

        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationaleMessage = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored code because the listener runs later; the field
                                // still holds the type, since only a negative button or cancel
                                // clears it.
                                ActivityCompat.requestPermissions(Radio158786.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(rationaleMessage, clickHandler, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // Maps the request code to the sound type; the alarm code 3 becomes type 4, and
            // unknown codes do nothing.
            switch (type) {
                case PERMISSIONS_REQUEST_SET_RINGTONE: {
                    setTrackAsSound(itemIndex, 1);
                    break;
                }

                case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                    setTrackAsSound(itemIndex, 2);
                    break;
                }

                case PERMISSIONS_REQUEST_SET_ALARM: {
                    setTrackAsSound(itemIndex, 4);
                    break;
                }

                default:
                    break;
            }
            this.pendingPermissionCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Looks the time view up lazily, because onCreate never caches it; text is dropped when the
     * layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, which can be the same object after
     * syncing, and persists it. A null or empty message skips the toast, as with the options-menu
     * callers.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates this activity's playlist and separately whatever playlist the service holds. The
     * service copy changes even when it belongs to another screen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and a ringtone is not being set on a device without telephony. Only
     * then does it start SetRingtoneService with the item, the playlist folder and the type. Each
     * failure is a long toast.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The storage error names the sound type, e.g. type 4 gives the alarm label;
            // getSoundTypeLabel throws for any type outside 1, 2 and 4.
            String typeName = getSoundTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still has the
     * title to restore.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Both buttons share one click handler, which tells them apart by `which`; dismissing by back
     * or outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * One Toast is reused, so rapid messages replace the visible text instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Called when a metadata fetch finishes. Task and item are cleared at once so the fetch counts
     * as done, and the dialog work is posted to the handler's thread.
     */
    void showTrackInfo(AudioItem item, StreamStatus info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio158786.this.removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);

                    // Compared by reference with StreamStatus.empty(); that result, or null,
                    // yields only the item title and no statistics section.
                    if (info != null && info != StreamStatus.empty()) {
                        String newLineCharacter = System.getProperty("line.separator");

                        // A reported song title follows the item title after a blank line, e.g.
                        // "Station", empty line, "Song".
                        if (info.getSongTitle().length() > 0) {
                            Radio158786.this.trackInfoTitle = item.title + newLineCharacter + newLineCharacter + info.getSongTitle();
                        } else {
                            Radio158786.this.trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // A non-zero status reads as online. The lines that follow give current
                        // and unique listeners, peak, maximum and bitrate, separated by the
                        // platform line separator.
                        shoutcastBuilder.append(Radio158786.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastBuilder.append(newLineCharacter);
                        shoutcastBuilder.append(Radio158786.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
                        shoutcastBuilder.append(newLineCharacter);
                        shoutcastBuilder.append(Radio158786.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
                        shoutcastBuilder.append(newLineCharacter);
                        shoutcastBuilder.append(Radio158786.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
                        shoutcastBuilder.append(newLineCharacter);
                        shoutcastBuilder.append(Radio158786.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                        Radio158786.this.trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        Radio158786.this.trackInfoTitle = item.title;
                        Radio158786.this.trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are blanked and
                    // onPrepareDialog hides them.
                    Radio158786.this.trackInfoArtist = "";
                    Radio158786.this.trackInfoAlbum = "";
                    Radio158786.this.trackInfoYear = "";

                    Radio158786.this.trackInfoDescription = item.description;
                    // A fresh dialog starts at the top of the description; only a restored one
                    // uses a saved offset.
                    Radio158786.this.trackInfoScrollY = 0;
                    Radio158786.this.showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields set above into
                    // the dialog's views.
                    Radio158786.this.showDialog(TRACK_INFO_DIALOG);
                    Radio158786.this.isUrlChanged(item.uri);
                }
            });
        }
    }

    private void startBlinking() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * Visibility is restored only when the time view is known, because a hidden view would
     * otherwise stay hidden after the timer stops.
     */
    private void stopBlinking() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a menu item yet, the request is remembered in progressPending, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Also clears progressPending, so a menu rebuilt later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressPending = false;
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new list is handed over at once. With a different,
        // non-matching one, the method returns before setPlaylist, so another screen's playback is
        // left alone.
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                // Index repair is skipped when the service already holds this activity's playlist.
                if (!audioPlaylist.isEqualTo(this.playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is unusable when it is -1 or points at a different item
                    // than the one playing. The playing item is then found in the new list, first
                    // as the same object and then by URI. Example: URI U played at index 2 before
                    // and sits at index 5 now → index 5.
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) is not applied, so the new list keeps its own
                    // cursor.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carries the service's playback state into the list handed over, so rows can show
                // it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is only set when no
     * title view is cached, which playTrack arranges by clearing that view.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }

                int position = this.audioService.getPosition();
                // A position of -1 means none is known, shown as "0:00".
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Starts the once-per-second progress ticks; progressUpdater keeps rescheduling
                // itself while the service plays.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The binder must be a ServiceBinder whose reference points at an AudioService, or the cast
     * throws. After connecting, the UI is refreshed, the blink is restored for a paused service,
     * the playlists are reconciled and any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Radio158786.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio158786.this.audioBound = true;
            Radio158786.this.updatePlaybackUi();

            if (Radio158786.this.audioService != null && Radio158786.this.isPlayingCurrentPlaylist()) {
                if (Radio158786.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio158786.this.startBlinking();
                }
            }

            if (Radio158786.this.playlist != null && Radio158786.this.audioService != null) {
                Playlist playlist = Radio158786.this.audioService.getPlaylist();
                // A service with no or an empty playlist takes this one without starting playback.
                if (playlist == null || playlist.size() == 0) {
                    Radio158786.this.audioService.setPlaylist(Radio158786.this.playlist);
                    Radio158786.this.audioService.playerType = 3;
                    Radio158786.this.audioService.setAutoStart(false);
                } else if (Radio158786.this.playlist.matches(playlist)) {
                    Radio158786.this.playlist = playlist;
                    Radio158786.this.audioService.playerType = 3;
                    Radio158786.this.audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) Radio158786.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A launch row wins over autoPlayFirst. Here it plays without refreshAdapter's
                // stopped-or-paused check, and both requests are cleared so refreshAdapter does
                // not repeat them.
                if (Radio158786.this.autoPlayTrack >= 0) {
                    Radio158786.this.playTrack(Radio158786.this.autoPlayTrack);
                    Radio158786.this.autoPlayTrack = -1;
                    Radio158786.this.autoPlayFirst = false;
                } else if (Radio158786.this.autoPlayFirst) {
                    Radio158786.this.playTrack(0);
                    Radio158786.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Radio158786.this.audioBound = false;
        }
    };

    /**
     * On connect it selects the cache data file, merges this screen's cache file into it, then
     * starts a CacheSyncTask bound to this activity. That task reads the service through the
     * cacheService field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Radio158786.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio158786.this.cacheBound = true;
            Radio158786.this.cacheService.selectFile("audio_cache.dat");
            Radio158786.this.cacheService.mergeFile("Radio158786_cache.dat");
            Radio158786.this.cacheSyncTask = new CacheSyncTask();
            Radio158786.this.cacheSyncTask.activity = Radio158786.this;
            Radio158786.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flags are cleared; onStop also nulls cacheService when it unbinds.
            Radio158786.this.cacheBound = false;
            Radio158786.this.serviceHolder = null;
        }
    };

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
     * stopping ends the ticks. Without a seek bar it updates just the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio158786.this.audioService != null) {
                if (Radio158786.this.seekBar != null) {
                    int position = Radio158786.this.audioService.getPosition();
                    if (position != -1) {
                        Radio158786.this.seekBar.setProgress(position);
                        Radio158786.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // ProgressBar clamps a -1 position to its minimum, so the bar shows empty.
                        Radio158786.this.seekBar.setProgress(position);
                        Radio158786.this.setCurrentTimeText("0:00");
                    }
                    if (Radio158786.this.audioService.isPlaying()) {
                        Radio158786.this.seekBar.postDelayed(this, 1000L);
                        return;
                    }
                    return;
                }
                int position = Radio158786.this.audioService.getPosition();
                if (position != -1) {
                    Radio158786.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio158786.this.setCurrentTimeText("0:00");
                }
                if (Radio158786.this.audioService.isPlaying()) {
                    Radio158786.this.currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Negative indexes, such as a row with no adapter position (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id encodes the row index;
     * onContextItemSelected decodes both. Track info appears only for a real item. The ringtone
     * entry also needs telephony, and each other entry needs its own feature flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158786_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared reachability checker about the "material" parent.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs on return from the write-settings screen. If permission is still missing the request is
     * dropped; otherwise the stored type and row retry through the storage permission path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_ACTIVITY) {
            if (!canWriteSettings()) {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            } else if (!(this.pendingPermissionCode == -1 || this.pendingTrackIndex == -1)) {
                setAsSoundWithPermission(this.pendingPermissionCode, this.pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles taps on the playback controls and indicators. Play, pause and stop need a bound
     * service. Prev and next go to the service only when it is playing this playlist, otherwise
     * they just move the local cursor.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over the whole playlist and starts at its current index, or at 0
                    // when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // Checking isPlayingCurrentPlaylist first guarantees audioService is non-null
                // here.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                    startService(intent);

                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                    startService(intent);

                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; the current mode comes from the playlist, or the
                // default SEQUENTIAL when no playlist exists.
                Playlist.ShuffleMode shuffleMode = this.playlist != null ? this.playlist.shuffleMode : getDefaultShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a playlist without a mode counts as
                // OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index, and -1 defers to the superclass. Groups 1–3 set sounds, 4
     * shares, 6 shows info, 11–13 and 19 manage the cache, and 14–18 control playback. A group
     * that breaks out of the switch still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        AudioItem item;
        int itemIndex = menuItem.getItemId();

        if (itemIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Sound changes need write-settings first; requestWriteSettingsPermission parks
                // the request until onActivityResult, and setAsSoundWithPermission then checks
                // storage access.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemIndex);
                            break;
                        }
                    }
                    break;
                }

                case 2: {
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemIndex);
                            break;
                        }
                    }
                    break;
                }

                case 3: {
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM, itemIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, itemIndex);
                            break;
                        }
                    }
                    break;
                }

                // Shares plain text built by getNowPlayingText; a missing item or playlist shows
                // an error toast and no share sheet opens.
                case 4: {
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            item = this.playlist.getItem(itemIndex);
                            if (item != null) {
                                String text = getNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                }

                // Records the row and shows the waiting dialog; onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.trackInfoItem = item;
                            showDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }

                // Downloads a non-live, downloadable item and plays it when done. The play intent
                // carries the row, player type, playlist id, manager prefix, title and a pending
                // load intent, and is wrapped in a PendingIntent for the cache service.
                case 11: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the load and play intents are not matched to each other or to
                            // earlier ones.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158786_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio158786_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service receives the call directly; otherwise the
                                // same request travels in a DOWNLOAD intent with autoplay set.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Download without autoplay, under the same downloadable, non-live rule.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem playingItem = this.playlist.getItem(itemIndex);
                        if (playingItem != null && playingItem.isDownloadable() && !playingItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(playingItem.uri);
                                return true;
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", playingItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; without one nothing is sent.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem playingItem = this.playlist.getItem(itemIndex);
                        if (playingItem != null) {
                            this.cacheService.cancelDownload(playingItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                // Both groups play the row exactly like a tap on it.
                case 14:
                case 15: {
                    playTrack(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Pause and stop act only when the row is the service's current track in this
                // playlist, so the menu cannot pause another screen's playback.
                case 16: {
                    boolean playlistsMatch = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
                    if (playlistsMatch && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                    break;
                }

                case 17: {
                    boolean playlistsMatch = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
                    if (playlistsMatch && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                    break;
                }

                // For the current track the service is reset as well; otherwise only the cache
                // value for the row's URI is set to 0. The rows redraw whenever something changed.
                case 18: {
                    boolean changed = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistsMatch = this.playlist.matches(this.audioService.getPlaylist());
                        if (playlistsMatch && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.reset();
                            if (this.cacheService != null) {
                                this.cacheService.setValue(this.playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setValue(this.playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file, directly through a bound service or through a DELETE
                // intent.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem playingItem = this.playlist.getItem(itemIndex);
                        if (playingItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(playingItem.uri);
                                return true;
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", playingItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the bundle is
     * restored before the playlist decision, and the playlist is built or requested last. A
     * manager already loading or expanding is not sent a second request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean needTrackInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio158786_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) keeps the id set in the inflated layout instead of overwriting it.
            viewStub.setInflatedId(-1);
            View viewInflate = viewStub.inflate();
            if (viewInflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_TAG);
            this.showingTrackInfo = needTrackInfo;
            this.lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_TAG);
            // A pending fetch counts as needing track info, which makes loadPlaylist below pass a
            // max age of 0.
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);
            if (this.trackInfoItem != null) {
                needTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_TAG);
            this.refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING_TAG);
            this.playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_TAG);
        } else {
            needTrackInfo = false;
        }
        Intent launchIntent = getIntent();
        // The autoplay row is read only on a fresh start, so recreation after rotation does not
        // replay it.
        if (launchIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = launchIntent.getIntExtra(AUTO_PLAY_EXTRA, -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        if (!Radio158786_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio158786_track_types, R.array.Radio158786_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // Asks for a stored playlist no older than 86400000 ms (24 hours), or 0 while a
                // track info dialog is being restored; the answer arrives through
                // PlaylistManagerReceiver.
                loadPlaylist(!this.showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                // A non-expandable list is built immediately from the four resource arrays and
                // shown without going through the manager.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio158786_track_files, R.array.Radio158786_track_titles, R.array.Radio158786_track_descriptions, R.array.Radio158786_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getDefaultShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Sets both flags to the same expandable check, but only on a fresh start; a
                // recreated activity keeps its restored values.
                this.refreshPending = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio158786_track_types, R.array.Radio158786_track_files);
            }
            if (Radio158786_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * The info dialog's OK and cancel both clear showingTrackInfo, so it is not saved or restored.
     * Cancelling the waiting dialog cancels the fetch, forgets the item and removes the dialog so
     * it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Radio158786.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio158786.this.showingTrackInfo = false;
                    }
                }).create();
            case WAITING_FOR_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio158786.this.trackInfoTask != null) {
                            Radio158786.this.trackInfoTask.cancel(true);
                            Radio158786.this.trackInfoTask = null;
                            Radio158786.this.trackInfoItem = null;
                            Radio158786.this.removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Share is forced into the action bar when enabled, otherwise removed. The refresh item is
     * kept only when refreshPending, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflaterB = getMenuInflater();
        menuInflaterB.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareInActionBar) {
            MenuItem menuItemFindItem = menu.findItem(R.id.share);
            if (menuItemFindItem != null) {
                menuItemFindItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItemFindItem != null) {
                    menuItemFindItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItemFindItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflaterB, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its callback does not post dialogs for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here set the flag; anything else, including the shuffle items, returns
     * whatever the superclass decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int it = menuItem.getItemId();
        boolean builderAppCheck = false;

        if (it == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            builderAppCheck = true;

        } else if (it == R.id.refresh) {
            savePlaybackState();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            builderAppCheck = true;

        } else if (it == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                builderAppCheck = true;
            }
        } else if (it == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                builderAppCheck = true;
            }
        } else if (it == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                builderAppCheck = true;
            }
        } else if (it == R.id.share) {
            // Prefers the service's current track: its title, unless it is the no-track text, plus
            // the URI when the item is shareable. Otherwise it uses the playlist's current item;
            // if both are empty the app name fills the listening_to format.
            String shareText = "";

            if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                String trackTitle = this.audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = getNowPlayingText(this.playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            builderAppCheck = true;

        } else if (it == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);

        } else if (it == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);

        } else if (it == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            builderAppCheck = true;
        }

        if (!builderAppCheck && !super.onOptionsItemSelected(menuItem)) {
            builderAppCheck = false;
        } else {
            builderAppCheck = true;
        }

        return builderAppCheck;
    }

    /**
     * Saves the list position and playlist cursor each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown or hidden together
     * according to whether its field is non-empty. For the waiting dialog, a fetch matching the
     * item's kind starts.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(this.trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after the description is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio158786.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (i == WAITING_FOR_TRACK_INFO_DIALOG) {
            AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                // A live stream whose URL equals lastBadUrl skips the network fetch and shows the
                // item's own text with no statistics.
                if (trackInfoItem.type.isLiveStream()) {
                    if (isUrlChanged(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        Radio158786StreamInfoListener callback = new Radio158786StreamInfoListener(this, trackInfoItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackInfoItem.uri});
                        return;
                    }
                    showTrackInfo(trackInfoItem, StreamStatus.empty());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                Radio158786TrackInfoCallback callback = new Radio158786TrackInfoCallback(this, trackInfoItem);
                // Assets are read from the APK. The playlist folder is prefixed when non-empty,
                // e.g. folder "tracks" and URI "a.mp3" → "tracks/a.mp3".
                if (trackInfoItem.isAsset()) {
                    MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                    this.trackInfoTask = loadTask;
                    try {
                        String url = trackInfoItem.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio158786TrackInfoFallbackRunnable(this, trackInfoItem));
                        }
                        return;
                    }
                }
                // Any other item is fetched through HtmlInfoTask by its URI.
                HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                this.trackInfoTask = htmlTask;
                htmlTask.execute(new String[]{trackInfoItem.uri});
                return;
            }
            // Preparing the waiting dialog with no pending item posts the error runnable instead.
            if (this.handler != null) {
                this.handler.post(new Radio158786TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code to its sound type and applies it only when the first result is
     * granted. An empty result array, such as an interrupted request, counts as denied. The
     * pending values are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen: an EXPANDED status triggers a new expansion, and a
        // SAVED status reloads with a 24-hour max age.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio158786_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks a configuration change so work tied to a real exit can tell the two apart until
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description scroll is captured only while the info dialog shows. The other fields are
     * always saved so onCreate can rebuild the dialog and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_TAG, this.trackInfoItem);
        }
        outState.putString(LAST_BAD_URL_TAG, this.lastBadUrl);
        outState.putBoolean(TRACK_INFO_TAG, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING_TAG, this.progressPending);
        outState.putBoolean(REFRESH_PENDING_TAG, this.refreshPending);
        outState.putBoolean(IS_EXPANDABLE_TAG, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Each bind and registration is guarded by a flag or null field, so a start without a matching
     * stop does not bind or register twice. cacheBound takes bindService's return value, so a
     * failed bind is retried on the next start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date in case the service was already connected before the
        // receivers registered.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse kinds: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services and unregisters each
     * receiver. Cached views are dropped so the next start looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio158786_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBound || this.audioBindRequested) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (this.blinkHandler != null) {
            this.blinkHandler.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour, so the controls keep their background; the icon colour always
     * goes through applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int primary_icon) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(primary_icon);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache entries of the playlist with the files on disk and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it on a worker thread.
         */
        Radio158786 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Taken once per run: the availability flag gates trusting files on disk, and the
                // download flag gates starting queued downloads.
                boolean storageAvailable = NetworkUtils.isAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistsMatch = playlist.matches(activity.audioService.getPlaylist());
                    // When the playlists do not match, playlistsMatch is false, so the later
                    // checks treat no row as playing whatever isSameAs returns for the empty item.
                    AudioItem playingItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (cacheService.containsKey(url)) {
                                CacheItem entry = cacheService.getItem(url);
                                if (entry.cached) {
                                    // A cached entry whose file is gone, or whose storage is
                                    // unavailable, is marked not cached.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(entry.fileName))) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the state captured when the entry was fetched, not any
                                // state just written above.
                                CacheItem.CacheState state = entry.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !isPlayingItem)) {
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's actual track gets STREAMING, PLAYING or PAUSED from
                            // the service's own flags. A service that is neither playing nor
                            // paused leaves the row as set above.
                            if (playlistsMatch && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file reconciliation runs; downloads
                    // and play states are left untouched.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.containsKey(url)) {
                                CacheItem entry = cacheService.getItem(url);
                                if (entry.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(url, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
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
                AudioCacheService service = activity.cacheService;
            }
            // Reports whether any entry changed, so onPostExecute redraws only when needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
