/*
 * Drives a playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * each of these, so the bindings and receivers live only between the two calls. The playlist
 * reaches the screen either straight from resource arrays or through Radio158984_PlaylistManager,
 * whose load, expand and save results come back as broadcasts; syncPlaylist then hands it to the
 * service. Row context menu groups route a chosen row to sound setting, sharing, track info or
 * cache actions, with permission requests in between. Track info is fetched by background tasks
 * behind a progress dialog and then shown in a second managed dialog.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the playback buttons and as both the row click and row context
 * menu listener of PlaylistAdapter, so taps on controls and rows all end up in methods of this
 * activity.
 */
public class Radio158984 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Permission request codes, also used as context menu group ids for the sound-setting items
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches on it to resume the sound setting that was waiting for that grant.
     */
    private static final int PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog; they only have to
     * differ from each other, since dialog ids are matched in those callbacks alone.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups for the audio cache items
    private static final int AUDIO_CACHE_ADD = 11;
    /**
     * These group ids are matched in onContextItemSelected; as with the other groups, the item id
     * of such a menu item must carry the track index of the row.
     */
    private static final int AUDIO_CACHE_DOWNLOAD_NOW = 12;
    private static final int AUDIO_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CACHE_PLAY = 14;
    private static final int AUDIO_CACHE_QUEUE_PLAY = 15;
    private static final int AUDIO_CACHE_PAUSE_PLAYBACK = 16;
    private static final int AUDIO_CACHE_STOP_PLAYBACK = 17;
    private static final int AUDIO_CACHE_REMOVE_QUEUED = 18;
    private static final int AUDIO_CACHE_REMOVE_DOWNLOAD = 19;

    /**
     * Text shown by the track info dialog: setTrackInfo fills these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState saves them so the dialog content survives a
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static boolean firstLaunch = true;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it with
     * this activity and a fixed key.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Last swatch color passed to onToolbarSwatchReady, used as the background of the controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Set by audioConnection when the bind completes and cleared in onDestroy; the bind finishes
     * asynchronously after onStart, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop when unbinding; while it is null, the cache
     * actions fall back to sending startService intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the return value of bindService, so a bind that failed leaves it false; onStop then
     * skips unbinding and the next onStart tries again.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it back to
     * null.
     */
    private AudioServiceReceiver audioReceiver;

    // Background tasks
    MetadataTask trackInfoTask;

    /**
     * Found in onCreate and then used without null checks by playTrack and the receivers' adapter
     * refresh, so the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows; audioConnection may replace it with the service's own object
     * when the two match, after which changes to it, such as shuffle or repeat, reach the service
     * too.
     */
    private Playlist playlist;
    // Service connections
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but the connection has not arrived yet; together with
     * serviceBound it keeps onStart from binding twice and tells onStop that there is a binding to
     * undo.
     */
    private boolean serviceStarting = false;
    // Action bar refresh animation icon handling
    private MenuItem refreshMenuItem;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the description's scroll position.
     */
    private View trackInfoView;

    // Views for reflecting current playback state
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a stop or a now-playing update blanks the title.
     */
    private String statusText;
    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The visibility is applied first and the flag flipped afterwards, so the time view
            // alternates between visible and invisible; since the flag starts false, the first
            // tick hides the view.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Current blink phase; stopBlinking forces the view visible but leaves this flag as it is, so
     * a later start continues from the stored phase.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread; showTrackInfo and onPrepareDialog post through it to change dialogs after the
     * current callback returns.
     */
    private final Handler handler = new Handler();
    // Enable/disable sound-setting items
    private boolean ringtoneEnabled = false;
    /**
     * While a flag is false, onCreateItemContextMenu leaves out the matching item and
     * onContextItemSelected ignores its group, so the permission flow for that sound type never
     * starts.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    // Enable/disable sharing action
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
     * removed; shareEnabled governs only the row context menu.
     */
    private boolean shareActionShown = true;

    /**
     * The row whose info is being fetched; it is set when track info is chosen in the context menu
     * and cleared by showTrackInfo, by cancelling the progress dialog, or by onDestroy. It is
     * saved across recreation so onCreate can see that a lookup was running.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Compared by isNewBadHtml; a live stream whose URI equals this value skips the stream lookup
     * in onPrepareDialog and shows the item's own info instead. It survives recreation through the
     * saved state.
     */
    volatile String lastBadHtml;

    /**
     * Rotation of the default display read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    // Pending action for a context menu item waiting on a permission
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in both pending fields means no sound setting is waiting; they carry the
     * request code and row index across the asynchronous permission and settings screens.
     */
    private int pendingTrackIndex = -1;
    // Track to play once the playlist is available
    private int autoPlayTrack = -1;
    /**
     * Whether the resource arrays describe a playlist that needs expansion; it chooses between the
     * manager load path and the direct resource build in onCreate, and decides whether onStop and
     * onRestart involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts the spinner once it has found refreshMenuItem.
     */
    private boolean startProgressWhenReady;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; it is saved so onCreate knows
     * the dialog was open and passes a 0 age limit when loading the playlist.
     */
    boolean showingTrackInfo;
    // Scroll position of the track info body text
    int trackInfoScrollY;
    /**
     * Set false in onCreate; when true, track index 0 is played once the playlist and the service
     * are both ready.
     */
    private boolean pendingAutoPlay;
    /**
     * -1 until onCreate fetches the accent color; it is passed to AppInfo.getAppName when the
     * share text falls back to the app name.
     */
    int defaultColor = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType preferredStreamType = PlayerType.STREAM;

    // Currently-displayed toast, for replacing contents in-place
    private Toast toast = null;

    private PlaylistManagerReceiver playlistReceiver;
    private CacheBinding playlistLoader;
    // Keep track of colors so it looks correct when the view is rebuilt
    private int currentColor = -536870913;
    /**
     * Result of ThemeUtils.getAccentColor on currentColor when the toolbar theme attribute
     * resolves, otherwise a copy of currentColor.
     */
    private int derivedColor = -536870913;

    // Updates the seek bar and current time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable posts itself again after 1000 ms only while the service reports
            // playing, so a pause, stop or error ends the loop on the next tick without any
            // explicit removal.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is shown as 0:00 in the time text.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Keep updating while we're playing. Stop when pausing, stopping, or error.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead of the bar.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(positionUpdater, 1000);
            }
        }
    };

    // Create description of track for sharing
    private String describeTrack(AudioItem item) {

        // Builds "title (album, artist, year)" from the parts that are present, with commas only
        // between present parts; for example title T, artist A and year Y with no album give "T
        // (A, Y)", and a title alone gives just "T". Shareable items then get their URI appended
        // after a space.
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            // The parenthesis is added only when at least one of album, artist or year is
            // non-empty, so a bare title never gets empty brackets.
            if (title != null && title.length() > 0) {
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                trackDescription = title;

                if (haveAlbum || haveArtist || haveYear) {
                    trackDescription += " (";

                    if (haveAlbum) {
                        trackDescription += album;
                        if (haveArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (haveYear) {
                            trackDescription += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            trackDescription += artist;
                            if (haveYear) {
                                trackDescription += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                trackDescription += year;
                            }
                        }
                    }
                    trackDescription += ")";
                }
                // Add the URL if it's remote
                if (item.isShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;

                }
            }
            // No track title, but there could still be an URL describing it
            else {
                // Without a title the description is just the URI, or stays empty when the URI is
                // null or empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        // The text is always passed through the listening_to format string, so even a null item
        // yields that string formatted with an empty description.
        String currentlyListeningTo = getString(R.string.listening_to, trackDescription);

        return currentlyListeningTo;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the track info text, dialog flags, refresh flags and status text under the keys
        // onCreate reads back; a key renamed on one side only would silently restore a default.
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending, so onCreate can treat a present parcel as a lookup
        // in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view so reopening the description
        // restores it; when the dialog is not shown the key is not written and onCreate falls back
        // to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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

    /**
     * True for a non-null string that differs from lastBadHtml; a null string yields false, so a
     * live stream with a null URI is shown without a stream lookup.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start, so a preference change made elsewhere takes effect when the user
        // returns.
        preferredStreamType = PodcastPreferences.getPlayerType(this);


        // Start up the audio service (if not already running)
        if (!serviceBound && !serviceStarting) {
            // Marking the bind as started before the callback arrives keeps a second onStart, or
            // playTrack, from binding again; onStop unbinds when either flag is set.
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheBound) {
            // A false return from bindService leaves cacheBound false, so onStop skips the unbind
            // and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if (audioReceiver == null) {
            // Registration happens only when the field is null, and onStop sets it back to null,
            // so each start registers the receiver exactly once.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // The receiver does not read a playlist from these intents; for the loaded and
            // expanded actions it takes the playlist from
            // Radio158984_PlaylistManager.getCurrentPlaylist.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // onStop keeps the audioService reference, so on a restart this refreshes the controls at
        // once; on a first start audioService is still null and the connection callback does the
        // refresh instead.
        updateNowPlaying();
    }

    /**
     * True only when both objects exist and the service's playlist matches this one; the audio
     * receiver and the play/pause button update are gated on it, so playback of another playlist
     * does not drive these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code names the sound type chosen in the context menu; the row comes from
        // pendingTrackIndex, because a permission result carries no extra data.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code and on denial too, so a refused permission ends the
        // pending action.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // There is no runtime write-settings check before API 23, so older systems report true
        // without asking.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // Only a device reporting PHONE_TYPE_NONE counts as having no telephony; if the manager
        // cannot be obtained the device is treated as a phone, which keeps the ringtone item
        // available.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The action is stored first so onActivityResult can resume it after the settings screen;
        // the negative button, any other button and a cancel all clear it again.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens on this package's own entry, and its result
                        // comes back to onActivityResult with request code 50.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                        startActivityForResult(intent, PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON file, passing maxAgeMillis as
        // the maximum age extra; the outcome arrives at playlistReceiver as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.action.LOAD", null, this, Radio158984_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158984_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, so callers tell them apart by the which argument;
        // dismissing with back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not consulted; canWriteSettings is checked again, and if the grant is now
        // present the stored action moves on to the storage permission step.
        if (requestCode == PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, that there is a playlist, that the
        // index is valid, that the item is not a live stream, and that ringtones go only to
        // devices with telephony; a failing check ends with a toast, and only when all pass is
        // SetRingtoneService started.
        boolean readyForExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (readyForExternalStorage) {
            if (playlist != null) {
                // An out-of-range index, including -1, becomes a null item and leads to the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
                        // The item, the playlist's folder and the sound type are everything the
                        // service receives from here.
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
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
     * Turns the audio service's local broadcasts into updates of the title, time, seek bar,
     * play/pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is bound and holds a playlist matching
            // this one, so playback started from another screen leaves these controls alone.
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws for a null or unknown name, so the service has to
                // send one of the enum's constant names in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Set before playing because it might not update in the first second
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it is null or already the no_track
                        // text, which stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The whole list is rebound after any state change, not only the affected row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive as an int extra that defaults to 0 and are formatted with
                // TimeFormatter for the time text.
                int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and the title is not
                // no_track, matching the Stopped case above; a null or empty text is replaced with
                // the no_track string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background work reads the playlist and both
         * services through this reference.
         */
        Radio158984 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist and cache service are read once; the loops then walk every row and
            // check isCancelled each time, so the cancel in onStop ends the walk between rows.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            // Becomes true whenever a row's cached flag or state is changed, and onPostExecute
            // rebinds the list only in that case.
            boolean found = false;
            if (currentPlaylist != null && cacheService != null) {
                // doCache comes from NetworkUtils.isAvailable and doQueue from isDownloadAllowed;
                // a cached flag is kept only while doCache is true and the cache file exists on
                // disk.
                boolean doCache = NetworkUtils.isAvailable();
                boolean doQueue = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String downloadFromUri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentItem);
                            if (cacheService.containsKey(downloadFromUri)) {
                                CacheItem item = cacheService.getItem(downloadFromUri);
                                // A cached item whose file is gone, or any cached item while
                                // doCache is false, loses its flag; an uncached DOWNLOADED item
                                // gains the flag if its file exists and otherwise drops back to
                                // NONE.
                                if (item.cached) {
                                    if (!(doCache && activity.cacheFileExists(item.fileName))) {
                                        cacheService.setCached(downloadFromUri, false);
                                        found = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doCache && activity.cacheFileExists(item.fileName)) {
                                        cacheService.setCached(downloadFromUri, true);
                                    } else {
                                        cacheService.setState(downloadFromUri, CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                // Queued rows start downloading when doQueue allows it and the
                                // item is downloadable and not live; a PLAYING or STREAMING row
                                // that is not the service's current item of this playlist is set
                                // to STOPPED.
                                if (doQueue && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrentAudioItem)) {
                                    cacheService.setState(downloadFromUri, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }
                            // The current track reflects the player's state
                            if (isThisPlaylist && isCurrentAudioItem) {
                                CacheItem.CacheState playerState;
                                // For the current row, playing maps to STREAMING or PLAYING by
                                // isStreaming, paused maps to PAUSED, and any other player state
                                // leaves the row alone through continue; this runs whether or not
                                // the cache service already held the URI.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        playerState = CacheItem.CacheState.STREAMING;
                                    else
                                        playerState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(downloadFromUri, playerState);
                                found = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached flag and DOWNLOADED state are
                    // reconciled, by the same file and network rules as above; queued and playing
                    // states are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String downloadFromUri = audioItem.uri;
                            if (cacheService.containsKey(downloadFromUri)) {
                                CacheItem item = cacheService.getItem(downloadFromUri);
                                if (item.cached) {
                                    if (doCache && activity.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(downloadFromUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (doCache && activity.cacheFileExists(item.fileName)) {
                                        cacheService.setCached(downloadFromUri, true);
                                    } else {
                                        cacheService.setState(downloadFromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                found = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = cacheService;
                }
            }
            return new Boolean(found);
        }

        @Override
        protected void onPostExecute(Object object) {
            // onPostExecute runs on the main thread, so the adapter may be touched here; the list
            // is rebound only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's result broadcasts: a loaded or expanded playlist is taken
     * from getCurrentPlaylist and installed, a failed load starts an expansion, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service takes the new
                // playlist only if it has none or holds one matching the old one, so playback of
                // some other playlist is not disturbed.
                boolean shouldReplaceCurrentPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    shouldReplaceCurrentPlaylist = true;
                }

                // Repeat is reset to OFF on every load, while shuffle comes from the saved
                // preference through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio158984_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist runs before the view refresh, so the new playlist's current
                    // index already follows the service's track when the rows are bound.
                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded playlist is saved back at once; the expanded branch below has no
                    // such call, since expandPlaylist already sends SAVE_AFTER_EXPANDING with its
                    // request.
                    savePlaylist();

                    if (shouldReplaceCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service on this playlist gets the time blink started again, since
                    // onStop stopped it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt from the resource arrays
                // through an expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean shouldReplaceCurrentPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    shouldReplaceCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio158984_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    if (shouldReplaceCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after every expansion result, including when
                // getCurrentPlaylist returned null.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs work, stopping the refresh spinner; saving and
                // loading errors return without action. valueOf throws on a name that is not a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            return;
                    }
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Repeat and shuffle modes live in this named preferences file, separate from
        // getPreferences, which holds the list position.
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service, the local playlist and the REPEAT_MODE preference; a
        // toast appears only for a non-empty message, so the options menu passes null to stay
        // silent.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Sets the mode on both the local and the service's playlist, which may be one object
        // after audioConnection adopted the service's playlist, and stores it as PLAYLIST_MODE for
        // getShuffleMode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; without one, the local playlist's mode is used, then the
        // service's, and SEQUENTIAL last. Playlist.ShuffleMode.valueOf throws if the stored name
        // is not a constant of that enum.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, so
            // refreshPlaylistView can scroll back to it; the playlist's player state and current
            // index go into the same commit.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
                firstVisibleItemIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    private void startRefreshAnimation() {
        // Defer until the refresh menu item exists
        boolean defer = true;
        // With the menu item present the spinner layout replaces its icon; otherwise
        // startProgressWhenReady stays true and onCreateOptionsMenu calls back here once the item
        // exists.
        if (refreshMenuItem != null) {
            defer = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        startProgressWhenReady = defer;
    }

    private void stopRefreshAnimation() {
        // Clearing the action view brings back the item's icon, and the deferred flag is cleared
        // so a later menu build does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158984_activity_title);

        // The controls layout is inflated into the music_controls stub; with NO_ID as the inflated
        // id the inflated view keeps its own id, and the stub is hidden if inflation returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View control = stub.inflate();
            if (control == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Initialize button handlers
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up the Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1)
            defaultColor = AppInfo.getAccentColor(this);

        boolean gettingTrackInfo;
        // Restore state
        if (savedInstanceState != null) {

            // Restores the values onSaveInstanceState wrote; a saved pending item means a lookup
            // was running, which also lowers the age limit of the playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once, before any service connection can
            // update it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the auto-play track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is neither loading nor expanding, an expandable playlist is loaded
        // from the saved file and may be rebuilt. A fixed one is built directly from the resource
        // arrays with no service round trip.
        if (!Radio158984_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158984_track_types, R.array.Radio158984_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is passed as the normal age limit; while track info is shown or being
                // fetched the limit passed is 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Don't let the playlist expire while track info is shown
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else {
                // The fixed playlist is built in place from the four resource arrays, with shuffle
                // from preferences and repeat OFF, and shown at once; the service gets it later
                // through audioConnection if its own playlist is empty.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio158984/radio_playlist_556216_260045_158984";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio158984_track_files, R.array.Radio158984_track_titles, R.array.Radio158984_track_descriptions, R.array.Radio158984_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes both flags, and a running
            // expansion shows the spinner; its result broadcast later reaches playlistReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio158984_track_types, R.array.Radio158984_track_files);
            }
            if (Radio158984_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the in-activity ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColor take the text color from the toolbar theme before any
        // swatch has arrived.
        applyToolbarColor(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup means its result is not delivered through onPostExecute to a
        // destroyed activity; the service reference is dropped here because onStop only unbinds.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Dispatches on the view id; each playback command is an intent with the bound
            // service's action string, sent to the service's class through startService.
            int id = v.getId();
            if (id == R.id.play) {
                // Play first hands this playlist to the service, so pressing play switches
                // playback to this screen's playlist, starting at its current index, or at 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Check whether this playlist is loaded in the audio service
                if (isPlayingThisPlaylist()) {
                    // When the service plays this playlist it moves the track itself; otherwise
                    // only the local selection moves and the list is rebound, without starting
                    // playback.
                    Intent playPrevious = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(playPrevious);
                }
                else if (playlist != null) {
                    // Make sure the screen refreshes to select the previous track row
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent playNext = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(playNext);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, based on the effective mode
                // getShuffleMode reports, and confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the local
                // playlist's mode, or from OFF when there is no playlist or mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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

    private void showToast(String t) {
        // One Toast object is reused, so quick successive messages replace the text of the visible
        // toast instead of queueing new toasts.
        if (t != null && t.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(t);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each added item's group id selects the action and its item id carries the row index,
        // which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(itemIndex))
            return;

        AudioItem item = playlist.getItem(itemIndex);

        // The track info item (group 6) is added only for a non-null item; the sound and share
        // items follow their flags, and the ringtone item also needs telephony.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && hasTelephony())
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
    }

    private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
        // The action is stored before any request, so the asynchronous permission result can
        // resume it with the same code and row.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int storagePermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionResult != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the dialog's OK requests the permission with
            // the stored code; otherwise it is requested directly. Either way the answer arrives
            // at onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio158984.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // With the permission already held, the sound is set right away and the pending action is
        // then cleared.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // The item id carries the track index, set by onCreateItemContextMenu. A value of -1 goes to the
        // superclass.
        if (trackIndex != -1) {
            Intent intent;
            // Group ids 1 to 3 are the sound types and double as permission request codes, so the
            // code passed along names both the sound type and the request.
            switch (item.getGroupId()) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    // The write-settings grant is checked first, then storage; a missing
                    // write-settings grant detours through the settings screen and
                    // onActivityResult before the storage step.
                    if (ringtoneEnabled) {
                        // Need "Modify system settings" permission
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                // Group 4 is the share item added in onCreateItemContextMenu.
                case 4:
                    if (shareEnabled) {
                        String trackDescription;
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                trackDescription = describeTrack(audioItem);

                                if (trackDescription.length() == 0)
                                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                // A plain-text ACTION_SEND intent; startActivity is reached only
                                // when the row's item was found.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    // Stores the row and opens the progress dialog; onPrepareDialog for that
                    // dialog then starts the lookup task.
                    if (this.playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(trackIndex);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            pendingTrackInfoItem = trackInfoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case AUDIO_CACHE_ADD:
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are handled; the download request
                        // carries a PendingIntent that sends AudioService the PLAY action for this
                        // row.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntents whose actions and components are equal are told apart
                            // only by request code, since extras are not compared, so each one
                            // gets a fresh id from IdGenerator.
                            int downloadIntentId = IdGenerator.next();

                            Playlist childPlaylist = playlist;

                            String title = audioItem.title;

                            // Intent to start playback once the download finishes
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
                            downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                            if (childPlaylist != null)
                                downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", childPlaylist.id);
                            // The playlist id, the manager's action prefix, the title and a
                            // PendingIntent that loads the saved playlist file all travel with the
                            // play intent.
                            downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158984_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);
                            Intent playlistIntent = Radio158984_PlaylistManager.createLoadIntent(this, "Radio158984_playlist.json");
                            downloadIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent downloadPendingIntent = PendingIntent.getService(this, downloadIntentId, downloadIntent, 0);

                            if (downloadPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // action goes out through startService with the same autoplay
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, downloadPendingIntent);
                                } else {
                                    // Let the cache service download and then play the track
                                    intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", downloadPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case AUDIO_CACHE_DOWNLOAD_NOW:
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same split as the add case, but without autoplay.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case AUDIO_CACHE_CANCEL_DOWNLOAD:
                    // Cancelling goes only through the bound cache service; without it this choice
                    // does nothing.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case AUDIO_CACHE_REMOVE_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case AUDIO_CACHE_REMOVE_QUEUED:
                    // For the row the service is on, playback is reset with auto start off before
                    // the cache value is set to 0; other rows only get the value reset, which
                    // needs the bound cache service.
                    if (audioService != null && this.playlist != null) {
                        boolean updated = false;

                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setValue(this.playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setValue(this.playlist.getUri(trackIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case AUDIO_CACHE_PAUSE_PLAYBACK:
                    // Pause and stop act only on the service's current row of this playlist, with
                    // auto start turned off before the action is sent.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case AUDIO_CACHE_STOP_PLAYBACK:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case AUDIO_CACHE_PLAY:
                // Both play groups start the row through playTrack.
                case AUDIO_CACHE_QUEUE_PLAY:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group returns true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is saving or expanding.
        if (playlistExpandable && !Radio158984_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling here lets the sync loop stop between rows and skips its list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress; audioService itself is kept until
        // onDestroy, so onStart's updateNowPlaying can use it on restart.
        if (serviceBound || serviceStarting){
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // audioCacheService is dropped so actions taken while stopped fall back to the
        // startService paths.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }


        // Unregister broadcast receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release handles to avoid accessing destroyed objects on return
        trackTitleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (blinker != null) {
            blinker.stop();
        }
        // The time view is left visible so it does not stay hidden by a blink that stopped in its
        // hidden phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The spinner is cleared on every stop; the deferred flag goes with it.
        stopRefreshAnimation();
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through
        // setCurrentPlaylist just before the service is started.
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.action.SAVE", null, this, Radio158984_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158984_playlist.json");
        Radio158984_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when shareActionShown
        // is false.
        if (shareActionShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is wanted; a spinner asked for
        // earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item only reports through a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then rebuilds the playlist through an
                // expansion with the spinner running.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items count as handled only when there is a playlist; otherwise they fall
            // through to the superclass.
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
            case R.id.share:

                String sourceName = "";

                // The service's now-playing text is shared only while the service has a track; the
                // "no track" text is never shared. Otherwise the playlist's current track is used,
                // and the app label is the last resort.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Share what the audio service is playing
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            sourceName = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    // The service's current item adds its URI when shareable, separated by a space
                    // from any title text.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (sourceName.length() > 0) {
                            sourceName += " ";
                        }
                        sourceName += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        sourceName = describeTrack(playlist.getCurrentItem());
                    }
                }

                // With nothing to describe, the app name formatted into listening_to is shared.
                if (sourceName.length() == 0) {
                    sourceName = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sourceName);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items set the mode but leave handled false, so the superclass also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop sends the service's stop action and counts as handled even when no service is
            // bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        return false;
    }

    private void expandPlaylist() {
        Intent expand = new Intent("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158984_PlaylistManager.class);

        // The manager's current playlist is set to a builder result with the same path, source and
        // modes as the fixed build, before the expansion request is started.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio158984/radio_playlist_556216_260045_158984";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio158984_PlaylistManager.setCurrentPlaylist(builder.build());

        expand.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158984_track_files);
        expand.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158984_track_titles);
        expand.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158984_track_descriptions);
        expand.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158984_track_types);

        expand.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158984_playlist.json");
        expand.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        // The spinner runs until playlistReceiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /* Only shows the current playlist; does not reload its contents. */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        // The adapter is created once, with this activity as all three listeners; later calls only
        // swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158984));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position from the shared preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved row index is restored on each call, defaulting to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            // An explicit track from the launch intent wins over pendingAutoPlay. Playback starts
            // only when the service is stopped, or when it is paused on a different playlist, so a
            // paused track of this playlist is not restarted.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // For example, with the service paused on this playlist, isSamePlaylist is true
                // and nothing plays; paused on another playlist, the auto-play track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            else
                return;
            pendingAutoPlay = false;
        }
    }

    private void playTrack(int trackIndex) {
        // The local selection moves first, even when the service is not bound yet.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null item or an unbound service stops here, leaving only the local selection changed.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The service takes this playlist with auto start off before the play action with the
        // track index is sent.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        // Request the service to start playing the track
        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        play.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
        startService(play);

        // Clear the title so that it can be populated with service data
        trackTitleView = null;
        // If the service is not bound yet, the play intent itself is used to bind and
        // audioConnection fills in the title; otherwise updateNowPlaying refreshes at once.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    private void updateNowPlaying() {
        // Acts only when the service plays this playlist; the title is read from the service only
        // when no title view is cached, which playTrack forces by clearing that field.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // The one-second position loop is started only while playing; positionUpdater then
                // keeps itself going.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // The info dialog is refilled on each show: the title is always set, falling back to
            // track_has_no_title, and each other section shows its heading and divider only when
            // its text is non-empty.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    View heading;
                    View line;
                    // Track title is always the first line in the body.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = "";

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);

                        textView.setText(title);
                    }
                    // Show the artist if it's available
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Shoutcast metadata
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the scroll runs after layout, once the text's
                                        // height is known.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {

                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the lookup suited to the item: a stream status task for live streams, a
                // metadata task on the asset file for assets, and an HTML task otherwise; each
                // task gets a listener built with this activity and the item.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the lookup and shows
                        // the item's own info with StreamStatus.empty().
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.DialogListener streamListener = new Radio158984StreamInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback listener = new Radio158984TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            MetadataLoadTask loadTask = new MetadataLoadTask(listener);
                            trackInfoTask = loadTask;
                            try {
                                String assetName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Assets are kept under the playlist's audio folder
                                String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                                loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the info is shown from the item
                                // alone; posting through the handler defers that until this
                                // prepare call has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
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
                            HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item the progress dialog is removed on the next loop turn
                    // rather than from inside its own prepare call.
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

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist reacts: an EXPANDED manager status starts a fresh expansion,
        // and SAVED reloads the file with a one-day limit; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio158984_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained before deferring to the base class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog can be cancelled; when a lookup task exists, cancelling
                // stops it, clears the pending item and removes the dialog so the next show builds
                // a fresh one.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = pd;

                return dialog;
            case DIALOG_TRACK_INFO:
                // The info view is inflated here and kept in trackInfoView for onPrepareDialog to
                // fill; OK or cancel clears showingTrackInfo so the saved state no longer reports
                // the dialog as open.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of -1 leaves the controls' background alone; the text color is applied
        // either way, with -1 meaning the toolbar theme's color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    // -1 takes the color from the toolbar theme
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // When the toolbar theme attribute does not resolve, currentColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                currentColor = color;
            }
        }
        else {
            currentColor = color;
        }

        derivedColor = currentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            derivedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), currentColor);
        }

        // Tint the playback controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(currentColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(currentColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

    }

    private void setTrackTitle(String aTitle) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored; the view lookup is cached in trackTitleView.
        statusText = aTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(aTitle);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158984_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setTimeText(String text) {
        // The view lookup is cached; while the view cannot be found the text is dropped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows pause while this playlist is playing and play otherwise; playback of another
        // playlist counts as not playing.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking() {
        // Nothing happens without a time view; with one, the blink stops and the view is left
        // visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private boolean cacheFileExists(String path) {
        // False for a missing service or an empty name; otherwise the cache service turns the name
        // into a path that is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track if possible
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist the new one is handed over as is. Otherwise, if the
            // service's playlist is not the current one, it must match the new one or nothing
            // changes.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item is the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by URI, so a reordered list finds the playing track at its
                    // new index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whether or not the service's
                // playlist was the current one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their display names; any other type throws
        // IllegalArgumentException, so callers pass only these three.
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * Receives AudioService through the binder's service reference; on connect it refreshes the
     * controls, reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A non-empty service playlist matching this one replaces the local object, so both
            // share one instance; an empty or absent one is given this playlist, and a
            // non-matching non-empty one is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // The launch track wins over pendingAutoPlay and both are cleared, so each
                // auto-play runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // selectFile runs before mergeFile, and both run before the sync task reads the item
            // states.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158984_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio158984.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Fills the track info fields from the item and any stream metadata
    private void setTrackInfo(AudioItem item, StreamStatus info) {
        String shoutcast;
        // Stream details are added only for a non-null info that is not the object
        // StreamStatus.empty() returns; the comparison is by reference.
        if (info != null && info != StreamStatus.empty()) {
            String nl = System.getProperty("line.separator");
            // The stream's song title, when non-empty, goes under the item title after an empty
            // line; for example title T and song S give T, an empty line, then S.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            // A nonzero status value picks the online text. Each statistic goes on its own line.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so their dialog sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup: clears the task and pending item at once, then on the main loop swaps the
     * progress dialog for the info dialog, filled from the item and stream status and scrolled to
     * the top.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        // The lookup is finished
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
