/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * while a bound AudioCacheService tracks which tracks are downloaded, pinned or playing. onCreate
 * either asks the playlist manager service to load or expand the playlist, or builds it directly
 * from resource arrays. Results come back as local broadcasts to PlaylistManagerReceiver, which
 * adopts the new playlist and reconciles it with the one the player service holds. onStart binds
 * both services and registers three receivers, and onStop unbinds and unregisters them, so each UI
 * update path null-checks the service and view fields it uses. Track-info dialogs use the
 * managed-dialog API: showing the progress dialog starts a background metadata fetch, and the info
 * itself is displayed through showTrackInfo. Setting a ringtone, notification or alarm sound goes
 * through write-settings and storage permission steps, keeping the pending request in two fields
 * until SetRingtoneService is started.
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

import net.mivorio.dev260045.app556216.CacheItem.CacheState;
import net.mivorio.dev260045.app556216.Playlist.AdvanceReason;
import net.mivorio.dev260045.app556216.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app556216.Playlist.ShuffleMode;
import net.mivorio.dev260045.app556216.Playlist.PlaylistSource;
import net.mivorio.dev260045.app556216.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport and mode buttons and as row-click and context-menu
 * listener for PlaylistAdapter; refreshPlaylistView passes this instance three times to the
 * adapter constructor.
 */
public class Radio158793 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();
    /**
     * -1 marks a color not yet resolved; onCreate replaces it with AppInfo.getAccentColor, and
     * both share actions pass it to AppInfo.getAppName when they build fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Mirror of the last text given to setTrackTitle, kept even when the title view is missing; it
     * is saved and restored with instance state, and the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    // Track to start playing automatically, taken from the launching intent.
    private int autoPlayTrack = -1;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it keeps its
     * last value across onStop and a disconnect; each use checks it for null because callbacks can
     * run before the first connection arrives.
     */
    private AudioService audioService;
    /**
     * True from the bindService call in onStart or playTrack until onStop; onStart checks it
     * together with serviceBound so no second bind is issued while a connection is still pending,
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceStarting = false;

    /**
     * The activity's copy of the list; it can be replaced by the service's matching instance on
     * connect, or by the playlist manager's result on load or expand, so code should read the
     * field each time rather than keep its own reference.
     */
    private Playlist playlist;

    /**
     * Holds information needed to receive messages from AudioService
     */
    private AudioServiceReceiver audioReceiver;

    private CacheBinding cacheSession;
    private AudioCacheService audioCacheService;

    /**
     * Holds information needed to receive messages from SetRingtoneService
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Holds information needed to receive messages from PlaylistManagerService
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart registers the receivers; only broadcasts sent through
     * LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * State of the track info dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by showTrackInfo just before the dialog is shown and cleared by the dialog's OK and
     * cancel handlers; onPrepareDialog fills the info view only while it is true, and onCreate
     * uses it to request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position, both skipping that work while it is null.
     */
    private View trackInfoView;

    /**
     * A new task is started each time the cache service connects; onStop cancels it so the scan in
     * doInBackground ends early and the list is not redrawn afterwards.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * URL whose metadata could not be fetched; it is not requested again.
     */
    volatile String lastBadHtml;

    // Track whose info is being fetched
    AudioItem pendingTrack;

    // Running metadata fetch
    MetadataTask metadataTask;

    /**
     * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it; it
     * is restored from instance state so a recreated activity keeps the same choice.
     */
    private boolean playlistExpandable; // true if the playlist is expanded and saved by the playlist manager

    // True to start the first track once the service is bound.
    private boolean resumeAutoPlay;

    /**
     * Set while the activity instance is being retained across a configuration change.
     */
    private boolean stateRetained;

    /**
     * Assigned in onCreate; playTrack, onClick and the receivers call getAdapter on it without a
     * null check, so it has to be set before any of them can run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to read the first fully visible row and by refreshPlaylistView to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true; while it is null,
     * showRefreshAction just records the request in startProgressPending.
     */
    private MenuItem refreshItem;

    /**
     * Records a request to show the refresh spinner that arrived before the menu item existed;
     * onCreateOptionsMenu replays it, and it survives recreation through instance state.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction; // True if we expect to have to refresh at some point in time

    // UI elements
    private ImageButton playButton;
    /**
     * The transport buttons are looked up lazily with findViewById and cached;
     * updatePlayPauseButtons flips play and pause between VISIBLE and GONE so only one of the two
     * shows at a time.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared in onStop and looked up again only by the Stopped branch of AudioServiceReceiver;
     * while it is null, position updates change only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cleared in onStop and in playTrack; refreshPlaybackUi treats null as the sign that the title
     * must be rewritten from the service, after which setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Flipped on each tick of progressBlinker, so the time text alternates between shown and
     * hidden while paused.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created without a Looper argument, so it posts to the thread that constructed the activity,
     * the main thread; the dialog code uses it to run dialog changes later on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls; tintColor is derived
     * there from textColor.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Set when the player service connects and cleared on disconnect or in onStop; playTrack binds
     * again while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Hold a permission-gated request across the settings screen and permission dialogs, with -1
     * meaning none; permissionRingtoneType holds the track position passed in, and the
     * RingtoneManager type is picked later from the request code.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;

    private PlayerType listenMode = PlayerType.STREAM;
    /**
     * One Toast object is reused by showToast, which only swaps its text with setText before
     * showing it again.
     */
    private Toast toast = null;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; shareEnabled separately decides whether the toolbar share
     * item stays in the menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;

    /**
     * On each connection to AudioService this shows the service's state, resumes the paused-time
     * blink, reconciles the two playlists, then performs at most one pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls first so time, title and buttons reflect the service before
            // any playlist change below.
            refreshPlaybackUi();

            // onStop stopped the blinker, so a paused track on this playlist needs its time blink
            // restarted after reconnecting.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // We may need to set the playlist in the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist holds nothing to keep, so the activity's
                // playlist is handed over with auto-start off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Nothing is playing -- just set the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The service already has this playlist. Keep its copy.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter is pointed at the adopted instance as well, otherwise the rows
                    // would still be drawn from the activity's old copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Both auto-play paths run here only when playlist and service both exist; while
                // the playlist is still loading, refreshPlaylistView handles them later. Either
                // path clears resumeAutoPlay so playback is started once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeAutoPlay = false;
                } else if (resumeAutoPlay) {
                    playTrack(0);
                    resumeAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * Bound in onStart; on connection the cache service is given its file names and the background
     * sync is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The two file calls come before CacheSyncTask is started, so the task runs after both
            // have returned.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158793_cache.dat");
            // The task reaches all activity state through this field, so it must be set before
            // execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio158793.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService is left set here; onStop is where it is cleared.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds the listening_to text for an item. With tags they follow the title in parentheses,
     * for example title "Song", artist "Ann", year "1999" gives "Song (Ann, 1999)", and a
     * shareable item then gets a space and its uri. Without a title the uri is used, or an empty
     * string when it is null; a null item also yields an empty title inside the resource string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Only present parts are joined with ", ", so album and year alone give "(Album,
                // 1999)" and year alone gives "(1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    // NOTE: These are NOT translated!
                    title = title + " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // Append the stream address for remote items
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Use the stream address if we don't have song/track info
                title = item.uri;
                if (title == null) {
                    title = "";
                } else if (title.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Started when this playlist is paused and stopped on play, prepare, stop and onStop; each
     * stop is followed by setting the time view VISIBLE so it is not left hidden mid-blink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Blink the current time view
                currentTimeView.setVisibility(timeBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Writes the service position into the seek bar and time text once, then reposts itself every
     * 1000 ms only while the service is playing, so the loop ends on its own after a pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Managed dialogs: the Activity creates each id once and keeps it until removeDialog, and
     * calls onPrepareDialog before every show, which is where content is filled in and metadata
     * fetches are started.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState need this view
                // after the dialog is created.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the pending
                // track and removes the dialog from the managed set.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the track-info dialog this fills each section from the trackInfo fields; for the
     * progress dialog it starts a metadata fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title;
                    View sectionHeading;
                    View sectionLine;
                    TextView textView;

                    // Make sure we have a title
                    title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show headings/lines/text only for sections that have content
                    // Artist
                    sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                    sectionLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text share one visibility: all VISIBLE
                    // when the field has text and all GONE otherwise, so an empty artist hides all
                    // three artist views. The same pattern repeats for album, year, stream status
                    // and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                    sectionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // restoring trackInfoScrollY reopens a recreated dialog at its saved
                            // offset, and showTrackInfo sets it to 0 for a fresh one.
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
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Every show of this dialog starts a fetch for pendingTrack, and the task is stored in
            // metadataTask so the cancel listener and onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrack != null) {
                    // Live streams are queried for stream metadata; other tracks for their tags
                    final AudioItem track = pendingTrack;
                    if (track.type.isLiveStream()) {
                        // A live stream whose uri is null or equals lastBadHtml is not queried
                        // again; the dialog shows the item's own fields with empty stream status.
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask.DialogListener callback = new Radio158793StreamInfoListener(this, track);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            task.execute(track.uri);
                        } else {
                            // Just show what we have
                            showTrackInfo(track, StreamStatus.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoCallback callback = new Radio158793TrackInfoCallback(this, track);

                        // Decide how to fetch the information based on whether the file
                        // is locally bundled or remote.
                        if (track.isAsset()) {
                            // Bundled tracks are opened from the app's assets, prefixed by the
                            // playlist folder when one is set: folder "radio" and uri "a.mp3" open
                            // "radio/a.mp3".
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            metadataTask = task;
                            try {
                                String bundledPath = track.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    bundledPath = playlist.folder + "/" + bundledPath;
                                }
                                task.execute(getAssets().openFd(bundledPath));
                            } catch (IOException e) {
                                // openFd throws when the asset cannot be opened; the fallback is
                                // posted because this runs while the dialog is being prepared, and
                                // it shows the item's own fields with empty stream status.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(track, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlInfoTask task = new HtmlInfoTask(callback);
                            metadataTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // removed on a later pass of the message loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the info dialog for item with the given stream status: the task references are dropped
     * at once, then on the handler the progress dialog is replaced by the info dialog. Example:
     * item title "Station" and stream song "Tune" give "Station", two line separators, then "Tune"
     * as the dialog title.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String newline = System.getProperty("line.separator");
                    // A null status, or the very object StreamStatus.empty() returns (compared
                    // with !=), means no stream data, leaving only the item title and an empty
                    // status section.
                    if (info != null && info != StreamStatus.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status shows the online string and zero the offline one; the
                        // following lines add current and unique listeners, peak, maximum and
                        // bitrate, each separated by a line separator.
                        int onlineStringResId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString(onlineStringResId) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied each time, so onPrepareDialog hides those
                    // sections; only title, stream status and description come from this call.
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
     * False for a null uri or one equal to lastBadHtml, which keeps such streams from being
     * queried again.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Sets the order on both the activity copy and the service copy, which can be the same object,
     * then stores the mode name under PLAYLIST_MODE with a synchronous commit; a null or empty
     * toast text shows nothing.
     */
    private void setPlaylistOrder(ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setPlaylistOrder, but the service is told through setRepeatMode and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors onStart: each bind and receiver registration made there is undone here and its field
     * reset, so the next onStart repeats the work.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it comes from the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Radio158793_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes the loop in doInBackground stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting covers a bind whose connection has not arrived yet; unbindService still
        // has to be called for it.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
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

        // Dropping the cached views forces fresh lookups later, and a null trackTitleView makes
        // refreshPlaybackUi rewrite the title after a restart.
        trackTitleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    /**
     * Maps a cache entry's file name to a path through the cache service and checks that the file
     * exists; false when the service is not connected or the name is null or empty. CacheSyncTask
     * calls it from its worker thread.
     */
    private boolean isCachedFile(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0 &&
                new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Reconciles the cache service's per-track state with the playlist and with what the player is
     * doing, on a worker thread, and redraws the list if any entry changed. With a player service
     * it also corrects playing states; without one it only pins or unpins.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio158793 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            AudioCacheService cache = activity.audioCacheService;

            if (activity.playlist != null && cache != null) {
                // saveInCacheFolder decides whether downloaded files stay pinned, and delete
                // decides whether QUEUED entries are requested again.
                boolean saveInCacheFolder = NetworkUtils.isAvailable();
                boolean delete = NetworkUtils.isDownloadAllowed();
                boolean playlistAudioPlaying = false;
                AudioItem playingItem = null;

                // When the service plays another playlist, playlistAudioPlaying is false, so no
                // row is treated as current below even though isSameAs is still evaluated against
                // AudioItem.empty().
                if (activity.audioService != null) {
                    playlistAudioPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    playingItem = playlistAudioPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                }

                if (activity.audioService != null) {
                    int size = activity.playlist.size();
                    // Checking isCancelled on every item lets the cancel from onStop end the scan
                    // between tracks.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;

                            boolean isCurrentItem = item.isSameAs(playingItem);

                            // If it's currently in the cache, update state if needed
                            if (cache.containsKey(filePath)) {
                                // Pinning rules: a pinned entry is unpinned unless saving is on
                                // and its file exists; an unpinned DOWNLOADED entry is pinned
                                // under that same test and otherwise reset to NONE.
                                CacheItem cacheItem = cache.getItem(filePath);
                                if (cacheItem.cached) {
                                    // Unpin it unless it should stay cached and the file exists
                                    if (!(saveInCacheFolder && activity.isCachedFile(cacheItem.fileName))) {
                                        cache.setCached(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // It is downloaded and unpinned. Pin it if appropriate, otherwise reset it.
                                    if (saveInCacheFolder && activity.isCachedFile(cacheItem.fileName)) {
                                        cache.setCached(filePath, true);
                                    } else {
                                        cache.setState(filePath, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Re-request queued items and stop items that are no longer playing
                                CacheState state = cacheItem.state;
                                // A QUEUED entry is requested again only when delete is true and
                                // the track is downloadable and not a live stream; a PLAYING or
                                // STREAMING entry that is not the current track of this playlist
                                // becomes STOPPED.
                                if (delete && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!playlistAudioPlaying || !isCurrentItem) {
                                        cache.setState(filePath, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is forced to match the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other player
                            // state its entry is left alone.
                            if (playlistAudioPlaying && isCurrentItem) {
                                // It should be consistent with whatever is currently playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setState(filePath, CacheState.STREAMING);
                                    } else {
                                        cache.setState(filePath, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache.setState(filePath, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only pin or unpin files
                    int size = activity.playlist.size();
                    // Without a player service, playback states are not touched; only the pinning
                    // rules are applied.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;

                            // Only do this if it's currently in the cache
                            if (cache.containsKey(filePath)) {
                                CacheItem cacheItem = cache.getItem(filePath);
                                if (cacheItem.cached) {
                                    // Unpin it unless it should stay cached and the file exists
                                    if (!(saveInCacheFolder && activity.isCachedFile(cacheItem.fileName))) {
                                        cache.setCached(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // It is downloaded and unpinned. Pin it if appropriate, otherwise reset it.
                                    if (saveInCacheFolder && activity.isCachedFile(cacheItem.fileName)) {
                                        cache.setCached(filePath, true);
                                    } else {
                                        cache.setState(filePath, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask passes its result as an Object, which onPostExecute
            // casts back.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread; the list is redrawn only when something changed and the task was
         * not cancelled.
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

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }
    }

    /**
     * Binds both services and registers the receivers once per start; each step is skipped when
     * its field shows it is already done, matching what onStop resets.
     */
    @Override
    protected void onStart() {
        super.onStart();

        listenMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The bind intent carries the START action and player type 3 to the service.
            Intent audioConnectIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this,
                    AudioService.class);
            audioConnectIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(audioConnectIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value is stored at once, so cacheBound is true as soon as
            // binding is accepted, before onServiceConnected, and onStop unbinds even if the
            // connection never arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters and nulls it,
        // so one registration exists per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService keeps its reference across onStop, so on a restart the controls are
        // refreshed right away, before the new connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Does nothing unless the service is playing this playlist; otherwise it brings title, time,
     * progress loop and play/pause buttons in line with the service.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is rewritten only when the view reference was dropped, which onStop
                // and playTrack do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                String posText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(posText);

                // The progress loop is started only while playing; progressUpdater then keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored even when the view is not found, so saved state and the Stopped handler
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String pos) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(pos);
        }
    }

    @Override
    protected void onDestroy() {
        // A cancelled task delivers no late result, so it does not
        // open dialogs for a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Points the activity playlist at position, hands it to the service and sends a play intent
     * with TRACK_INDEX; as a started service, playback does not depend on the binding. It returns
     * early when the adapter has no item at that position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        // Nothing is sent when the service is not connected, though the playlist index has already
        // moved.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", position);
            startService(i);

            trackTitleView = null;
            // With no binding yet, the same intent is used to bind; the connection callback then
            // refreshes the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Routes buttons by view id; prev and next go through the service only when it plays this
     * playlist, otherwise they just move the playlist cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The service starts from the playlist's current index, or 0 when there is no
                    // playlist.
                    i.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(i);

                    // Analytics
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(i);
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
                    Intent i = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles to SEQUENTIAL, and SEQUENTIAL toggles to
                // SHUFFLE.
                ShuffleMode shuffleMode = getPlaylistOrder();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with OFF assumed when
                // there is no playlist.
                RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * handled stays false for the shuffle items and for repeat items without a playlist, so those
     * also reach the superclass; the method returns false only when the superclass does too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position and player state before the re-expand replaces the
                // playlist.
                savePlaybackState();
                startPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's track title unless it equals the no_track string, then appends
            // the current item's uri when it is shareable: title "Tune" gives the listening_to
            // text for "Tune", a space and the uri. Without a service track the playlist's current
            // item is used, and the app name as a last resort.
            case R.id.share: {
                String currentTrack = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        currentTrack = title;
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += currentItem.uri;
                    }
                } else {
                    // Use the playlist's current item if the service has no track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentTrack = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: each entry's item id is the track position and its
     * group id names the action, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_SHOW_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones need phone hardware
            if (ringtoneAllowed && hasPhoneHardware()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * The item id carries the track index and the group id the action; any group that reaches a
     * break still reports the item as handled, while unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // The item id holds the track index
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_GROUP_RINGTONE:
                    // Ringtone, alarm and notification requests need write-settings permission
                    // first; once it is granted, onActivityResult continues with the storage step.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_STORAGE_FOR_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_STORAGE_FOR_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The text is built as for the toolbar share, with the app name
                                // used if it comes back empty.
                                String toShare = buildNowPlayingText(audioItem);
                                if (toShare.length() == 0) {
                                    toShare = getString(R.string.listening_to, AppInfo.getAppName(Radio158793.this, accentColor));
                                }
                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                            } else {
                                Toast.makeText(Radio158793.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio158793.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        return true;
                    }
                    break;
                // pendingTrack is set before showDialog because onPrepareDialog reads it to start
                // the fetch.
                case CONTEXT_GROUP_SHOW_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Both groups start playback of the track at once.
                case CONTEXT_GROUP_PM_PLAY:
                case CONTEXT_GROUP_PM_PLAY_LATER:
                    playTrack(trackIndex);
                    // Analytics
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case CONTEXT_GROUP_PM_PAUSE:
                    // Pause and stop are sent only when the service plays this playlist and the
                    // row is its current track.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, Radio158793.this,
                                audioService.getClass());
                        startService(i);
                        return true;
                    }
                    break;
                case CONTEXT_GROUP_PM_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getStopAction(), null, Radio158793.this,
                                audioService.getClass());
                        startService(i);
                        return true;
                    }
                    break;
                // For the current track of this playlist the service is reset; in either branch
                // the cache service, when connected, gets value 0 for the track's uri, and then
                // the rows are redrawn.
                case CONTEXT_GROUP_PM_REMOVE_FROM_QUEUE: {
                    if (audioService != null && playlist != null) {
                        boolean cancelled = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(trackIndex), 0);
                            }
                            cancelled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(trackIndex), 0);
                            cancelled = true;
                        }
                        if (cancelled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_PM_ADD_TRACKING_AND_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Build the intent that starts playback once the download is done
                            int ai = IdGenerator.next();
                            String from = track.uri;
                            Playlist origin = playlist;
                            String name = track.title;
                            // This PLAY intent, carrying the track index, playlist id, manager
                            // prefix, title and a nested PendingIntent that loads the saved
                            // playlist file, is wrapped in a PendingIntent and passed along with
                            // the download request.
                            Intent i = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            i.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                            if (origin != null) {
                                i.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", origin.id);
                            }
                            i.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158793_PlaylistManager.getActionPrefix());
                            if (name != null && !name.isEmpty()) {
                                i.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", name);
                            }
                            Intent playlistLoadIntent = Radio158793_PlaylistManager.createLoadIntent(this, "Radio158793_playlist.json");
                            // The nested load request uses the same file name as the SAVE and LOAD
                            // requests sent elsewhere in this activity.
                            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                            i.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent pi = PendingIntent.getService(this, ai,
                                    i, 0);
                            if (pi != null) {
                                // Without a bound cache service the download is requested through
                                // a DOWNLOAD intent that carries the same PendingIntent under
                                // AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.download(from, false, true, pi);
                                } else {
                                    Intent startServiceIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    startServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", from);
                                    startServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                    startServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", pi);
                                    startService(startServiceIntent);
                                }
                                // Analytics
                                buildEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_PM_ADD_TO_LIBRARY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams are downloaded;
                        // AUTOPLAY false separates this from the download-and-play entry.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            } else {
                                Intent i = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                                i.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                                startService(i);
                                return true;
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; without it the selection falls through and
                // is still reported as handled.
                case CONTEXT_GROUP_PM_CANCEL_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_GROUP_PM_DELETE_FROM_LIBRARY:
                    // Deleting works through the bound service or, when it is not connected,
                    // through a DELETE intent to a started one.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                Intent i = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                                startService(i);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the label used in error toasts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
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
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type, that the device has phone hardware;
     * each failure shows its own toast, and only when all pass is SetRingtoneService started.
     */
    private void setAsRingtone(int track, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be used as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drops every broadcast while the service plays another playlist, then updates the controls
     * for state, position, now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts while the service plays another playlist
                return;
            }
            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Paused starts the time blink; Playing, Preparing and Stopped stop it and
                    // make the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the new title and resets progress to 0:00 before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it holds something other than the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Make sure we are showing the correct state on tracks list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped with a status already
                // shown, the new text is replaced by an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // We are stopped and already show a status message
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Stores the request, then either asks for storage permission, optionally after a rationale
     * dialog, with the answer arriving in onRequestPermissionsResult, or, when already granted,
     * maps the code to a type and sets the sound at once. Example: REQUEST_STORAGE_FOR_ALARM with
     * position 4 calls setAsRingtone(4, TYPE_ALARM).
     */
    private void requestStorageAndSetRingtone(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio158793.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio158793.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling clears the pending request.
                                        Radio158793.this.permissionRequestCode = -1;
                                        Radio158793.this.permissionRingtoneType = -1;
                                        break;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio158793.this.permissionRequestCode = -1;
                                Radio158793.this.permissionRingtoneType = -1;
                            }
                        });
            } else {
                // Permission not granted for Write_External_Storage yet! So get it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Asks the user to allow system-settings writes; the positive button opens this app's
     * write-settings screen, whose result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS_FOR_RINGTONE.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio158793.this.permissionRequestCode = -1;
                                Radio158793.this.permissionRingtoneType = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio158793.this.permissionRequestCode = -1;
                        Radio158793.this.permissionRingtoneType = -1;
                    }
                });
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues with the storage step only if write access is now granted and a request is
        // still pending; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    requestStorageAndSetRingtone(this.permissionRequestCode, this.permissionRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The saved track position is used as the track; both pending fields are cleared after any
        // result, including request codes handed to the superclass.
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Retry.
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_FOR_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Retry.
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Retry.
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    // Brings a newly loaded playlist in line with the one the service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciles a newly loaded playlist with the service: when the service holds a different,
        // non-matching playlist it is left alone and this returns early; otherwise the new
        // playlist's cursor is moved to the service's current track, its playerState copied, and
        // it becomes the service playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Index matching is skipped when isEqualTo reports that the service already holds
                // this activity's playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // Another playlist is in the service; leave it alone
                        return;
                    }
                    // Keep the new playlist at the item the service is playing
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only when it still names the item the service
                    // is playing; otherwise that item is found in the new playlist with indexOf,
                    // then indexOfUri. Example: service index 4 is stale and the playing track
                    // sits at 2 in the new list, so index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new one is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies playlist manager results; serviceSetNull and the shuffle mode are read before the
     * playlist field is replaced, so they describe the previous playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or is playing this one
                boolean serviceSetNull = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Repeat is reset to OFF on every load, while shuffle carries over from the
                // previous playlist.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist pl = Radio158793_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The adopted playlist, with the modes set above, is saved back through the
                    // manager.
                    savePlaylist();

                    // When the service had no playlist or a matching one, it gets the new object
                    // even if syncServicePlaylist returned early.
                    if (serviceSetNull) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so expand the playlist again.
                startPlaylistExpand();
            } else if ("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the service has no playlist or is playing this one
                boolean serviceSetNull = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // EXPANDED follows the same steps without saving, and the refresh spinner is
                // hidden even when no playlist came back.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist pl = Radio158793_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (serviceSetNull) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; valueOf throws for a name that is not a
                // PlaylistStatus, and ERROR_EXPANDING hides the spinner.
                String status = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch(playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                }
            }
        }
    }

    /**
     * With the menu item present its action view becomes the refresh_progress layout; otherwise
     * the request waits in startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Also drops a spinner request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    // Shows pause while this playlist is playing, play otherwise
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service plays this playlist; playing true
        // on another playlist still shows play.
        boolean showPause = !playing || !isPlayingThisPlaylist() ? false : true;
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
     * Stores the first completely visible row, 0 when none is, plus the player state and current
     * index in this activity's private preferences; refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        // We save our scroll position and other info as a convenience
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * The playlist is published to the manager before the SAVE intent is sent, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        // Start the service to get the work done
        Intent service = new Intent("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.action.SAVE", null, this,
                Radio158793_PlaylistManager.class);
        service.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158793_playlist.json");
        Radio158793_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Publishes an expander-built playlist to the manager, then sends the EXPAND intent with the
     * track resource array ids and file name; SAVE_AFTER_EXPANDING is set, and PLAYLIST_EXPANDED
     * later hands the result back.
     */
    private void startPlaylistExpand() {
        // Start the service to get the work done
        Intent service = new Intent("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio158793_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        builder.path = "Radio158793/radio_playlist_556216_260045_158793";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio158793_PlaylistManager.setCurrentPlaylist(builder.build());

        service.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158793_track_files);
        service.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158793_track_titles);
        service.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158793_track_descriptions);
        service.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158793_track_types);
        service.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158793_playlist.json");
        service.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop hides it.
        showRefreshAction();
    }

    /**
     * maxDuration is sent as MAX_AGE_MILLISECS; onCreate passes 0 while track info is pending and
     * 86400000, one day (24 × 60 × 60 × 1000), otherwise.
     */
    private void startPlaylistLoad(long maxDuration) {
        // Start the service to get the work done
        Intent service = new Intent("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.action.LOAD", null, this,
                Radio158793_PlaylistManager.class);
        service.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158793_playlist.json");
        service.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDuration);
        startService(service);
    }

    /**
     * Returns the shuffle mode for this activity's playlist.
     *
     * @return The shuffle mode
     */
    private ShuffleMode getPlaylistOrder() {
        // Precedence is the activity playlist, then the service, then SEQUENTIAL.
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A named preferences file, so any code opening the same name reads the same values; it is
     * separate from the getPreferences(0) file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, scrolls to the
     * saved row, then tries a pending auto-play once. Example: with autoPlayTrack 2 and the
     * service paused on this same playlist, nothing plays and the request is dropped.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The constructor receives this activity three times along with the playlist and the
            // row layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio158793);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to where we left off
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Start a requested track unless the service is already busy with this playlist
        if (playlist != null && audioService != null) {
            // A requested track is played only when the service isStopped, or is paused on another
            // playlist. The request is dropped either way, so it is tried once.
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumeAutoPlay) {
                // resumeAutoPlay follows the same rule but starts track 0.
                boolean servicePlaylistEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistEqual)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            resumeAutoPlay = false;
        }
    }

    /**
     * The share item is forced into the toolbar with its icon when shareEnabled and removed
     * otherwise; the refresh item is kept only when needRefreshAction, replaying any pending
     * spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only a manager-backed playlist is refreshed on restart: EXPANDED status re-expands from
     * resources, SAVED reloads the stored file, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio158793_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is more than a day old
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets it back to false.
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state under the keys onCreate reads back; the scroll offset is
     * taken from the live view so a reopened info dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            // A track whose info was still being fetched is saved, which makes onCreate request
            // the playlist with a maximum age of 0.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here lets refreshPlaylistView restore the list position after returning to this
        // screen.
        savePlaybackState();
        stateRetained = false;
    }

    /**
     * Always returns "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Show info for a particular track.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and removeDialog; they must differ from each other.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids; onContextItemSelected switches on them, so each must be unique
     * within this list.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_PM_PLAY = 14;
    private static final int CONTEXT_GROUP_PM_PLAY_LATER = 15;
    private static final int CONTEXT_GROUP_PM_PAUSE = 16;
    private static final int CONTEXT_GROUP_PM_STOP = 17;
    private static final int CONTEXT_GROUP_PM_REMOVE_FROM_QUEUE = 18;
    private static final int CONTEXT_GROUP_PM_ADD_TRACKING_AND_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_PM_ADD_TO_LIBRARY = 12;
    private static final int CONTEXT_GROUP_PM_CANCEL_CACHE = 13;
    private static final int CONTEXT_GROUP_PM_DELETE_FROM_LIBRARY = 19;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_SHOW_INFO = 6;

    /**
     * Request codes for the storage permission; REQUEST_WRITE_SETTINGS_FOR_RINGTONE is the
     * startActivityForResult code for the settings screen.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;

    @Override
    protected boolean isParentReachable() { return reachabilityChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158793_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before API 23 there is no user-granted write-settings permission, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone hardware; otherwise PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gate for most playback UI updates: true only when both objects exist and the service's
     * playlist matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The argument is used as the text color: -1 means derive it from the toolbar theme, keeping
     * the previous value if that attribute is unset. tintColor then becomes the theme accent
     * computed with textColor as second argument, and the color is applied to the play, pause and
     * stop icons and the title and time texts.
     */
    private void applyThemeColors(int backgroundColor) {

        // If no color we should just use the theme color.
        if (backgroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context wrapped = ThemeUtils.getThemedContext(this, toolbarTheme);
                int derivedColor = ThemeUtils.getTextColor(wrapped);
                textColor = derivedColor;
            }
        } else {
            textColor = backgroundColor;
        }

        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context wrapped = ThemeUtils.getThemedContext(this, toolbarTheme);
            tintColor = ThemeUtils.getAccentColor(wrapped, textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 leaves the controls background unchanged; the text color goes to applyThemeColors in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, reads a one-time
     * auto-play request from a fresh launch intent, then loads or builds the playlist and applies
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158793_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up play/pause/stop, which are always available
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

        // Hook up the RecyclerView and LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in content do not change the child layout size in the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track-info fetch was in progress at save time.
        boolean parsingCompleted = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            parsingCompleted = pendingTrack != null;

            // Restore track info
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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only without saved state, so a recreated activity does not repeat the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeAutoPlay = false;
        // When the manager is idle, a manager-backed playlist is loaded (maximum age 0 while track
        // info is shown or pending, else one day); otherwise the playlist is built straight from
        // the resource arrays and shown at once.
        if (!Radio158793_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158793_track_types, R.array.Radio158793_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo || parsingCompleted ? 0 : 86400000);
            } else {
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.path = "Radio158793/radio_playlist_556216_260045_158793";
                // Uses the same path, resource arrays, source, modes and owner as
                // startPlaylistExpand, but builds the full list here instead of asking the
                // manager.
                PlaylistExpander withTracks = builder.fromResources(this, R.array.Radio158793_track_files, R.array.Radio158793_track_titles, R.array.Radio158793_track_descriptions, R.array.Radio158793_track_types);
                withTracks.source = PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistOrder();
                withTracks.repeatMode = RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is busy; compute the flags ourselves on a fresh start
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158793_track_types, R.array.Radio158793_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio158793_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // We control the volume for music, not notifications or the ringer
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Build the UI with the theme colors
        applyThemeColors(-1);
    }

}
