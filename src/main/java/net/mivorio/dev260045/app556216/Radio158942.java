/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService to play it, with a
 * player bar, a per-row context menu and a track info dialog. onCreate builds the playlist
 * straight from resource arrays, or, when it can be expanded, asks the Radio158942_PlaylistManager
 * service to load its JSON file; finished loads and expansions come back as local broadcasts to
 * PlaylistManagerReceiver, which adopts the new playlist and passes it to the service through
 * syncServicePlaylist. onStart binds the audio and cache services and registers three receivers;
 * onStop saves the playlist, unbinds and unregisters, and the next onStart repeats the setup.
 * Playback changes arrive through AudioServiceReceiver, which updates the buttons, title and time
 * only while the service holds a playlist matching this one. Ringtone requests keep their state in
 * pendingPermissionRequest and pendingRingtoneType while write-settings and storage permissions
 * are sought.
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
 * Activity that lists and plays the radio playlist.
 */
public class Radio158942 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                             PlaylistAdapter.ContextMenuListener {

    //region LOCAL VARIABLES

    private static final int DIALOG_TRACKINFO = 2;
    /**
     * Managed-dialog ids passed to showDialog and removeDialog. The progress dialog's
     * onPrepareDialog starts the metadata lookup for pendingItem, and showTrackInfo later removes
     * it and shows DIALOG_TRACKINFO, whose onPrepareDialog fills the inflated view from the
     * trackInfo fields.
     */
    private static final int DIALOG_GETTINGTRACKINFO = 3;

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as selectors:
     * setRingtoneWithPermission and onRequestPermissionsResult each map 1, 2 and 3 to
     * RINGTONE_RINGTONE, RINGTONE_NOTIFICATION and RINGTONE_ALARM. The separate value 50 is used
     * only with startActivityForResult for the system write-settings screen and is matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSION = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ringtone kinds sent to SetRingtoneService in the RINGTONE_TYPE extra. getRingtoneTypeName
     * accepts only these three values and throws IllegalArgumentException for anything else, so a
     * new kind must be added there too.
     */
    private static final int RINGTONE_RINGTONE = 1;
    private static final int RINGTONE_NOTIFICATION = 2;
    private static final int RINGTONE_ALARM = 4;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * -1 means not yet set; onCreate replaces it with the app accent color, and the share actions
     * pass it to AppInfo.getAppName when building fallback text.
     */
    int themeColor = -1;

    /**
     * Title color reported by onToolbarSwatchReady, painted as the background of the player
     * controls.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * now-playing broadcasts compare it with the no_track placeholder to decide whether to blank
     * the title.
     */
    private String statusText;
    /**
     * Non-null while a track info lookup is waiting or running. It is saved as "GettingTrackInfo",
     * and onCreate treats a restored value as a dialog that is showing; showTrackInfo and
     * cancelling the progress dialog clear it.
     */
    AudioItem pendingItem; // For track info dialog
    /**
     * Running metadata lookup for the track info dialog. Cancelling the progress dialog or
     * destroying the activity cancels it, and showTrackInfo drops the reference once results are
     * shown.
     */
    MetadataTask trackInfoTask;
    /**
     * Holds a stream URI whose lookup returned null or the StreamStatus.empty() instance.
     * isUnseenHtml checks it, so onPrepareDialog shows the dialog without a network lookup when
     * that same URI is asked for again; it is saved across recreation.
     */
    volatile String lastBadHtml; // Last HTML string for which getting track info failed.
    /**
     * Content view of DIALOG_TRACKINFO, kept from onCreateDialog so that onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView; // For track info dialog
    /**
     * These strings feed the track info dialog sections; a null or empty value hides that
     * section's heading, divider line and text in onPrepareDialog. All of them are saved and
     * restored with the instance state.
     */
    String trackInfoTitle; // For track info dialog
    String trackInfoAlbum; // For track info dialog
    String trackInfoArtist; // For track info dialog
    String trackInfoYear; // For track info dialog
    String trackInfoShoutcast; // For track info dialog
    String trackInfoDescription; // For track info dialog
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY; // Scrolling for track info dialog
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or its cancel; onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo; // For showing or not showing track info dialog.
    /**
     * Assigned by audioConnection when the bind completes and cleared only in onDestroy; until the
     * first connection it is null, so the methods that use it check for null first.
     */
    private AudioService audioService;
    /**
     * Assigned by cacheConnection and cleared in onStop. While it is null, the download and delete
     * actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only the null ones and onStop unregisters and clears them, so a start/stop cycle never
     * registers one twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the return value of bindService, so onStop unbinds only a connection that was actually
     * requested.
     */
    private boolean cacheBound;
    /**
     * Set while a non-configuration instance is being retained and cleared on every onPause.
     */
    private boolean configChanging;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The request code of a ringtone action waiting for a permission, or -1 for none. Together
     * with pendingRingtoneType it carries the request through the rationale dialog, the settings
     * screen and the permission callback.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index passed in as itemIndex, not a RINGTONE_ value; -1 means no request
     * is waiting.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Decided in onCreate from the track type and file arrays and saved across recreation. It
     * selects loading from the JSON file instead of building from resources, and it gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable; // If true, we can expand a playlist into this activity.
    /**
     * When true, refreshPlaylistView or the service connection plays track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * The activity's own playlist. It is replaced by each loaded or expanded playlist, and on
     * connect it is swapped for the service's instance when the two match, so both then share one
     * current index.
     */
    private Playlist playlist;
    /**
     * Play, pause and stop buttons are looked up lazily and cached; a null field means the lookup
     * still has to happen.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cached title view. playTrackAt and onStop set it to null, and updatePlaybackUi reads null as
     * a sign that the title should be loaded again from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBinding cacheBinder;
    /**
     * Looked up only when a Stopped broadcast arrives and cleared in onStop; progressUpdater and
     * the position broadcast update it only when it is present.
     */
    private SeekBar seekBar;
    /**
     * Refresh action item; onCreateOptionsMenu sets it only when needRefreshAction is true, and
     * the animation methods need it to show the progress view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it; it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it to true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Default tints, kept until applyThemeColor derives colors from the toolbar theme or the
     * swatch.
     */
    private int tintColor = 0xdfffffff; // Color for tinting the player controls.
    private int secondaryColor = 0xdfffffff; // Color for secondary views
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceStarting is set before bindService and serviceBound when the connection arrives;
     * onStart binds only when both are false, which keeps a slow connection from being bound
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected,
     * so an entry is offered and handled under the same condition.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Playlist index from the launching intent's "AutoPlayTrack" extra, or -1; it is played at
     * most once and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility the blink runnable applies on its next tick, flipped each time.
     */
    private boolean blinkOn = false;
    /**
     * Created with no looper argument while the activity is being built, so posted runnables run
     * on the main thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    //endregion

    /**
     * Builds a "listening to" string describing the AudioItem.
     *
     * @return String describing the AudioItem.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty when the item is null or has neither a title nor a URI; the result is still
        // wrapped by the listening_to format below.
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                // Title and (maybe) artist, album, and year.
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // A parenthesis is added only when at least one of artist, album or year is
                // present, and the else-if chain puts ", " only between present parts. For
                // example, title "Song", artist "Ann" and album "Live" with no year give "Song
                // (Ann, Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += trackArtist;
                        if (hasAlbum)
                            title += ", " + trackAlbum;
                        if (hasYear)
                            title += ", " + trackYear;
                    }
                    else if (hasAlbum) {
                        title += trackAlbum;
                        if (hasYear)
                            title += ", " + trackYear;
                    }
                    else if (hasYear) {
                        title += trackYear;
                    }
                    title += ")";
                }

                // URL if it is a stream
                if (item.isShareable()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                // With no title, the item's URI alone becomes the text when it is non-empty.
                String radioStation = item.uri;
                if (radioStation != null && radioStation.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        // The final text is always the listening_to resource formatted with nowPlaying, even when
        // nowPlaying is empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a ringtone, asking for the storage permission first if needed.
     *
     * @param permissionRequestCode Request code for permission, which also indicates the type of ringtone we're setting.
     * @param itemIndex             Index of playlist item.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, final int itemIndex) {

        // The request is stored first, because the rationale dialog's positive button reads
        // pendingPermissionRequest for its request code and the permission callback reads
        // pendingRingtoneType for the index.
        pendingPermissionRequest = permissionRequestCode;
        pendingRingtoneType = itemIndex;

        // External storage write permission is checked for every ringtone action; when it is
        // missing the method returns and the work continues in onRequestPermissionsResult.
        int nPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (nPermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is sent only after the user confirms;
            // negative and cancel both discard the stored request, so a later grant cannot set a
            // tone unexpectedly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio158942.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }

            return; // setRingtone is called from onRequestPermissionsResult once permission is granted.
        }
        // With permission held, the request code picks the tone kind; an unknown code sets
        // nothing, but the pending state below is still cleared.
        switch (permissionRequestCode) {
            case 1: // Ringtone
                setRingtone(itemIndex, RINGTONE_RINGTONE);
                break;

            case 2: // Notification tone
                setRingtone(itemIndex, RINGTONE_NOTIFICATION);
                break;

            case 3: // Alarm tone
                setRingtone(itemIndex, RINGTONE_ALARM);
                break;
        }

        // We're set. Get rid of the state that we were saving until we got permission.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Load the stored playlist for this activity.
     *
     * @param maxDataAgeMS  Maximum acceptable age in ms of previously loaded data.
     */
    private void loadPlaylist(long maxDataAgeMS) {
        // Asks the Radio158942_PlaylistManager service to load the named JSON file. The outcome
        // returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and the latter starts expandPlaylist. maxDataAgeMS is passed on
        // unchanged as an extra.
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.action.LOAD", null,
                this, Radio158942_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158942_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDataAgeMS);
        startService(serviceIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as an adapter position not yet bound, is ignored.
        if (position < 0)
            return;

        // Play the track
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id of each entry selects the action and the item id carries the playlist
        // position, which onContextItemSelected reads back. Invalid positions get no menu.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs a phone-capable device, matching the check setRingtone
        // makes before starting the service.
        if (ringtoneAllowed && isPhoneCapable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {

        // One click listener serves both buttons, so the caller's listener must switch on the
        // button id; the cancel listener covers back presses and touches outside.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the track info dialog for the specified item and track.
     *
     * @param item Item to show track info for.
     * @param info Stream metadata. If null or empty, only the title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // Clearing these first means a later onPrepareDialog or onSaveInstanceState no longer sees
        // a pending lookup. The rest is posted to the handler so that dialog changes run on the
        // main thread, whatever thread delivered the result.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it again and its preparation starts a new lookup.
                    removeDialog(DIALOG_GETTINGTRACKINFO);
                    String msg;
                    // This is a reference comparison, so only the instance returned by
                    // StreamStatus.empty() counts as "no info". Any other StreamStatus takes the
                    // metadata branch, even one with no content.
                    if (info == null || info == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                        msg = "";
                    }
                    else {
                        // With metadata, the dialog title becomes the item title, a blank line and
                        // the current song title, and the stream-status section gets one line each
                        // for state, listeners, peak, maximum and bitrate.
                        final String newLine = System.getProperty("line.separator");
                        String titleText = item.title;
                        if (info.getSongTitle().length() > 0)
                            titleText = titleText + newLine + newLine + info.getSongTitle();
                        trackInfoTitle = titleText;
                        msg = getString(info.status != 0
                                            ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are emptied, so this path hides those sections; the
                    // description comes from the item, and the scroll starts at the top.
                    trackInfoShoutcast = msg;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isUnseenHtml(item.uri);
                }
            });
        }

    }

    /**
     * Sets the pause and play button states.
     *
     * @param playing true if playing or about to play; false if stopped or paused.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing and holds this playlist; otherwise play
        // shows, so exactly one of the two is visible whenever both views exist.
        boolean isPlaying = playing && isPlayingThisPlaylist();

        // Play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {

        // The mode goes to both the activity's playlist and the service's playlist so the two stay
        // in step, then it is stored under "PLAYLIST_MODE", which getPlaylistModeOrDefault reads
        // back first. commit writes synchronously.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist currentPlaylist;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        else
            currentPlaylist = null;
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = mode;

        // Persist
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);

    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // The service gets the mode through its setter, the local playlist directly, and the value
        // is stored under "REPEAT_MODE" in the shared player preferences.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Persist
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);

    }

    /**
     * Returns true if the string provided is non-null and does not match the last
     * HTML string for which getting track info failed.
     *
     * @param html The HTML string to check.
     *
     * @return true if the string is non-null and not equal to lastBadHtml.
     */
    private boolean isUnseenHtml(String html) {
        // With lastBadHtml null, any non-null URI counts as unseen; only an exact string match
        // with the last failed URI returns false.
        return html != null && ! html.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int permissionRequestCode, final int itemIndex) {

        // Write-settings access is granted on a system settings screen rather than through a
        // runtime permission dialog. The positive button opens that screen for this app's package,
        // and onActivityResult picks up the stored request when the user returns.
        pendingPermissionRequest = permissionRequestCode;
        pendingRingtoneType = itemIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Null or empty messages are dropped. The single Toast is created with empty text once and
        // then re-texted for each message.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A themeColor of -1 means deriving the tint from the toolbar theme's text color; if that
     * theme attribute does not resolve, tintColor keeps its previous value.
     */
    private void applyThemeColor(int themeColor) {

        // tint color
        if (themeColor == -1) {
            // get text color from toolbar style
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.tintColor = themeColor;
            }
        }
        else
            this.tintColor = themeColor;

        // secondary color
        this.secondaryColor = tintColor;
        // The secondary color starts as the tint and is replaced by the toolbar theme's accent
        // when that theme resolves, with the tint passed as the accent fallback.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }

        // Play button
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Pause
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Track title
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(tintColor);

        // Current time
        title = (TextView) findViewById(R.id.time_current);
        if (title != null)
            title.setTextColor(tintColor);

        // Stop
        button = (ImageView) findViewById(R.id.stop);
        if (button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the specified playlist indexed item as a ringtone, notification tone, or alarm tone
     *
     * @param itemIndex             Index of playlist item.
     * @param nRingtoneType         One of RINGTONE_RINGTONE, RINGTONE_NOTIFICATION or RINGTONE_ALARM.
     */
    private void setRingtone(int itemIndex, int nRingtoneType) {
        // The checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for RINGTONE_RINGTONE a phone-capable device. Each failure shows a long
        // toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
        // type, and its outcome is broadcast to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(nRingtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && nRingtoneType == RINGTONE_RINGTONE) {
                        // Can't set a telephone ringtone on a non-telephone device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", nRingtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(nRingtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrackAt(int trackID) {
        // The index is moved first, so the activity's playlist marks the track even when the
        // service is not yet available and nothing plays.
        if (playlist != null)
            playlist.setCurrentIndex(trackID);
        // The item is taken from the adapter, so trackID must be an index into the playlist the
        // adapter currently shows.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackID) : null;
        if (item != null && audioService != null) {
            // The service receives this playlist and the track index in the play intent;
            // setAutoStart(false) comes before startService.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent audioServiceIntent = new Intent(
                    audioService.getPlayAction(), /* NO URI */ null,
                    this, audioService.getClass());
            audioServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackID);
            startService(audioServiceIntent);
            trackTitleView = null; // Force it to be reloaded
            // Without a bind, one is requested and onServiceConnected refreshes the UI; with a
            // live binding the UI is refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Sets the text in the song title view.
     *
     * @param newTitle The new string to display.
     */
    private void setTrackTitle(String newTitle) {
        // Stored as well as displayed, so the title survives recreation through
        // onSaveInstanceState even if the view is not found.
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    /**
     * Generates a string name for the specified ringtone type.
     *
     * @param nRingtoneType One of RINGTONE_RINGTONE, RINGTONE_NOTIFICATION or RINGTONE_ALARM.
     *
     * @return String name.
     */
    private String getRingtoneTypeName(int nRingtoneType) {
        int nStringID;
        // Maps a RINGTONE_ constant to its display string; the message toasts in setRingtone use
        // it, so an unknown type throws there.
        switch (nRingtoneType) {
            case RINGTONE_RINGTONE:
                nStringID = R.string.ringtone;
                break;

            case RINGTONE_NOTIFICATION:
                nStringID = R.string.notification_sound;
                break;

            case RINGTONE_ALARM:
                nStringID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + nRingtoneType);
        }
        return getString(nStringID);
    }

    private void setTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Creates and starts expanding a playlist.
     */
    private void expandPlaylist() {
        // The expander is set up with the asset path and modes, and the resulting playlist is
        // published through the manager's static setCurrentPlaylist before the EXPAND intent
        // starts. The intent names the four resource arrays and asks for a save afterwards;
        // PlaylistManagerReceiver reads the finished playlist back on PLAYLIST_EXPANDED. The
        // application context keeps the intent free of this activity.
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio158942_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio158942/radio_playlist_556216_260045_158942";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistModeOrDefault();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Playlist playlist = playlistExpander.build();
        Radio158942_PlaylistManager.setCurrentPlaylist(playlist);

        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158942_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158942_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158942_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158942_track_types);
        // The filename
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158942_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The progress animation runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status stops it.
        startRefreshAnimation();
    }

    /**
     * Refresh playlist view.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        boolean samePlaylist;

        // Create or update the adapter
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        // The adapter is created on the first call and reused afterwards, with only its playlist
        // swapped, so later loads keep the same RecyclerView adapter.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158942);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // Scroll to persisted position, if any.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int nScrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(nScrollIndex);
        }

        // Auto-play if requested and the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                // The requested track is consumed whether or not it played, so a later refresh
                // cannot start it again.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            else
                return;
            pendingAutoPlay = false;
        }
    }

    //region UTILITY METHODS
    private SharedPreferences getPlayerPreferences() {
        // A shared preferences file for the player modes, separate from the activity-private
        // preferences that getPreferences returns.
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", MODE_PRIVATE);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The saved preference comes first, then the activity playlist's mode, then the service's
     * mode, and SEQUENTIAL when none exists. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistPosition() {

        // Stores the first fully visible row, using 0 when no row is fully visible (-1), along
        // with the player state and current track when a playlist exists. refreshPlaylistView
        // reads "listIndex" back.
        if (layoutManager != null) {

            // Get index of the item we're currently displaying
            int nDisplayedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (nDisplayedPosition == -1)
                nDisplayedPosition = 0;

            // Save it in the activity preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", nDisplayedPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The name says "playing", but this only checks that the service currently holds a
        // playlist that matches ours. A paused or stopped service still counts.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true if the OS version is less than Android 6.0, or if we have
     * the WRITE_SETTINGS permission.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Returns true if the device is phone capable, or if the telephone manager
     * is not available.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts refresh animation, or marks it as pending if the menu item is not ready yet.
     */
    private void startRefreshAnimation() {
        // Swaps the refresh icon for the refresh_progress layout; before the menu exists, the
        // request is only recorded for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * Stops refresh animation.
     */
    private void stopRefreshAnimation() {
        // Restores the plain icon and always clears the pending flag, so a stopped animation is
        // not restarted by the next menu build.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshPending = false;
    }

    /**
     * Updates playback-related UI for state and playback position.
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service holds a playlist matching this one, so another
        // activity's playback does not change these controls.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {

                // Set the title if the view has not been loaded yet
                if (trackTitleView == null)
                    setTrackTitle(audioService.getTrackTitle());

                // Position -1 from the service is shown as "0:00".
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                    setTimeText(TimeFormatter.format(currentPosition));
                else
                    setTimeText("0:00");
                // While playing, progressUpdater is scheduled one second out; it keeps
                // rescheduling itself every 1000 ms until the service stops playing.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");

            // Update the play/pause buttons:
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the audio service, keeping the current track index
     * when the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service while keeping its position. If the service holds a
        // playlist that is neither the current one nor matches the new one, this returns
        // without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist equals the activity's current one, no index mapping
                // is done; only the state is copied below.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist))
                        return;

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by URI; for example, an item found only by URI at position
                    // 4 gives index 4. A value of -1, or an index the new playlist rejects, leaves
                    // the new playlist's own index unchanged.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || ! AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Track current state
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves the current playlist to the playlist file.
     */
    private void savePlaylistToFile() {

        // The playlist to save is published through the manager's static setCurrentPlaylist before
        // the SAVE intent starts; the PLAYLIST_SAVED broadcast that follows is ignored by the
        // receiver.
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.action.SAVE",
                null, this, Radio158942_PlaylistManager.class);

        // The filename
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158942_playlist.json");
        Radio158942_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Returns the activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio158942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the names of parent classes
     *
     * @return Names of parent classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {

        // The retry goes through setRingtoneWithPermission, so the storage permission is still
        // checked; both pending values must be set, and refusal clears them here.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) { // Check the actual current state rather than resultCode.
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
            }
            else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles button clicks
     *
     * @param v Button instance.
     */
    @Override
    public void onClick(View v) {
        // The view id selects the action; ids that are not listed fall out of the switch with no
        // effect.
        if (v == null)
            return;

        switch (v.getId()) {

            // Play hands this playlist to the service and resumes at the playlist's current index,
            // or at 0 when there is no playlist; player type 3 goes both on the service field and
            // in the intent.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioServiceIntent = new Intent(
                            audioService.getPlayAction(), /* NO URI */ null,
                            this, audioService.getClass());
                    audioServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(audioServiceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(
                            audioService.getPauseAction(), /* NO URI */ null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), /* NO URI */ null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // When the service holds this playlist, the rewind action goes to the service.
            // Otherwise only the activity playlist's index moves back and the list is redrawn, and
            // nothing starts playing.
            case R.id.prev: {

                if (isPlayingThisPlaylist()) {
                    Intent audioServiceIntent = new Intent(
                            audioService.getRewindAction(), /* NO URI */ null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Mirrors previous: the skip action when the service holds this playlist, otherwise a
            // MANUAL advance of the local index and a redraw.
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent audioServiceIntent = new Intent(
                            audioService.getSkipAction(), /* NO URI */ null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // Toggles against the effective mode from getPlaylistModeOrDefault, so a saved
                // preference wins over the playlist's field; SEQUENTIAL becomes SHUFFLE and any
                // other mode becomes SEQUENTIAL.
                if (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
                // counts as OFF, so the first press selects ONE_TRACK, which then reaches only the
                // service and the preferences.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                break;
            }

        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id is the playlist position set by onCreateItemContextMenu; -1 marks an entry
        // that did not come from that menu and goes to the superclass.
        int menuID = item.getItemId();
        if (menuID == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    // When settings can already be written, the storage permission flow starts
                    // directly; otherwise the write-settings screen comes first and
                    // onActivityResult resumes the request.
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE_PERMISSION, menuID);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, menuID);
                    return true;
                }
                break;

            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, menuID);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, menuID);
                    return true;
                }
                break;

            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_ALARM_PERMISSION, menuID);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, menuID);
                    return true;
                }
                break;

            case 4: { // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(menuID);
                        if (trackItem != null) {

                            // The share text is built from the chosen row, not from the playing
                            // track, and is sent as a plain-text ACTION_SEND.
                            String nowPlayingText = buildNowPlayingText(trackItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            case 6: { // Track info
                AudioItem trackItem = this.playlist != null ? this.playlist.getItem(menuID) : null;
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    // Only stores the item and opens the progress dialog; that dialog's
                    // onPrepareDialog starts the lookup for pendingItem.
                    this.pendingItem = trackItem;
                    this.showDialog(DIALOG_GETTINGTRACKINFO);
                }
                return true;
            }

            case 11: { // Download, then play
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(menuID);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // A fresh request code from IdGenerator keeps each play PendingIntent
                        // separate, so a second download-then-play does not replace an earlier one
                        // whose intents compare equal.
                        int requestID = IdGenerator.next();

                        Playlist playlist = this.playlist;
                        String t = trackItem.title;

                        // Intent that plays the item once it has been downloaded.
                        Intent playIntent = new Intent(
                                "net.mivorio.dev260045.app556216.audio.action.PLAY",
                                /* NO URI */ null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", menuID);
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio158942_PlaylistManager.getActionPrefix());
                        if (t != null && ! t.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", t);

                        // Intent for loading the playlist in the audio service.
                        Intent loadIntent = Radio158942_PlaylistManager.createLoadIntent(
                                this, "Radio158942_playlist.json");
                        PendingIntent loadIntentPI = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", loadIntentPI);

                        PendingIntent playIntentPI = PendingIntent.getService(this,
                                requestID, playIntent, 0);
                        if (playIntentPI != null) {
                            // A bound cache service receives the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, playIntentPI);
                            }
                            else {
                                Intent localIntent = new Intent(
                                        "net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                localIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", trackItem.uri);
                                localIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                                localIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", playIntentPI);
                                startService(localIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            case 12: { // Download
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(menuID);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A plain download with no auto-play, sent to the bound service or as a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                            audioCacheService.download(trackItem.uri);
                        else {
                            Intent localIntent = new Intent(
                                    "net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            localIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", trackItem.uri);
                            localIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                            startService(localIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 13: { // Cancel download
                // Cancelling needs the bound cache service; without it, this falls through to the
                // handled result at the end.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(menuID);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15: { // Play
                playTrackAt(menuID);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: { // Pause
                // Pause and stop act only on the row that is current in the service's matching
                // playlist, so another row's menu cannot interrupt playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuID)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent localIntent = new Intent(
                            audioService.getPauseAction(), /* NO URI */ null,
                            this, audioService.getClass());
                    startService(localIntent);
                    return true;
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuID)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent localIntent = new Intent(
                            audioService.getStopAction(), /* NO URI */ null,
                            this, audioService.getClass());
                    startService(localIntent);
                    return true;
                }
                break;
            }

            case 18: { // Clear cache
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    // When the row is the one playing, the service player is reset before the
                    // cache value for its URI is set to 0; any other row only needs the cache
                    // service. The list is redrawn so the row shows its new state.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuID)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null)
                            audioCacheService.setValue(playlist.getUri(menuID), 0);
                        cleared = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setValue(playlist.getUri(menuID), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: { // Delete
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(menuID);
                    if (trackItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        else {
                            Intent localIntent = new Intent(
                                    "net.mivorio.dev260045.app556216.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            localIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", trackItem.uri);
                            startService(localIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);

        }
        // Cases that break, whether or not they acted, end here and report the item as handled;
        // only id -1 and groups with no case reach the superclass.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158942_activity_title);

        // Initialize variables
        boolean isShowingTrackInfo = false;

        // Inflate the player controls and set their listeners.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is swapped for radio_controls. NO_ID leaves the inflated root with the
        // id from that layout, and if inflation yields nothing the stub is hidden.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            View inflated = playerStub.inflate();
            if (inflated == null)
                playerStub.setVisibility(View.GONE);
        }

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

        // Set up the recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAccentColor(this);

        // Restores the dialog state, the title and the refresh flags written by
        // onSaveInstanceState; the keys, "LastBad7Html" included, must match that method exactly.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending lookup counts as a showing dialog, which changes the age passed
            // to loadPlaylist below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                isShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if the caller specified one.
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is idle, an expandable playlist is loaded from its file, passing 0 as
        // the age when a track info dialog is showing or pending; otherwise the playlist is built
        // from the four resource arrays right away and shown.
        if (! Radio158942_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio158942_track_types, R.array.Radio158942_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);

            }
            else {

                // Build the playlist from resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio158942/radio_playlist_556216_260045_158942";

                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Radio158942_track_files,
                        R.array.Radio158942_track_titles,
                        R.array.Radio158942_track_descriptions,
                        R.array.Radio158942_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistModeOrDefault();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        else {

            // While the manager is busy, its broadcast will deliver the playlist; a fresh start
            // only works out whether the playlist is expandable, and a running expansion shows the
            // progress animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio158942_track_types, R.array.Radio158942_track_files);
            }

            // If still expanding, show the progress indicator
            if (Radio158942_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys in this activity adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Tints from the toolbar theme until onToolbarSwatchReady passes a real color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // dialog's child views through it.
                trackInfoView = view;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTINGTRACKINFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancel the track info task if the dialog is cancelled
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface cancelDialog) {
                        // Cancelling stops the running lookup, forgets the pending item and
                        // removes the managed dialog, so the next request builds a fresh one; with
                        // no task running, cancelling only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the app bar with its icon, or removed when sharing is
        // hidden.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item exists only for expandable playlists; a pending animation request is
        // replayed now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the lookup and drops the service reference; the bindings themselves are released
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Repeat choices apply only when a playlist exists; otherwise they break and reach the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            // Shuffle choices break after applying, so the superclass also sees the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh: {

                // The list position is saved before expanding; the rebuilt playlist arrives as
                // PLAYLIST_EXPANDED, whose refreshPlaylistView scrolls back to it.
                savePlaylistPosition();

                // Expand playlist, and reload it after it has been expanded & saved.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop: {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(
                            audioService.getStopAction(), /* NO URI */ null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                return true;
            }

            case R.id.share: {
                String nowPlayingText = "";
                // Prefers the service's current title, skipping the no_track placeholder, plus the
                // URI when shareable; then the activity playlist's current item; and when both
                // give nothing, the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    // Add URL if this is a stream
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                return true;
            }

        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshPlaylistView can restore it.
        savePlaylistPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs on every showDialog of the progress dialog and starts the lookup for
            // pendingItem.
            case DIALOG_GETTINGTRACKINFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Streams use StreamInfoTask unless this URI already failed. A null or empty
                    // result marks the URI as failed and still opens the dialog, without metadata.
                    if (item.type.isLiveStream()) {
                        if (isUnseenHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DialogListener listener = new StreamInfoTask.DialogListener() {
                                @Override
                                public void onTrackInfo(final StreamStatus info) {
                                    if (info == null || info == StreamStatus.empty())
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, info);
                                }
                                @Override
                                public void onError(String url, int code) {
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {

                            // Getting info already failed for this URL, so just show the track.
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    else {

                        // Non-stream
                        pendingItem = item;
                        TrackInfoCallback listener = new Radio158942TrackInfoCallback(this, item);
                        // Asset tracks open a file descriptor under the playlist's folder; for
                        // example, folder "music" and URI "a.mp3" open "music/a.mp3". An
                        // IOException shows the dialog without metadata through the handler.
                        if (item.isAsset()) {
                            MetadataLoadTask metadataLoadTask = new MetadataLoadTask(listener);
                            trackInfoTask = metadataLoadTask;
                            try {
                                String trackName = item.uri;
                                String trackFolder = playlist.folder;
                                if (trackFolder != null && !"".equals(trackFolder))
                                    trackName = trackFolder + "/" + trackName;
                                AssetFileDescriptor afd = getAssets().openFd(trackName);
                                metadataLoadTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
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
                        }
                        else {
                            // Other non-stream items go to HtmlInfoTask with the item URI.
                            HtmlInfoTask htmlInfoTask = new HtmlInfoTask(listener);
                            trackInfoTask = htmlInfoTask;
                            htmlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With nothing pending, as after a restore whose lookup has already finished,
                    // the dialog removal is posted so that it runs after the current preparation
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTINGTRACKINFO);
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_TRACKINFO: {
                // Each of the five sections has a heading, a divider line and a text; all three
                // are shown when the field has text and hidden when it is null or empty. A missing
                // title shows track_has_no_title instead of being hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll won't work if applied before the text is added.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The saved scroll offset is applied only in the
                                        // description branch, after layout.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the tone kind and pendingRingtoneType supplies the row index; a
        // denial or an empty result array sets nothing.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RINGTONE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RINGTONE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RINGTONE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Always reset these variables so we don't end up setting the ringtone later
        // without the user's knowledge.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist re-runs the step matching the manager's status:
        // EXPANDED expands again and SAVED reloads; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Radio158942_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration-change recreation; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only when non-null; the other dialog fields are saved even
        // when null. The scroll offset is read from the live view only while the dialog is
        // showing.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called at the start of the active lifetime of this instance.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // If the service is not bound, bind it now.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheBound) {
            // cacheBound takes the bindService result; cacheConnection then selects the cache
            // files and starts CacheSyncTask.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service BroadcastReceiver
        if (audioReceiver == null) {
            // Listens for state, title, position, track and error broadcasts from the audio
            // service; AudioServiceReceiver filters them by playlist.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Create a BroadcastReceiver for setting ringtone actions.
        if (ringtoneReceiver == null) {
            // Receives the ringtone service's success and error broadcasts for requests started by
            // setRingtone.
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
        }

        // Create a BroadcastReceiver for loading a playlist.
        if (playlistReceiver == null) {
            // Receives the playlist manager's load, save, expand and error broadcasts.
            IntentFilter itemFilter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            itemFilter.addAction("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            itemFilter.addAction("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            itemFilter.addAction("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            itemFilter.addAction("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, itemFilter);
        }

        // Show player state:
        updatePlaybackUi();
    }

    /**
     * Called at the end of the active lifetime of this instance.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist on every stop unless the manager is already saving or expanding.
        if (playlistExpandable && ! Radio158942_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the service
        if (serviceBound || serviceStarting) {
            // A bind still pending is released too. Both flags are reset so the next onStart binds
            // again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }


        // Disconnect from the broadcast receivers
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
        // Cached views are dropped so that they are looked up again after restart; the time view
        // is made visible in case a blink left it hidden.
        trackTitleView = null;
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

    @Override
    protected void onToolbarSwatchReady(final int titleColor, final int backgroundColor) {
        // A title color of -1 leaves the control background unchanged; the background color
        // becomes the tint, where -1 means deriving it from the toolbar theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        // audio_main must contain the ids this class looks up: music_controls, recycler and
        // contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region Inner classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds a playlist matching this one.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name. Preparing, Stopped and
                // Playing stop any blink and make the time visible; Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing: {
                        // updatePlaybackUi restarts the one-second progress updater for the new
                        // playback.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start(); // Blink the time while paused
                        break;

                    default:
                        break;
                }

                // Force the list to redraw:
                RecyclerView.Adapter adapter = Radio158942.this.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position goes to the seek bar when it exists and always to the time
                    // text.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder. While the service is stopped and a
                // real title is shown, the new text is blanked, so a stopped player keeps an empty
                // title.
                String text = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track); // Better than nothing if we couldn't get a real title
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a missing message leaves
                // the title unchanged.
                String error = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED follow the same steps, with two differences: LOADED saves the
            // file afterwards, and EXPANDED stops the refresh animation.
            String action = intent.getAction();
            boolean shouldSyncPlaylist;

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // If the service plays another playlist, don't hand it the one we just loaded.
                shouldSyncPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                // Use the playlist we just loaded, but restore the repeat and shuffle modes.
                repeatMode = Playlist.RepeatMode.OFF;
                // Repeat starts OFF for every loaded playlist, while shuffle comes from the saved
                // preference.
                shuffleMode = getPlaylistModeOrDefault();

                Playlist newPlaylist = Radio158942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylistToFile();
                    if (shouldSyncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Show player state:
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start(); // Blink the time while paused
                    }
                }
            }
            else if ("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable file falls back to expanding from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // If the service plays another playlist, don't hand it the one we just loaded.
                shouldSyncPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                // Use the playlist we just loaded, but restore the repeat and shuffle modes.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistModeOrDefault();

                Playlist newPlaylist = Radio158942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (shouldSyncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            }
            else if ("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("net.mivorio.dev260045.app556216.Radio158942.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // STATUS must be a PlaylistStatus constant name; only ERROR_EXPANDING needs
                    // handling here, to stop the animation that expandPlaylist started.
                    switch (PlaylistStatus.valueOf(statusText)) {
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
     * Updates the seek bar and current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the position on the seek bar and time text, or only on the time
            // text, then reposts itself in 1000 ms while the service is playing. Once playback
            // stops, the chain ends and updatePlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    }
                    else {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1)
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Blinks the current time view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each timer tick flips the time view between visible and invisible; onStop and the
            // non-paused states make it visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn; // Toggle for next time
            }
        }
    });

    /**
     * Runs off the main thread to reconcile the cache service's entries for this playlist with the
     * files on disk and with the player state, and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio158942 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] p) {
            boolean changed = false;
            // Without a playlist or a cache service, nothing is checked and false is returned.
            final AudioCacheService cacheService = radio.audioCacheService;
            if (radio.playlist == null || cacheService == null) {
                if (radio.playlist != null) {
                    AudioCacheService audioCacheService = radio.audioCacheService;
                }
            }
            else {
                // A cached file counts as present only when wifiPreferred is true, the entry names
                // a file and that file exists.
                boolean wifiPreferred = NetworkUtils.isAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is the empty item,
                    // so no row counts as current.
                    AudioItem currentItem = samePlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = radio.playlist.size();
                    AudioItem item;
                    String itemUrl;
                    CacheItem cacheItem;
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        item = radio.playlist.getItem(trackIndex);
                        if (item != null) {
                            itemUrl = item.uri;
                            boolean thisIsCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.containsKey(itemUrl)) {
                                cacheItem = cacheService.getItem(itemUrl);
                                // A cached entry whose file is missing loses its cached flag; a
                                // DOWNLOADED entry becomes cached when its file exists and NONE
                                // when it does not.
                                if (cacheItem.cached) {

                                    // Make sure the state shows it if the cached file is no longer usable.
                                    boolean cacheExists = wifiPreferred
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheExists) {
                                        cacheService.setCached(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = wifiPreferred
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheExists)
                                        cacheService.setCached(itemUrl, true);
                                    else
                                        cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is allowed
                                // and the item is a downloadable non-stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                    // Start downloading
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    boolean isCurrent = false;
                                    if (samePlaylist)
                                        isCurrent = thisIsCurrentItem;
                                    if (!isCurrent) {
                                        cacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the service;
                            // a stopped player leaves its state unchanged.
                            if (samePlaylist && thisIsCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        cacheService.setState(itemUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setState(itemUrl, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    cacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only file presence is reconciled; continue skips
                    // rows that need no change, so changed stays false for them.
                    int count = radio.playlist.size();
                    AudioItem item;
                    String itemUrl;
                    CacheItem cacheItem;
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        item = radio.playlist.getItem(trackIndex);
                        if (item != null) {
                            itemUrl = item.uri;
                            if (cacheService.containsKey(itemUrl)) {
                                cacheItem = cacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (wifiPreferred
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        continue;
                                    }
                                    else {

                                        // Clear stuff
                                        cacheService.setCached(itemUrl, false);
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Not streaming and downloaded
                                    if (wifiPreferred
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setCached(itemUrl, true);
                                    }
                                    else {

                                        // Clear stuff
                                        cacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changedObject) {
            // Runs on the main thread and redraws the list only when an entry changed and the task
            // was not cancelled.
            boolean changed = ((Boolean) changedObject).booleanValue();
            if (isCancelled())
                return;
            if (changed && radio.playlistView != null) {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //endregion

    //region SERVICE CONNECTION

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder, whose serviceReference yields the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start(); // Blink the time while paused
            }

            // If the service already holds a non-empty playlist that matches, the activity adopts
            // that instance so that both share one current index; an empty or missing service
            // playlist is replaced with the activity's. A playlist that does not match is left
            // with the service.
            if (playlist != null && audioService != null) {

                Playlist oldAudioPlaylist = audioService.getPlaylist();
                if (oldAudioPlaylist != null && oldAudioPlaylist.size() != 0) {

                    // Use the service's playlist if it is the same as ours.
                    if (playlist.matches(oldAudioPlaylist)) {
                        playlist = oldAudioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldAudioPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false); // Don't start playing because of this
                }

                // A requested track wins over pendingAutoPlay, and both are consumed here so
                // refreshPlaylistView does not play them again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The shared cache file is selected first and this activity's cache file merged into
            // it, then CacheSyncTask reconciles the entries with the files and the player.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158942_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio158942.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Marks the cache binding gone; onStart binds again when cacheBound is false.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    //endregion
}
