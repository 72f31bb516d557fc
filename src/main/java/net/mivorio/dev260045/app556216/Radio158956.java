/*
 * Runs a radio playlist screen that lists playlist items in a RecyclerView and controls playback
 * by sending action intents to a bound playback service. onStart binds the playback service and
 * the audio cache service and registers three local broadcast receivers, and onStop undoes all of
 * it. Playlist data comes from the playlist manager service, which is asked to load, expand or
 * save through intents and answers with broadcasts handled by PlaylistManagerReceiver. Loaded
 * playlists are handed to the player so the screen and the player can share one instance. Row
 * context menus lead to downloads, permission-gated ringtone setting, sharing and a track info
 * dialog whose fields survive recreation.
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
 * Acts as the row click and row context menu listener for PlaylistAdapter, and as the click
 * listener for the control buttons. onCreate attaches this listener only to play, pause and stop;
 * the other ids in onClick are handled if some other code routes their clicks here.
 */
public class Radio158956 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Shared by every instance of this screen. isParentReachable asks it about this activity with
     * the key "material".
     */
    private static MivorioActivity.ReachabilityChecker navigationChecker = new MivorioActivity.ReachabilityChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Row position of a ringtone request that is waiting on a permission or settings result; -1
     * means none. It is set and cleared together with pendingPermissionType on every path through
     * the dialogs and result callbacks.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in applyToolbarColor, which onCreate calls, so this starting value only lasts until
     * then.
     */
    private int textColor = -536870913;
    private int contrastColor = -536870913;
    /**
     * Becomes true only when the player connection delivers the service. It is separate from
     * bindRequested.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that a second
     * onStart does not bind again. onStop unbinds when either flag is set, because a bind that has
     * not connected yet still has to be released.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from bindService's return value in onStart, set again in onServiceConnected, and cleared
     * on unbind or disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible. It is saved and restored so the
     * dialog can be filled again after recreation, and the dialog's OK and cancel handlers reset
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is read from the ScrollView only when state is saved
     * while the dialog shows, and it is reapplied when the description section is filled.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog shows. showTrackInfo writes them,
     * onSaveInstanceState saves them and onCreate restores them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose and start
     * the fetch task.
     */
    AudioItem pendingInfoItem;
    /**
     * Fetch task that is currently running. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared by showTrackInfo.
     */
    MetadataTask infoTask;
    /**
     * Stream URI compared in isNewHtml. A live stream whose URI equals this value is shown with an
     * empty status and no fetch. It is kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays describe a playlist that has to go through the playlist
     * manager. When true, onRestart and onStop talk to the manager; when false, onCreate builds
     * the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter or the player connection plays row 0 if the player is free.
     * onCreate resets it to false.
     */
    private boolean startPlayOnLoad;
    /**
     * Set when the activity retains an object for a configuration change, and cleared in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when this flag is set, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true when the playlist is expandable, and
     * it is saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingCacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast reused by showToast, so that quick mode changes replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private static boolean defaultEnabled = true;
    /**
     * -1 means it has not been filled yet. onCreate fills it once from AppInfo.getAccentColor, and
     * the share fallbacks pass it to AppInfo.getAppName.
     */
    int sourceId = -1;
    /**
     * Row to play that comes from the launch intent's "AutoPlayTrack" extra; -1 means none. It is
     * used once, in refreshAdapter or on player connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blink. true means the next tick shows the time text, false means the next tick
     * hides it.
     */
    private boolean timeTextVisible = false;

    // Toggles the visibility of the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick inverts the current time's visibility. Starting from false, tick one hides the
        // text and flips the flag to true, tick two shows it and flips it back. onStop and the
        // Preparing, Playing and Stopped states stop the blinker and force the text visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the player's position, then reposts itself after
     * one second while the service reports playing. The loop therefore ends by itself once
     * playback pauses or stops. A position of -1 is shown as "0:00", and the same -1 is passed to
     * the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar when one is cached, and on the time
                    // view otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // With no seek bar cached, only the time text is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // currentTimeView is not null here, because setTimeText above looked it up; a
                // layout without time_current would leave it null.
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Shows pause and hides play only when nowPlaying is true and the player holds this screen's
     * playlist. In every other case play shows and pause hides. For example, when another screen's
     * playlist is playing, nowPlaying true still leaves play visible here. Both buttons are looked
     * up once and then cached.
     */
    private void updatePlayPauseButtons(boolean nowPlaying) {
        boolean showPauseHidePlay = nowPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseHidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseHidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the requested sound type and row, then explains why the system write-settings
     * permission is needed. OK opens the system screen with request code 50, and onActivityResult
     * resumes the request from the saved values. Cancel, back and dismiss clear both values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI takes the system screen straight to this app's entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no per-app write-settings grant to check, so it returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets a ringtone of the requested kind once storage write permission is held. Types 1, 2 and
     * 3 doubling as permission request codes lets onRequestPermissionsResult resume the right
     * kind. When the permission is missing, it shows a rationale dialog first if the system asks
     * for one, and otherwise requests the permission directly. Example: type 3 on row 5 with
     * permission already granted calls setRingtone(5, 4), an alarm sound.
     */
    private void applyWithStoragePermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Show an explanation first if the user has already declined once
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is tapped, so it matches the type saved on entry.
                                        ActivityCompat.requestPermissions(Radio158956.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Maps the permission type to the sound type that setRingtone and getSoundTypeName
            // use: 1 stays 1 (ringtone), 2 stays 2 (notification), 3 becomes 4 (alarm).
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
            // Once the sound is applied directly, no result callback is expected, so the pending
            // request is cleared here.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The text is stored in statusText even when the view is missing, so it survives recreation
     * through onSaveInstanceState and onCreate.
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

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        // Gives the player this screen's playlist and sends the play action at the playlist's
        // current index. Index 0 is used when no playlist exists. Player type 3 is set on the
        // service and also carried in the intent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", position);
                startIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);

                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the player holds this playlist, previous and next go to the service as rewind
            // and skip actions. Otherwise only the local cursor moves and the list is redrawn to
            // show the new current row.
            if (isPlayingPlaylist()) {
                Intent previousIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(previousIntent);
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
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, based on the saved or current mode that
            // getPlaylistMode reports.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist the
            // mode is treated as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Starts SetRingtoneService for one row, after these checks in order: external storage is
     * mounted, a playlist exists, the index is valid, and the item is not a live stream. Each
     * failed check shows a toast and stops. The service receives the item, the playlist folder and
     * the sound type (1, 2 or 4), and its outcome arrives through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (!item.type.isLiveStream()) {
            // Only the ringtone type needs telephony; notification and alarm sounds are still
            // allowed on devices without a phone radio.
            if (!hasPhoneRadio() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio158956_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. playerConnection then
            // fills audioService and reconciles playlists.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts are received through LocalBroadcastManager, so only broadcasts sent
        // inside this process arrive. They are unregistered in onStop.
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

        // Ringtone results from SetRingtoneService arrive here. The receiver currently takes no
        // action on them.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Answers to loadPlaylist, expandPlaylist and savePlaylist arrive through this receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedForConfigChange = false;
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
    protected void onStop() {
        super.onStop();

        // A save is requested only when the manager reports no save or expansion in progress.
        if (playlistExpandable && !Radio158956_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle, updateNowPlaying and the state handlers
        // look them up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (blinker != null) {
            blinker.stop();
        }
        // A blink stopped in its hidden phase would otherwise leave the time text invisible.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        applyWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            // removeDialog discards the cached progress dialog, so the next
                            // showDialog call creates a new one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows or hides its heading, divider line and text
                    // together. For example, trackInfoArtist "" sets all three artist views to
                    // GONE, while "Band" sets the text and makes all three visible.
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

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the saved scroll offset is applied after the new
                                // description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the fetch by item type. A live stream whose URI passes isNewHtml gets a
                // StreamInfoTask. A live stream whose URI equals lastBadHtml is shown straight
                // away with StreamStatus.empty(). A non-stream asset is read with
                // MetadataLoadTask, and any other item goes to HtmlInfoTask. With no pending item,
                // an error runnable is posted instead.
                AudioItem item = pendingInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;

                            // The callback receives the item, so the result is shown against the
                            // row that was asked about.
                            ShowTrackInfoListener callback = new ShowTrackInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingInfoItem = item;

                        Radio158956TrackInfoLoadedCallback callback = new Radio158956TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                            infoTask = loadTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when it is set and non-empty.
                                // For example, folder "music" and URI "a.mp3" open the asset
                                // "music/a.mp3", while a null or empty folder opens "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                loadTask.execute(getAssets().openFd(filename));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio158956ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                            infoTask = htmlTask;
                            htmlTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio158956TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean restoringStateAfterDeath = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio158956_activity_title);

        // The music_controls stub is filled with the radio control layout. setInflatedId(-1)
        // (View.NO_ID) keeps the inflated root's own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only when it is still -1, so a value that is already set is kept.
        if (sourceId == -1) {
            sourceId = AppInfo.getAccentColor(this);
        }

        // restoringStateAfterDeath becomes true when the info dialog was showing or a fetch was
        // pending. In that case the playlist load below passes a maximum age of 0 instead of one
        // day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringStateAfterDeath = showingTrackInfo;
            // Key names here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringStateAfterDeath = true;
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
        }

        Intent launchIntent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
        // start the track again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        startPlayOnLoad = false;

        if (!Radio158956_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist is expandable based on the track type and file resource arrays.
            // Expandable playlists go through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158956_track_types, R.array.Radio158956_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast once
                // onStart has registered the receiver. PLAYLIST_NOT_LOADED triggers an expansion.
                loadPlaylist(restoringStateAfterDeath || showingTrackInfo ? 0 : 86400000L);
            } else {
                // Path, source, modes and owner are set the same way as in expandPlaylist,
                // with repeat always off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158956/radio_playlist_556216_260045_158956";
                expander = expander.fromResources(this, R.array.Radio158956_track_files, R.array.Radio158956_track_titles, R.array.Radio158956_track_descriptions, R.array.Radio158956_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                // The playlist is built synchronously, and the adapter is created right away.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh launch still works out expandability; a restored
            // instance keeps its saved flags. The spinner resumes if an expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio158956_track_types, R.array.Radio158956_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio158956_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionsItemSelected = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the first source that yields text. From the player's
                // current track it is "listening to <title>" plus the URI when shareable.
                // Otherwise it comes from the local current item through getNowPlayingText. If
                // still empty, it becomes "listening to <app name>". Example: player title "News"
                // with a shareable URI gives the listening_to text for "News" followed by a space
                // and the URI.
                String text = "";
                AudioItem current = null;

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playingText = audioService.getTrackTitle();

                    // A title equal to the no_track string counts as no title.
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playingText);
                    }

                    current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    current = playlist.getCurrentItem();
                    text = getNowPlayingText(current);
                }

                if (text.length() == 0) {
                    String aTitle = AppInfo.getAppName(this, sourceId);
                    text = getString(R.string.listening_to, aTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                optionsItemSelected = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                optionsItemSelected = true;
                break;

            // Saves the list position first, then asks the manager for a new expansion, which
            // shows the spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                optionsItemSelected = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                optionsItemSelected = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    optionsItemSelected = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    optionsItemSelected = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    optionsItemSelected = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // optionsItemSelected stays false for the shuffle items, so they are also passed
                // to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        return optionsItemSelected ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. The
     * outcome comes back as a broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.action.LOAD", null, this, Radio158956_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158956_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the same path, modes and owner and hands it to the manager
     * before asking for expansion. The resource arrays and file name go in the intent, with saving
     * after expansion requested.
     */
    private void expandPlaylist() {
        // Uses the application context, so the manager's intent does not refer to this activity.
        final Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158956_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158956/radio_playlist_556216_260045_158956";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The empty playlist is set before startService, so it is in place when the EXPAND intent
        // is sent.
        Radio158956_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158956_track_files);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158956_track_titles);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158956_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158956_track_types);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158956_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Returns true for a non-null string that differs from lastBadHtml. For example, "a" against
     * lastBadHtml "b" gives true, a null string gives false, and a string equal to lastBadHtml
     * gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called by the fetch callbacks. It clears the fetch state at once, then posts the dialog work
     * to the handler, whose looper is the one of the thread that built this activity. The posted
     * work closes the progress dialog, fills the trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String statusInfo;
                    // The comparison is by reference against StreamStatus.empty(); such info is
                    // shown with only the item title and no status block.
                    if (info != null && info != StreamStatus.empty()) {
                        String separator = System.getProperty("line.separator");

                        // When the stream reports a song, it is added under the item title after a
                        // blank line. For example, title "Station" and song "Tune" give "Station",
                        // an empty line, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

                        // A status of 0 reads as offline and any other value as online. The lines
                        // that follow are listeners, peak, maximum and bitrate, each from its
                        // string resource.
                        statusInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        statusInfo = "";
                    }

                    trackInfoShoutcast = statusInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly opened dialog starts at the top. Only a restored dialog keeps its
                    // saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            };
            handler.post(task);
        }
    }

    /**
     * Applies the mode to the local playlist and to the player's playlist, which may be the same
     * object. It then stores the mode name under PLAYLIST_MODE, which getPlaylistMode reads first.
     * The menu passes a null message, so choosing from the menu shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playerPlaylist;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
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
     * Sets the mode through the service and on the local playlist, and stores the mode name under
     * REPEAT_MODE. The toast appears only for the indicator button, which passes a message.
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
     * This named private preferences file holds the shuffle and repeat modes. It is separate from
     * the activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Empty or null text is ignored. Otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION is stored as 0. refreshAdapter reads that
     * row back to restore the scroll. The player state name and current index are added only when
     * a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * True when the service is connected and its playlist matches this screen's. Broadcast
     * handling, the buttons and the now-playing UI all depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * With the refresh item present, its action view becomes the progress layout. Otherwise the
     * request is remembered, and onCreateOptionsMenu applies it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns the saved PLAYLIST_MODE preference if there is one, otherwise the mode of the
     * playlist or the service, and SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffle == null) {
            // Without a saved preference, the local playlist's mode is used before the player's.
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Creates the adapter on first use, or gives the existing adapter the new playlist, then
     * scrolls to the saved row. With the player connected, a pending autoplay row, or row 0 when
     * startPlayOnLoad is set, is played only if the player is stopped, or paused on a different
     * playlist. For example, autoPlayTrack 2 with the player paused on another playlist plays row
     * 2 and resets autoPlayTrack to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158956));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay row and no play-on-load request, it returns here, before
                // startPlayOnLoad is reset.
                if (!startPlayOnLoad) {
                    return;
                }

                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            }
            startPlayOnLoad = false;
        }
    }

    /**
     * Moves the local cursor and then reads the row through the adapter, so a null item (for
     * example an index out of range) sends nothing to the player. When an item is found, the
     * player gets this playlist with autostart off and a play action for the index. If the player
     * is not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(index) : null;

        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", index);

            startService(startIntent);

            // updateNowPlaying sets the title only when this view is not cached, so dropping it
            // makes the new track's title appear.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter before sending SAVE with
     * the file name, so the save works on this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.action.SAVE", null, this, Radio158956_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158956_playlist.json");
        Radio158956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the player, keeping the player's current track selected in it
    private void updatePlayerPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();

            if (playerPlaylist != null) {
                Playlist.checkConsistency();

                // When the player's playlist isEqualTo the local one, only the player state is
                // copied over. When it belongs to another playlist (no match), the method returns
                // and the player is left unchanged.
                if (!playerPlaylist.isEqualTo((Object) playlist)) {
                    if (!playerPlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    int trackIndex = playerPlaylist.getCurrentIndex();

                    // The player's own index is kept if its item is the service's current item.
                    // Otherwise the current item is looked up in the loaded list by identity, then
                    // by URI. For example, if the player's index is -1 and the current item's URI
                    // is at row 4 of the loaded list, row 4 becomes current.
                    if (trackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = loadedPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The loaded list takes the player's state, so rows show the right playing or
                // paused marks.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String fileName) {
        return cachedFileExists(audioCacheService, fileName);
    }

    /**
     * Static, so the background sync can pass its own service snapshot. A null service or a null
     * or empty name returns false before any file is touched.
     */
    private static boolean cachedFileExists(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Ringtone request type waiting on a result: 1 ringtone, 2 notification, 3 alarm, -1 none.
     */
    private int pendingPermissionType = -1;

    /**
     * color -1 resolves the toolbar theme's text color. If the theme attribute is missing,
     * textColor keeps its previous value. contrastColor starts equal to textColor and takes the
     * theme's accent when the theme exists. The play, pause and stop icons are tinted, and the
     * title and time text are colored, with textColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        contrastColor = textColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            contrastColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(textColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(textColor);
        }

        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time view is looked up once and cached. onStop leaves it cached.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id = -1;

        switch (soundType) {
            case 1:
                id = R.string.ringtone;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    /**
     * Returns true unless the telephony service reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneRadio() {
        boolean mobileDevice = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            mobileDevice = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return mobileDevice;
    }

    /**
     * Builds the share text for an item. With a title it is "title (artist, album, year)", listing
     * only the parts that are present and dropping the parentheses when none are, with the URI
     * appended when the item is shareable. Without a title it is just the URI. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". The result is wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String title, artist, album;

        if (item != null) {
            title = item.title;

            if (title == null || title.length() <= 0) {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                artist = item.artist;
                album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Does nothing until the player is connected and holding this playlist. It then sets the title
     * if the view is not cached, shows the position or "0:00", starts the one-second progress loop
     * while playing, and updates the buttons.
     */
    private void updateNowPlaying() {
        if (audioService == null) {
            return;
        }

        if (isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reacts to playback broadcasts only while the player holds this screen's playlist. State
     * changes update the title, buttons, seek bar, time text and blink, then redraw the list so
     * row marks follow the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent data) {
            String action = data.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = data.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                data.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);

                // Preparing and Stopped reset the progress to zero. Playing and Preparing stop the
                // blink and show the time text. Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop, the title is blanked unless it already shows the no_track text.
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service update the time text, and also the seek bar when
                // one is cached.
                if (seekBar != null) {
                    int position = data.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = data.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the player is stopped, new text is blanked
                // unless the title currently shows no_track. For example, with the title "Song A"
                // and the player stopped, incoming "Song B" sets the title to "".
                String text = data.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String noTrack = getString(R.string.no_track);

                        if (statusText != null && !statusText.equals(noTrack)) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title. A missing message leaves the title
                // unchanged.
                String message = data.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent data) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent data) {
            String action = data.getAction();

            if ("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED adopt the manager's playlist with repeat
     * OFF and the stored shuffle mode, hand it to the player and refresh the list. LOADED also
     * saves and refreshes the now-playing UI. NOT_LOADED starts an expansion. EXPANDED and
     * ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent data) {
            String action = data.getAction();
            boolean playerHasNoPlaylist = false;

            if ("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the player's list
                // with the previous local one.
                playerHasNoPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio158956_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlayerPlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();
                    // playerHasNoPlaylist is true only when audioService is non-null, so the call
                    // cannot hit a null service.
                    if (playerHasNoPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playerHasNoPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio158956_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlayerPlaylist(playlist);

                    refreshAdapter();
                    if (playerHasNoPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app556216.Radio158956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msg = data.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");

                if (msg != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every row with files on disk and with the player's state, off
     * the main thread. owner must be set before execute. A true result means an entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio158956 owner;

        CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;

            // The service is read once into a local, so the loop keeps using this instance even if
            // the field changes on the main thread.
            AudioCacheService cacheService = owner.audioCacheService;
            if (owner.playlist != null && cacheService != null) {
                boolean networkAvailable = NetworkUtils.isAvailable();
                boolean autoDownloadAvailable = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean playingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is compared
                    // instead of a real item.
                    AudioItem playingItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(playingItem);

                        if (cacheService.containsKey(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            // The cached flag survives only when the network is available and the
                            // file exists. A DOWNLOADED entry without the flag is marked cached
                            // under the same test, and otherwise reset to NONE. Both branches
                            // report a change.
                            if (cacheItem.cached) {
                                boolean networkVerificationSuccess = networkAvailable && cachedFileExists(cacheService, cacheItem.fileName);
                                if (!networkVerificationSuccess) {
                                    cacheService.setCached(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean networkVerificationSuccess = networkAvailable && cachedFileExists(cacheService, cacheItem.fileName);
                                if (networkVerificationSuccess) {
                                    cacheService.setCached(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState videoState = cacheItem.state;
                            // Queued entries are downloaded only when automatic download is
                            // allowed and the item is downloadable and not a live stream.
                            if (autoDownloadAvailable && videoState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            } else if (videoState == CacheItem.CacheState.PLAYING || videoState == CacheItem.CacheState.STREAMING) {
                                // Entries still marked PLAYING or STREAMING for a row that is not
                                // the player's current one are set to STOPPED.
                                if (!playingPlaylist || !isPlaying) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current row's entry takes the player's state. Neither playing nor
                        // paused leaves the entry as it was and reports no change for it.
                        if (playingPlaylist && isPlaying) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (owner.audioService.isPaused()) {
                                cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    // With no player bound, only the file checks run, and no playback states are
                    // touched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (cacheService.containsKey(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            if (cacheItem.cached) {
                                boolean networkVerificationSuccess = networkAvailable && cachedFileExists(cacheService, cacheItem.fileName);
                                if (!networkVerificationSuccess) {
                                    cacheService.setCached(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean networkVerificationSuccess = networkAvailable && cachedFileExists(cacheService, cacheItem.fileName);
                                if (networkVerificationSuccess) {
                                    cacheService.setCached(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task cancelled in onStop does not redraw the list.
            if (isCancelled()) {
                return;
            }

            if (result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created on the thread that builds the activity, and used to post dialog work back to it from
     * the fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * On connection it takes the service from the binder's reference, refreshes the UI, and starts
     * the blink if this playlist is paused. It then reconciles playlists: a non-empty player list
     * that matches the local one replaces it, and a null or empty player list receives the local
     * one. A pending autoplay row or play-on-load request then plays.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist updatedPlaylist = audioService.getPlaylist();

                    // A non-empty player list for a different playlist is left in place, and the
                    // local playlist stays separate.
                    if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
                        if (playlist.matches(updatedPlaylist)) {
                            playlist = updatedPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(updatedPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlayOnLoad = false;

                    } else if (startPlayOnLoad) {
                        playTrack(0);
                        startPlayOnLoad = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection it selects the shared cache file and merges this screen's cache file into it,
     * then starts a new sync task bound to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158956_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.owner = Radio158956.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    /**
     * These flags decide which context menu entries are added and whether their selections are
     * acted on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && hasPhoneRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An id of -1 carries no row, so the superclass handles it.
        if (id != -1) {
            int group = item.getGroupId();

            switch (group) {
                // Cancels a pending download only through the bound cache service; with no service
                // it does nothing.
                case 13: // cancel a pending offline download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audio = playlist.getItem(id);

                        if (audio != null) {
                            audioCacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;

                case 12: // download for offline use
                    // Downloads through the bound service, or sends a DOWNLOAD intent with
                    // autoplay off when the service is not bound.
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(id);

                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audio.uri);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 11: // download, then play when ready
                    // Prepares a play intent as a PendingIntent that runs when the download
                    // finishes, together with a pending load intent for the manager. Both request
                    // codes come from IdGenerator, so these PendingIntents do not collide with
                    // others from this activity. The download then starts with autoplay through
                    // the service, or through a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(id);

                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            int taskId = IdGenerator.next();
                            Playlist p = playlist;
                            String theTitle = audio.title;

                            Intent playIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", id);
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158956_PlaylistManager.getActionPrefix());

                            if (theTitle != null && !theTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", theTitle);
                            }

                            Intent loadIntent = Radio158956_PlaylistManager.createLoadIntent(this, "Radio158956_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, taskId, playIntent, 0);

                            // Without a PendingIntent nothing is downloaded; the error is shown
                            // and the selection is still consumed.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (audioCacheService != null) {
                                audioCacheService.download(audio.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audio.uri);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 14:
                // Groups 14 and 15 both play the row.
                case 15: // play
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop apply only when the player holds this playlist and the row is
                    // its current one; otherwise the selection is consumed with no effect.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 19: // delete from offline storage
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(id);

                        if (audio != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audio.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18: // reset cache state
                    // For the player's current row, playback is reset and the row's cache value is
                    // set to 0. For any other row, only the cache value is set to 0, and only when
                    // the cache service is bound. The list is redrawn if either happened.
                    if (audioService != null && playlist != null) {
                        boolean update = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setValue(playlist.getUri(id), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(id), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 1: // ringtone
                    // Ringtone, notification and alarm selections first need the system
                    // write-settings grant, then storage permission. Each step continues from the
                    // pending fields when its result arrives.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                        return true;
                    }
                    break;

                case 2: // notification sound
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                        return true;
                    }
                    break;

                case 3: // alarm sound
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                        return true;
                    }
                    break;

                case 6: // track info
                    // pendingInfoItem must be set before showDialog, because onPrepareDialog
                    // starts the fetch from it.
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(id);

                        if (audio != null) {
                            audio.type.isLiveStream();
                            pendingInfoItem = audio;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 4: // share
                    // Shares the row's getNowPlayingText, or falls back to the app name when that
                    // text is empty. A missing playlist or item shows an error toast instead.
                    if (canShare) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(id);

                            if (audio != null) {
                                String text = getNowPlayingText(audio);
                                if (text.length() == 0) {
                                    String aTitle = AppInfo.getAppName(this, sourceId);
                                    text = getString(R.string.listening_to, aTitle);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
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
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group consumes the selection, even when its conditions stopped any
            // action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158956_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
