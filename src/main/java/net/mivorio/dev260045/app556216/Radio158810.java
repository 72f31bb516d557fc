/*
 * Shows a radio playlist in a RecyclerView with a small playback bar, and drives playback through
 * a bound AudioService by sending it play, pause, stop, skip and rewind intents. The playlist is
 * either built straight from resource arrays or obtained from Radio158810_PlaylistManager, which
 * loads, expands and saves it as a JSON file and answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves the playlist, cancels CacheSyncTask, unbinds and unregisters, so
 * those two methods must stay paired. The playlist field is replaced by the service's own playlist
 * object when both match, so both sides then share one cursor and mode state. The track info
 * dialog is filled by background metadata tasks whose callbacks end in showTrackInfo, and row
 * long-press menus set ringtones, share, download or delete cached tracks.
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
 * One instance serves as click listener for the play, pause and stop buttons and as the adapter's
 * row click and row context menu listener, so every user action on the screen comes through the
 * overrides below.
 */
@SuppressWarnings({"UnusedReturnValue", "unused"})
public class Radio158810
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Bundle keys written in onSaveInstanceState and read back in onCreate; only
    // EXTRA_AUTO_PLAY_TRACK is read from the launching intent instead, and only on a fresh start.
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    // Actions of the intents sent to Radio158810_PlaylistManager; the ACTION_* broadcasts after
    // them are the replies PlaylistManagerReceiver is registered for in onStart.
    private static final String INTENT_ACTION_PLAYLIST_MANAGER_LOAD = "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_PLAYLIST_MANAGER_EXPAND = "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.action.EXPAND";
    private static final String INTENT_ACTION_PLAYLIST_MANAGER_SAVE = "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Ids of the two managed dialogs; onCreateDialog builds them, and onPrepareDialog starts the
    // metadata fetch for the progress dialog and fills the rows of the info dialog.
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

    // Passed to loadPlaylist as the maximum file age: 24 * 60 * 60 * 1000 = 86,400,000 ms, which
    // fits in an int and is widened to long at the call.
    private static final int PLAYLIST_FILE_MAX_CACHE_TIME_IN_MILLISECS = 24 * 60 * 60 * 1000; // 1 day in milliseconds

    // Request codes for run-time permission requests
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    // These values double as the permission request code and as the type kept in pendingType;
    // onRequestPermissionsResult and setRingtoneWithPermissionCheck map each one back to a
    // RingtoneManager type, so they must stay distinct.
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM_SOUND = 3;

    // Request code for the system screen that grants the write settings permission
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    // Static, so every instance of this activity shares one checker; isParentReachable asks it
    // with the key "material".
    private static MivorioActivity.ReachabilityChecker navigationHelper = new MivorioActivity.ReachabilityChecker();

    private int toolbarColor;
    private String statusText;
    // Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every method
    // checks it for null because it stays unset until the binding completes.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    // Set from the return value of bindService in onStart and again when the connection arrives;
    // onStop and the disconnect callback clear it.
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    // Started anew each time the cache service connects and cancelled in onStop, so a stopped
    // activity leaves no sync running.
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    // Track info dialog state: written by setTrackInfo, read by onPrepareDialog and saved in the
    // bundle, so an open dialog reappears with the same text and scroll position after recreation.
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    // Item whose info is being fetched; set before the progress dialog is shown, cleared by
    // showTrackInfo or a cancel, and saved as a parcelable so a recreated activity restarts the
    // fetch.
    AudioItem pendingItem;
    // Running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel it.
    MetadataTask metadataTask;
    // Compared in isDifferentFromLastBadHtml: a live stream whose uri equals this value gets empty
    // info without a fetch; volatile makes a write from any thread visible to readers.
    volatile String lastBadHtml;
    // When true the playlist goes through the manager's load, expand and save cycle in onCreate,
    // onRestart and onStop; when false onCreate builds it directly from resource arrays.
    private boolean playlistExpandable;
    // When true, track 0 starts once both the service and the playlist are ready; whichever of
    // onServiceConnected or updatePlaylistAdapter acts first clears it.
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    // Remembers that the refresh spinner should run while the refresh menu item does not exist
    // yet; onCreateOptionsMenu applies it, and it is saved in the bundle across recreation.
    private boolean startProgressWhenReady;
    // Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
    // it.
    private boolean needRefreshAction;
    // True while the info dialog is open; the OK button and cancel listener clear it, and onCreate
    // loads the playlist with max age 0 instead of one day when it was set.
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int appIconId = -1;
    // Ringtone request waiting on a rationale dialog, permission prompt or settings screen; -1
    // means none, and every outcome path resets both values to -1.
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    // bindingRequested is raised as soon as bindService is called, so onStart does not bind twice
    // before the connection arrives; onStop unbinds when either flag is set.
    private boolean audioServiceBound = false;
    private boolean bindingRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    // shareTrackEnabled adds the share entry to row menus, and shareMenuItemEnabled keeps the
    // toolbar share action instead of removing it.
    private boolean shareTrackEnabled = true;
    private boolean shareMenuItemEnabled = true;
    private boolean blinkOn = false;
    // Created without a Looper argument, so it posts to the thread that constructs the activity,
    // the main thread; showTrackInfo and onPrepareDialog use it to run dialog work there.
    private final Handler handler = new Handler();
    private int displayRotation = -1; // initialize to magic value because ROTATION_0 is 0
    // Track index taken from the launching intent; consumed once by onServiceConnected or
    // updatePlaylistAdapter, whichever has both the service and the playlist first, then reset to
    // -1.
    private int autoPlayTrack = -1;

    // On connection the service reference is cached, the bar refreshed, and then the activity and
    // service playlists are reconciled before any pending auto play starts.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder must be a ServiceBinder whose serviceReference holds an AudioService; any
            // other binder type ends in a ClassCastException.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            audioServiceBound = true;
            isRadioStream();
            refreshPlaybackUi();

            // Ensure that blink timer currently has the correct state
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Both sides are needed; when the playlist has not arrived yet, the handoff and auto
            // play happen later in PlaylistManagerReceiver and updatePlaylistAdapter instead.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as nothing queued, which takes the else
                // branch and hands over this activity's playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The audio service is playing something...
                    if (playlist.matches(currentPlaylist)) {
                        // The audio service is playing the same playlist that this activity uses. Snap to it.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        // isCacheEnabled() always returns false here, so this turns the service's
                        // auto-start off.
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        // Update the current playlist in the adapter so it displays the track that is currently playing
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The audio service is not playing yet. Give it our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit auto play track wins over autoPlayPending; both are cleared here so
                // a later reconnect after onStop and onStart does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    // The cache connection also starts a CacheSyncTask, so the rows' cached and playing states are
    // reconciled each time the cache service becomes available.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // selectFile and mergeFile run before the sync task starts, so the task reads the
            // cache entries as they stand after the merge.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158810_cache.dat");
            // radio must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio158810.this;
            cacheSyncTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheBinding = null;
            isCacheEnabled();
        }
    };

    // Each tick applies the current blinkOn value and then flips it; starting from false the first
    // tick hides the time, the second shows it, and so on.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Executes once per second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns seconds, or -1 when there is no position; -1 shows as
                    // 0:00 in the time text.
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setTimeText(formatTime(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setTimeText("0:00");
                    }
                    // The updater reposts itself only while playing, so pausing or stopping ends
                    // the loop and refreshPlaybackUi restarts it later.
                    if (audioService.isPlaying()) {
                        // update again in 1 sec
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the same update runs on the time text alone and reposts
                // through timeCurrentView.
                isRadioStream();
                int seconds = audioService.getPosition();
                if (seconds != -1) {
                    setTimeText(formatTime(seconds));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // update again in 1 sec
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Builds the share text for an item; the chosen text always passes through
    // R.string.listening_to, even when the item is null and the inserted text is empty.
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only a year it gives "Song (1999)"; with none of the three just
                // "Song".
                if (isAlbum || isArtist || isYear) {
                    nowPlayingText = item.title + " (";
                    if (isAlbum) {
                        nowPlayingText += album;
                        if (isArtist) nowPlayingText += ", " + artist;
                        if (isYear) nowPlayingText += ", " + year;
                    } else {
                        if (isArtist) {
                            nowPlayingText += artist;
                            if (isYear) nowPlayingText += ", " + year;
                        } else {
                            // Only a year can be left to show at this point
                            if (isYear) nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = item.title;
                }
                // Shareable items append their uri after a space, so a bare uri is shared when the
                // item has no title text.
                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else {
                // Without a title the uri alone is used, and an item with neither leaves the text
                // empty.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    // Stores the request first, because the rationale dialog and onRequestPermissionsResult finish
    // it asynchronously and read pendingType and pendingTrackIndex then.
    private void setRingtoneWithPermissionCheck(int type, int trackNumber) {
        pendingType = type;
        pendingTrackIndex = trackNumber;

        int ringtonePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When storage write permission is missing, the request is sent with the type as request
        // code, and the answer comes back in onRequestPermissionsResult.
        if (ringtonePermissionGranted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before requesting it
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from pendingType when OK is
                                        // tapped, which matches the type stored above.
                                        ActivityCompat.requestPermissions(
                                                Radio158810.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }

                                    // Any other button, here only Cancel, drops the pending
                                    // request.
                                    default: {
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Permission has already been granted
        switch (type) {
            // Permission already granted: the matching RingtoneManager type is applied at once and
            // the pending values reset right after.
            case PERMISSION_REQUEST_WRITE_RINGTONE: {
                startSetRingtoneService(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND: {
                startSetRingtoneService(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_REQUEST_WRITE_ALARM_SOUND: {
                startSetRingtoneService(trackNumber, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    // Asks the manager service to load "Radio158810_playlist.json" if it is not older than
    // maxAgeMillis; the reply arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
    // expandPlaylist.
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                Radio158810.INTENT_ACTION_PLAYLIST_MANAGER_LOAD,
                null,
                this,
                Radio158810_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158810_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Both buttons share one click listener, which tells them apart by the which argument; a back
    // press or outside touch goes to cancelListener instead.
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Called from the metadata callbacks; task and item are cleared at once, while the dialog
    // switch is posted through the handler so it runs on the main thread.
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, and scroll
                    // resets to the top for a newly fetched item.
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // Writes the mode to both the activity's playlist and the service's playlist, which may be
    // separate objects, then persists it under "PLAYLIST_MODE" in the getPrefs file.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // With no service or no service playlist, only the activity's playlist and the preference
        // change.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the saved mode is on disk when this returns; menu items
        // pass a null message and get no toast.
        SharedPreferences preferences = getPrefs();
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

    // Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and the
    // preference key is "REPEAT_MODE".
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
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

    // Info that is null, or is the very object StreamStatus.empty() returns, gives just the item's
    // title and no stream section. Artist, album and year are always cleared, so the dialog hides
    // those rows.
    private void setTrackInfo(AudioItem item, StreamStatus info) {
        String shoutcastText;
        if (info != null && info != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Artist - Song" give "Station", a blank
            // line, then "Artist - Song"; an empty song title leaves just "Station".
            trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline from status,
            // current and unique listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void setPlayPauseVisibility(boolean playing) {
        // The pause button is shown only while this playlist is the one playing
        boolean showPause = playing && isPlayingThisPlaylist();

        // Button views are looked up lazily and cached; the null checks let this run before the
        // controls layout exists.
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekingSupported() {
        return false;
    }

    // A null uri counts as not different, so in onPrepareDialog a live stream with a null uri gets
    // empty info without a fetch.
    private boolean isDifferentFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Needs a bound cache service and a non-empty name; the path comes from getFilePath and the
    // check touches the file system, which is why CacheSyncTask calls it off the main thread.
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int seconds) {
        return TimeFormatter.format(seconds);
    }

    // Request permission that allows app to change the system setting that sets ringtone, notification and alarm sounds
    private void requestWriteSettingsPermission(int type, int trackNumber) {
        // The request is stored first so onActivityResult can retry it once the system settings
        // screen returns.
        pendingType = type;
        pendingTrackIndex = trackNumber;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the write settings page for this package; the result comes back to
                        // onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }

                    default: {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(message, listener, cancelListener);
    }

    // One Toast is reused, so quick successive messages replace each other's text instead of
    // queueing; null or empty messages are dropped.
    private void showToast(String message) {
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

    // Hand the newly loaded playlist to the audio service, keeping its current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over directly without index or
        // state matching.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // A service playing an unrelated playlist keeps it: this returns before
                // setPlaylist, so the new playlist is not forced on the service.
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old playlist's index is reused when it already points at the service's
                    // current item; otherwise the item is searched in the new playlist.
                    int index = currentPlaylist.getCurrentIndex();
                    // Example: the service plays the item at index 3 and the reloaded list has one
                    // entry inserted before it; indexOf finds it at 4, or indexOfUri finds it by
                    // uri.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's own cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so savePlaylistState and the rows see what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both for a matching playlist and for a service with no playlist, but not for
            // an unrelated one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean isRadioStream() {
        return true;
    }

    // A color of -1 means use the toolbar theme's text color; the play, pause and stop icons and
    // both texts are then tinted with textColor.
    private void applyToolbarColor(int color) {
        // Set pause and play icon colors
        if (color == -1) {
            // If the toolbar theme attribute does not resolve (0), textColor keeps its previous
            // value.
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // accentColor is derived from textColor and the toolbar theme, but the views below use
        // only textColor.
        accentColor = textColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, then device type; each failure ends with a long toast instead of starting
    // SetRingtoneService.
    private void startSetRingtoneService(int trackNumber, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackNumber))
                {
                    audioItem = playlist.getItem(trackNumber);
                }
                if (audioItem != null) {
                    // Live streams cannot become a ringtone, notification or alarm sound; the
                    // toast names the requested type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds work on any device, but a ringtone needs a
                    // phone device, as judged by isPhoneDevice.
                    if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Looks the view up lazily; before the controls layout is inflated the text is silently
    // dropped.
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isNowPlayingTextSupported() {
        return true;
    }

    // Sets the cursor first, so the adapter and the service see the chosen track; playback starts
    // only when the adapter has an item at that index and the service is bound.
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackNumber) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Tracks started from this screen are handed over with auto-start off.
            audioService.setAutoStart(false);
            // The service is started, not just bound, so playback can outlive the binding that
            // onStop drops.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            // refreshPlaybackUi sets the title only while this cached view is null, so clearing it
            // makes the new track's title appear.
            trackTitleView = null;
            // Without a binding yet the same intent is bound, and the UI refresh waits for
            // onServiceConnected.
            if (!audioServiceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // The text is also kept in statusText, which the bundle saves and which STOPPED and
    // NOW_PLAYING handling compare against R.string.no_track.
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Always false, so every setAutoStart(isCacheEnabled()) call turns the service's auto-start off.
    private static boolean isCacheEnabled() {
        return false;
    }

    // Maps the three RingtoneManager types to their display names; any other value throws
    // IllegalArgumentException.
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    // Returns "radio_event"; callers discard the result.
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Asks the manager to rebuild the playlist from resource arrays and save it afterwards; the
    // answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner.
    private void expandPlaylist() {
        Intent intent = new Intent(
                Radio158810.INTENT_ACTION_PLAYLIST_MANAGER_EXPAND,
                null,
                getApplicationContext(),
                Radio158810_PlaylistManager.class);
        // Describe how the playlist is to be built when it is expanded
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio158810/radio_playlist_556216_260045_158810";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // The manager reads the playlist through this static handoff, so it must be set before
        // startService delivers the intent.
        Radio158810_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158810_track_files);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158810_track_titles);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158810_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158810_track_types);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158810_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner, or flags it to start once the menu exists.
        updateRefreshMenuItem();
    }

    // Creates the adapter once, with this activity as context and both listeners, and only swaps
    // the playlist on later calls.
    private void updatePlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // Use playlist items in the recycler view
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158810));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // The list position comes from getPreferences, a per-activity file separate from getPrefs.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listTopItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listTopItem);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistAreEqual = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or paused
                // on a different playlist; a pause on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistAreEqual) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto play there is nothing more to do, and autoPlayPending
                // stays as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistAreEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistAreEqual) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Named preferences file holding the shuffle and repeat modes written by setShuffleMode and
    // setRepeatMode.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", Context.MODE_PRIVATE);
    }

    // Returns the activity playlist's mode if there is one, else the service's mode, else
    // SEQUENTIAL.
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Saves the first fully visible row, and with a playlist its player state and current index,
    // into per-activity preferences; called from onPause and before a refresh.
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listTopItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list, is stored as 0 so updatePlaylistAdapter scrolls
            // to the top.
            if (listTopItem == RecyclerView.NO_POSITION) listTopItem = 0;
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listTopItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Uses matches rather than identity, so a reloaded copy of the playlist the service plays
    // still counts as this playlist.
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // The timer may stop while the time text is hidden, so it is made visible again.
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Before API 23 (M) writing system settings needs no runtime grant, so only newer versions ask
    // Settings.System.canWrite.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Missing telephony service counts as a phone; only PHONE_TYPE_NONE marks a device without
    // one.
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshMenuItem() {
        // If the refresh menu item is not present yet, set a flag so the
        // progress indicator is started once the item becomes available
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    // Zeroes the seek bar and time text; used when playback stops.
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Clearing the action view restores the refresh icon, and the flag is cleared so a later
    // onCreateOptionsMenu does not restart the spinner.
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Does nothing unless the service is bound and playing this playlist, so another screen's
    // playback never shows in this bar.
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only while no title view is cached;
                // playTrack clears the cache to force it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int seconds = audioService.getPosition();
                setTimeText(seconds != -1 ? TimeFormatter.format(seconds) : "0:00");
                // Starts the one-second updater only while playing; paused or preparing states
                // show a fixed time.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // update time again in 1 sec
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    // Hands the current playlist to the manager through the static slot and asks it to write
    // "Radio158810_playlist.json"; called on PLAYLIST_LOADED and from onStop.
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                Radio158810.INTENT_ACTION_PLAYLIST_MANAGER_SAVE,
                null,
                this,
                Radio158810_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158810_playlist.json");
        // Must precede startService for the same reason as in expandPlaylist.
        Radio158810_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Negative positions such as RecyclerView.NO_POSITION are ignored.
    @Override
    public final void onItemClick(int trackNumber) {
        if (trackNumber < 0) return;
        playTrack(trackNumber);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // The group id picks the action and the item id carries the row position, which
    // onContextItemSelected reads back; group 6 is track info, 1 to 3 the sound types, 4 share.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for rows that have an item; an empty row gets a
                // generic header.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and a phone device, matching the check in
            // startSetRingtoneService.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158810_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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

    // Delegates to the shared static checker with the key "material".
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent
    )
    {
        // On return from the write settings screen the ringtone request is retried, and may still
        // need storage permission; a refused setting drops it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission granted, so try again to set ringtone
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermissionCheck(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Control buttons: play, pause and stop go to the service; previous and next go to the service
    // only when it plays this playlist, else they move this playlist's cursor.
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands over the playlist and starts at its current index, or at 0 when there
                // is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else
            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else
            if (id == R.id.prev) {
                // When the service plays something else, only the local cursor moves and the rows
                // are redrawn so the highlight follows.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
            }
            else
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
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
            }
            else
            if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and SHUFFLE or any other value
                // becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode indicatorShuffleMode = getShuffleMode();
                // Cycle the states.
                switch (indicatorShuffleMode) {
                    case SEQUENTIAL: {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); // Show toast
                        break;
                    }

                    case SHUFFLE:
                    default: {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); // Show toast
                        break;
                    }
                }
            }
            else
            if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step from its current value, with a toast
                // naming the new mode.
                Playlist.RepeatMode indicatorRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle the states.
                switch (indicatorRepeatMode) {
                    // Example: OFF becomes ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
                    // playlist or mode counts as OFF.
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); // Show toast
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); // Show toast
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); // Show toast
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    // Row menu actions: the item id is the track position and the group id the action; -1 and
    // unknown groups go to super.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNumber = item.getItemId();
        if (trackNumber != -1) {
            int groupId = item.getGroupId();
            // Group 6 is handled in the else branch below; every other known group that breaks
            // still ends at the return true after the switch.
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 first make sure system settings may be written, then check
                    // storage permission before setting the sound.
                    case 1: {
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermissionCheck(PERMISSION_REQUEST_WRITE_RINGTONE, trackNumber);
                                return true;
                            }
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, trackNumber);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermissionCheck(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, trackNumber);
                                return true;
                            }
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, trackNumber);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermissionCheck(PERMISSION_REQUEST_WRITE_ALARM_SOUND, trackNumber);
                                return true;
                            }
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM_SOUND, trackNumber);
                            return true;
                        }
                        break;
                    }
                    // Shares the row's text, falling back to the app name when the built text is
                    // empty.
                    case 4: {
                        Intent sendIntent = null;
                        if (shareTrackEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackNumber);
                                if (audioItem != null) {
                                    String sharedText = buildNowPlayingText(audioItem);
                                    if (sharedText.length() == 0) sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
                                    // Share now playing information
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Downloads the track and plays it when done: the PLAY intent is wrapped in a
                    // PendingIntent and given to the cache service, directly when bound or through
                    // a DOWNLOAD intent otherwise.
                    case 11: {
                        // Download the track to the cache and play it once downloaded
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNumber);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // PendingIntents that differ only in extras are treated as the
                                // same, so fresh request codes from IdGenerator keep each play and
                                // load intent separate.
                                int requestCode = IdGenerator.next();
                                Playlist playlistToPlayFrom = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackNumber);
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                                if (playlistToPlayFrom != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", playlistToPlayFrom.id);
                                }
                                // Tells AudioService which playlist manager to get the playlist from
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158810_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);
                                }
                                // The load intent lets the service reload the playlist file from
                                // the manager before playing.
                                Intent playlistLoadIntent = Radio158810_PlaylistManager.createLoadIntent(this, "Radio158810_playlist.json");
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                                PendingIntent playOnCacheItemDownloadedIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playOnCacheItemDownloadedIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playOnCacheItemDownloadedIntent);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", playOnCacheItemDownloadedIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }
                    // Plain download: same checks as above, but without auto play.
                    case 12: {
                        // Download the track to the cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNumber);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Cancelling needs a bound cache service; otherwise the action falls through
                    // and is treated as handled.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackNumber);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    // Both groups play the row's track.
                    case 14:
                    case 15: {
                        playTrack(trackNumber);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // Pause and the stop below act only on the row that is the current track of
                    // the playlist the service is playing.
                    case 16: {
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    }
                    // Resets the cache value of the row's uri to 0; when the row is playing, the
                    // service is reset first so it no longer uses the cached file.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                                // Stop the track before its cached file is removed
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    audioCacheService.setValue(playlist.getUri(trackNumber), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(trackNumber), 0);
                                changed = true;
                            }
                            // Rows are redrawn only after a change; without an adapter the action
                            // still counts as handled.
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file, through the bound service or a DELETE intent.
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNumber);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            } else if (playlist != null) {
                // Show track info
                AudioItem audioItem = playlist.getItem(trackNumber);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to choose which fetch to start.
                    pendingItem = audioItem;
                    showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                }
            }
            // Every known group ends here or returned earlier, so the click counts as handled even
            // when nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Builds the screen, restores dialog and toolbar state from the bundle, then obtains the
    // playlist either from the manager or straight from resources.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to register the local broadcast receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets the toolbar title from R.string.Radio158810_activity_title.
        setToolbarTitle(R.string.Radio158810_activity_title);

        // Init toolbar layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio controls layout; NO_ID leaves the inflated view
            // with its own id, and a failed inflate hides the stub.
            stub.setLayoutResource(R.layout.radio_controls); // Radio screen specific layout
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Buttons are found after the stub is inflated, since they live in the radio controls
        // layout.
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

        // Set up the recycler view used to show the list of tracks in the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content do not change the layout size
        // of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once here and later passed to AppInfo.getAppName for share texts.
        if (appIconId == -1) {
            appIconId = AppInfo.getAccentColor(this);
        }

        // True when the info dialog was open or a fetch was in progress before recreation.
        boolean pendingTrackInfo;
        // Get saved state
        if (savedInstanceState != null) {
            // A non-null pending item means a fetch was interrupted; onPrepareDialog restarts it
            // when the progress dialog is shown again.
            pendingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = pendingTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                pendingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // The restored status text is shown at once instead of waiting for the next broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Flag to cause refresh animation to start as soon as indicator is available.
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        } else {
            pendingTrackInfo = false;
        }

        // Get auto play track from activity intent
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay auto play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play of the first track is not requested on creation.
        autoPlayPending = false;

        // Get playlist
        if (!Radio158810_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable playlist is loaded from its file; otherwise one
            // is built directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158810_track_types, R.array.Radio158810_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the info dialog was showing or pending, the load passes 0 instead of the
                // one-day age.
                loadPlaylist(!showingTrackInfo && !pendingTrackInfo ? PLAYLIST_FILE_MAX_CACHE_TIME_IN_MILLISECS : 0L);
            } else {
                // Non-expandable playlists are built on the main thread and shown at once, without
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158810/radio_playlist_556216_260045_158810";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Radio158810_track_files,
                        R.array.Radio158810_track_titles,
                        R.array.Radio158810_track_descriptions,
                        R.array.Radio158810_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = this.getClass().getName();
                playlist = loadedExpander.build();
                // Use playlist items in the recycler view
                updatePlaylistAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, since a
            // restored bundle already carries them.
            if (savedInstanceState == null) {
                // The chained assignment sets needRefreshAction and playlistExpandable to the same
                // value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio158810_track_types, R.array.Radio158810_track_files);
            }
            // An expansion still running shows the refresh spinner until its broadcast arrives.
            if (Radio158810_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Ensure that volume slider on device controls this app's media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout; onDelayedAdLoad repeats the call.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns a ROTATION_* value; displayRotation keeps -1 when no display is
        // returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize toolbar colors to use device theme. This will be overridden when a swatch is ready.
        applyToolbarColor(-1);
    }

    // Builds the two managed dialogs; the info dialog keeps its view in trackInfoView so
    // onPrepareDialog and onSaveInstanceState can reach its rows.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Inflated with a null parent because the dialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // The dialog is automatically dismissed when a dialog button is clicked.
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
            }

            // Indeterminate progress dialog whose cancel stops the running fetch.
            case DIALOG_ID_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The dialog is removed, not just dismissed, so the next showDialog builds
                        // it afresh; without a running task the cancel does nothing extra.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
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

    // Removes the share and refresh items when their flags are off, and starts a spinner requested
    // before the menu existed.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar with its own icon.
        if (shareMenuItemEnabled) {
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
        // Keeping a reference lets updateRefreshMenuItem and stopRefreshAnimation swap the item's
        // action view later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Cancels a running fetch so its callback does not try to show a dialog for a destroyed
    // activity.
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Handles toolbar items; the shuffle items set their mode but leave handled false, so they
    // also reach super.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so the refreshed list
                // scrolls back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null /* Suppress toast */);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null /* Suppress toast */);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null /* Suppress toast */);
                    handled = true;
                }
                break;
            }
            // Share text comes from the service's current track when one exists, else from the
            // playlist's current item, else from the app name.
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Add track name or URL to shared text.
                    String trackName = audioService.getTrackTitle();
                    // The no_track placeholder is not shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (sharedText.length() > 0) sharedText += " ";
                        sharedText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The audio player is stopped, but there is a playlist available.
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    // There is no info as to what is playing. Add name of app.
                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
                }
                // Share now playing information
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null /* Suppress toast */);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null /* Suppress toast */);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Tell the AudioService to stop
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // Unhandled items are passed to super, and false is returned when it declines too.
        if (handled) return true;
        else {
            if (super.onOptionsItemSelected(item)) return true;
        }
        return false;
    }

    // Saves the list position and player state each time the screen leaves the foreground.
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    // Runs on each showDialog, including after recreation: fills the info dialog's rows, or starts
    // the fetch for the progress dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Rows are filled only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String s = trackTitle;
                    if (textView != null) {
                        // An empty title shows R.string.track_has_no_title instead.
                        textView.setText(s != null && s.length() > 0 ? s : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream and description rows follow one pattern:
                    // heading, divider and text are shown with the value, or all three hidden when
                    // it is null or empty.
                    View titleLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    s = trackArtist;
                    if (s != null && s.length() > 0) {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(s);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleLabel = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    s = trackAlbum;
                    if (s != null && s.length() > 0) {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(s);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleLabel = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    s = trackYear;
                    if (s != null && s.length() > 0) {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(s);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    s = trackShoutcast;
                    if (s != null && s.length() > 0) {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(s);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleLabel = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    s = trackDescription;
                    if (s != null && s.length() > 0) {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(s);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position of the dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (titleLabel != null) {
                            titleLabel.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_ID_TRACK_INFO_PROGRESS: {
                // Picks the fetch by item type: live streams get stream status, assets are read
                // through a file descriptor, and anything else is fetched by uri.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query the stream's status through StreamInfoTask, whose
                    // listener reports back to this activity.
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml, or a null uri, skips the network and shows
                        // the info dialog without stream details.
                        if (isDifferentFromLastBadHtml(item.uri)) {
                            pendingItem = item;
                            Radio158810StreamInfoListener streamCallback = new Radio158810StreamInfoListener(this, item);
                            StreamInfoTask shoutcastTask = new StreamInfoTask(streamCallback);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamStatus.empty());
                        return;
                    }
                    pendingItem = item;
                    Radio158810TrackInfoCallback callback = new Radio158810TrackInfoCallback(this, item);
                    // Assets are opened from the APK, under the playlist folder when it has one.
                    if (item.isAsset()) {
                        MetadataLoadTask assetTask = new MetadataLoadTask(callback);
                        metadataTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the dialog still appears, built from
                            // the item's own fields.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamStatus.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is fetched by its uri with HtmlInfoTask.
                    HtmlInfoTask urlTask = new HtmlInfoTask(callback);
                    metadataTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, as after a recreation without a fetch, the dialog is
                // removed in a later message, after this prepare returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Finishes a storage permission request using the track index saved before it was sent; denial
    // or an empty result does nothing.
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values reset on every outcome, including codes passed on to super.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    // Only expandable playlists react: an EXPANDED status triggers another expansion, and SAVED
    // reloads the file with the one-day age.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus newState = Radio158810_PlaylistManager.getStatus(this);
            if (newState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (newState == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_FILE_MAX_CACHE_TIME_IN_MILLISECS);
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

    // Marks that an instance is being retained for a configuration change; onPause clears the
    // flag.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves the pending fetch, dialog state and toolbar flags that onCreate restores.
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        // Saving the item lets a recreated activity restart an interrupted fetch.
        if (pendingItem != null) {
            saveInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        saveInstanceState.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);
        saveInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // Save scroll position in track info scrollview so it can be restored when dialog is recreated
        if (showingTrackInfo && trackInfoView != null) {
            // Scroll is read from the live view only while the dialog is showing; otherwise no
            // scroll value is saved and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        saveInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackTitle);
        saveInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackAlbum);
        saveInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackArtist);
        saveInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackYear);
        saveInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackShoutcast);
        saveInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackDescription);
        // Remember whether progress indicator in the toolbar action button needs to be running
        saveInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        saveInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        saveInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saveInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    // Binds the audio and cache services and registers the three local receivers, each guarded so
    // repeated starts do not double up, then syncs the bar with the service.
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries a START action and a player type, so binding also describes the
        // service's start request.
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            // Bind to AudioService because we need a reference in order to be able to call its methods directly
            Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound; the flag then stays
            // false and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Register the AudioServiceReceiver to receive messages
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Register the SetRingtoneReceiver to receive messages
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Register the PlaylistManagerReceiver to receive messages
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update UI with state of audio service because it may have started
        // playing before activity was created
        refreshPlaybackUi();
    }

    // Undoes onStart: saves an expandable playlist, cancels the sync task, unbinds both services,
    // unregisters the receivers and resets the bar's views and animations.
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so a second
        // request does not overlap the first.
        if (playlistExpandable && !Radio158810_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancelling ends the sync loop at its next isCancelled check and suppresses the row
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a binding still pending, since bindingRequested is set before the
        // connection arrives.
        if (audioServiceBound || bindingRequested) {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }
        // audioCacheService is nulled here because the disconnect callback does not run after an
        // explicit unbind.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Stops the refresh spinner and its pending flag.
        stopRefreshAnimation();
    }

    // A vibrant color of -1 means none: the controls background is kept, but the text color is
    // still applied, and -1 there falls back to the toolbar theme.
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int swatchTextColor) {
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    // Handles the manager's replies: LOADED and EXPANDED install the new playlist, NOT_LOADED
    // starts an expansion, and errors during expansion stop the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Example: the service plays an older copy of this playlist; syncService is true, the
            // new playlist takes over the service's current track, and the rows redraw on the new
            // object.
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Resync the audio service if it has no playlist or is playing this one
                boolean syncService = false;
                // Decided before the playlist field is replaced: the service follows only when it
                // has no playlist or is playing the one this activity shows.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    syncService = true;
                }

                Playlist.RepeatMode preferredRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the previous playlist's shuffle mode carries over while
                // the repeat mode is reset to OFF.
                Playlist.ShuffleMode preferredShuffleMode = getShuffleMode();

                // The manager publishes its result through the static slot; a null result leaves
                // the current playlist as it was.
                Playlist newPlaylist = Radio158810_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = preferredRepeatMode;
                    playlist.shuffleMode = preferredShuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    // The loaded playlist, with the modes set above, is written back to the file.
                    savePlaylistToFile();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekingSupported();
                    isRadioStream();
                    refreshPlaybackUi();
                    // Restart the blink timer if playback of this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // Nothing to load, so the playlist is rebuilt from resources.
            if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handoff as LOADED, without the save and blink steps, since the manager was
            // asked to save after expanding; the spinner stops even when no playlist came back.
            if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean syncService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    syncService = true;
                }

                Playlist.RepeatMode preferredRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode preferredShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio158810_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = preferredRepeatMode;
                    playlist.shuffleMode = preferredShuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // SAVED takes no branch; an ERROR status naming ERROR_EXPANDING stops the spinner, and
            // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown name.
            if (!ACTION_PLAYLIST_SAVED.equals(action)
                    && "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    // Mirrors the service's broadcasts in the bar, but drops every broadcast while the service is
    // unbound or playing a different playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String changed = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(changed)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(Radio158810.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing refreshes title and time and restarts the progress updater.
                    case Playing: {
                        isSeekingSupported();
                        isRadioStream();
                        refreshPlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows the play button and blinks the frozen time.
                    case Paused: {
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Update view to reflect any state changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra is in seconds and defaults to 0 when absent.
            if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                    return;
                }
                isRadioStream();
                int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(seekPosition));
                return;
            }
            // Empty or missing text shows R.string.no_track.
            if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextSupported();
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                // Text arriving while the service is stopped is blanked, unless the title already
                // shows the no_track placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Text arriving after playback stopped is stale; don't show it
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(Radio158810.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is registered but takes no branch here; only ERROR changes the title,
            // and only when its message is present.
            if (!"net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the cache files and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; must be set before execute, as the cache connection does.
         */
        Radio158810 radio;

        /**
         * Runs on a background thread and reads the activity's playlist and both services through
         * radio; each loop checks isCancelled so onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            AudioCacheService cache = radio.audioCacheService;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (currentPlaylist != null && cache != null) {
                // When the network check fails, cached entries are treated as missing and
                // DOWNLOADED entries are reset to NONE.
                boolean cacheAvailable = NetworkUtils.isAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingAudioItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int audioItemCount = radio.playlist.size();
                    changed = false;
                    // Example: three rows and the service paused on row 1 of this playlist; row 1
                    // gets PAUSED, and a PLAYING state left on another row becomes STOPPED.
                    for (int track = 0; track < audioItemCount && !isCancelled(); track++) {
                        AudioItem audioItem = radio.playlist.getItem(track);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean playingThisAudioItem = audioItem.isSameAs(playingAudioItem);
                            // Only uris already known to the cache are reconciled; others keep no
                            // cache state.
                            if (cache.containsKey(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // A cached entry whose file is gone loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && radio.isCacheFileAvailable(cacheItem.fileName))) {
                                        cache.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start here when downloading is allowed, except
                                // for items that are not downloadable or are live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Item is queued for download. Start it unless it is a live stream
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !playingThisAudioItem)) {
                                    // A PLAYING or STREAMING state left on a row the service no
                                    // longer plays is corrected to STOPPED.
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED.
                            if (playingThisPlaylist && playingThisAudioItem) {
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        // A current row that is neither playing nor paused keeps
                                        // its state and is not counted as a change.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Audio service is not available, so only the cache files can be checked
                    int audioItemCount = radio.playlist.size();
                    changed = false;
                    for (int track = 0; track < audioItemCount && !isCancelled(); track++) {
                        AudioItem audioItem = radio.playlist.getItem(track);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cache.containsKey(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // Without the audio service only file presence is checked; a
                                // cached entry whose file exists is skipped without marking a
                                // change.
                                if (cacheItem.cached) {
                                    if (cacheAvailable && radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setCached(uri, false);
                                } else {
                                    // Uncached entries are re-checked only when their state is
                                    // DOWNLOADED.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = cache;
            }
            // The flag is boxed because the raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list still exists.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
