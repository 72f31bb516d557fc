/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls, and
 * a long-press menu for each row. Playback runs in AudioService: the activity sends it action
 * intents and reads its state once bound, while AudioServiceReceiver turns its broadcasts into
 * title, time, seek bar and button changes. The playlist comes from Radio158831_PlaylistManager,
 * which loads a JSON file or expands resource arrays and reports back through
 * PlaylistManagerReceiver; each result replaces the playlist field and is handed to the service. A
 * bound AudioCacheService takes the row download, delete and reset requests, and CacheSyncTask
 * matches its records against files on disk and the player state. The track info dialog is filled
 * from shared trackInfo fields that background metadata tasks set; onStart binds and registers
 * everything, onStop releases it, and the dialog and refresh flags survive recreation through the
 * saved instance state.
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
 * Serves as the click listener for the control buttons, and as the row click and row context menu
 * listener that refreshPlaylistView passes to PlaylistAdapter along with the activity itself.
 */
public class Radio158831 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onCreate before any other method reads it; its adapter is created or updated only in
     * refreshPlaylistView.
     */
    protected RecyclerView playlistView;
    /**
     * Used to scroll to the saved first row in refreshPlaylistView and to read the first fully
     * visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not read yet; onCreate then fills it from AppInfo. The value is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;

    /**
     * Keeps the last real toolbar swatch; a swatch of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when the menu drops
     * that item. showRefreshAction uses the null case to postpone the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds. It is sent as the max age extra for ordinary
     * loads in onCreate and onRestart, while a forced reload sends 0.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Together with pendingTrackIndex, this holds the ringtone action and the row while the flow
     * goes through the system settings screen and the permission dialog. -1 means nothing is
     * pending, and each path that ends the flow resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Row index read once from the "AutoPlayTrack" extra on a fresh start. It is consumed, and
     * reset to -1, either by onServiceConnected or by refreshPlaylistView, whichever plays it
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance of this activity shares the same checker.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio158831_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int themeSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            // The controls view may not exist yet, so it is looked up here and skipped when
            // missing.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(themeSwatch);
    }

    /**
     * True while the track info dialog is on screen. It is saved across recreation, and in
     * onCreate it forces a fresh playlist load with max age 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's description. onSaveInstanceState captures it and
     * onPrepareDialog applies it again once the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written just before DIALOG_TRACK_INFO is shown and are read by
     * onPrepareDialog. A null or empty value hides that whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * One Toast object reused by showToast.
     */
    private Toast toast = null;
    /**
     * Compared with a stream's uri by hasNewBadHtml. Declaring it volatile makes a write from
     * another thread visible on the main thread; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO), read
     * by onPrepareDialog, and cleared on success, failure or cancel. It is saved so that a
     * recreated activity fetches it again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    MetadataTask metadataTask;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only when the flag says track info should be showing;
            // trackInfoView comes from onCreateDialog.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank heading.
                        titleText.setText(
                                    (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title)
                                );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: a non-empty value shows its heading,
                    // divider line and text, and an empty value sets all three to GONE so no gap
                    // is left. For example, an artist of "" hides the whole artist block.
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
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null){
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
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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

                            // The scroll is posted so it runs after the new description text has
                            // been laid out. Only this section restores the saved offset, because
                            // the description is the part that can be long.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Copied into a final local because the callbacks below run later, after pendingItem
            // may have been cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams ask for the stream status page. All other tracks read tag metadata
                // from an asset or from the uri.
                if (item.type.isLiveStream()) {
                    // A stream whose page already failed once gets no new request
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Radio158831StreamInfoListener callback = new Radio158831StreamInfoListener(this, item);

                        // Stored in metadataTask so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // An empty status makes fillTrackInfo show only the item title and
                        // description, without a status block.
                        showTrackInfo(item, StreamStatus.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // Shared by both the asset task and the uri task. Each of its methods clears
                    // the task and the pending item first, then posts the dialog swap to the main
                    // thread.
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            // The values are copied out of info before posting, so the Runnable
                            // does not depend on the info object later.
                            final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);

                                        // A missing metadata title falls back to the playlist
                                        // title: for example "" becomes item.title. The status
                                        // text is cleared because only streams have one.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        // On failure the dialog still opens, with the item's own title and
                        // description. Artist, album and year are set to "" so their sections
                        // hide.
                        public void metadataTaskFailed() {
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app package. The path is the playlist
                    // folder plus the uri: folder "Radio158831" and uri "a.mp3" give
                    // "Radio158831/a.mp3", and a null or empty folder gives "a.mp3".
                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        metadataTask = task;
                        try {
                            String assetName = item.uri;

                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch below then handles it like a failed metadata
                            // read.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                            task.execute(fileDescriptor);
                        } catch (IOException e) {

                            e.printStackTrace();

                            metadataTask = null;

                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other files are read from their uri by HtmlInfoTask, which reports
                        // through the same callback.
                        HtmlInfoTask task = new HtmlInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);

                        Toast.makeText(Radio158831.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist first, so that the play intent's index refers to
                // the same list. The index is the playlist's current row, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                return;
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the local cursor moves and the rows are redrawn so the highlight
            // follows.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between two modes: SEQUENTIAL goes to SHUFFLE, and any
            // other mode goes back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing
            // playlist or a null mode counts as OFF, so the first press turns on ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            return;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //
    // ---------------------------------------------------------------------
    //                               CONTEXT MENU
    // ---------------------------------------------------------------------
    //

    private static final int MENU_ITEM_GROUP_ID_RINGTONE = 1;
    /**
     * Each context menu entry stores its action in the group ID and its playlist row in the item
     * ID, so onContextItemSelected can decode both from the selected MenuItem.
     */
    private static final int MENU_ITEM_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_GROUP_ID_ALARM_SOUND = 3;
    private static final int MENU_ITEM_GROUP_ID_SHARE = 4;
    private static final int MENU_ITEM_GROUP_ID_INFO = 6;
    private static final int MENU_ITEM_GROUP_ID_PLAY_FROM_CACHE = 11;
    private static final int MENU_ITEM_GROUP_ID_DOWNLOAD_FROM_CACHE = 12;
    private static final int MENU_ITEM_GROUP_ID_DELETE_FILE_FROM_CACHE = 13;
    private static final int MENU_ITEM_GROUP_ID_GO_TO_SHARED_STREAM = 14;
    private static final int MENU_ITEM_GROUP_ID_GO_TO_SHARED_FILE = 15;
    private static final int MENU_ITEM_GROUP_ID_PAUSE_SHARED_STREAM = 16;
    private static final int MENU_ITEM_GROUP_ID_STOP_SHARED_STREAM = 17;
    private static final int MENU_ITEM_GROUP_ID_RESTART_SHARED_STREAM = 18;
    private static final int MENU_ITEM_GROUP_ID_DELETE_SHARED_STREAM = 19;

    /**
     * These flags decide both whether an entry is added to the menu and whether its selection is
     * acted on. The ringtone entry also needs phone service.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(MENU_ITEM_GROUP_ID_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_ITEM_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_ITEM_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_ITEM_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_ITEM_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item ID holds the row position, and -1 marks entries that do not belong to a row,
        // which go to the superclass. A matched group that does nothing still reaches the final
        // return of true.
        int position = menuItem.getItemId();
        if (position == -1) {
            return(super.onContextItemSelected(menuItem));
        }

        Intent intent = null;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
        case MENU_ITEM_GROUP_ID_RINGTONE:
            if (ringtoneEnabled) {
                // Setting a sound needs system settings write access, and then storage permission.
                // If write access is missing, the user goes to the settings screen first, and
                // onActivityResult continues the flow with the stored request.
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_ADD_TO_RINGTONES, position);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_ADD_TO_RINGTONES, position);
                }
                return (true);
            }
            break;

        case MENU_ITEM_GROUP_ID_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_ADD_TO_NOTIFICATION_SOUNDS, position);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_ADD_TO_NOTIFICATION_SOUNDS, position);
                }
                return (true);
            }
            break;

        case MENU_ITEM_GROUP_ID_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_ADD_TO_ALARM_SOUNDS, position);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_ADD_TO_ALARM_SOUNDS, position);
                }
                return (true);
            }
            break;

        case MENU_ITEM_GROUP_ID_SHARE:
            if (shareEnabled) {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);

                    if (item != null) {
                        // The share text describes the row. If it comes out empty, it falls back
                        // to a listening_to line that names the app.
                        String playingText = describeNowPlaying(item);

                        String txt = playingText;

                        if (txt.length() == 0) {
                            String appName = AppInfo.getAppName(this, accentColor);

                            txt = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, txt);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return (true);
                }
            }
            break;

        case MENU_ITEM_GROUP_ID_INFO:
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();

                    // The item is stored before the dialog opens, because onPrepareDialog reads
                    // pendingItem to start the fetch.
                    pendingItem = item;

                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            break;

        case MENU_ITEM_GROUP_ID_PLAY_FROM_CACHE:
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);

                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator.
                    // PendingIntents that differ only in their extras would otherwise be treated
                    // as the same one.
                    int requestId = IdGenerator.next();

                    Playlist playlist_ = playlist;
                    String itemTitle = item.title;

                    // The play request is prepared now and fired later by the cache service once
                    // the download finishes. It carries the row, the playlist id, the manager
                    // prefix and the title, so the service can play without this activity.
                    Intent playIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", position);
                    playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    if (playlist_ != null) {
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", playlist_.id);
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158831_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", itemTitle);
                    }

                    String playlistFilename = "Radio158831_playlist.json";
                    // A second PendingIntent lets the receiver reload this activity's playlist
                    // file, in case the playlist is no longer in memory.
                    Intent loadIntent = Radio158831_PlaylistManager.createLoadIntent(this, playlistFilename);
                    PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                    playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (playPendingIntent != null) {
                        // A bound cache service takes the call directly. Otherwise the same
                        // request goes out as an AudioCache DOWNLOAD intent with autoplay turned
                        // on.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return (true);
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return (true);
                    }
                }
            }
            break;

        case MENU_ITEM_GROUP_ID_DOWNLOAD_FROM_CACHE:
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);

                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Downloads without autoplay, either directly or through the DOWNLOAD intent
                    // with AUTOPLAY set to false. Live streams are never offered this action.
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri);
                    } else {
                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    return (true);
                }
            }
            break;

        case MENU_ITEM_GROUP_ID_DELETE_FILE_FROM_CACHE:
            // This action needs the bound cache service. When the service is not bound, the switch
            // breaks and the method still returns true.
            if (this.playlist != null && audioCacheService != null) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                    return (true);
                }
            }
            break;

        case MENU_ITEM_GROUP_ID_GO_TO_SHARED_STREAM:
        case MENU_ITEM_GROUP_ID_GO_TO_SHARED_FILE:
            // Both go-to actions simply play the row, just like tapping it.
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
            return (true);

        case MENU_ITEM_GROUP_ID_PAUSE_SHARED_STREAM:
            // Pausing or stopping applies only when the service is playing this playlist and the
            // row is its current track. Autostart is turned off first so the player does not start
            // up again on its own.
            if (audioService != null) {
                if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);

                        return(true);
                    }
                }
            }
            break;

        case MENU_ITEM_GROUP_ID_STOP_SHARED_STREAM:
            if (audioService != null) {
                if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return(true);
                    }
                }
            }
            break;

        case MENU_ITEM_GROUP_ID_RESTART_SHARED_STREAM :
            // If the row is the current track of the service's matching list, the player is reset
            // and the row's cached value is set to 0. For any other row, only the cached value is
            // reset, and only when the cache service is bound. The rows are redrawn when something
            // changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    audioService.reset();

                    if (audioCacheService != null) {
                        audioCacheService.setValue(playlist.getUri(position), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setValue(playlist.getUri(position), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return(true);
                    }
                }
            }
            break;

        case MENU_ITEM_GROUP_ID_DELETE_SHARED_STREAM:
            // Deletes the cached file either through the bound service or through an AudioCache
            // DELETE intent, so the action works whether or not the cache service is bound.
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                        return (true);
                    } else {
                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                        return (true);
                    }
                }
            }
            break;

        default:
            return(super.onContextItemSelected(menuItem));
        }
        return(true);
    }

    /**
     * Returns true when the uri is non-null and differs from lastBadHtml. For example, with
     * lastBadHtml "u1", the uri "u1" gives false, so no new request is sent, while "u2" gives
     * true. A null uri also gives false.
     */
    private boolean hasNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Entry point for stream status results, also used directly for streams that are not fetched
     * again. The pending state is cleared at once, while the dialog work is posted to the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // fillTrackInfo sets every trackInfo field except the scroll offset, which is
                    // reset here so the new dialog opens at the top.
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A real StreamStatus adds the stream's current title under the item title, separated by a blank
     * line. For example, "Station" and "Song" become "Station", a blank line, then "Song".
     * StreamStatus.empty() or null leaves only the item title and no status block.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != StreamStatus.empty()) {
            String lineSep = System.getProperty("line.separator");

            // A song title of "" leaves just the item title, with no blank lines added.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                    item.title + lineSep + lineSep + trackInfo.getSongTitle() :
                    item.title;

            // The status block lists online or offline (status != 0 counts as online), current
            // and unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + lineSep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams never have tag metadata, so these sections are always hidden for them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Stores the pending request and then explains why the system settings screen is needed. OK
     * opens that screen for this package, and its result comes back to onActivityResult as
     * REQUEST_MANAGE_WRITE_SETTINGS; any other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // This requires a special permission that the user has to grant from the system settings.

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                    startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener handles both buttons and tells them apart by button code. A back press or a tap
     * outside the dialog goes to cancelListener instead.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, actionListener)
            .setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, that the playlist and item exist, that
     * the item is not a live stream, and that phone service is present for TYPE_RINGTONE. Only
     * when all pass does it start SetRingtoneService with the item, the folder and the type. Each
     * failed check shows a toast, most of them naming the type.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (isExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is saved with the instance state and compared with the no_track string elsewhere.
     * The view is looked up lazily, because playTrackAt and onStop set trackTitleView to null.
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

    private TextView timeView;

    /**
     * Looks up the time view on first use and keeps it; the blink timer and progressRunnable use
     * the same field.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Shown when nothing is playing or when the service reports a position of -1.
     */
    private static final String DEFAULT_TIME_STRING = "0:00";

    // Shows the pause button while this playlist is playing, the play button otherwise
    private void updateControlVisibility(boolean playing) {
        // Both conditions must hold. For example, if the service is playing another playlist, this
        // screen still shows its play button.
        boolean showPause = playing && isPlayingThisPlaylist();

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

    /**
     * Reuses one Toast, so a new message updates the same toast instead of creating another. Null
     * or empty messages are ignored.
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
     * Color applied to the controls. applyThemeColor overwrites it, and derivedColor is computed
     * there from it.
     */
    private int themeColor = -536870913;
    private int derivedColor = -536870913;

    /**
     * A swatch of -1 is resolved to the text color of the toolbar theme attribute. If that
     * attribute is 0, themeColor keeps its previous value. The play, pause and stop icons are then
     * tinted with SRC_IN, which keeps each icon's shape and alpha but replaces its color, and the
     * title and time text get the same color.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = swatchColor;
            }
        }
        else {
            themeColor = swatchColor;
        }

        derivedColor = themeColor;
        // The toolbar theme is resolved again here, because the branch above resolves it only when
        // the swatch is -1.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            derivedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, mode);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, mode);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, mode);
        }
    }

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                // INVISIBLE keeps the view's space in the layout, so the blink does not shift the
                // controls. blinkState flips on each tick, so visibility alternates.
                timeView.setVisibility(blinkState ?
                        View.VISIBLE :
                        View.INVISIBLE
                );

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Moves the playlist cursor and then plays the row only if the adapter has an item there and
     * the service is bound. Clearing trackTitleView makes the next title update look the view up
     * again. When the activity is not bound yet, the same play intent is also used to bind, and
     * onServiceConnected later refreshes the UI.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ?  adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;

            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", position);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion from resources. onCreate passes a max age of
     * 0 when dialog state has to be restored, and ONE_DAY_MILLISECS otherwise.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.action.LOAD", null,
                this, Radio158831_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158831_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The pending request code doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound type to set. If storage permission is
     * already granted, the sound is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user. After the user accepts, request the permission.

                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is read when OK is pressed. A cancel in between
                            // sets it to -1, but in that case this button handler does not run.
                            ActivityCompat.requestPermissions(Radio158831.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
        }
        else {
            // Permission already granted.

            switch (requestCode) {
            case REQUEST_ADD_TO_RINGTONES:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_ADD_TO_NOTIFICATION_SOUNDS:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ADD_TO_ALARM_SOUNDS:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_ADD_TO_RINGTONES:
            // If request is cancelled, the result arrays are empty.

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_ADD_TO_NOTIFICATION_SOUNDS:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_ADD_TO_ALARM_SOUNDS:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

   /**
    * Dialog IDs and request codes are separate number spaces, so values may overlap. Request codes
    * 1 to 3 are used both for the ringtone flow and for the storage permission request, and 50
    * marks the return from the system settings screen.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GET_TRACK_INFO = 3;

   private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

   private static final int REQUEST_ADD_TO_RINGTONES = 1;
   private static final int REQUEST_ADD_TO_NOTIFICATION_SOUNDS = 2;
   private static final int REQUEST_ADD_TO_ALARM_SOUNDS = 3;

    /**
     * Last text set in the track title view. It is saved across recreation and shown again in
     * onCreate.
     */
    private String statusText;

    /**
     * Set from PodcastPreferences in each onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * Filled in by playlistConnection. bindRequested stops a second bind while one is in progress,
     * and onStop unbinds when either flag is set.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Receivers are created and registered in onStart, and unregistered and set to null in onStop,
     * so each is registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheBinding cacheCallbacks;

    /**
     * Handles broadcasts from the audio service. Every broadcast is dropped unless the service is
     * playing this playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(s)) {
                // Stopped resets the seek bar and time, shows play and stops the blink. It also
                // clears the title unless the title already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText(DEFAULT_TIME_STRING);
                    updateControlVisibility(false);
                    if (blinkTask != null) {
                        if (timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Preparing shows the service's title and the pause button, and resets progress to
                // zero before the first position arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updateControlVisibility(true);
                    if (blinkTask != null) {
                        if (timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText(DEFAULT_TIME_STRING);
                    break;

                case Playing:
                    updatePlaybackUi();
                    updateControlVisibility(true);
                    if (blinkTask != null) {
                        if (timeView != null) {
                            blinkTask.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // Paused leaves the last time on screen and makes it blink until the next Playing,
                // Preparing or Stopped state.
                case Paused:
                    updateControlVisibility(false);
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;

                default:
                    break;
                }

                // The rows are redrawn after every state change so that the playing marker follows
                // the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is formatted by TimeFormatter for the time text. The seek bar
                // is updated only when it has been found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. If the service is stopped and the title
                // shows something other than no_track, the new text is replaced by "", so a
                // stopped player shows no stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                // A service error replaces the track title. A missing message is ignored.
                if (error != null) {
                    setTrackTitle(error);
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

            if ("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. Loaded and expanded lists replace the playlist
     * field and are handed to the audio service, a failed load starts an expansion, and only an
     * expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean synchronize;
                // synchronize is computed before the playlist field is replaced, so it compares
                // the service's list with the old playlist. A service with no list also counts as
                // in sync.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist))) {
                    synchronize = true;
                } else {
                    synchronize = false;
                }

                // A loaded list always starts with repeat OFF, while the shuffle mode comes from
                // preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio158831_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded list is written back through the manager. savePlaylistToFile also
                    // makes it the manager's current playlist.
                    savePlaylistToFile();

                    if (synchronize) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        // Restarts the blink when the service is still paused on this playlist
                        // after the reload.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays;
                // the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylistFromResources();
            }
            else if ("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean synchronize;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist))) {
                    synchronize = true;
                } else {
                    synchronize = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio158831_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The list is not saved here, because the expansion request already asked the
                    // manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (synchronize) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if STATUS names no PlaylistStatus. Load and save errors leave
                    // the UI as it is.
                    PlaylistStatus status_ = PlaylistStatus.valueOf(status);
                    switch (status_) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            // Both callers pass the playlist field itself, so newList is the activity's list here.
            // The index repair runs only when the service holds a different list object that still
            // matches newList; a service list that matches neither returns without handing the new
            // list over.
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.checkConsistency();
                if (!currentList.isEqualTo(playlist)) {
                    if (!currentList.matches(newList)) {
                        return;
                    }
                    // The service list's cursor is kept when it points at the item the service is
                    // playing. Otherwise the playing item is searched for in newList, first as an
                    // item and then by uri. For example, if the playing item "b" was at row 1 and
                    // is at row 2 in newList, the cursor moves to 2.
                    int currentTrack = currentList.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(currentList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newList.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1, or one outside the list, leaves newList's cursor unchanged.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the player state so that savePlaylistState records what the service is
                // doing.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);

            audioService.playerType = 3;
        }
    }

   private LocalBroadcastManager broadcastManager;
   /**
    * Created when the activity object is constructed, so it posts to the main thread.
    */
   private final Handler handler = new Handler();

   private CacheSyncTask cacheTask;

   /**
    * Does nothing unless the service is playing this playlist. The title is set only when the view
    * has not been looked up yet, so a broadcast title already shown is not overwritten. While
    * playing, progressRunnable is scheduled 1 s ahead to keep the time moving.
    */
   private void updatePlaybackUi() {
       if (audioService != null && isPlayingThisPlaylist()) {
           if (audioService.hasCurrentTrack()) {
               if (trackTitleView == null) {
                   setTrackTitle(audioService.getTrackTitle());
               }

               final int time = audioService.getPosition();
               // A position of -1 from the service shows DEFAULT_TIME_STRING instead of a
               // formatted time.
               setTimeText(time != -1 ? TimeFormatter.format(time) : DEFAULT_TIME_STRING);

               if (audioService.isPlaying() && timeView != null) {
                   timeView.postDelayed(progressRunnable, 1000L);
               }
           }
           else {
               setTimeText(DEFAULT_TIME_STRING);
           }

           updateControlVisibility(audioService.isPlaying());
       }
   }

   /**
    * Maps the three RingtoneManager types to a readable name for toasts, and throws
    * IllegalArgumentException for any other type.
    */
   private String getRingtoneTypeName(int type) {
       final int id;

       switch (type) {
       case RingtoneManager.TYPE_RINGTONE:
           id = R.string.ringtone;
           break;

       case RingtoneManager.TYPE_NOTIFICATION:
           id = R.string.notification_sound;
           break;

       case RingtoneManager.TYPE_ALARM:
           id = R.string.alarm_sound;
           break;

       default:
           throw new IllegalArgumentException("Invalid type: " + type);
       }

       return(getString(id));
   }

    private static String getEventName() {
        String category = "Radio";

        // "Radio" lowercased plus "_event" gives "radio_event".
        return(category.toLowerCase() + "_event");
    }

    /**
     * startProgressWhenReady records a spinner request made before the refresh menu item existed,
     * and onCreateOptionsMenu carries it out. needRefreshAction decides whether the menu keeps the
     * refresh item at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private SeekBar seekBar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // The app will remain without the required permission.

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

   private ServiceConnection playlistConnection = new ServiceConnection() {
       @Override
       public final void onServiceConnected(ComponentName name, IBinder service) {
           ServiceBinder binder = (ServiceBinder) service;
           // The null checks below let the method continue even when no service object comes back
           // from the binder.
           audioService = (AudioService) binder.serviceReference.get();
           serviceBound = true;

           updatePlaybackUi();

           if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

           if (playlist != null && audioService != null) {
               Playlist serviceList = audioService.getPlaylist();
               if (serviceList == null || serviceList.size() == 0) {
                   audioService.setPlaylist(playlist);

                   audioService.playerType = 3;
                   audioService.setAutoStart(false);
               } else {
                   if (playlist.matches(serviceList)) {
                       playlist = serviceList;

                       audioService.playerType = 3;
                       audioService.setAutoStart(false);

                       PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                       if (adapter != null) {
                           adapter.setPlaylist(serviceList);
                       }
                   }
               }

               if (autoPlayTrack >= 0) {
                   playTrackAt(autoPlayTrack);
                   autoPlayTrack = -1;
                   needsPlaylistSync = false;
               } else if (needsPlaylistSync) {
                   playTrackAt(0);
                   needsPlaylistSync = false;
               }
           }
       }

       @Override
       public final void onServiceDisconnected(ComponentName name) {
           serviceBound = false;
       }
   };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158831_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio158831.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheCallbacks = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private boolean blinkState = false;

    /**
     * Refreshes the seek bar and time about once a second. It posts itself again, on the seek bar
     * if present and otherwise on the time view, and only while the service is playing, so the
     * loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText(DEFAULT_TIME_STRING);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText(DEFAULT_TIME_STRING);
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "Title (Album, Artist, Year)" and drops any empty part. For example, title "Song",
     * album "", artist "Band" and year "1999" give "Song (Band, 1999)", and a title with no
     * details stays bare. A shareable item has its uri appended after a space, an item without a
     * title is described by its uri alone, and the result is always wrapped in the listening_to
     * string.
     */
    private String describeNowPlaying(AudioItem item) {
        String playingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                playingText = title;

                if (item.isShareable()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += item.uri;
                }
            }
            else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    playingText = item.uri;
                }
            }
        }

        return(getString(R.string.listening_to, playingText));
    }

    /**
     * Looked up once and cached. updateControlVisibility can also fill these in later.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * When true, a newly connected service or a refreshed list starts track 0 unless an autoplay
     * row is set. onCreate resets it to false.
     */
    private boolean needsPlaylistSync = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158831_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id that the inflated layout declares instead of giving it the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean initialExpansion = false;
        // The keys must match those written in onSaveInstanceState. A saved pending item means a
        // fetch was interrupted, which forces a fresh load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                initialExpansion = true;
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

        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistSync = false;
        // While the manager is busy loading or expanding, its broadcast will deliver the list, so
        // no new request is made; the spinner is shown if it is expanding.
        if (!Radio158831_PlaylistManager.isLoadingOrExpanding(this)) {
            //
            // Load/expand the playlist:
            //

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158831_track_types, R.array.Radio158831_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, with showingTrackInfo true the max age is 0. An ordinary start uses
                // ONE_DAY_MILLISECS.
                startPlaylistLoad(showingTrackInfo || initialExpansion ?
                        0 : ONE_DAY_MILLISECS);
            } else {
                // A list that is not expandable is built right away from the resource arrays,
                // without the manager, and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio158831/radio_playlist_556216_260045_158831";
                builder = builder.fromResources(this, R.array.Radio158831_track_files, R.array.Radio158831_track_titles,
                        R.array.Radio158831_track_descriptions, R.array.Radio158831_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio158831_track_types, R.array.Radio158831_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio158831_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor resolve the color from the toolbar theme until a real swatch
        // arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

            return(builder.create());
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        // cancel(true) also interrupts the task's thread if it is running.
                        metadataTask.cancel(true);
                        metadataTask = null;

                        pendingItem = null;

                        removeDialog(Radio158831.DIALOG_GET_TRACK_INFO);
                    }
                }
            });

            return(progressDialog);
        }

        return(super.onCreateDialog(id));
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the playlist matches the
        // service's list.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 the settings write permission is granted at install, so no check is needed
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return(Settings.System.canWrite(this));
        }
        else {
            return(true);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE means no
        // phone.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean playlistExpandable;

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu to carry out.
     */
    private void showRefreshAction() {
        boolean wait = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        startProgressWhenReady = wait;
    }

    /**
     * Clears both the spinner and any postponed request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes a shell playlist, built without the resource arrays, as the manager's current
     * list, then asks the manager to expand the arrays into the JSON file and save it. The spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio158831_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio158831/radio_playlist_556216_260045_158831";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();

        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist shellPlaylist = builder.build();

        Radio158831_PlaylistManager.setCurrentPlaylist(shellPlaylist);

        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158831_track_files);

        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158831_track_titles);

        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158831_track_descriptions);

        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158831_track_types);

        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158831_playlist.json");

        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The save intent carries only the filename, so the list to save is set on the manager before
     * the service starts.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.action.SAVE", null,
                this, Radio158831_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158831_playlist.json");
        Radio158831_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * row saved in preferences. With a bound service, a pending autoplay row, or track 0 when a
     * sync was requested, starts only if the service is stopped or is paused on another playlist.
     * For example, a service paused on this same playlist is left alone.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio158831));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack < 0) {
                if (!needsPlaylistSync) {
                    return;
                }

                boolean synchronize = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !synchronize)) {
                    playTrackAt(0);
                }
            } else {
                boolean synchronize = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !synchronize)) {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay row is consumed whether or not it actually started.
                autoPlayTrack = -1;
            }

            needsPlaylistSync = false;
        }
    }

    private Playlist playlist;

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * A named preferences file for the shuffle and repeat modes. The activity's own getPreferences
     * file holds the list position and player state instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back through four sources: the stored name, then the playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that matches no ShuffleMode is ignored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String name = (prefs != null) ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (name != null) {
            try {
                mode = Playlist.ShuffleMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                mode = null;
            }
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(mode);
    }

    /**
     * Sets the mode on both the activity list and the service list, which may be different
     * objects, and commits it synchronously. Menu choices pass a null message, so no toast is
     * shown for them.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist newList = (audioService != null) ? audioService.getPlaylist() : null;
        if (newList != null) {
            newList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the mode to the service and to the playlist, and stores it under PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

   private TextView trackTitleView;

    /**
     * Matches each row's cache record against the disk and the player off the main thread. It
     * reports whether any record changed, so that onPostExecute redraws the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio158831 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (activity.playlist != null && cacheService != null) {
                // A file counts as present only if useCache is true, so when
                // NetworkUtils.isAvailable() is false every cached entry is marked not cached.
                boolean useCache = NetworkUtils.isAvailable();
                boolean resume = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean synchronize = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty(), and the player-state step below is skipped because
                    // synchronize is false.
                    AudioItem currentItem = synchronize ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int n = activity.playlist.size();
                    // The cancel check lets onStop end the loop between rows.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean isCurrent = item.isSameAs(currentItem);

                            if (cacheService.containsKey(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);

                                // track cache state:
                                if (cacheItem.cached) {
                                    boolean isCached = useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        cacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isCached) {
                                        cacheService.setCached(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // track download state:
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only when downloads are allowed. A
                                // PLAYING or STREAMING mark on any row other than the service's
                                // current one is changed to STOPPED.
                                if (resume && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!synchronize || !isCurrent) {
                                        cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // track player state:
                            if (synchronize && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    cacheService.setState(fromUri, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING
                                    );
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file checks run and download and player
                    // states are left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (cacheService.containsKey(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);

                                // track cache state:

                                if (cacheItem.cached) {
                                    boolean isCached = useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        cacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = useCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isCached) {
                                        cacheService.setCached(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return(new Boolean(changed));
        }
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task does not touch the views.
            if (!isCancelled()) {
                if (changed && activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158831.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio158831_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio158831_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_MILLISECS);
            }
        }
    }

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

   @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Stores the first fully visible row, with 0 when there is none, plus the player state and
     * current index. playlist.playerState must be non-null here, because name() is called on it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //
    // ---------------------------------------------------------------------
    //                               Menu
    // ---------------------------------------------------------------------
    //

    /**
     * Called to create the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    private boolean shareMenuEnabled = true;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean additionalStep = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            additionalStep = true;
            break;

        case R.id.refresh:
            {
                savePlaylistState();

                expandPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();

                additionalStep = true;
                break;
            }

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                additionalStep = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                additionalStep = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                additionalStep = true;
            }
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.share:
            Intent intent;
            String txt = "";
            // Share text comes from the service's title, skipping the no_track text, with the uri
            // added if the item is shareable. Otherwise it describes the playlist's current row.
            // If it is still empty, it names the app.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    txt = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isShareable()) {
                        if (txt.length() > 0) {
                            txt += " ";
                        }

                        txt += currentItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();

                txt = describeNowPlaying(currentItem);
            }

            if (txt.length() == 0) {
                String appName = AppInfo.getAppName(this, accentColor);

                txt = getString(R.string.listening_to, appName);
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, txt);
            startActivity(intent);
            additionalStep = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            additionalStep = true;
            break;
        }

        if (!additionalStep) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

}
