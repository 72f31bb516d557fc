/*
 * Drives a playlist screen for radio and audio tracks. It shows the list in a RecyclerView, sends
 * play, pause, stop, skip and rewind requests to AudioService, and routes downloads, position
 * resets and deletions to AudioCacheService. onCreate either builds the playlist from resource
 * arrays or asks Radio158879_PlaylistManager to load or expand it; the manager answers through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so the service fields are set
 * only between a connection callback and the next onStop. Track info goes from the row context
 * menu through a progress dialog, a background metadata task and a handler post to showTrackInfo
 * and the info dialog.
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
 * Activity that acts as click listener for the playback control buttons and as the PlaylistAdapter
 * callback for row taps and row context menus. The playlist field is the one object shared with
 * the audio service whenever they match, so index and mode changes made here are seen by playback.
 */
public class Radio158879 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. The progress
     * dialog is dropped with removeDialog after each fetch, so the next request builds a fresh
     * one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SHOW_PROGRESS_WHILE_GETTING_METADATA = 3;

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the key "material".
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

    /**
     * -1 marks "not yet filled". onCreate fills it once from AppInfo.getAccentColor, and the share
     * actions pass it to AppInfo.getAppName for the fallback share text.
     */
    int appId = -1;
    /**
     * serviceBindRequested is set as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. onStop unbinds when either is set, so a bind still waiting for its
     * connection is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls after onStop while
     * a configuration change is in progress. It is cleared in onPause. While it is true, the
     * metadata callbacks drop their results instead of posting dialogs to this instance.
     */
    private boolean retaining;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flags that decide which row context menu entries onCreateItemContextMenu adds and which of
     * them onContextItemSelected acts on. With the values here, the ringtone, notification and
     * alarm entries are not offered and share is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper. Metadata
     * callbacks use it to get back onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Self-rescheduling loop that copies the service position into the seek bar and time text once
     * a second. It reposts itself only while the service reports playing, so pause or stop ends
     * the loop. updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the text then shows
                    // "0:00". The raw value, -1 included, still goes to the seek bar.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    // Reposting through whichever view exists ties the callback to that view's
                    // attachment. Without this check the loop would run forever after playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection for AudioService. On connect it stores the service, syncs the shared playlist,
     * refreshes the now-playing area and runs any autoplay deferred from onCreate.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference whose get() may return null. Every later use of
            // audioService in this callback therefore checks for null first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // Reconnecting to a paused session of this playlist restarts the blinking time
            // display. onStop stopped the blink, and it is not restarted anywhere else on return.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // with auto-start off, so nothing plays until a track is chosen.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The data from the loaded playlist is the same as what is playing
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the service's instance as well, so rows show the
                    // same current index and state the service is advancing.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay runs here because playTrack needs a connected service. Both
                // flags are reset, so a later reconnect does not replay. An explicit autoPlayTrack
                // takes precedence over autoPlayFirst.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };


    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * they survive recreation through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched. It is non-null from the context menu choice until
     * showTrackInfo or a cancel clears it. A restored non-null value makes onCreate treat the info
     * dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;

    /**
     * hasNewHtml treats a uri equal to this value as not new. A live stream with that uri then
     * skips the stream info fetch and shows empty info. The value is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Ringtone request waiting for a permission round trip; -1 in both means none. It is set
     * before asking and reset on deny, cancel or completion.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Default tints, replaced by applyToolbarColor from the theme or the toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set when the refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * then starts it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;
    /**
     * Phase of the blink: it flips on every tick, and true means the next tick shows the time.
     */
    private boolean blinkVisible = false;
    /**
     * Result of bindService for the cache service. onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private CacheBinding cacheBinding;

    /**
     * Last text given to setTitleText, even when no view was found. It is saved and restored, and
     * compared to the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    private TextView titleView;
    /**
     * Looked up lazily by setTimeText and the Stopped broadcast. onStop nulls seekBar, so it is
     * found again on return.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Display rotation at creation time.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
     * -1 means none. It is consumed by the service connection or setupRecycler, whichever gets a
     * connected service and playlist first.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by its OK button or
     * by cancel, and saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Blink tick for a paused player. blinkVisible starts false, so the first tick hides the time
     * and the second shows it again. onStop stops the timer and forces the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Scroll offset of the info dialog, saved from the live view and reapplied after layout in
     * onPrepareDialog. showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    public Radio158879() {
        super();
    }


    @Override
    protected void onRestoreInstanceState(Bundle restore) {
        super.onRestoreInstanceState(restore);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts, adds the uri for shareable
     * items, and wraps the result in the listening_to string. For example, title "Song", artist
     * "Ann", no album and year "1999" give "Song (Ann, 1999)", and a shareable item with uri "u"
     * gives "Song (Ann, 1999) u". A null item formats an empty string into listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = title;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. Commas are placed only between present parts, so album and year alone
                // give "(Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }

                // The uri is appended only for shareable items, after a space when text precedes
                // it.
                if (audioItem.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title, the uri stands in for the whole description and no metadata is
                // added.
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                } else {
                    // Nothing to say: this is a blank playlist item
                    nowPlayingText = "";
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Builds "radio_event" by lowercasing "Radio" and adding "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Binding and receiver registration happen here and are undone in onStop, so each start/stop
     * pair registers at most once. The service connections may call back later; updateNowPlaying
     * at the end does nothing until the audio service has connected.
     */
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Prevents a second bind while an earlier request is still waiting for onServiceConnected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Binding with a START action and player type 3 creates the service if needed. Type 3
            // is the same value this activity assigns to audioService.playerType elsewhere.
            Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // it, so a repeated onStart does not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state right away if the service is already connected; otherwise
        // onServiceConnected calls this again.
        updateNowPlaying();
    }

    /**
     * Saving here stores the list scroll position, player state and current index every time the
     * activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();

        savePositions();

        // A recreated instance starts with retaining false. The outgoing instance gets it set
        // again afterwards by onRetainCustomNonConfigurationInstance, and keeps it.
        retaining = false;
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private getPreferences file that savePositions writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Teardown mirrors onStart: it saves, cancels the sync, unbinds both services, unregisters the
     * receivers and resets per-visible-session UI state.
     */
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, because an
        // expansion started by expandPlaylist asks the manager to save afterwards.
        if (playlistExpandable && !Radio158879_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is needed even when the bind was only requested, since bindService already
        // registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views makes the next lookup find them again. A null titleView also
        // lets updateNowPlaying set the title from the service.
        titleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    /**
     * For expandable playlists on return to the foreground, ads are resumed first. The next step
     * depends on the manager's status: an EXPANDED status triggers a fresh expansion, and a SAVED
     * status reloads the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio158879_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 × 60 × 60 × 1000, the same one-day maximum age that onCreate
                // computes.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Gives the list the current playlist and restores the saved scroll row. It then runs pending
     * autoplay only if the service is stopped, or paused on a different playlist. A paused session
     * of this same playlist is left alone.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity three times, as context, row click listener and
            // context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158879));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the activity-private "listIndex" that savePositions wrote, defaulting to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsRelevant = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or (paused and not ours)".
                // Paused on this playlist fails the test, and the flags below are cleared anyway.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsRelevant) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playlistIsRelevant = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsRelevant) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Marks the position current and hands the whole playlist to the service. It then sends a play
     * intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item at that position
     * or the service is not connected, although the playlist index has already changed.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is fetched through the adapter, so position is an adapter position.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Nulling titleView makes updateNowPlaying, here or after the bind, replace the title
            // with the service's new track title.
            titleView = null;

            // When not yet bound, binding with the same intent defers the UI refresh to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Refreshes title, time, progress loop and play/pause buttons. It acts only when the service's
     * playlist matches ours; otherwise the panel keeps its current content.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // titleView is null only before the first setTitleText lookup or after playTrack
                // or onStop nulled it. Only then is the title replaced, and setTitleText caches
                // the view again.
                if (titleView == null)
                    setTitleText(audioService.getTrackTitle());
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Starts the one-second progress loop. Each call while playing schedules another
                // copy of the runnable.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Uses Playlist.matches rather than identity, so an equivalent playlist loaded again still
     * counts as playing. It is false whenever either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * Shows pause only when the service plays this playlist, and play otherwise. The two buttons
     * are swapped by GONE/VISIBLE and looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        // Lookups are cached in the fields and retried while the layout lacks them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    //////////////////////////////////////////////////////
    // The following adapterCallback method is called when a list item is selected.

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        Radio158879.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets up the controls and list, restores saved state and reads autoplay only on a fresh
     * start. It then obtains the playlist in one of three ways: it waits for a manager that is
     * already busy, asks the manager to load an expandable playlist, or builds a fixed playlist
     * from resources at once.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158879_activity_title);

        // Control panel for playback controls

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View foo = stub.inflate();
            if (foo == null) {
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

        // The list's own size does not depend on its contents, so adapter changes do not force a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAccentColor(this);
        }

        // This local starts false and becomes true when the dialog was showing or a metadata fetch
        // was under way (trackInfoItem restored). In either case the load below is asked for a
        // maximum age of 0.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text to the view immediately, without waiting for the
            // service.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only without saved state, so rotation does not replay autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no second request is started.
        if (!Radio158879_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158879_track_types, R.array.Radio158879_track_files);

            // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is computed in int and fits
            // comfortably before widening to long.
            long maxAgeMillis = 1 * 24 * 60 * 60 * 1000;

            if (playlistExpandable) {
                refreshPending = true;
                if (showingTrackInfo) {
                    // When the info dialog is being restored, the load is requested with a maximum
                    // age of zero instead of one day.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, so the list can be set up right away with no
                // broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158879/radio_playlist_556216_260045_158879";
                Playlist.PlaylistExpander configured = expander.fromResources(this, R.array.Radio158879_track_files,
                        R.array.Radio158879_track_titles, R.array.Radio158879_track_descriptions,
                        R.array.Radio158879_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                setupRecycler();
            }

        } else {
            // On a fresh start during a busy manager, the expandable flag is still computed so the
            // refresh item appears. Recreation keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158879_track_types, R.array.Radio158879_track_files);
                refreshPending = playlistExpandable;
            }

            // When no menu exists yet, this only records progressPending for onCreateOptionsMenu.
            if (Radio158879_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means "take the text color from the toolbar theme".
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner once the delayed ad load is signalled.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch color of -1 means no swatch; the controls background then stays as it is.
     * titleColor is passed on, and -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Cancelling the fetch and dropping the item and service references stops late results from
     * reaching a destroyed activity.
     */
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is taken from the live dialog view
     * only while it is showing; otherwise no scroll key is written and onCreate restores 0.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The view is inflated only once the info dialog has been created.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks this instance as being replaced, so metadata callbacks that arrive later discard their
     * results.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Share is pinned to the action bar with its icon when showShare is set. The refresh item is
     * kept only while refreshPending, and it gets a spinner immediately if one was requested
     * before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShare) {
            MenuItem item;
            item = menu.findItem(R.id.share);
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

        // refreshItem is remembered for start/stopRefreshAnimation; nulling it makes later start
        // requests fall back to progressPending.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false as the third argument to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that are handled set actionHandled and return true; everything else goes to the
     * superclass. The shuffle cases change the mode without setting actionHandled, so those items
     * are also passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
            }
            break;
            case R.id.repeat_mode_off: {
                // Repeat changes are handled only when a playlist exists; otherwise the item falls
                // through to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    actionHandled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    actionHandled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    actionHandled = true;
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                actionHandled = true;
            }
            break;
            // Always reports that there is no current track, whatever the player state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
            }
            break;
            // Saves the scroll position before expanding, so setupRecycler can restore it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                savePositions();
                expandPlaylist();

                Radio158879.getEventName();
                getActivityTitleForAnalytics();
                actionHandled = true;
            }
            break;
            // The share text is built in three steps. It first uses the service's current track
            // title (unless it equals the no_track string) plus a shareable uri. Failing that, it
            // describes the playlist's current item. As a last resort it says the app name.
            case R.id.share: {
                String shareBody = "";

                // hasCurrentTrack takes priority even when the service is playing a different
                // playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            shareBody = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (shareBody.length() > 0) {
                                shareBody += " ";
                            }
                            shareBody += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getCurrentIndex of -1 means nothing is selected and this branch is skipped.
                    shareBody = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty body at this point gets the listening_to text with the app name.
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);

                actionHandled = true;
            }
            break;
        }

        // The result of the superclass is returned as it is.
        if (!actionHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position, because onCreateItemContextMenu adds each entry
        // with the position as its id. -1 is not one of ours.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids are action codes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
        // 11 download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
        // stop, 18 reset position, 19 delete. They must match the groups used in
        // onCreateItemContextMenu.
        switch (item.getGroupId()) {
            // Groups 1 to 3 only act when their flag is set. Each first needs WRITE_SETTINGS on
            // API 23 and up; without it the request is remembered and resumes in onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            }
            break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            }
            break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            }
            break;
            // Builds the share text from the chosen row's item and reports a missing playlist or
            // item with a toast instead.
            case 4: {
                if (shareEnabled) {
                    Intent sharingIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = "";

                            shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
            }
            break;
            // Stores the item and shows the progress dialog. onPrepareDialog for that dialog then
            // starts the matching metadata fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_SHOW_PROGRESS_WHILE_GETTING_METADATA);
                    }
                }
            }
            break;
            // Offered only for downloadable, non-live items. It builds a PendingIntent that will
            // start AudioService playing this index with the playlist id, manager prefix and
            // title. A nested PendingIntent that makes the manager reload the saved playlist file
            // is attached too. The cache service gets the PendingIntent directly when bound, or
            // through a DOWNLOAD intent with AUTOPLAY.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent, and the nested one, from
                        // being merged with earlier ones that carry equal intents, as
                        // PendingIntent matching would otherwise do.
                        int requestCode = IdGenerator.next();
                        Playlist rightPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent audioServiceIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", index);
                        audioServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                        if (rightPlaylist != null) {
                            audioServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", rightPlaylist.id);
                        }
                        audioServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio158879_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", trackTitle);
                        }

                        // The nested load intent points at the same JSON file name used by
                        // loadPlaylist and savePlaylist.
                        Intent playlistManagerIntent = Radio158879_PlaylistManager.createLoadIntent(this, "Radio158879_playlist.json");
                        audioServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                        if (pendingIntent != null) {
                            // The bound service gets the call directly; otherwise an explicit
                            // intent starts the cache service with the same uri and autoplay data.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            Radio158879.getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;
            // Plain download with no autoplay, under the same downloadable and non-live rules,
            // sent directly or by intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
            // Cancel has no intent fallback and does nothing while the cache service is not bound.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Both play codes start the chosen row through playTrack.
            case 14:
            case 15: {
                playTrack(index);

                Radio158879.getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause reaches the service only when this playlist is active and the row is its
            // current track. A pause chosen on any other row is ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                    if (playlistIsActive && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
            }
            break;
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                    if (playlistIsActive && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
            }
            break;
            // On the active current track this resets the player and zeroes the cached value for
            // the row's uri. On other rows it only zeroes the cached value, and only when the
            // cache service is bound. The list is redrawn when anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean playlistIsActive = playlist.matches(audioService.getPlaylist());

                    boolean needRefresh = false;
                    if (playlistIsActive && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setValue(playlist.getUri(index), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Removes the cached file for the row's uri, directly or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent sendIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            sendIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                            startService(sendIntent);
                        }
                    }
                }
            }
            break;
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }


    /**
     * First stage of the ringtone flow. It remembers the request and explains, and on OK opens the
     * system write-settings screen for this package under request code 50. Any other button, or
     * cancel, forgets the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                        // The result comes back to onActivityResult, which re-checks the
                        // permission rather than trusting the result code.
                        startActivityForResult(intent, 50);
                    }
                    break;
                    default: {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (android.provider.Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * A device counts as a phone when its phone type is not NONE. A missing TelephonyManager also
     * counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The settings screen does not report the grant in its result, so canWriteSettings is asked
     * again. When it passes with a pending request, the storage permission step follows; otherwise
     * the request is forgotten.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the menu types used by setRingtoneWithPermission. They map to
     * ringtone types 1, 2 and 4 as in its own switch. Only an explicit grant continues.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Adds entries whose group is the action code and whose item id is the row position, which
     * onContextItemSelected decodes. Rows outside the playlist's valid range get no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching setRingtone's refusal of ringtones
            // on other devices.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The track info dialog is built once and kept. OK and cancel both clear showingTrackInfo so
     * it is not restored after recreation. The progress dialog stops the fetch on cancel.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated with no parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
            }
            break;
            // Cancel stops the fetch, clears the pending item and removes the dialog, so the next
            // request creates a new one.
            case DIALOG_SHOW_PROGRESS_WHILE_GETTING_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_SHOW_PROGRESS_WHILE_GETTING_METADATA);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills five sections, each hidden with its
     * heading and rule when empty. For the progress dialog it starts the fetch chosen by item
     * type.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // A dialog prepared after dismissal, or before its view exists, is left as it is.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title is replaced by the track_has_no_title text, so the title field is
                // never blank.
                String s = trackInfoTitle;
                if (s == null || s.length() == 0) {
                    s = getString(R.string.track_has_no_title);
                }
                tv.setText(s);
            }

            View headerView;
            View lineView;
            headerView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description follow the same pattern: show
            // heading, line and text when the string is non-empty, otherwise hide all three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after layout has measured the text. It is
                    // only restored when a description is present.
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
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_SHOW_PROGRESS_WHILE_GETTING_METADATA) {
            // With no pending item, only the progress dialog is closed.
            if (trackInfoItem != null) {
                AudioItem audioItem = trackInfoItem;
                // Live streams get stream status from the uri. Other items read tags from an asset
                // or from their uri.
                if (audioItem.type.isLiveStream()) {
                    String html = audioItem.uri;
                    // A uri equal to lastBadHtml skips the network fetch and shows the dialog with
                    // empty stream info at once.
                    if (hasNewHtml(html)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask.DialogListener callback = new Radio158879StreamInfoListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{html});
                    } else {
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }
                } else {
                    String metadataFileName = audioItem.uri;
                    trackInfoItem = audioItem;
                    TrackInfoCallback callback = new Radio158879TrackInfoHandler(this, audioItem);
                    // Assets are opened as file descriptors on this thread and read in the
                    // background task.
                    if (audioItem.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        metadataTask = task;
                        try {
                            String path = metadataFileName;
                            String audioFolder = playlist.folder;
                            // A non-empty playlist folder is prefixed; folder "audio" and uri
                            // "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + metadataFileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailure(this, audioItem));
                            }
                        }
                    } else {
                        HtmlInfoTask task = new HtmlInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{metadataFileName});
                    }
                }
            } else if (handler != null) {
                handler.post(new NoTrackInfo(this));
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.action.LOAD", null, this,
                Radio158879_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158879_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the playlist to the manager's static slot before starting the SAVE action on the same
     * file name.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.action.SAVE", null, this,
                Radio158879_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158879_playlist.json");
        Radio158879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the mode on our playlist and on the service's playlist, which may be the same object.
     * It persists the enum name for getShuffleMode, and shows a toast only when a message is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String enableMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist may differ from ours, and it follows the new mode as well.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately.
                editor.commit();
            }
        }

        if (enableMsg != null && enableMsg.length() > 0) {
            showToast(enableMsg);
        }
    }

    /**
     * Like setShuffleMode, but the service is updated through its own setter rather than by
     * editing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode userSelectedMode, String enableMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(userSelectedMode);
        }

        if (playlist != null) {
            playlist.repeatMode = userSelectedMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", userSelectedMode.name());
                editor.commit();
            }
        }

        if (enableMsg != null && enableMsg.length() > 0) {
            showToast(enableMsg);
        }
    }

    /**
     * Stores the first fully visible row, plus the player state name and current index when a
     * playlist exists. setupRecycler reads the row back.
     */
    private void savePositions() {
        if (layoutManager != null) {
            int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as row 0.
            if (firstVisibleRow == -1) {
                firstVisibleRow = 0;
            }

            SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);
            if (playlistPrefs != null) {
                SharedPreferences.Editor editor = playlistPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleRow);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * Ends a fetch. The pending item and task are cleared at once; then on the main thread the
     * progress dialog is closed, the info fields are composed and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus trackInfo) {
        trackInfoItem = null;
        metadataTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_SHOW_PROGRESS_WHILE_GETTING_METADATA);

                    // Only null or the exact StreamStatus.empty() instance counts as no info, since
                    // the comparison is by reference.
                    if (trackInfo == null || trackInfo == StreamStatus.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Title and song are separated by a blank line, so "Station" and "Tune"
                        // become "Station", an empty line, then "Tune".
                        String endl = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + endl + endl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status selects the online text. Listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + endl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + endl
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + endl
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + endl
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Stream info carries no album, artist or year, so these sections are hidden
                    // in the dialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    String html = audioItem.uri;
                    hasNewHtml(html);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri is never new.
     */
    private boolean hasNewHtml(String s) {
        boolean isNew = false;

        if (s != null && !s.equals(lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks that the path the service maps
     * the name to exists on disk. CacheSyncTask calls it off the main thread.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * With -1 the text color comes from the toolbar theme attribute when it resolves, otherwise
     * the previous textColor is kept. The accent color is derived from the same theme.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int t;
            t = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (t != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, t));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // accentColor starts as textColor and changes only when the theme attribute resolves.
        accentColor = textColor;
        int t;
        t = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (t != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, t), textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Second stage of the ringtone flow. WRITE_EXTERNAL_STORAGE is required, and the menu type is
     * used as the request code so onRequestPermissionsResult knows which sound to set. When the
     * permission is already granted, it sets the sound immediately and clears the pending request.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When the user has denied before, an explanation dialog is shown first; OK then asks
        // again.
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the menu type here, since it was set at the
                                // top of this method.
                                ActivityCompat.requestPermissions(Radio158879.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // First request without explanation; the result arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu type 1..3 maps to ringtone type 1, 2 and 4
            switch (type) {
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers tell them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Takes the ringtone type (1, 2 or 4), not the menu type. It refuses when external storage is
     * not mounted, when the item is a live stream, or for a ringtone on a device that is not a
     * phone; otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String label = getRingtoneLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, label);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String label = getRingtoneLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, label);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The whole item is sent, with the folder, so the service can locate the
                        // audio file.
                        Intent sendIntent = new Intent(this, SetRingtoneService.class);
                        sendIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
                        sendIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        sendIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(sendIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only 1, 2 and 4 are valid. Any other type throws, and shown callers pass only these.
     */
    private String getRingtoneLabel(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }


    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is cached on first lookup and reused by the blink timer and progress loop.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Hands the freshly loaded playlist over to the audio service, keeping the playing track selected.
    private void applyPlaylist(Playlist newPlaylist) {
        // The service playlist is replaced only when the service has none, holds our old playlist,
        // or holds one that matches the new one. If it is playing anything else, the method
        // returns before setPlaylist and leaves the service alone.
        if (audioService != null && newPlaylist != null) {
            // Playlist.checkConsistency runs before comparing the service's playlist with both of
            // ours.
            Playlist currentService = audioService.getPlaylist();
            if (currentService != null) {
                Playlist.checkConsistency();
                if (!currentService.isEqualTo((Object) playlist)) {
                    if (!currentService.matches(newPlaylist)) {
                        // We're playing something totally different
                        return;
                    }

                    // The service's index is trusted only if it still points at the item actually
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item, then by uri. For example, if the playing track moved to position 5
                    // in the new list, index 5 is selected.
                    int playingIndex = currentService.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(currentService.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // Invalid indexes, -1 included, leave the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Copying the service state lets rows of the new list show whether the current
                // track is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }

            // Sync newPlaylist to the service playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    //////////////////////////////////////////////////////
    // AudioServiceReceiver is the BroadcastReceiver subclass that receives intents from
    // the AudioService service.

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this playlist. The state extra must
         * be the name of a PlaybackState constant for valueOf to map it.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Filtering first keeps another playlist's playback from changing this screen's title,
            // buttons and time.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
                // The PLAYER_TYPE extra is read but does not influence the handling.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button shows and the time resets to "0:00", so
                    // the user can stop before sound starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused starts the blink. Playing, Preparing and Stopped stop it and force
                    // the time visible.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                    // This is the only place the seek bar is looked up. Stopped clears the title
                    // unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Leaving an existing no_track text in place avoids blanking that message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                    }
                    break;
                }
                // Every state change redraws the rows so their play-state indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as position 0.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A real text that arrives after the service
                // stopped is dropped when the title already shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState audioState = audioService.getState();
                        // Combined with the Stopped case above, this keeps a stale now-playing
                        // string from reappearing after stop.
                        if (audioState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves the title unchanged.
                String text = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        } // onReceive

    } // class AudioServiceReceiver


    //////////////////////////////////////////////////////
    // SetRingtoneReceiver is the BroadcastReceiver subclass that receives intents from
    // the SetRingtoneService service.

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action);
            }
        } // onReceive

    } // class SetRingtoneReceiver


    //////////////////////////////////////////////////////
    // PlaylistManagerReceiver is the BroadcastReceiver subclass that receives intents from
    // PlaylistManager.

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles manager results. LOADED and EXPANDED adopt the manager's playlist, reset repeat
         * to OFF and apply the saved shuffle mode. They then sync the service and rebuild the
         * list; LOADED also saves and refreshes the now-playing area. NOT_LOADED starts an
         * expansion, and an expansion error only stops the spinner.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startAsPlaying = false;
                // Decided before the playlist field is replaced, so it compares the service
                // against the old playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    startAsPlaying = true;
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot, not from the intent.
                Playlist loadedPlaylist = Radio158879_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    applyPlaylist(playlist);
                    setupRecycler();
                    // After a load, the adopted playlist is saved back to the same file through
                    // savePlaylist.
                    savePlaylist();
                    if (startAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused session of this playlist gets its blink back after the swap.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist falls back to expanding from resources, which
                // also saves the result.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without a save, since expandPlaylist
                // already asked for a save after expanding. The spinner is stopped even when no
                // playlist arrived.
                boolean startAsPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    startAsPlaying = true;
                }
                Playlist.RepeatMode adapterRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio158879_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = adapterRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    applyPlaylist(playlist);
                    setupRecycler();
                    if (startAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the refresh spinner that expandPlaylist started.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored. Only ERROR_EXPANDING stops the spinner; save and
                // load errors change nothing on screen.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                        }
                        break;
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                    }
                }
            }
        } // onReceive

    } // class PlaylistManagerReceiver


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        } // onReceive

    } // class AudioCacheServiceReceiver


    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; cacheConnection assigns it right after creating the task.
         */
        Radio158879 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Fields are read from the activity on the background thread, and a null playlist or
            // cache service skips the whole sync.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            AudioCacheService syncCacheService = activity.audioCacheService;
            if (currentPlaylist != null && syncCacheService != null) {
                // The NetworkUtils.isAvailable result serves as storageAvailable for every file
                // check below.
                boolean storageAvailable = NetworkUtils.isAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When this playlist is not active, the comparison item is AudioItem.empty(),
                    // so no row is treated as current.
                    boolean playlistIsActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Only uris known to the cache are reconciled. A cached entry whose
                            // file is gone, or whose storage is unavailable, becomes uncached.
                            if (syncCacheService.containsKey(uri)) {
                                CacheItem cacheItem = syncCacheService.getItem(uri);
                                // A DOWNLOADED entry not yet marked cached becomes cached if its
                                // file exists, or goes back to NONE if it does not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        syncCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Either outcome changes the row, so changed is set in both
                                    // branches.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        syncCacheService.setCached(uri, true);
                                    } else {
                                        syncCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only when downloads are allowed,
                                // and only for downloadable non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        syncCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // active current track is turned into STOPPED.
                                    syncCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current row mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistIsActive && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused leaves the row's state unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                syncCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player only the cached flags are reconciled; play states
                    // stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (syncCacheService.containsKey(uri)) {
                                CacheItem cacheItem = syncCacheService.getItem(uri);
                                // A cached entry with its file present is already consistent and
                                // is skipped.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    syncCacheService.setCached(uri, false);
                                } else {
                                    // Entries neither cached nor DOWNLOADED have nothing to
                                    // reconcile.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        syncCacheService.setCached(uri, true);
                                    } else {
                                        syncCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Returns whether any entry changed; onPostExecute redraws only then.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task, or an activity whose list is gone, skips the
         * redraw.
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


    /**
     * Receives a fetch result on a worker thread and posts it to the owner's main-thread handler.
     * When the owner is being replaced or has no handler, it clears the pending fetch instead.
     * Each posted runnable checks isFinishing before touching dialogs.
     */
    class MetadataCallback {
        protected Radio158879 owner;
        protected AudioItem audioItem;

        public MetadataCallback(Radio158879 owner, AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        public void onMetadataLoaded(StreamStatus trackInfo) {
            // Posting happens only when the owner is not retaining and has a handler.
            if ((owner.retaining || owner.handler == null) == false) {
                owner.handler.post(new TrackInfoLoaded(owner, audioItem, trackInfo) {
                    public void run() {
                        if (owner.isFinishing()) {
                            return;
                        }
                        owner.showTrackInfo(audioItem, trackInfo);
                    }
                });
            } else {
                owner.metadataTask = null;
                owner.trackInfoItem = null;
            }
        }

        /**
         * A failure shows the dialog with empty info. While retaining, nothing is posted and the
         * pending fields are left as they are.
         */
        public void onMetadataFailed() {
            if ((owner.retaining || owner.handler == null) == false) {
                owner.handler.post(new TrackInfoFailure(owner, audioItem));
            }
        }
    }


    /**
     * Runnable that shows a loaded result unless the owner is finishing.
     */
    class TrackInfoLoaded implements Runnable {
        protected Radio158879 owner;
        protected AudioItem audioItem;
        protected StreamStatus trackInfo;

        public TrackInfoLoaded(Radio158879 owner, AudioItem audioItem, StreamStatus trackInfo) {
            this.owner = owner;
            this.audioItem = audioItem;
            this.trackInfo = trackInfo;
        }

        public void run() {
            if (owner.isFinishing() == false) {
                owner.showTrackInfo(audioItem, trackInfo);
            }
        }
    }


    /**
     * Shows the info dialog with StreamStatus.empty(), which showTrackInfo treats as no stream
     * info, using the item's own title and description.
     */
    class TrackInfoFailure implements Runnable {
        protected Radio158879 owner;
        protected AudioItem audioItem;

        public TrackInfoFailure(Radio158879 owner, AudioItem trackInfo) {
            this.owner = owner;
            this.audioItem = trackInfo;
        }

        public void run() {
            if (owner.isFinishing() == false) {
                owner.showTrackInfo(audioItem, StreamStatus.empty());
            }
        }
    }


    /**
     * Only closes the progress dialog, for the case with no item to fetch.
     */
    class NoTrackInfo implements Runnable {
        protected Radio158879 owner;

        public NoTrackInfo(Radio158879 owner) {
            this.owner = owner;
        }

        public void run() {
            if (owner.isFinishing() == false) {
                owner.removeDialog(DIALOG_SHOW_PROGRESS_WHILE_GETTING_METADATA);
            }
        }
    }


    /**
     * Like MetadataCallback, but a result without a song title is handled as a failure and shows
     * empty info.
     */
    class HtmlInfoCallback extends MetadataCallback {
        public HtmlInfoCallback(Radio158879 owner, AudioItem audioItem) {
            super(owner, audioItem);
        }

        public void onMetadataLoaded(final StreamStatus trackInfo) {
            if (owner.retaining == false && owner.handler != null) {
                owner.handler.post(new TrackInfoLoaded(owner, audioItem, trackInfo) {
                    public void run() {
                        if (owner.isFinishing()) {
                            return;
                        }
                        // A null result or empty song title shows the item's own data instead of
                        // blank stream fields.
                        if (trackInfo == null || trackInfo.getSongTitle().length() == 0) {
                            String html = audioItem.uri;
                            owner.hasNewHtml(html);
                            owner.showTrackInfo(audioItem, StreamStatus.empty());
                        } else {
                            owner.showTrackInfo(audioItem, trackInfo);
                        }
                    }
                });
            } else {
                owner.metadataTask = null;
                owner.trackInfoItem = null;
            }
        }
    }


    /**
     * Same as MetadataCallback, except that when retaining it clears the pending item before the
     * task.
     */
    class StreamInfoCallback extends MetadataCallback {
        public StreamInfoCallback(Radio158879 owner, AudioItem audioItem) {
            super(owner, audioItem);
        }

        public void onMetadataLoaded(final StreamStatus trackInfo) {
            if (owner.retaining == false && owner.handler != null) {
                owner.handler.post(new TrackInfoLoaded(owner, audioItem, trackInfo) {
                    public void run() {
                        if (owner.isFinishing()) {
                            return;
                        }
                        owner.showTrackInfo(audioItem, trackInfo);
                    }
                });
            } else {
                owner.trackInfoItem = null;
                owner.metadataTask = null;
            }
        }
    }


    /**
     * Puts a playlist built with the same path, source, modes and owner as onCreate into the
     * manager's slot. It then asks the manager to expand it from the four resource arrays and save
     * it under the shared file name. The result arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio158879_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158879/radio_playlist_556216_260045_158879";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The slot is filled before startService so the manager finds the template when it handles
        // the intent.
        Radio158879_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158879_track_files);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158879_track_titles);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158879_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158879_track_types);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158879_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED handler does not save again.
        startService(intent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    /**
     * With a menu item, the spinner layout replaces its icon at once. Without one, progressPending
     * asks onCreateOptionsMenu to start it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain icon and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Resolution order: saved preference name, then our playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // The saved value is an enum name written by setShuffleMode, and valueOf maps it back.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        // The fallbacks are used only when nothing has been saved yet.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (shuffleMode);
    }

    /**
     * Connection for AudioCacheService. On connect it selects and merges the cache files, then
     * starts the background sync against the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before the screen's own file is merged into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158879_cache.dat");
            // A new sync runs on each connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio158879.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its reference here; onStop is what nulls it.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service only while
     * it is connected. Previous and next go to the service when it is playing this playlist, and
     * otherwise only move the local selection. The shuffle and repeat indicators cycle their modes
     * with a toast.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 without a playlist.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Radio158879.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Outside an active session, previous only moves the selection and redraws,
                // without starting playback.
                if (isPlayingThisPlaylist()) {

                    Intent audioIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(audioIntent);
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
                // Next mirrors previous: skip on the service when active, otherwise advance the
                // selection with a MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode the same way
                // startup does.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist counts
                // as OFF, so the first press sets ONE_TRACK.
                Playlist.RepeatMode userSelectedMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (userSelectedMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

}
