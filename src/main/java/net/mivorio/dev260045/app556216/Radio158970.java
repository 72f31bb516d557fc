/*
 * Runs a radio playlist screen. It shows the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for per-track cache records, and listens for local broadcasts
 * from both services and from Radio158970_PlaylistManager. onStart binds the services and
 * registers three receivers, and onStop undoes each of them, so the two methods must stay paired.
 * The playlist is either built at once from resource arrays or, when the arrays mark it
 * expandable, loaded or expanded by the manager service and picked up from its static current
 * playlist when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. Row context-menu actions become
 * intents or direct calls to the audio, cache and ringtone services, and ringtone writes first
 * pass the write-settings and storage permission checks. A track-info dialog fetches stream or
 * file details in background tasks, and its content is kept across recreation through saved
 * instance state.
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
 * This activity is its own click listener for the transport buttons and the adapter's row-click
 * and row-context-menu listener, so one instance receives every control event.
 * refreshPlaylistAdapter passes this three times to the adapter constructor for that reason.
 */
public class Radio158970 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes for the WRITE_EXTERNAL_STORAGE request, and the values held in
     * pendingPermissionType. handleStoragePermission and onRequestPermissionsResult map 1, 2 and 3
     * to the ringtone, notification and alarm types of RingtoneManager. The three codes must stay
     * distinct from each other, because any other code is passed on to super.
     */
    private static final int SAVE_TRACK_RINGTONE_PERMISSION = 1;
    private static final int SAVE_TRACK_NOTIFICATION_PERMISSION = 2;
    private static final int SAVE_TRACK_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult looks for 50 and then
     * resumes the pending ringtone action if canWriteSettings now answers true.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. The progress
     * dialog id is also given to removeDialog, so the next showDialog builds a fresh dialog
     * instead of reusing the cached one.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the age limit sent with LOAD requests from
     * onCreate and onRestart.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Group ids for row context-menu entries. Each entry is added with the row position as its
     * item id, so onContextItemSelected reads the action from getGroupId and the track from
     * getItemId. Group 6 (track info) is tested before the switch and returns early.
     */
    private static final int LIST_CONTEXT_MENU_RINGTONE = 1;
    private static final int LIST_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int LIST_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int LIST_CONTEXT_MENU_SHARE = 4;
    private static final int LIST_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int LIST_CONTEXT_MENU_DOWNLOAD = 11;
    private static final int LIST_CONTEXT_MENU_CACHE = 12;
    private static final int LIST_CONTEXT_MENU_CANCEL = 13;
    private static final int LIST_CONTEXT_MENU_RESUME = 14;
    private static final int LIST_CONTEXT_MENU_PLAY = 15;
    private static final int LIST_CONTEXT_MENU_PAUSE = 16;
    private static final int LIST_CONTEXT_MENU_STOP = 17;
    private static final int LIST_CONTEXT_MENU_RESET_STATE = 18;
    private static final int LIST_CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key that was not
     * written reads as null, false, or the default passed to getInt.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO= "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it with the key material.
     */
    private static MivorioActivity.ReachabilityChecker mivorioState =
        new MivorioActivity.ReachabilityChecker();

    /**
     * Last toolbar colour from onToolbarSwatchReady. It is stored only when the value is not -1.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even while the title view is missing. It is saved in
     * the bundle, and the stopped and now-playing handlers compare it with the no-track string.
     */
    private String statusText;
    /**
     * Reference taken from the binder in onServiceConnected. onServiceDisconnected leaves it set
     * and only onDestroy nulls it, so a non-null value does not prove the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by a successful bindService in onStart and also in onServiceConnected. It is cleared in
     * onStop and on disconnect, and it stops onStart from binding the cache service a second time.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache-sweep task. A new one is started on each cache-service connection, and onStop cancels
     * it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Root view of the track-info dialog. It is set in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track-info dialog content. showTrackInfo fills these strings, and onPrepareDialog shows each
     * section only when its string is non-empty. They are saved and restored, so the dialog can be
     * refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. showTrackInfo and the progress dialog's cancel clear
     * it. A non-null value saved in the bundle makes onCreate treat track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task. It is cancelled when the progress dialog is cancelled and again in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri for which hasNewTrackHtml answers false, so onPrepareDialog skips the stream fetch and
     * shows an empty status. Within this class it is only saved and restored. volatile makes a
     * write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Set from the resource arrays through Playlist.isExpandable. When true, the list comes from
     * the manager service, onStop saves it and onRestart fetches it again.
     */
    private boolean playlistExpandable;
    /**
     * When set, and the service is stopped or paused on another list, the first track is played
     * once the list arrives. onCreate clears it.
     */
    private boolean refreshPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only while the menu includes refresh. startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means an animation is owed to a menu item that did not exist yet. startRefreshAnimation sets
     * it only when refreshMenuItem is null, and onCreateOptionsMenu starts the animation once the
     * item exists. It is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. Both the OK button and cancel clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. It is replaced by the service's copy when the two match, and
     * by the manager's list on load or expand.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet; onCreate then takes the app accent colour. The value is also
     * passed to AppInfo.getAppName for share texts.
     */
    int themeColor = -1;

    /**
     * Ringtone action and row waiting on a permission answer; -1 in either means nothing is
     * pending. Each dialog answer and each permission result clears both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Loaded from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private int currentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBindRequested covers the gap between bindService and onServiceConnected, so a second
     * onStart does not bind again while a connection is pending. onStop unbinds if either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the row context menu. Ringtone, notification and alarm start false, so only
     * track info and share are added unless these change.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blink runnable applies. It flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread's looper. Track-info
     * results and fallbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to play from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshPlaylistAdapter uses it and resets it to -1, whichever comes
     * first with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /////////////////////////////////////////////////////////////
    // Service connection for the audio service
    /////////////////////////////////////////////////////////////
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs on the main thread once the binding is made. It reconciles the two playlists and
        // may start playback, so it depends on playlist having been set by onCreate or by a
        // manager broadcast.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. The service comes from its serviceReference, and
            // a null result leaves audioService null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            needAudioService();
            updatePlaybackUi();

            // If the service is parked in Paused on this same list, the time text stops blinking.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                stopBlink();
            }

            // Reconciliation: a non-empty service list that matches ours is adopted, so both sides
            // share one object. A missing or empty one is replaced by ours. A non-empty list that
            // does not match stays in the service, and the local list is kept.
            if ((playlist != null) && (audioService != null)) {
                Playlist current = audioService.getPlaylist();
                if ((current != null) && (current.size() != 0)) {
                    if (playlist.matches(current)) {
                        // Use the service's copy of the playlist
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoStart(useAudioCache());
                        useAudioCache();

                        // The adapter must show the adopted object so row states follow the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(useAudioCache());
                }
                useAudioCache();

                // A track from the launching intent wins over a refresh start. Returning here also
                // clears refreshPending, so row 0 is not played on top of it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }

                // With no intent track, a pending refresh plays row 0.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops. audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /////////////////////////////////////////////////////////////
    // Service connection for the cache service
    /////////////////////////////////////////////////////////////
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Cache service taken from the binder. It is used below without a null check, so the
            // binder's reference must still be set here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            // The file calls come before the sweep task is created, so the task reads the service
            // only after they return.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158970_cache.dat");
            // A new task is created for each connection, because an AsyncTask instance can execute
            // only once. The activity reference is set before execute so doInBackground can reach
            // it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Radio158970.this;
            cacheTask.execute();
            useAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheServiceBound here lets the next onStart bind again.
            cacheServiceBound = false;
            cacheBinding = null;
            useAudioCache();
        }
    };

    // Toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // The flag starts false, so the first tick hides the time text, the second shows
                // it, and so on. Nothing happens until the view has been looked up.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Refreshes the seek bar and time once per run and reposts itself after 1000 ms while the
     * service reports playing. The loop therefore ends by itself when playback stops.
     * updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                // The service reports -1 for no position. The bar then gets -1, which ProgressBar
                // clamps to its minimum, and the time shows 0:00. Any other value, such as 65000,
                // is formatted by TimeFormatter.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }

            // Without a seek bar, only the time text is refreshed, and the repost goes through
            // currentTimeView.
            needAudioService();
            int pos = audioService.getPosition();
            if (pos != -1) {
                setTimeText(TimeFormatter.format(pos));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Fixed switches: showDebugInfo and useAudioCache return false, and needAudioService and
     * showNowPlayingText return true. Because useAudioCache is false, every
     * setAutoStart(useAudioCache()) call passes false.
     */
    private static boolean showDebugInfo()
    {
        return false;
    }

    private static boolean needAudioService()
    {
        return true;
    }

    private static boolean showNowPlayingText()
    {
        return true;
    }

    private static boolean useAudioCache()
    {
        return false;
    }

    /**
     * Repeat mode applied to freshly loaded or expanded lists. The repeat toggle also starts from
     * it when no playlist exists.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return mivorioState.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * From API 23, WRITE_SETTINGS needs the user's grant, which Settings.System.canWrite reports.
     * Older releases grant it through the manifest, so true is returned there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A device counts as having a phone radio unless TelephonyManager reports PHONE_TYPE_NONE; a
     * null manager also counts as having one. The result hides the ringtone menu entry and blocks
     * ringtone writes in startSetRingtoneService.
     */
    private boolean hasPhoneRadio()
    {
        boolean hasPhoneRadio = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhoneRadio = false;
        }

        return hasPhoneRadio;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio158970_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Builds the controls and restores track-info and refresh state. It then gets the playlist in
     * one of three ways: send no request while the manager is already busy, ask the manager to
     * load an expandable list, or build a fixed list from resources at once. Services are bound in
     * onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158970_activity_title);
        // The controls stub is pointed at the radio layout before inflating. NO_ID leaves the
        // inflated root with the id from its own layout instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is null, and gets this activity as its
        // click listener. onClick tells the buttons apart by view id.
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

        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // adapter updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // trackInfoPending becomes true when the dialog was showing or a fetch was under way. It
        // decides the load age limit below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            // A saved item means a fetch was still running when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The restored status text is shown right away, so the title is not blank while the
            // service has yet to report.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh flags come from the bundle, so a rotation during an expansion keeps the menu
            // animation.
            refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // Check if we have an intent and read any known extras
        Intent intent = getIntent();
        // Extras are read only on a fresh start. A recreated activity has savedInstanceState, so
        // AutoPlayTrack is not replayed after rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the manager is already loading or expanding, no request is sent. The list arrives
        // later through PLAYLIST_LOADED or PLAYLIST_EXPANDED once onStart has registered the
        // receiver.
        boolean playlistLoading = Radio158970_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio158970_track_types,
                R.array.Radio158970_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load without an age limit while track info is shown or pending
                long maxAgeMillisecs = MILLISECS_PER_DAY;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillisecs = 0L;
                }

                loadPlaylist(maxAgeMillisecs);
            } else {
                // Fixed list: built at once from the resource arrays, with shuffle from
                // getPlaylistMode and repeat OFF, then handed to the adapter. At this point
                // playlist and audioService are still null, so getPlaylistMode falls back to
                // SEQUENTIAL when no mode was saved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158970/radio_playlist_556216_260045_158970";
                expander = expander.fromResources(this,
                    R.array.Radio158970_track_files, R.array.Radio158970_track_titles,
                    R.array.Radio158970_track_descriptions, R.array.Radio158970_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // When recreated while the manager is busy, the restored flags stand. A fresh start
            // derives them from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio158970_track_types,
                    R.array.Radio158970_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu may not exist yet. In that case startRefreshAnimation only records the
            // request for onCreateOptionsMenu.
            if (Radio158970_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the menu from the current flags. Share is kept as an always-shown action with its
     * icon when shareMenuVisible is set, and refresh is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final int actionFlags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(actionFlags);
                if (shareItem != null) {
                    shareItem.setShowAsAction(actionFlags);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshMenuItem now exists, so startRefreshAnimation installs the progress view and
            // sets refreshInProgress back to false.
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ids handled here set handled. Anything else, including the two shuffle entries, is passed to
     * super, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        // Reports no current track whatever the service is playing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Scroll position and playback state are stored before the manager rebuilds the list.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The repeat entries need a playlist. Without one they fall through to super.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // Share text is the service's track title wrapped in listening_to, plus a space and the
        // item uri when the item is shareable. A title equal to the no-track string is skipped.
        // Without a service track, the local current item is described by getNowPlayingText. If
        // the text is still empty, the app name fills it.
        case R.id.share:
            String text = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                String appName = AppInfo.getAppName(this, themeColor);
                text = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        // No toast is shown and handled stays false here, so super also receives the item.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Stop is sent as a startService intent with the service's stop action, not as a direct
        // call.
        case R.id.stop:
            if (audioService != null) {
                Intent svcIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(svcIntent);
            }
            handled = true;
            break;
        default:
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a row is pending, the
     * storage check runs next. Otherwise the pending action is dropped. super runs for every
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    handleStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex =-1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of a ringtone action. The type and row are stored first so the dialog and the
     * permission result can reach them. With storage granted, the ringtone service starts at once
     * and the pending pair is cleared. Otherwise the permission is requested with the type as
     * request code, after a rationale dialog when the platform asks for one.
     */
    private void handleStoragePermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        int permissionCheck =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (permissionType) {
            case SAVE_TRACK_RINGTONE_PERMISSION:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SAVE_TRACK_NOTIFICATION_PERMISSION:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SAVE_TRACK_ALARM_PERMISSION:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dialog sends both buttons here. Positive requests the permission
                        // with the stored type as request code; any other button drops the pending
                        // action.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio158970.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionType);
            }
        }
    }

    /**
     * Maps the request code back to a ringtone type and uses the row saved in pendingTrackIndex.
     * An empty grantResults, as for an interrupted request, counts as denied. The pending pair is
     * cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode) {
        case SAVE_TRACK_RINGTONE_PERMISSION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case SAVE_TRACK_NOTIFICATION_PERMISSION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case SAVE_TRACK_ALARM_PERMISSION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and, for ringtones, a phone radio. Each failure shows a toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Localised name of a RingtoneManager type for the toast texts. Any other type throws
     * IllegalArgumentException; the callers here pass only the three supported types.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Binds both services and registers the three local receivers, and onStop undoes each. The
     * null and flag checks keep a repeated onStart from binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested is set before bindService, so a second onStart before the
        // connection arrives does not bind again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver fields double as registered flags; onStop unregisters and nulls them.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null and this does nothing. After a stop and
        // restart, it uses the reference left from the earlier connection until onServiceConnected
        // replaces it.
        updatePlaybackUi();
    }

    /**
     * Stores scroll position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Only expandable lists are fetched again on return. EXPANDED status expands again, SAVED
     * reloads with a one-day limit, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio158970_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the dialog is showing and its scroll view exists.
     * Otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Mirror of onStart. It persists an expandable list unless the manager is already saving or
     * expanding, cancels the sweep, unbinds both services, unregisters the receivers and drops
     * cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio158970_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A binding that was requested but has not connected yet is undone too, and both flags
        // reset so the next onStart binds afresh.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }


        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cleared so the next use looks the views up again. updatePlaybackUi rewrites the title
        // only while trackTitleView is null, so this also forces a title refresh.
        trackTitleView = null;
        seekBar = null;

        // This also clears refreshInProgress, so an animation pending at stop is not resumed by
        // onCreateOptionsMenu.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and stops the blink timer before super, so neither keeps
     * working for the destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;

        this.audioService = null;

        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as group id and the row position as item id. Track info appears
     * only for a non-null item, and the ringtone entry needs both its flag and a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(LIST_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(LIST_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(LIST_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(LIST_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(LIST_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Rows put their position in the item id. -1 means the item did not come from a row, and
        // it goes to super.
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Only records the item and shows the progress dialog. onPrepareDialog for that dialog
        // starts the actual fetch.
        if (groupId == LIST_CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }

        boolean logEvent = false;

        switch (groupId) {
        // Ringtone writes need two grants, write-settings first and then storage. The same pattern
        // follows for notification and alarm sounds.
        case LIST_CONTEXT_MENU_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    handleStoragePermission(SAVE_TRACK_RINGTONE_PERMISSION, position);
                } else {
                    requestWriteSettingsPermission(SAVE_TRACK_RINGTONE_PERMISSION, position);
                }
            }
            break;
        case LIST_CONTEXT_MENU_NOTIFICATION_SOUND:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    handleStoragePermission(SAVE_TRACK_NOTIFICATION_PERMISSION, position);
                } else {
                    requestWriteSettingsPermission(SAVE_TRACK_NOTIFICATION_PERMISSION, position);
                }
            }
            break;
        case LIST_CONTEXT_MENU_ALARM_SOUND:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    handleStoragePermission(SAVE_TRACK_ALARM_PERMISSION, position);
                } else {
                    requestWriteSettingsPermission(SAVE_TRACK_ALARM_PERMISSION, position);
                }
            }
            break;
        // Shares the row's description from getNowPlayingText, with a fallback naming the app when
        // that text is empty.
        case LIST_CONTEXT_MENU_SHARE:
            if (shareAllowed) {
                String text;
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        text = getNowPlayingText(item);
                        if (text.length() == 0) {
                            String appName = AppInfo.getAppName(this, themeColor);
                            text = getString(R.string.listening_to, appName);
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Download then play. A PLAY intent for this row carries the playlist id, manager prefix,
        // title and a pending LOAD intent for the saved list. It is wrapped in a PendingIntent
        // that the cache service receives. Live streams and items that are not downloadable are
        // ignored.
        case LIST_CONTEXT_MENU_DOWNLOAD:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                    // PendingIntents with equal intents and the same request code resolve to one
                    // token. The request codes from IdGenerator.next() are what keep the PLAY and
                    // LOAD tokens apart, as long as its values differ.
                    int requestId = IdGenerator.next();
                    Playlist listRef = playlist;
                    String title = item.title;

                    Intent serviceIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY",
                        null, this, AudioService.class);

                    serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);

                    if (listRef != null) {
                        serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID",
                            listRef.id);
                    }

                    serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio158970_PlaylistManager.getActionPrefix());

                    if ((title != null) && !title.isEmpty()) {
                        serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio158970_PlaylistManager.createLoadIntent(this,
                        "Radio158970_playlist.json");
                    serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent svcPending =
                        PendingIntent.getService(this, requestId, serviceIntent, 0);

                    if (svcPending != null) {
                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD intent built on the application context, which
                        // starts the service if needed.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, svcPending);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", svcPending);
                            startService(cacheIntent);
                        }
                        logEvent = true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Caches the file without playing it; the fallback intent sets AUTOPLAY to false.
        case LIST_CONTEXT_MENU_CACHE:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri);
                    } else {
                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        // Cancel needs the bound service; there is no intent fallback.
        case LIST_CONTEXT_MENU_CANCEL:
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        // Resume and play share the playTrack path.
        case LIST_CONTEXT_MENU_RESUME:
        case LIST_CONTEXT_MENU_PLAY:
            playTrack(position);
            logEvent = true;
            break;
        // Pause and stop act only when the service holds this playlist and the row is its current
        // item. Auto start is turned off before the service action is sent.
        case LIST_CONTEXT_MENU_PAUSE:
            if ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case LIST_CONTEXT_MENU_STOP:
            if ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        // For the service's current row, the player is reset and the row's cached value is set to
        // 0. For any other row, only the cached value is set to 0, which needs the cache service.
        // The rows are redrawn only when something was reset.
        case LIST_CONTEXT_MENU_RESET_STATE:
            if ((audioService != null) && (playlist != null)) {
                boolean reset = false;

                if ((playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.reset();

                    if (audioCacheService != null) {
                        audioCacheService.setValue(playlist.getUri(position), 0);
                    }

                    reset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setValue(playlist.getUri(position), 0);
                    reset = true;
                }

                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file directly when bound, otherwise through a DELETE intent.
        case LIST_CONTEXT_MENU_REMOVE_FROM_CACHE:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                    } else {
                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Returns true for every group handled above, even when its checks made it do nothing.
        return true;
    }

    /**
     * First step of a ringtone action when write-settings is not granted. It stores the pending
     * pair and asks the user. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Dispatches by view id. With no service reference, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if ((view != null)) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play hands the local list to the service and starts from its current index, or 0
                // when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    int startTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", startTrackIndex);
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service while it holds this list. Otherwise they
                // only move the local current index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getRewindAction(), null,
                        this, audioService.getClass());
                    startService(intent);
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
                    intent = new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle lands on either
                // SHUFFLE or SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and toasts each new mode.
                // With no playlist, the cycle starts from the default OFF.
                switch ((playlist != null) ? playlist.repeatMode : getDefaultRepeatMode()) {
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
     * Attaches the playlist to the list view and decides whether to start playback. The adapter is
     * created on first use and later only given the new list. The view scrolls to the listIndex
     * saved by savePlaybackState. An intent track or a pending refresh start plays only if the
     * service is stopped, or paused on a different list.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio158970));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Example: AutoPlayTrack 3 arrives while the service is paused on this same list, so
            // nothing plays, but the request is still used up.
            if (autoPlayTrack >= 0) {
                boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh, this returns early and refreshPending keeps its
                // value.
                if (!refreshPending) {
                    return;
                }
                boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Called with a fetch result. The task and item are cleared first, so a later save no longer
     * records a pending fetch. The dialog swap is posted to the handler, so it runs on the main
     * thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // A null result, or the object returned by StreamStatus.empty() (compared by
                    // reference), shows just the item title. The stream section is left empty, and
                    // onPrepareDialog hides it.
                    if ((trackInfo == null) || (trackInfo == StreamStatus.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title Radio and song title Tune give Radio, two line
                        // separators, then Tune. An empty song title leaves just Radio.
                        String ls = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status reads as online. The five lines are joined
                        // with the platform line separator.
                        String statusMsg = getString(trackInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersMsg = getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListenersMsg = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListenersMsg = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrateMsg = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = statusMsg + ls +
                            listenersMsg + ls +
                            peakListenersMsg + ls +
                            maxListenersMsg + ls +
                            bitrateMsg;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections,
                    // and the scroll goes back to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null url other than lastBadHtml. With lastBadHtml null every non-null url
     * passes, and a null url never does.
     */
    private boolean hasNewTrackHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * A cached file counts only when the cache service is bound, the key is non-empty and the file
     * at the service's path exists. The service is read once into a local, so a disconnect midway
     * does not change it.
     */
    private boolean cacheFileExists(String fileKey)
    {
        AudioCacheService service = audioCacheService;
        return (service != null) && (fileKey != null) && (fileKey.length() > 0) &&
            new File(service.getFilePath(fileKey)).exists();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Local broadcast receiver for loading/saving playlist
    ///////////////////////////////////////////////////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies manager results. LOADED and EXPANDED take the manager's static current list,
         * NOT_LOADED starts an expansion, and ERROR stops the animation for expansion errors.
         * SAVED is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced. It is true when the service has no list or
                // its list matches the old one, so the service only follows a reload of a list it
                // was already using.
                boolean wasMatchingPlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio158970_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    // Repeat is reset to the default, and shuffle is taken from the saved mode,
                    // overriding whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // replacePlaylistEntries runs before the adapter refresh, so the service and
                    // the new list agree on the current row first.
                    replacePlaylistEntries(playlist);

                    refreshPlaylistAdapter();
                    // The loaded list is sent straight back to the manager to be saved.
                    savePlaylist();

                    if (wasMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showDebugInfo();
                    needAudioService();
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        stopBlink();
                    }

                    useAudioCache();
                }
            } else if ("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasMatchingPlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio158970_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylistEntries(playlist);

                    refreshPlaylistAdapter();

                    if (wasMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    useAudioCache();
                }

                stopRefreshAnimation();
            } else if (!"net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; Enum.valueOf throws
                // IllegalArgumentException otherwise. Only ERROR_EXPANDING changes anything here.
                String msg = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);

                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Local broadcast receiver for ringtone results
    ///////////////////////////////////////////////////////////////////////////
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Local broadcast receiver for audio service events
    ///////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every event while the service holds another list. STATE_CHANGED drives buttons,
         * blink, progress and title. POSITION_CHANGED moves the bar and time,
         * NOW_PLAYING_TEXT_CHANGED sets the title, and a non-null ERROR message is shown as the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the pause button and starts blinking, with progress reset to
                // 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    updatePlayPauseButtons(true);
                    startBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Stopped resets progress, shows play and blinks. A title other than the no-track
                // text is cleared.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");

                    updatePlayPauseButtons(false);
                    startBlink();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing goes through updatePlaybackUi, which schedules the progress updater
                // again.
                case Playing:
                    showDebugInfo();
                    needAudioService();
                    updatePlaybackUi();

                    updatePlayPauseButtons(true);
                    startBlink();
                    break;
                // Paused stops the blink; Preparing, Stopped and Playing all start it.
                case Paused:
                    updatePlayPauseButtons(false);
                    stopBlink();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after any state change, so their state marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    needAudioService();
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showNowPlayingText();
                String text = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Otherwise, if the service is stopped and
                // the title shows something else, the text is blanked, so late updates after a
                // stop leave the title empty.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)
                && "net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Local broadcast receiver for cache service events
    ///////////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            useAudioCache();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dialogs
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: onCreateDialog runs once per id, and Activity keeps the result until
        // removeDialog. onPrepareDialog runs on every showDialog and fills in the content.
        switch (id) {
        case TRACK_INFO_DIALOG_ID: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The root view is kept in a field so onPrepareDialog and onSaveInstanceState can find
            // its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int i) {
                    // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                    // refilled after recreation.
                    showingTrackInfo = false;
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };

            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        }

        case TRACK_INFO_PROGRESS_DIALOG_ID: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling while a fetch runs stops the task and removes the dialog, so the next
            // request gets a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
            });
            return progressDialog;
        }

        default: {
            return super.onCreateDialog(id);
        }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG_ID: {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || (trackInfoView == null)) {
                break;
            }

            TextView textView;
            View headingView;
            View lineView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows the no-title text.
                String titleText = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ?
                    getString(R.string.track_has_no_title) : trackInfoTitle;
                textView.setText(titleText);
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are hidden together when its string is
            // empty and shown together otherwise. The same holds for album, year, status and
            // description below.
            if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // The status section shows only when showTrackInfo built a status text from a
            // StreamStatus that was neither null nor StreamStatus.empty().
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout. ScrollView clamps scrollTo to
                        // its child's height, which is zero before layout. The offset is restored
                        // only when a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        break;

        case TRACK_INFO_PROGRESS_DIALOG_ID:
            // Starts the fetch that fits the item. Live streams get a StreamInfoTask unless the
            // uri matches lastBadHtml, in which case an empty status is shown at once. Assets are
            // read through a file descriptor, and other files go to HtmlInfoTask. A null item
            // posts the error runnable.
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    if (hasNewTrackHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio158970StreamInfoListener callback = new Radio158970StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Radio158970TrackInfoCallback callback = new Radio158970TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;

                        try {
                            String assetFile = item.uri;

                            // Asset paths are relative to the playlist folder: folder audio and
                            // uri a.mp3 give audio/a.mp3. A null or empty folder leaves the uri as
                            // it is.
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder)) {
                                String sep = "/";
                                assetFile = folder + sep + assetFile;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{ descriptor });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio158970TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        HtmlInfoTask task = new HtmlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio158970TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Builds title (album, artist, year) from whichever parts are non-empty, appends the uri when
     * the item is shareable, and wraps the result in listening_to. Title T with album Al and year
     * 1999 gives T (Al, 1999); T alone gives T. With no title, the uri is used.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The manager's answer arrives at PlaylistManagerReceiver, where NOT_LOADED starts an
     * expansion and LOADED installs the list.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.action.LOAD", null,
            this, Radio158970_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158970_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queuing another toast. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back presses
     * and outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String msg,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The mode is set on the local list and on the service's list, which may be the same object.
     * It is then saved with commit, which writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setRepeatMode, then mirrors the mode on the local list and saves
     * it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The local current index moves first, even when nothing can play. Playback needs an adapter
     * item at the index and a service reference. The service gets this list with auto start off
     * and a PLAY intent for the index. If the binding is down, the same intent is used to bind,
     * and onServiceConnected refreshes the UI.
     */
    private void playTrack(final int index)
    {
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so updatePlaybackUi looks the view up again and rewrites the title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Needs both the timer and the looked-up time view. The view is made visible at once, so the
     * blink starts from a shown state.
     */
    private void startBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * statusText is updated even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
     * and current index. getPreferences uses a file private to this activity, separate from
     * getPrefs.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void setTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the activity-private
     * file that holds listIndex.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity",
            android.content.Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins; without one, the local list's mode is used, then the service's, then
     * SEQUENTIAL. A saved string that names no ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * True whenever the service holds a list matching ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Removes the progress view and clears the owed-animation flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * With the menu item present, the progress view is installed and nothing is owed. Without it,
     * refreshInProgress records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean startNew;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startNew = false;
        } else {
            startNew = true;
        }

        refreshInProgress = startNew;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
     * manager's current list is first set to a new list built from an expander given only path,
     * source, modes and owner. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio158970_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158970/radio_playlist_556216_260045_158970";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio158970_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio158970_track_files);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio158970_track_titles);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio158970_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio158970_track_types);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158970_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name; the list itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158970.PlaylistManager.action.SAVE", null,
            this, Radio158970_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158970_playlist.json");
        Radio158970_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Syncs title, time, progress loop and buttons with the service, but only while it holds this
     * list. Each call made while the service plays posts another progressUpdater run after 1000
     * ms.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button only while this playlist is playing
        boolean showPause = playing && isPlayingThisPlaylist();

        // Play and pause are shown one at a time, one VISIBLE and the other GONE, and each is
        // looked up only while its field is null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 resolves the text colour of the toolbar theme; if the attribute does not resolve,
     * currentColor keeps its previous value. tintColor is derived from it. The colour is applied
     * as an SRC_IN filter to play, pause and stop, and as text colour to the title and time.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1) {
            int toolbarAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarAttr));
                currentColor = color;
            }
        } else {
            currentColor = color;
        }

        tintColor = currentColor;

        int toolbarAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarAttr), currentColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A toolbar colour of -1 is ignored; any other value paints the controls bar. The controls are
     * then recoloured with primaryDarkColor, which falls back to the toolbar text colour when it
     * is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryDarkColor)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(primaryDarkColor);
    }

    /**
     * Hands a new list to the service while keeping its place. If the service's old list is not
     * equal to playlist, it must match the new list, or nothing is handed over. The current row is
     * the old list's index when that row still holds the playing item; otherwise the playing item
     * is looked up in the new list by item, then by uri. The service's state is copied onto the
     * new list.
     */
    private void replacePlaylistEntries(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldList = audioService.getPlaylist();

            if (oldList != null) {
                Playlist.checkConsistency();

                if (!oldList.isEqualTo(playlist)) {
                    if (!oldList.matches(newPlaylist)) {
                        return;
                    }

                    // Example: old index 2 holds a different item and the playing item is row 5 of
                    // the new list, so row 5 becomes current. An index that is not valid in the
                    // new list is not applied.
                    int newIndex = oldList.getCurrentIndex();
                    if ((newIndex == -1) ||
                        !AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            newIndex = newPlaylist.indexOf(playingItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Save the playback state of the service
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PlaylistCacheTask
    ///////////////////////////////////////////////////////////////////////////
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute. The task reads the activity's fields from
         * its background thread.
         */
        Radio158970 activity;

        /**
         * Reconciles each entry's cache record with the files on disk and, when a service exists,
         * with playback state, and returns whether any record changed. The loop checks isCancelled
         * on every row, so the cancel in onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean itemChanged = false;
            AudioCacheService cacheService = activity.audioCacheService;

            if ((activity.playlist != null) && (cacheService != null)) {
                // Cached files count as usable only while NetworkUtils.isAvailable() is true.
                // Queued downloads resume only while isDownloadAllowed() is true.
                boolean useCachedFiles = NetworkUtils.isAvailable();
                boolean downloadQueue = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean matchesPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // On another list the current item is AudioItem.empty(), and the playing
                    // checks below need both matchesPlaylist and isCurrent.
                    AudioItem currentItem = matchesPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, cnt = activity.playlist.size(); i < cnt && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // An entry marked cached whose file is gone is uncached. A DOWNLOADED
                        // entry that is not yet cached becomes cached if its file exists, and
                        // otherwise falls back to NONE.
                        if (cacheService.containsKey(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);

                            if (cacheItem.cached) {
                                if (!(useCachedFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                    cacheService.setCached(url, false);
                                    itemChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    cacheService.setCached(url, true);
                                } else {
                                    cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }

                            // The state comes from the entry fetched before the updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadQueue && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (!matchesPlaylist || !isCurrent)) {
                                // If the cache entry is marked as playing or streaming but this is
                                // not the current item, then mark the entry as already stopped.
                                cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused. A stopped current item keeps its record.
                        if (matchesPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                itemChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, and entries that are already
                    // consistent are skipped.
                    for (int i = 0, cnt = activity.playlist.size(); i < cnt && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (cacheService.containsKey(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (useCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setCached(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (useCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    cacheService.setCached(url, true);
                                } else {
                                    cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            itemChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. Rows are redrawn only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean itemChanged = (Boolean) result;

            if (!isCancelled() && itemChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
