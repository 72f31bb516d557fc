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

import java.io.File;
import java.io.IOException;

public class Radio158900 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs: showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them to build and fill the track-info dialog and its progress
     * dialog. REQUEST_CODE_WRITE_SETTINGS_PERMISSION goes out with the system write-settings
     * screen and is matched again in onActivityResult.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one ReachabilityChecker is shared by every instance of this activity;
     * isParentReachable asks it with the "material" key.
     */
    private static ReachabilityChecker sharedState = new ReachabilityChecker();
    /**
     * Background colour last delivered by onToolbarSwatchReady; it is applied to the
     * music_controls layout.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" so onCreate can put the title back, and the audio receiver compares it
     * with the no_track placeholder before blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; a disconnect does not
     * clear it. While it is null, play, pause, stop, playTrack and the player context actions do
     * nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart and again on connection, and cleared on
     * disconnect and in onStop, so onStart does not bind the cache service twice.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects and again after onStop; the context-menu download and
     * delete actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started each time the cache service connects. onStop cancels it, and its loops
     * check isCancelled between tracks.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when TRACK_INFO_DIALOG is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /** Handling metadata for track info dialog */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents. fillTrackInfo or the metadata callback
     * fills them, and onPrepareDialog shows them, hiding any section whose text is null or empty.
     * They go into the instance bundle so a recreated activity can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog starts the fetch from it, and onSaveInstanceState parcels it under
     * "GettingTrackInfo" so a recreated activity fetches again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch (StreamInfoTask, MetadataLoadTask or HtmlInfoTask), kept so that the
     * progress dialog's cancel and onDestroy can cancel it; completion paths set it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch gave null or the empty StreamStatus. For that
     * same uri, onPrepareDialog shows the empty info at once instead of fetching again; the value
     * is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Radio158900_PlaylistManager (load, expand, save to
     * Radio158900_playlist.json) rather than being built straight from resources. onCreate decides
     * it through Playlist.isExpandable and it is saved across recreation; onRestart and onStop act
     * only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, onServiceConnected or refreshAdapter plays track 0 once and clears it; onCreate
     * starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * The options-menu refresh item, or null when the menu has not been built yet or the refresh
     * action was removed; updateRefreshMenu and hideRefreshProgress attach and detach its progress
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can show it then; saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved in
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. Its OK button and cancel clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When it matches the player's playlist, the activity may adopt the
     * service's own instance, so index and state changes made on one side are seen by the other.
     */
    private Playlist playlist;
    private CacheBinding cacheServiceHolder;
    /**
     * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar so they are
     * looked up again, and playTrack clears trackTitleView so that updatePlaybackUi sets the
     * title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate fetches it from AppInfo; it is passed to AppInfo.getAppName for the
     * fallback share text.
     */
    int accentColorIndex = -1;
    /**
     * While a permission prompt is out, pendingPermissionRequest holds the sound kind (1 ringtone,
     * 2 notification, 3 alarm) and pendingPermissionType holds the playlist position; -1 in both
     * means nothing is pending. The dialog cancel paths, the permission result and
     * onActivityResult read or clear them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType downloadPreference = PlayerType.STREAM;
    /**
     * showToast reuses one Toast, so a new message replaces the text of the one on screen instead
     * of queueing another toast.
     */
    private Toast statusToast = null;
    /**
     * Both start at a fixed colour and are replaced by applyToolbarColor, which onCreate calls;
     * controlsAccentColor is derived from controlsColor.
     */
    private int controlsColor = -536870913;
    private int controlsAccentColor = -536870913;
    /**
     * serviceBound is true only from onServiceConnected until a disconnect or onStop.
     * serviceBindRequested covers the gap between bindService and the connection, so onStart does
     * not bind twice and onStop still unbinds a connection that never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Menu switches. The ringtone, notification and alarm entries are added only when their flags
     * are true, and these start false; share and the share action start true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase: each tick applies the current value to the time label, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the AudioService from the binder, refreshes the controls and then reconciles
        // playlists. A non-empty service playlist that matches this activity's is adopted, so both
        // sides share one object. A non-matching one is left playing untouched, and an empty or
        // missing one receives this activity's playlist. Pending auto-play runs only when the
        // activity has a playlist.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isLiveRadio();
            updatePlaybackUi();
            // A player paused on this activity's playlist is shown as a blinking elapsed time, as
            // the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // The launching intent's AutoPlayTrack index wins over autoPlayPending, and both
                // are cleared so the play happens once. Example: started with AutoPlayTrack 2, the
                // service connects, track 2 plays, and the index goes back to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service, prepares its files and starts a CacheSyncTask that reconciles
        // cache entries with the playlist and the player. The file calls come before the task is
        // started, so the task runs after the files are selected and merged.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158900_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference, so it must be set
            // before execute.
            cacheTask.activity = Radio158900.this;
            cacheTask.execute();
            isCacheEnabled();
        }

        // Clears the binding state; onStop drops audioCacheService separately.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceHolder = null;
            isCacheEnabled();
        }
    };

    /** Updates the seek bar and elapsed time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position. The bar is given that
                    // value as is, and the label shows 0:00 instead of a formatted -1.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself only while the player is playing, so pausing or stopping
                    // ends the loop; updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the label updates. setCurrentTimeText looks up
                // timeCurrentView before postDelayed uses it, which works when the layout has
                // time_current.
                isLiveRadio();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load Radio158900_playlist.json. The result comes back
     * to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist. Callers pass one day (86,400,000 ms) as the maximum age, or 0 from onCreate
     * when a track-info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.action.LOAD", null,
                this, Radio158900_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158900_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the share line for a track: the title, then album, artist and year in parentheses
     * joined by ", ", then the uri when the item is shareable. Example: title "Song", no album,
     * artist "Band", year "1999", shareable uri "u" gives "Song (Band, 1999) u". Without a title
     * the uri alone is used, and a null item leaves the text empty. The result is always passed
     * through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasYear = false;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // title is non-empty on this branch, so the space before the uri is added.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm (3). The code and position are
     * stored first so the permission result can resume the flow. With external-storage write
     * permission already granted it acts at once and clears them. Otherwise it asks for the
     * permission, first showing an explanation dialog when the system suggests a rationale.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with the stored code, which
                                        // onRequestPermissionsResult maps back to the sound kind.
                                        ActivityCompat.requestPermissions(
                                                Radio158900.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // Cancel button: nothing will resume, so the pending pair is
                                    // cleared.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
                return;
            }

            // The result arrives in onRequestPermissionsResult, which reads the position from
            // pendingPermissionType.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, so callers tell them apart by the which argument;
     * back or a touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called by the live-stream fetch listener and the cached-bad-uri path. The task and the
     * pending item are cleared at once. The dialog swap is posted to uiHandler, which was created
     * with the activity on the main thread, so it runs on the UI thread, removing the progress
     * dialog before the info dialog is filled and shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        Handler handler = uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStatus info) {
        String shoutcastText;
        // StreamStatus.empty() is compared by reference, so only that exact instance counts as no
        // data.
        if (info != null && info != StreamStatus.empty()) {
            // The title gets the stream's current song after a blank line, and the status line
            // reads online for any nonzero status. Example: item title "Station", song "Tune" and
            // "\n" as separator give "Station\n\nTune".
            String sep = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(sep)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so onPrepareDialog hides those sections; stream data
        // goes only to the title and the shoutcast section.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows pause and hides play only when playing is true and the player holds this activity's
     * playlist; otherwise play is shown. Example: with the service playing another activity's
     * list, the play button stays visible here.
     */
    private void updateControls(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isSeekable() {
        return false;
    }

    /**
     * True when the uri is non-null and differs from the last one whose stream info came back
     * empty; null gives false.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the stored file's path and checks that the file exists. It
     * returns false when the service is not bound or the name is null or empty. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast shows the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Explains that the system write-settings permission is needed, then opens the settings screen
     * for this package. The result comes back to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, with the pending code and position still stored.
     * Callers reach this only when canWriteSettings is false, which happens only from API 23,
     * where that settings screen exists.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the screen show this app's own toggle.
                                intent.setData(Uri.parse("package:" + "net.mivorio.dev260045.app556216"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /** Keeps the player's playlist in step with a newly loaded copy of this activity's playlist. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when there is no service or no new list.
        if (audioService != null && newPlaylist != null) {
            // When the service has no playlist, the new copy is handed over without any index
            // work.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // When the service's copy matches the activity's current list in content, the new
                // copy is handed over without touching its index. Otherwise the two must be the
                // same playlist (matches). If they are not, the method returns and the
                // service keeps the list it is playing.
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Finds the player's current track in the new copy. The old index is kept when
                    // it still points at the player's current item; otherwise the item is searched
                    // for by equality and then by uri. Example: the player is on uri u at old
                    // index 4 and u is now at index 2 in the new copy, so the new copy's current
                    // index becomes 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new copy's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the player's state into the new copy before it replaces the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean isLiveRadio() {
        return true;
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, which may be the
     * same object. It stores the mode's name under PLAYLIST_MODE with a synchronous commit and
     * toasts the message when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pls = null;
        if (audioService != null) {
            pls = audioService.getPlaylist();
        }
        if (pls != null) {
            pls.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setPlaylistMode for repeat, except that the service is told through
     * setRepeatMode; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Created when the activity object is built on the main thread, so runnables posted to it from
     * fetch callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Flashes the elapsed-time label while the player is paused. startBlinking and stopBlinking
     * drive it, and stopBlinking leaves the label visible.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks up the label lazily; if the layout has no time_current view, the text is dropped
     * without error.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Colours the player controls. A value of -1 asks for the text colour of the theme's
     * toolbar_theme, and when that attribute is absent the old controlsColor stays. The accent
     * colour comes from the same themed context, falling back to controlsColor. The play, pause
     * and stop icons are tinted with SRC_IN, which keeps each icon's shape and replaces its
     * colour, and the title and time labels take the text colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }
        controlsAccentColor = controlsColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlsAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlsColor);
        }

        ImageView image;
        View v = findViewById(R.id.play);
        if (v != null) {
            image = (ImageView) v;
            image.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            image = (ImageView) v;
            image.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlsColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlsColor);
        }

        ImageView btn = (ImageView)findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist and a valid
     * position, that the track is not live, and for ringtones that there is a phone radio. It
     * toasts the reason on the first failed check. On success SetRingtoneService gets the item,
     * the playlist folder and the ringtone type, and reports back through SetRingtoneReceiver
     * broadcasts.
     */
    private void setRingtoneFromItem(int position, int which) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream is refused with a message that names the sound kind.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(which)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (which == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", which);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(which)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is saved even when the layout has
     * no title view.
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

    /**
     * Track to play once the service and the playlist are both ready. It is read from the
     * launching intent's "AutoPlayTrack" extra on a fresh start, and -1 means none.
     * onServiceConnected or refreshAdapter consumes it.
     */
    int autoPlayTrackIndex = -1;

    /**
     * Plays a row. It moves the activity list's index, confirms the row through the adapter, hands
     * the playlist to the service and starts it with the play action and TRACK_INDEX. Nothing is
     * sent without an adapter item or a service. Clearing trackTitleView lets updatePlaybackUi set
     * the title again, and an unbound service is bound first, with the UI waiting for
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = null;
        RecyclerView.Adapter listAdapter = playlistView.getAdapter();
        if (listAdapter != null) {
            adapter = (PlaylistAdapter)listAdapter;
        }
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // An explicit play from the list turns auto-start off.
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers pass only the three supported types.
     */
    private String ringtoneTypeName(int which) {
        int nameId;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return getString(nameId);
    }

    /**
     * PlaylistManagerReceiver gives loaded and expanded playlists this repeat mode.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String eventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Rebuilds the playlist. An expander shell with the resource path, automatic source, current
     * shuffle mode, repeat off and this class as owner is registered with the manager. The EXPAND
     * intent names the four resource arrays and asks for the JSON file to be saved afterwards. The
     * result arrives as PLAYLIST_EXPANDED, which reads the manager's current playlist back, and
     * the refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio158900_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158900/radio_playlist_556216_260045_158900";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist pls = expander.build();

        Radio158900_PlaylistManager.setCurrentPlaylist(pls);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158900_track_files);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158900_track_titles);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158900_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158900_track_types);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158900_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Puts the playlist into the list view. It creates the adapter the first time and otherwise
     * swaps the adapter's playlist, then scrolls to the listIndex that saveListState stored.
     * Auto-play requests are served afterwards when both a playlist and a service are present.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio158900);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Plays the requested row only if the player is stopped, or paused on a different
            // playlist, so a player already busy on this list is not interrupted. Example: with
            // the player paused on this same list, the index is dropped unplayed. The index is
            // cleared in both cases.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playWhenReady = audioService.isStopped();
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (playWhenReady || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sources in order: the activity's playlist, then the service's, then SEQUENTIAL. mode starts
     * as null, so the block always runs.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first completely visible row under listIndex, using 0 when no row is fully
     * visible. It also stores the playlist's player-state name and current index, with a
     * synchronous commit. Called from onPause and before a refresh.
     */
    private void saveListState() {
        if (playlistLayoutManager != null) {
            int firstVisible = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The gate used by the controls and the audio receiver: the service exists, there is a
     * playlist, and the player's playlist matches it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Leaves the label visible so it does not stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so no runtime check is made.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Shows refresh progress on the menu item, or defers it until the menu exists. */
    private void updateRefreshMenu() {
        boolean deferred;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            deferred = false;
        } else {
            deferred = true;
        }
        // onCreateOptionsMenu checks this flag and calls back here once the item exists.
        startProgressWhenReady = deferred;
    }

    /**
     * Zeroes both the seek bar and the time label, looking the bar up lazily.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Removing the action view restores the plain refresh icon, and clearing the deferred flag
     * keeps the spinner from appearing when the menu is rebuilt.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, elapsed time and buttons, but only while the player holds this
     * activity's playlist. The title is set only when trackTitleView has not been looked up yet,
     * which is the case after onStop cleared it or playTrack reset it. A playing player restarts
     * progressUpdater.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Registers the current playlist with the manager and asks it to write
     * Radio158900_playlist.json. PLAYLIST_SAVED comes back but changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.action.SAVE", null,
                this, Radio158900_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158900_playlist.json");
        Radio158900_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share; the ringtone entry also needs a phone radio.
     * An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158900_activity_title);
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

    /**
     * Delegates to the shared checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen. The permission is checked again instead of relying on
     * the result code. If it is granted and a request is pending, the flow continues to the
     * storage-permission step in setRingtoneWithPermission; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist. Pause and stop send service actions.
     * Previous and next go to the player when it holds this playlist, and shuffle and repeat
     * toggle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // When the player is not on this list, previous and next only move the
                    // activity's index and redraw the rows, so the next play starts from there.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                    // mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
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
    }

    /**
     * Dispatches row context actions; the item id is the row position and the group id is the
     * action. Group 6 starts a track-info fetch. Groups 1 to 3 set a sound, going first through
     * the write-settings screen when that permission is missing and then through the storage
     * permission. Group 4 shares, groups 11 to 19 drive the cache and the player, and unknown
     * groups or an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                groupSwitch:
                switch (groupId) {
                    case 1:
                        // A disabled kind breaks out and the method returns true without acting.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            int messageId;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    // The share text is the describeTrack line, with the app name
                                    // in the listening_to format as the fallback for empty text.
                                    String text = describeTrack(track);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColorIndex))
                                            : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent playerIntent;
                            switch (groupId) {
                                // Download then play. It builds a PendingIntent for the
                                // AudioService play action with row index, player type, playlist
                                // id, manager action prefix and title, plus a nested PendingIntent
                                // that reloads the playlist JSON, and passes it along with the
                                // download. IdGenerator.next gives each PendingIntent its own
                                // request code, because PendingIntents whose intents differ only
                                // in extras would otherwise be the same one.
                                case 11:
                                    if (playlist != null) {
                                        AudioItem track = playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = playlist;
                                            String title = track.title;
                                            Intent playIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio158900_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio158900_PlaylistManager.createLoadIntent(this,
                                                    "Radio158900_playlist.json");
                                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                                    playIntent, 0);
                                            if (playPendingIntent != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(track.uri, false, true,
                                                            playPendingIntent);
                                                    // Leaves the inner switch, reaching the analytics
                                                    // calls and return true.
                                                    break;
                                                }
                                                // Without a bound cache service, the download is
                                                // requested by intent with the play intent as its
                                                // AUTOPLAY_INTENT.
                                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI",
                                                        track.uri);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT",
                                                        playPendingIntent);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    // The labelled break leaves the outer switch, skipping the
                                    // analytics calls, and the method returns true below.
                                    break groupSwitch;
                                // Plain download, for downloadable non-live tracks only, through
                                // the bound service or else by intent with AUTOPLAY false.
                                case 12:
                                    if (playlist != null) {
                                        AudioItem track = playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(track.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI",
                                                    track.uri);
                                            cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groupSwitch;
                                // Cancel works only through a bound cache service; there is no
                                // intent fallback.
                                case 13:
                                    if (playlist != null && audioCacheService != null) {
                                        AudioItem track = playlist.getItem(itemId);
                                        if (track != null) {
                                            audioCacheService.cancelDownload(track.uri);
                                            return true;
                                        }
                                    }
                                    break groupSwitch;
                                // Both groups play the row.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop act only when the row is the current track of the
                                // playlist the player holds.
                                case 16:
                                    if (audioService != null && playlist != null
                                            && playlist.matches(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        playerIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(playerIntent);
                                        return true;
                                    }
                                    break groupSwitch;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.matches(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        playerIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(playerIntent);
                                        return true;
                                    }
                                    break groupSwitch;
                                // Reset stores 0 for the row's uri in the cache service and, if
                                // the row is the player's current track, also resets the player.
                                // Rows are redrawn when anything changed. Without a bound cache
                                // service, only the current track's player reset happens.
                                case 18:
                                    if (audioService != null && playlist != null) {
                                        if (playlist.matches(audioService.getPlaylist())
                                                && playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoStart(false);
                                            audioService.reset();
                                            if (audioCacheService != null) {
                                                audioCacheService.setValue(playlist.getUri(itemId), 0);
                                            }
                                            changed = 1;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setValue(playlist.getUri(itemId), 0);
                                            changed = 1;
                                        }
                                        if (changed != 0) {
                                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groupSwitch;
                                case 19:
                                    if (playlist != null) {
                                        AudioItem track = playlist.getItem(itemId);
                                        if (track != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(track.uri);
                                                return true;
                                            }
                                            // Delete goes through the bound service, or else
                                            // through a DELETE intent.
                                            cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI",
                                                    track.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groupSwitch;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackInfoItem = track;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            // Every handled group returns true, including those that found nothing to do.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the player controls and the list, and restores the saved dialog and refresh state. It
     * then gets a playlist: an expandable one is loaded through the manager service, and any other
     * one is built from resource arrays and shown at once. If the manager is still busy from
     * before a recreation, the activity waits for its broadcast instead.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio158900_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // The RecyclerView's own size does not depend on its rows, which lets it skip a full
        // relayout when items change.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        // Resolved once; a value other than -1 is kept.
        if (accentColorIndex == -1) {
            accentColorIndex = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // A track-info dialog counts as being restored when it was showing or a fetch was in
        // flight.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
            // Restores the deferred spinner and the refresh-item switch so the rebuilt menu
            // matches the previous instance.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreation does not auto-play again.
        if (intent != null && bundle == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file with a
        // one-day age, or 0 while restoring track info, and any other playlist is built directly
        // and shown. When the manager is busy, its broadcast will deliver the list; the expandable
        // flags are worked out only on a fresh start, and the spinner reappears while expanding.
        if (!Radio158900_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158900_track_types,
                    R.array.Radio158900_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158900/radio_playlist_556216_260045_158900";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio158900_track_files,
                        R.array.Radio158900_track_titles,
                        R.array.Radio158900_track_descriptions,
                        R.array.Radio158900_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio158900_track_types,
                        R.array.Radio158900_track_files);
            }
            if (Radio158900_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to take the colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * showDialog caches each dialog made here per id until removeDialog, and onPrepareDialog runs
     * on each show to fill it. The info dialog's OK and cancel clear showingTrackInfo, and the
     * progress dialog's cancel stops the running fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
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
            case TRACK_INFO_PROGRESS_DIALOG:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Acts only while a fetch is running.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
     * Share is shown as an always-visible action when enabled, and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and clears the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options handler. goto_current_track always answers with no_current_track, and refresh saves
     * the list position and expands. The repeat items need a playlist or else the superclass sees
     * them. The shuffle items apply the mode but leave handled at 0, so the superclass also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Share text comes from the player first: its now-playing text, skipping the
                    // no_track placeholder, plus the uri of a shareable current item. Next comes
                    // describeTrack of the playlist's current item, and last the app name.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String nowPlaying = audioService.getTrackTitle();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareable()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColorIndex)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position is stored each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Before each show, fills the info dialog or starts the fetch behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, shoutcast, description) has a heading, a
        // divider and a text view. All three are shown when the text is non-empty and set to GONE
        // otherwise; missing views are skipped.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out.
                        // trackInfoScrollY is 0 for a new dialog and the saved offset after a
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Picks the fetch for the pending item. Live streams use StreamInfoTask, unless the
            // uri is the last one that came back empty, in which case the empty info is shown at
            // once. Asset tracks read tags from the asset file with MetadataLoadTask, and other
            // tracks go to HtmlInfoTask with the uri. With no pending item, the progress dialog is
            // removed.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.DialogListener listener = new StreamInfoTask.DialogListener() {
                            @Override
                            public void onError(String url, int code) {
                            }

                            @Override
                            public void onTrackInfo(StreamStatus info) {
                                // A null or empty result marks this uri, so the next request for
                                // it skips the fetch.
                                if (info == null || info == StreamStatus.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(final TrackInfo info) {
                        // Metadata results: a missing title falls back to the item's title, album,
                        // artist and year fill the sections they name, and the shoutcast section
                        // is emptied.
                        final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    MetadataLoadTask assetTask = new MetadataLoadTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the uri. Example: folder
                        // "a" and uri "b.mp3" give "a/b.mp3"; a null or empty folder gives
                        // "b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlInfoTask uriTask = new HtmlInfoTask(listener);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // Posted, so the removal runs after showDialog has finished with this dialog.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage-permission request. Codes 1 to 3 map to ringtone, notification and
     * alarm, and only a grant proceeds, using the position stored in pendingPermissionType. The
     * pending pair is cleared in every case, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int position;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingPermissionType;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(position, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingPermissionType;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(position, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingPermissionType;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(position, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * For expandable playlists, an EXPANDED status runs the expansion again and a SAVED status
     * reloads the file with a one-day age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio158900_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read live from its scroll view, so the restored dialog
     * opens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services, registers the receivers and refreshes the controls.
     * Each step is guarded, so repeated starts without a stop do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        downloadPreference = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // START action with player type 3; the play intents elsewhere in this class carry the
            // same type.
            Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The receivers are registered on LocalBroadcastManager, so only broadcasts sent
            // within this process reach them. Each is created only when null, and onStop sets it
            // back to null.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service is already connected, the controls catch up now; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist if it is expandable and the manager is not already saving or expanding.
     * It then cancels the cache sync, unbinds both services, unregisters the receivers, and resets
     * the time label and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio158900_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived, since
        // bindService registered the connection.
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
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        blinkTimer.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls background alone. The foreground goes to
     * applyToolbarColor, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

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

    /**
     * Handles playlist manager results. A loaded or expanded list replaces the activity's
     * playlist, with repeat set to the default and shuffle carried over, and is then synced into
     * the player and shown; a loaded list is also saved back. NOT_LOADED starts an expansion, and
     * an ERROR whose status is ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            if (loaded) {
                // Decided before playlist is replaced, so the service is updated when it has no
                // list or when its list matches the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read while the old playlist is still in place, so its shuffle mode carries over
                // to the new one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager's current playlist is the one it just produced.
                Playlist loadedPlaylist = Radio158900_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    isLiveRadio();
                    updatePlaybackUi();
                    // Same paused-blink rule as on service connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // An expansion result ends the refresh, so the spinner is hidden whether or not a list
            // came back.
            if ("net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio158900_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must hold a PlaylistStatus name. Enum.valueOf throws on any other
                // non-null text.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    /**
     * Mirrors player broadcasts into the controls, ignoring them all unless the player holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState. Enum.valueOf throws on null or
                // on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, switches to the pause button and zeroes the
                    // progress before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows play, ends the blink and clears the title
                    // unless it is null or the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes through updatePlaybackUi, which restarts the progress
                    // loop.
                    case Playing:
                        {
                            isSeekable();
                            isLiveRadio();
                            updatePlaybackUi();
                            updateControls(true);
                            stopBlinking();
                            break;
                        }
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change, so the adapter rebinds them with the
                // player's new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // POSITION_CHANGED carries SEEK_POSITION, which defaults to 0 when absent.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isLiveRadio();
                int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(position));
                return;
            }
            if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder. A non-empty text
                // that arrives while the player is stopped and a real title is showing becomes
                // empty instead. Example: stopped with title "Song", the text "Ad" arrives and the
                // title is blanked.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED is ignored; ERROR shows its message in the title when one is present.
            if (!"net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache state of every playlist track in line with the player and the stored files. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services from the
         * worker thread.
         */
        Radio158900 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Both flags are read once per run.
                boolean storageAvailable = NetworkUtils.isAvailable();
                boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the player holds another list, each track is compared with
                    // AudioItem.empty() to work out isCurrent.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Stops between tracks once the task is cancelled, as onStop does.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (cacheService.containsKey(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A cached entry whose file is gone is marked not cached. A
                                // DOWNLOADED entry not yet marked cached becomes cached if its
                                // file exists, and otherwise goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries resume downloading when downloads are allowed and
                                // the track is downloadable and not live. PLAYING or STREAMING
                                // entries for a track that is not the player's current one become
                                // STOPPED.
                                if (downloadsAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track takes its state from the player:
                            // STREAMING or PLAYING while playing, and PAUSED while paused. If the
                            // player is neither playing nor paused, the track is left untouched.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, and changed is set for each entry
                    // whose cache flag or state was rewritten.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.containsKey(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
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
            // Boolean result for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread; rows are redrawn only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
