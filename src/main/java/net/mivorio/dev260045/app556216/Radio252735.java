/*
 * Runs a radio playlist screen: it shows the stations in a RecyclerView, sends play, pause, stop,
 * skip and row-menu commands to a bound AudioService, and follows that service's progress through
 * local broadcasts. The playlist comes from Radio252735_PlaylistManager. The activity puts a
 * playlist or skeleton in the manager's static current playlist, starts the manager service, and
 * takes the result when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives. Services are
 * bound and receivers registered in onStart, and all are released in onStop. A bound
 * AudioCacheService drives a background sync that checks cache records against files and playback
 * state, and context-menu actions cover track info dialogs, downloads, sharing and setting a track
 * as a system sound once the needed permissions are granted.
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
 * Activity for one radio playlist screen. The static defaultsEnabled and reachabilityChecker are
 * shared by every instance of this class. themeColor starts at -1, which onCreate treats as not
 * yet resolved and replaces with the accent colour from AppInfo.
 */
@SuppressWarnings("ConstantConditions")
public class Radio252735 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener { private static boolean defaultsEnabled=true; int themeColor=-1; private static MivorioActivity.ReachabilityChecker reachabilityChecker=new MivorioActivity.ReachabilityChecker();
    /**
     * Name of the shared preferences file behind getPrefs, which holds the shuffle and repeat
     * modes. It is separate from getPreferences(MODE_PRIVATE), the activity's own file, where
     * saveListPosition writes the list index, player state and current track.
     */
    protected static final String PREF_FILE_NAME="net.mivorio.dev260045.app556216.AudioActivity";

    /**
     * Keys in the activity's own preferences file, written together by saveListPosition;
     * refreshPlaylistView reads LIST_INDEX_NAME back to restore the scroll position.
     */
    private static final String CURRENT_TRACK_NAME="currentTrack"; private static final String PLAYER_STATE_NAME="playerState"; private static final String LIST_INDEX_NAME="listIndex";
    /**
     * The stored value is an enum constant name, because getPlaylistShuffleMode turns it back into
     * a mode with ShuffleMode.valueOf.
     */
    private static final String SHUFFLE_MODE_NAME="PLAYLIST_MODE";
    /**
     * REPEAT_MODE_NAME holds a RepeatMode name written by setRepeatMode. GETTING_TRACK_INFO keys
     * the parcelled item whose info was still being fetched when state was saved; onCreate
     * restores it.
     */
    private static final String REPEAT_MODE_NAME="REPEAT_MODE"; private static final String GETTING_TRACK_INFO="GettingTrackInfo";

    /**
     * Bundle keys for the track info dialog text. onSaveInstanceState writes each field and
     * onCreate reads them back, so the dialog can be rebuilt after recreation.
     */
    private static final String TRACK_INFO_TITLE="TrackInfoTitle"; private static final String TRACK_INFO_ALBUM="TrackInfoAlbum"; private static final String TRACK_INFO_ARTIST="TrackInfoArtist";
    private static final String TRACK_INFO_YEAR="TrackInfoYear"; private static final String TRACK_INFO_SHOUTCAST="TrackInfoShoutcast"; private static final String TRACK_INFO_DESCRIPTION="TrackInfoDescription";
    /**
     * TRACK_INFO_SCROLL_Y keeps the dialog's scroll offset, SHOWING_TRACK_INFO records whether the
     * dialog was up, and LAST_BAD7_HTML carries the url held in lastBadHtml.
     */
    private static final String TRACK_INFO_SCROLL_Y="TrackInfoScrollY"; private static final String SHOWING_TRACK_INFO="ShowingTrackInfo"; private static final String LAST_BAD7_HTML="LastBad7Html";
    /**
     * Saved so that a recreated activity knows, without asking the playlist manager again, whether
     * to offer the refresh action and whether the playlist is expandable.
     */
    private static final String NEED_REFRESH_ACTION="NeedRefreshAction"; private static final String PLAYLIST_IS_EXPANDABLE="PlaylistIsExpandable";
    /**
     * Context-menu group ids for the set-as-sound entries. The ringtone, notification and alarm
     * groups also serve as permission request codes; see the REQUEST_* constants below.
     */
    private static final String STATUS_TEXT="StatusText"; private static final int CONTEXT_RINGTONE=1; private static final int CONTEXT_NOTIFICATION=2;

    /**
     * DIALOG_TRACK_INFO and DIALOG_DOWNLOADING are the ids passed to showDialog. onCreateDialog
     * builds each dialog, and onPrepareDialog fills it or starts its work.
     */
    private static final int CONTEXT_ALARM=3; private static final int CONTEXT_SHARE=4; static final int DIALOG_TRACK_INFO=2; static final int DIALOG_DOWNLOADING=3;
    /**
     * The permission request codes equal the matching CONTEXT_* groups (1, 2, 3).
     * setRingtoneWithPermission passes the group straight to requestPermissions and
     * onRequestPermissionsResult maps the code back, so changing only one side breaks the mapping.
     * MANAGE_WRITE_SETTINGS is the startActivityForResult code for the system write-settings
     * screen.
     */
    private static final int REQUEST_SAVE_PERMISSIONS =1; private static final int REQUEST_NOTIFICATION_PERMISSIONS=2; private static final int REQUEST_ALARM_PERMISSIONS=3; private static final int
            MANAGE_WRITE_SETTINGS =50;

    /**
     * Prefix for the playlist manager actions below, so each action name belongs to this activity.
     */
    private static final String ACTION_PREFIX="net.mivorio.dev260045.app556216.";

    /**
     * Background colour taken from the toolbar swatch and applied to the controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text last shown as the track title. setTrackTitle keeps it in step with the view, it is
     * saved across recreation, and the receiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and null before that, so most methods check it first;
     * onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the bindService return value in onStart and again on connection, and cleared in
     * onStop and on disconnection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Receivers are created and registered in onStart, then unregistered and nulled in onStop; a
     * null field is how onStart knows to register again.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle; String trackInfoAlbum; String trackInfoArtist; String trackInfoYear; String trackInfoShoutcast; String trackInfoDescription;
    /**
     * gettingTrackInfo marks the item whose info is being fetched and is null when no fetch is
     * pending. metadataTask is the running fetch, cancelled from the progress dialog or in
     * onDestroy. lastBadHtml is the url for which isNewHtml returns false, so a live stream with
     * that url gets no stream fetch.
     */
    AudioItem gettingTrackInfo; MetadataTask metadataTask; volatile String lastBadHtml; private boolean playlistExpandable;
    /**
     * pendingAutoPlayFirst asks for the first track to play once both the playlist and the service
     * are ready; onCreate sets it to false. configChanging is true from
     * onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean pendingAutoPlayFirst; private boolean configChanging;

    /**
     * Created in onCreate. playTrack and the receivers use recyclerView's adapter without checking
     * the view for null.
     */
    protected RecyclerView recyclerView; protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, present only when needRefreshAction is set; startRefreshAnimation
     * swaps its action view for a progress view.
     */
    private MenuItem refreshItem;
    /**
     * refreshAnimationPending remembers a refresh animation requested before the menu existed, and
     * onCreateOptionsMenu applies it. needRefreshAction decides whether the menu keeps the refresh
     * item at all.
     */
    private boolean refreshAnimationPending; private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown, or should be shown again after recreation; the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be replaced by the service's own instance on
     * connection, and by the manager's result after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheBinding;
    /**
     * These views are looked up on first use. onStop nulls seekBar and trackTitleView so they are
     * found again after a restart.
     */
    private SeekBar seekBar; private TextView currentTimeView; private TextView trackTitleView;
    private ImageButton playButton; private ImageButton pauseButton; private ImageButton stopButton;
    /**
     * pendingType and pendingPosition hold one set-as-sound request (context group and row) across
     * permission dialogs, the permission callback and the write-settings screen. A value of -1 in
     * either means nothing is pending.
     */
    private int pendingType=-1;
    private int pendingPosition=-1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType=PlayerType.STREAM;

    /**
     * One Toast is kept here and reused by showToast.
     */
    private Toast toast=null; private int toolbarTint=-536870913; private int toolbarTintAlt=-536870913;
    /**
     * serviceBinding is set before bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, which prevents a second bind while the
     * first is in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound=false;
    private boolean serviceBinding=false;

    /**
     * Flags that decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. showShareAction decides whether the options menu keeps the
     * share item.
     */
    private boolean canSetRingtone=false; private boolean canSetNotification=false; private boolean canSetAlarm=false; private boolean canShare=true; private boolean showShareAction=true;
    /**
     * blinkVisible flips on each blinker tick so the time view alternates. handler is created
     * during field initialisation, which ties it to the thread that builds the activity; dialog
     * work from the track-info paths is posted through it.
     */
    private boolean blinkVisible=false; private final Handler handler=new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation=-1;
    /**
     * Row to start playing, read from the launch intent's AutoPlayTrack extra on a fresh start; -1
     * means none. It is consumed by whichever of onServiceConnected and refreshPlaylistView first
     * runs with both a playlist and a service present.
     */
    private int pendingTrackIndex=-1;

    /**
     * Playlist manager actions. Each result comes back as a local broadcast handled by
     * PlaylistManagerReceiver.
     */
    private static final String EXPAND_PLAYLIST_ACTION=ACTION_PREFIX+"Radio252735.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION=ACTION_PREFIX+"Radio252735.PlaylistManager.action.SAVE";
    private static final String LOAD_PLAYLIST_ACTION=ACTION_PREFIX+"Radio252735.PlaylistManager.action.LOAD";
    /**
     * File the manager loads the playlist from and saves it to.
     */
    private static final String FILENAME="Radio252735_playlist.json";

    /**
     * Fills audioService when the bind completes and reconciles the two playlists. If the service
     * already holds a non-empty matching playlist, the activity adopts the service's instance so
     * both share one current index and state. If the service holds none, the activity's playlist
     * is pushed to it. A pending track or auto-play request is handled last.
     */
    private ServiceConnection audioConnection=new ServiceConnection(){
        @Override public void onServiceConnected(ComponentName name, IBinder service){
            // The binder carries a reference to the service; the result is checked for null below.
            Radio252735.this.audioService=(AudioService)((ServiceBinder)service).serviceReference.get();
            Radio252735.this.serviceBound=true;
            Radio252735.this.updateNowPlaying();
            // When the service is paused on this playlist, the time display stops blinking, as in
            // the receiver's Paused case.
            if ((Radio252735.this.audioService!=null) && (Radio252735.this.isPlayingThisPlaylist()) && (Radio252735.this.audioService
                    .getState()==AudioService.PlaybackState.Paused)){
                if (Radio252735.this.blinker!=null) Radio252735.this.blinker.stop();
            }
            if ((Radio252735.this.playlist!=null) && (Radio252735.this.audioService!=null)){
                Playlist serviceList=Radio252735.this.audioService.getPlaylist();
                if ((serviceList!=null) && (serviceList.size()!=0)){
                    // A non-matching playlist already in the service is left as it is, and the
                    // activity keeps its own.
                    if (Radio252735.this.playlist.matches(serviceList)){
                        Radio252735.this.playlist=serviceList;
                        Radio252735.this.audioService.playerType=3;
                        Radio252735.this.audioService.setAutoStart(false);
                        PlaylistAdapter adaptr=(PlaylistAdapter)Radio252735.this.recyclerView.getAdapter();
                        if (adaptr!=null) adaptr.setPlaylist(serviceList);
                    }
                } else{
                    // An empty service playlist is replaced as well, so the service has this list
                    // to play.
                    Radio252735.this.audioService.setPlaylist(Radio252735.this.playlist);
                    Radio252735.this.audioService.playerType=3;
                    Radio252735.this.audioService.setAutoStart(false);
                }
                // A pending track takes priority over auto-playing the first track, and the return
                // skips the auto-play step. Example: launched with AutoPlayTrack 4, the connection
                // plays index 4 and clears both flags.
                if (Radio252735.this.pendingTrackIndex>=0){
                    Radio252735.this.playTrack(Radio252735.this.pendingTrackIndex);
                    Radio252735.this.pendingTrackIndex=-1;
                    Radio252735.this.pendingAutoPlayFirst=false;
                    return;
                }
                if (Radio252735.this.pendingAutoPlayFirst){
                    Radio252735.this.playTrack(0);
                    Radio252735.this.pendingAutoPlayFirst=false;
                }
            }
        }
        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName name){
            Radio252735.this.serviceBound=false;
        }
    };
    private ServiceConnection cacheConnection=new ServiceConnection(){
        // The cache service is given its file selection and merge before CacheSyncTask starts, so
        // the sync runs on that state.
        @Override public void onServiceConnected(ComponentName className, IBinder service){
            Radio252735.this.audioCacheService=(AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Radio252735.this.cacheBound=true;
            Radio252735.this.audioCacheService.selectFile("audio_cache.dat");
            Radio252735.this.audioCacheService.mergeFile("Radio252735_cache.dat");
            Radio252735.this.cacheSyncTask=new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            Radio252735.this.cacheSyncTask.owner=Radio252735.this;
            Radio252735.this.cacheSyncTask.execute();
        }
        @Override public void onServiceDisconnected(ComponentName arg0){
            Radio252735.this.cacheBound=false;
            Radio252735.this.cacheBinding=null;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible. The receiver starts the blinker
     * on Preparing, Stopped and Playing, and it is stopped on pause and in onDestroy.
     */
    private BlinkTimer blinker=new BlinkTimer(new Runnable(){
        @Override public void run(){
            if (currentTimeView!=null){
                currentTimeView.setVisibility(Radio252735.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio252735.this.blinkVisible=!Radio252735.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time once, then reposts itself after 1000 ms only while the service
     * reports playing, so the loop ends by itself when playback stops. A position of -1 from the
     * service shows as 0:00. It posts on the seek bar when there is one, and otherwise on the time
     * view.
     */
    private Runnable progressUpdater=new Runnable(){
        @Override public void run(){
            if (Radio252735.this.audioService!=null){
                if (Radio252735.this.seekBar!=null){
                    int currentTime=Radio252735.this.audioService.getPosition();
                    if (currentTime!=-1){
                        Radio252735.this.seekBar.setProgress(currentTime);
                        Radio252735.this.setTimeText(TimeFormatter.format(currentTime));
                    } else{
                        Radio252735.this.seekBar.setProgress(currentTime);
                        Radio252735.this.setTimeText("0:00");
                    }
                    if (Radio252735.this.audioService.isPlaying()){
                        Radio252735.this.seekBar.postDelayed(Radio252735.this.progressUpdater, 1000);
                    }
                    return;
                }
                int currentTime=Radio252735.this.audioService.getPosition();
                if (currentTime!=-1){
                    Radio252735.this.setTimeText(TimeFormatter.format(currentTime));
                } else{
                    Radio252735.this.setTimeText("0:00");
                }
                if (Radio252735.this.audioService.isPlaying()){
                    Radio252735.this.currentTimeView.postDelayed(Radio252735.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Picks the mode in this order: the stored preference, then the playlist's own mode, then the
     * service's mode, then SEQUENTIAL. Example: with nothing stored, no playlist and a bound
     * service in SHUFFLE, the result is SHUFFLE. A stored name that is not a constant makes
     * valueOf throw, and a playlist whose mode is null makes this return null.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode(){
        Playlist.ShuffleMode s=null;
        SharedPreferences prefs=this.getPrefs();
        String name=(prefs!=null) ? prefs.getString(SHUFFLE_MODE_NAME, null) : null;
        if (name!=null) s=Playlist.ShuffleMode.valueOf(name);
        if (s==null){
            if (playlist!=null) return playlist.shuffleMode;
            if (audioService!=null) return audioService.getShuffleMode();
            s= Playlist.ShuffleMode.SEQUENTIAL;
        }
        return s;
    }

    /**
     * Values the base class requests through these hooks: a fixed type and the localised activity
     * title.
     */
    @Override protected String getActivityTypeForAnalytics(){
        return "Radio";
    }
    @Override protected String getActivityTitleForAnalytics(){
        return this.getString(R.string.Radio252735_activity_title);
    }
    /**
     * Returns the constant string "radio_event".
     */
    private static String getEventName(){
        return "Radio".toLowerCase()+"_event";
    }
    /**
     * Starts a full expansion of the playlist resources in Radio252735_PlaylistManager. The
     * skeleton built here, with repeat OFF and the stored shuffle mode, goes through the manager's
     * static current playlist before the service starts. The resource array ids tell the manager
     * what to expand, and SAVE_AFTER_EXPANDING asks it to save the result. The answer is
     * PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING status, and both stop the
     * animation started here.
     */
    private void expandPlaylist(){
        Intent intent=new Intent(EXPAND_PLAYLIST_ACTION, null, this.getApplicationContext(), Radio252735_PlaylistManager.class);
        final Playlist.PlaylistExpander expander= new Playlist.PlaylistExpander(this);
        expander.path="Radio252735/radio_playlist_556216_260045_252735";
        expander.source= Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode=this.getPlaylistShuffleMode();
        expander.repeatMode= Playlist.RepeatMode.OFF;
        expander.ownerClassName=this.getClass().getName();
        Radio252735_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252735_track_files);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252735_track_titles);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252735_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252735_track_types);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    /**
     * Creates the adapter the first time and afterwards hands the current playlist to the existing
     * adapter, then restores the saved scroll row. With a service bound, it consumes a pending
     * track or auto-play request. The track plays only when the service is stopped, or paused on a
     * different playlist. Example: pendingTrackIndex 2 with the service paused on this same
     * playlist plays nothing but still clears the index. Without a service, the pending values
     * stay for onServiceConnected.
     */
    private void refreshPlaylistView(){
        if (this.recyclerView==null) return;
        if (this.recyclerView.getAdapter()==null){
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252735));
        } else{
            PlaylistAdapter adaptr=(PlaylistAdapter)this.recyclerView.getAdapter();
            if (adaptr!=null) adaptr.setPlaylist(this.playlist);
        }
        SharedPreferences prefs=this.getPreferences(Context.MODE_PRIVATE);
        if (prefs!=null){
            // Row saved by saveListPosition, or 0 when none was stored.
            int listIndex=prefs.getInt(LIST_INDEX_NAME, 0);
            if (this.layoutManager!=null) this.layoutManager.scrollToPosition(listIndex);
        }
        if ((this.playlist!=null) && (this.audioService!=null)){
            boolean playlistsMatch=false;
            if (this.pendingTrackIndex>=0){
                playlistsMatch=this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)){
                    this.playTrack(this.pendingTrackIndex);
                }
                this.pendingTrackIndex=-1;
            } else if (this.pendingAutoPlayFirst){
                playlistsMatch=this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)){
                    this.playTrack(0);
                }
            } else{
                return;
            }
            this.pendingAutoPlayFirst=false;
        }
    }
    private SharedPreferences getPrefs(){
        return this.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }
    /**
     * Stores the first fully visible row, together with the playlist's state and index. When no
     * row is fully visible, for example with an empty list, findFirstCompletelyVisibleItemPosition
     * returns -1 and 0 is stored instead. commit writes synchronously, so the values are on disk
     * before the pause or refresh continues.
     */
    private void saveListPosition(){
        int top;
        if (this.layoutManager!=null){
            top=this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top==-1) top=0;
            SharedPreferences prefs=this.getPreferences(Context.MODE_PRIVATE);
            if (prefs!=null){
                SharedPreferences.Editor editor=prefs.edit();
                if (editor!=null){
                    editor.putInt(LIST_INDEX_NAME, top);
                    if (this.playlist!=null){
                        editor.putString(PLAYER_STATE_NAME, this.playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_NAME, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Compares with matches rather than by identity, so a separately loaded copy of the same
     * playlist still counts.
     */
    private boolean isPlayingThisPlaylist(){
        return ((this.audioService!=null) && (this.playlist!=null) && this.playlist.matches(this.audioService.getPlaylist()));
    }
    @Override protected boolean isParentReachable(){
        return reachabilityChecker.isReachable(this, "material");
    }
    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument;
     * dismissing the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener
            cancelListener){
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    @Override public String[] getParentClassNamesArray(){
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected boolean getHandleCustomWindowColor(){
        return false;
    }
    @Override protected boolean isToolbarEnabled(){
        return true;
    }
    @Override protected boolean isDetailActivity(){
        return false;
    }
    /**
     * Maps a RingtoneManager type to the sound name shown in messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type){
        switch (type){
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: "+type);
    }
    /**
     * Before Android M there is no runtime write-settings grant, so true is returned on those
     * versions.
     */
    private boolean canWriteSettings(){
        return (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M)||Settings.System.canWrite(this);
    }
    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, as on a device without
     * telephony, returns false. Callers use this to refuse ringtones on such devices.
     */
    private boolean isPhoneCapable(){
        TelephonyManager tMan=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tMan==null) || (tMan.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Handles the return from the write-settings screen. resultCode is ignored and the permission
     * is checked again directly. If access is now granted, the stored request resumes with the
     * storage-permission step; otherwise it is dropped. Other request codes go only to the base
     * class.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode){
            case MANAGE_WRITE_SETTINGS :
                if (this.canWriteSettings()){
                    if ((this.pendingType!=-1) && (this.pendingPosition!=-1)){
                        this.setRingtoneWithPermission(this.pendingType, this.pendingPosition);
                    }
                } else{
                    this.pendingType=-1;
                    this.pendingPosition=-1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Remembers the request, shows why access is needed, and on OK opens the system write-settings
     * screen for this package; onActivityResult continues from there. Cancelling or dismissing the
     * dialog drops the stored request.
     */
    private void requestWriteSettingsPermission(int type, int position){
        this.pendingType=type;
        this.pendingPosition=position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which){
                Intent intent;
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                        Radio252735.this.startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio252735.this.pendingType=-1;
                        Radio252735.this.pendingPosition=-1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener(){
            @Override public void onCancel(DialogInterface dialog){
                Radio252735.this.pendingType=-1;
                Radio252735.this.pendingPosition=-1;
            }
        });
    }
    /**
     * The request code is the context group from setRingtoneWithPermission, mapped here to its
     * RingtoneManager type. An empty grant array, as for an interrupted request, does nothing.
     * Afterwards the stored request is cleared whatever the outcome, including for unknown codes.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        switch (requestCode){
            case REQUEST_SAVE_PERMISSIONS :
                if ((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED)){
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSIONS :
                if ((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED)){
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSIONS :
                if ((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED)){
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingType=-1;
        this.pendingPosition=-1;
    }
    // type is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission request code
    private void setRingtoneWithPermission(int type, int position){
        // Stored first so the rationale dialog and the permission callback can read them after
        // this method returns.
        this.pendingType=type;
        this.pendingPosition=position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
            // When the system advises showing a rationale, the dialog's OK asks for the permission
            // using the stored group as the request code. Without a rationale, the request is made
            // at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
                    @Override public void onClick(DialogInterface dialog, int which){
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252735.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio252735.this.pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio252735.this.pendingType=-1;
                                Radio252735.this.pendingPosition=-1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override public void onCancel(DialogInterface dialog){
                        Radio252735.this.pendingType=-1;
                        Radio252735.this.pendingPosition=-1;
                    }
                });
            } else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else{
            // The permission is already held, so the action runs now and the stored request is
            // cleared, since no callback will come.
            switch (type){
                case CONTEXT_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType=-1;
            this.pendingPosition=-1;
        }
    }
    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and the device can take calls or the type is not a ringtone. Each
     * failure shows its own toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the type, and it reports back on the actions SetRingtoneReceiver listens
     * for.
     */
    private void setAsSound(int position, int type){
        String state=Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)){
            if (this.playlist!=null){
                AudioItem trackItem=null;
                if (this.playlist.isValidIndex(position)){
                    trackItem=this.playlist.getItem(position);
                }
                if (trackItem!=null){
                    if (trackItem.type.isLiveStream()){
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else if (this.isPhoneCapable() || (type!=RingtoneManager.TYPE_RINGTONE)){
                        Intent intent=new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else{
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else{
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be the same
     * object. It then persists the mode, so getPlaylistShuffleMode returns it first from now on. A
     * null or empty message skips the toast, which is how the options-menu items change the mode
     * silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String playerMessage){
        if (this.playlist!=null) this.playlist.shuffleMode=mode;
        Playlist playlistInUse=null;
        if (this.audioService!=null) playlistInUse=this.audioService.getPlaylist();
        if (playlistInUse!=null) playlistInUse.shuffleMode=mode;
        SharedPreferences prefs=this.getPrefs();
        if (prefs!=null){
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null){
                editor.putString(SHUFFLE_MODE_NAME, mode.name());
                editor.commit();
            }
        }
        if ((playerMessage!=null) && (playerMessage.length()>0)){
            this.showToast(playerMessage);
        }
    }
    /**
     * The service takes the mode through setRepeatMode, and the local playlist and the shared
     * preferences file are updated too. As with shuffle, a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String playerMessage){
        if (this.audioService!=null){
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist!=null) this.playlist.repeatMode=repeatMode;
        SharedPreferences prefs=this.getPrefs();
        if (prefs!=null){
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null){
                editor.putString(REPEAT_MODE_NAME, repeatMode.name());
                editor.commit();
            }
        }
        if ((playerMessage!=null) && (playerMessage.length()>0)){
            this.showToast(playerMessage);
        }
    }
    /**
     * Looks the view up only once; if the layout has no time_current view, the call does nothing.
     */
    private void setTimeText(String timeText){
        if (this.currentTimeView==null){
            this.currentTimeView=(TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView!=null) this.currentTimeView.setText(timeText);
    }
    /**
     * Moves the local cursor, then needs both the adapter's item at that row and a service;
     * without either, nothing plays. The playlist is pushed to the service before the play intent,
     * so the index refers to that playlist. trackTitleView is nulled so updateNowPlaying rereads
     * the title. If the service is not yet bound, the play intent is also used to bind, and
     * onServiceConnected completes the update.
     */
    private void playTrack(int trackIndex){
        if (this.playlist!=null){
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adaptr=(PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item=null;
        if (adaptr!=null){
            item=adaptr.getItem(trackIndex);
        }
        if ((item!=null) && (this.audioService!=null)){
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType=3;
            this.audioService.setAutoStart(false);
            Intent playIntent=new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            this.trackTitleView=null;
            if (!this.serviceBound){
                this.serviceBinding=true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }
    /**
     * Does nothing unless the bound service is playing this activity's playlist. While the service
     * has a track it refreshes the title (only when trackTitleView was reset) and the time, and
     * starts the once-a-second progress loop if audio is playing. Otherwise it shows "0:00".
     */
    private void updateNowPlaying(){
        if ((this.audioService==null) || !this.isPlayingThisPlaylist()) return;
        if (this.audioService.hasCurrentTrack()){
            if (this.trackTitleView==null){
                this.setTrackTitle(this.audioService.getTrackTitle());
            }
            int currentTime=this.audioService.getPosition();
            this.setTimeText(currentTime!=-1 ? TimeFormatter.format(currentTime) : "0:00");
            if (this.audioService.isPlaying() && (this.currentTimeView!=null)){
                // Starts the progress loop; progressUpdater keeps reposting itself while audio
                // plays.
                this.currentTimeView.postDelayed(this.progressUpdater, 1000);
            }
        } else{
            this.setTimeText("0:00");
        }
        // Runs even when no track is loaded, so the buttons follow the service's playing flag for
        // this playlist.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
    /**
     * If the menu item does not exist yet, the request is recorded and onCreateOptionsMenu applies
     * it once the item is inflated.
     */
    private void startRefreshAnimation(){
        if (this.refreshItem!=null){
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshAnimationPending=false;
        } else{
            this.refreshAnimationPending=true;
        }
    }
    /**
     * Also clears any pending request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation(){
        if (this.refreshItem!=null){
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshAnimationPending=false;
    }
    /**
     * Exactly one of play and pause is visible. Pause shows only while audio is playing and the
     * service is on this playlist. The views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean showPause){
        showPause=showPause && this.isPlayingThisPlaylist();
        if (this.playButton==null) this.playButton=(ImageButton)this.findViewById(R.id.play);
        if (this.playButton!=null){
            if (showPause) this.playButton.setVisibility(View.GONE);
            else this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton==null) this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton!=null){
            if (showPause) this.pauseButton.setVisibility(View.VISIBLE);
            else this.pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Builds the share text for an item. With a title, any of album, artist and year follow in
     * parentheses, comma separated in that order, and a shareable item adds its uri after a space.
     * Example: title "Song", no album, artist "Band", year "1999", not shareable gives "Song
     * (Band, 1999)". Without a title, the uri alone is used. The result is wrapped in the
     * listening_to string, also for a null item, where the inserted text is empty.
     */
    private String getNowPlayingText(AudioItem item){
        String text="";
        if (item!=null){
            String title=item.title;
            if ((title!=null) && (title.length()>0)){
                String album=item.album;
                String artist=item.artist;
                String source=item.year;
                boolean haveAlbum=(album!=null) && (album.length()>0);
                boolean haveArtist=(artist!=null) && (artist.length()>0);
                boolean haveSource=(source!=null) && (source.length()>0);
                if (haveAlbum || haveArtist || haveSource){
                    title+=" (";
                    if (haveAlbum){
                        title+=album;
                        if (haveArtist) title+=", "+artist;
                        if (haveSource) title+=", "+source;
                    } else if (haveArtist){
                        title+=artist;
                        if (haveSource) title+=", "+source;

                    } else if (haveSource) title+=source;
                    title+=")";
                }
                if (item.isShareable()){
                    if (title.length()>0) title+=" ";
                    title+=item.uri;
                }
                text=title;
            } else{
                String url=item.uri;
                if ((url!=null) && (url.length()>0)){
                    text=item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    /**
     * Hands the playlist to the manager through its static current playlist and starts the save;
     * the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(){
        Intent saveIntent=new Intent(SAVE_PLAYLIST_ACTION, null, this, Radio252735_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", FILENAME);
        Radio252735_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }
    /**
     * Asks the manager to load the saved file, no older than the given age in milliseconds. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a fresh expansion. Callers
     * pass 86400000 (one day) or 0.
     */
    private void startPlaylistLoad(long ageInMilliSecs){
        Intent loadIntent=new Intent(LOAD_PLAYLIST_ACTION, null, this, Radio252735_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", FILENAME);
        loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliSecs);
        this.startService(loadIntent);
    }
    // Takes over the service's current track and state when the loaded playlist matches the one it is playing
    private void syncPlaylistWithService(Playlist loaded){
        if ((this.audioService!=null) && (loaded!=null)){
            Playlist servicePlaylist=this.audioService.getPlaylist();
            if (servicePlaylist!=null){
                // Only an unequal service playlist needs its index realigned; an equal one goes
                // straight to copying the state.
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(this.playlist)){
                    // A service holding some other playlist is left alone: nothing is copied into
                    // loaded and nothing is pushed.
                    if (!servicePlaylist.matches(loaded)){
                        return;
                    }
                    int index=servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the current item is looked up in the
                    // loaded list, first by item and then by uri. Example: the service plays X and
                    // loaded has X at 3, so loaded's index becomes 3. With no current item the
                    // index is -1, and loaded's index is left as it was.
                    if ((index==-1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())){
                        AudioItem current=this.audioService.getCurrentItem();
                        if (current!=null){
                            index=loaded.indexOf(current);
                            if (index==-1){
                                index=loaded.indexOfUri(current.uri);
                            }
                        } else{
                            index=-1;
                        }
                    }
                    if (loaded.isValidIndex(index)){
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state whenever the service has a playlist, so the
                // rows show the right state.
                loaded.playerState=this.audioService.getState();
            }
            // Also reached when the service had no playlist; in that case loaded is pushed
            // unchanged.
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType=3;
        }
    }

    /**
     * Handles the playlist manager's results. Both load and expand replace the activity's playlist
     * with the manager's static current playlist, force repeat to OFF, apply the stored shuffle
     * mode, sync with the service and redraw. needToPlay is worked out before the replacement, by
     * comparing the service's playlist with the old local one. It is true only when a service
     * exists, so the later setPlaylist has a service to call.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action=intent.getAction();
            if ("net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                boolean needToPlay=false;
                if (Radio252735.this.audioService!=null){
                    if ((Radio252735.this.audioService.getPlaylist()==null) || Radio252735.this.audioService.getPlaylist().matches(Radio252735.this.playlist)){
                        needToPlay=true;
                    }
                }
                final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode=Radio252735.this.getPlaylistShuffleMode();
                Playlist loadedList=Radio252735_PlaylistManager.getCurrentPlaylist();
                if (loadedList!=null){
                    Radio252735.this.playlist=loadedList;
                    Radio252735.this.playlist.repeatMode=savedRepeatMode;
                    Radio252735.this.playlist.shuffleMode=savedShuffleMode;
                    Radio252735.this.syncPlaylistWithService(Radio252735.this.playlist);
                    Radio252735.this.refreshPlaylistView();
                    // A loaded playlist is written back at once. An expanded one is not saved
                    // here, because expandPlaylist already asked the manager to save after
                    // expanding.
                    Radio252735.this.savePlaylist();
                    if (needToPlay){
                        Radio252735.this.audioService.setPlaylist(Radio252735.this.playlist);
                        Radio252735.this.audioService.playerType=3;
                    }
                    // Refreshes title and time, then stops the blinker when the service is paused
                    // on this playlist, as on connection.
                    Radio252735.this.updateNowPlaying();
                    if ((Radio252735.this.audioService!=null) && (Radio252735.this.isPlayingThisPlaylist()) && (Radio252735.this.audioService
                            .getState()==AudioService.PlaybackState.Paused)){
                        if (Radio252735.this.blinker!=null) Radio252735.this.blinker.stop();
                    }
                }
            } else if ("net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // Nothing usable was on disk, so a fresh expansion starts.
                Radio252735.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean needToPlay=false;
                if (Radio252735.this.audioService!=null){
                    if ((Radio252735.this.audioService.getPlaylist()==null) || Radio252735.this.audioService.getPlaylist().matches(Radio252735.this.playlist)){
                        needToPlay=true;
                    }
                }
                final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode=Radio252735.this.getPlaylistShuffleMode();
                Playlist loadedList=Radio252735_PlaylistManager.getCurrentPlaylist();
                if (loadedList!=null){
                    Radio252735.this.playlist=loadedList;
                    Radio252735.this.playlist.repeatMode=savedRepeatMode;
                    Radio252735.this.playlist.shuffleMode=savedShuffleMode;
                    Radio252735.this.syncPlaylistWithService(Radio252735.this.playlist);
                    Radio252735.this.refreshPlaylistView();
                    if (needToPlay){
                        Radio252735.this.audioService.setPlaylist(Radio252735.this.playlist);
                        Radio252735.this.audioService.playerType=3;
                    }
                }
                // The refresh animation started by expandPlaylist stops here even when the manager
                // had no playlist to give.
                Radio252735.this.stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            } else if ("net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.ERROR".equals(action)){
                // The status extra must be a PlaylistStatus name for valueOf. Only an expansion
                // error needs handling here, to stop the refresh animation.
                String statusText=intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (statusText!=null){
                    PlaylistStatus status=PlaylistStatus.valueOf(statusText);
                    switch (status){
                        case ERROR_EXPANDING:
                            Radio252735.this.stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver(){
        }
        @Override
        public void onReceive(Context context, Intent intent){
            String action=intent.getAction();
            if (!"net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action)){
                "net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Follows the audio service's broadcasts and drops all of them while the service is not on
     * this playlist. STATE_CHANGED updates title, buttons, blinker and progress for the new state,
     * then redraws all rows. POSITION_CHANGED moves the seek bar and time.
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation") @Override public void onReceive(Context context, Intent intent){
            String action=intent.getAction();
            if (!Radio252735.this.isPlayingThisPlaylist()) return;
            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)){
                String stateString=intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name, since valueOf throws on anything
                // else.
                switch (AudioService.PlaybackState.valueOf(stateString)){
                    case Preparing:
                        if (Radio252735.this.audioService!=null){
                            Radio252735.this.setTrackTitle(Radio252735.this.audioService.getTrackTitle());
                        }
                        Radio252735.this.updatePlayPauseButtons(true);
                        // The blinker starts for Preparing, Stopped and Playing, and the time view
                        // is forced visible so each start begins from a shown state.
                        if ((Radio252735.this.blinker!=null) && (Radio252735.this.currentTimeView!=null)){
                            Radio252735.this.blinker.start();
                            Radio252735.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio252735.this.seekBar!=null){
                            Radio252735.this.seekBar.setProgress(0);
                        }
                        Radio252735.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        if (Radio252735.this.seekBar==null){
                            Radio252735.this.seekBar=(SeekBar)Radio252735.this.findViewById(R.id.seekbar);
                        }
                        if (Radio252735.this.seekBar!=null){
                            Radio252735.this.seekBar.setProgress(0);
                        }
                        Radio252735.this.setTimeText("0:00");
                        Radio252735.this.updatePlayPauseButtons(false);
                        if ((Radio252735.this.blinker!=null) && (Radio252735.this.currentTimeView!=null)){
                            Radio252735.this.blinker.start();
                            Radio252735.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop, the title is blanked unless it already shows the no_track
                        // text.
                        if ((Radio252735.this.statusText!=null) && !Radio252735.this.statusText.equals(Radio252735.this.getString(R.string.no_track))){
                            Radio252735.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio252735.this.updateNowPlaying();
                        Radio252735.this.updatePlayPauseButtons(true);
                        if ((Radio252735.this.blinker!=null) && (Radio252735.this.currentTimeView!=null)){
                            Radio252735.this.blinker.start();
                            Radio252735.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio252735.this.updatePlayPauseButtons(false);
                        if (Radio252735.this.blinker!=null){
                            Radio252735.this.blinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so they are redrawn after any state change.
                RecyclerView.Adapter adaptr=Radio252735.this.recyclerView.getAdapter();
                if (adaptr!=null) adaptr.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)){
                int position;
                if (Radio252735.this.seekBar!=null){
                    position=intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    Radio252735.this.seekBar.setProgress(position);
                    Radio252735.this.setTimeText(TimeFormatter.format(position));
                } else{
                    position=intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    Radio252735.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String nowPlayingText=intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A real text is replaced by an empty one
                // while the service is stopped and a title other than no_track is shown, matching
                // the blanking done on Stopped.
                if ((nowPlayingText==null) || (nowPlayingText.length()==0)){
                    nowPlayingText=Radio252735.this.getString(R.string.no_track);
                } else{
                    if (Radio252735.this.audioService!=null){
                        if ((Radio252735.this.audioService.getState()==AudioService.PlaybackState.Stopped) && (Radio252735.this.statusText!=null) && !Radio252735.this.statusText.equals(
                                Radio252735.this.getString(R.string.no_track))){
                            nowPlayingText="";
                        }
                    }
                }
                Radio252735.this.setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)){
            } else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)){
                String errorMessage=intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (errorMessage!=null){
                    Radio252735.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Handles the transport buttons. Play pushes the playlist to the service, then sends the
     * playlist's current index, or 0 without a playlist. Pause and stop go to the service whatever
     * playlist it holds. Previous and next use the service only while it plays this playlist;
     * otherwise they move the local cursor and redraw.
     */
    @Override public void onClick(View view){
        if (view!=null){
            switch (view.getId()){
                case R.id.play:
                    if (this.audioService!=null){
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType=3;
                        Intent playIntent=new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex=0;
                        if (this.playlist!=null) trackIndex=this.playlist.getCurrentIndex();
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                        this.startService(playIntent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService!=null){
                        Intent pauseIntent=new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService!=null){
                        Intent stopIntent=new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case R.id.prev: {
                    if (this.isPlayingThisPlaylist()){
                        Intent previousIntent=new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                        this.startService(previousIntent);
                    } else{
                        if (this.playlist!=null){
                            this.playlist.previous();
                            RecyclerView.Adapter adaptr=this.recyclerView.getAdapter();
                            if (adaptr!=null){
                                adaptr.notifyDataSetChanged();
                            }
                        } else{
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    }
                    break;
                case R.id.next: {
                    if (this.isPlayingThisPlaylist()){
                        Intent nextIntent=new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    } else{
                        if (this.playlist!=null){
                            this.playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adaptr=this.recyclerView.getAdapter();
                            if (adaptr!=null){
                                adaptr.notifyDataSetChanged();
                            }
                        } else{
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so a click switches it off.
                    if (this.getPlaylistShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL){
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else{
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or a null mode counts as OFF.
                    switch (this.playlist!=null && this.playlist.repeatMode!=null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF){
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }
    /**
     * Builds the controls and the list, restores saved state and decides where the playlist comes
     * from. If the manager is already loading or expanding, the activity waits for its broadcast.
     * An expandable resource playlist is loaded from the saved file, and a plain one is built here
     * from the resource arrays. The service is not bound yet, so any pending play waits for the
     * connection made in onStart.
     */
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.localBroadcastManager=LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio252735_activity_title);
        // The controls come from a ViewStub given the radio_controls layout at runtime; NO_ID
        // leaves the inflated view with its own id.
        final ViewStub stub=(ViewStub)this.findViewById(R.id.music_controls);
        if (stub!=null){
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls=stub.inflate();
            if (controls==null){
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton==null) this.playButton=(ImageButton)this.findViewById(R.id.play);
        if (this.playButton!=null) this.playButton.setOnClickListener(this);
        if (this.pauseButton==null) this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton!=null) this.pauseButton.setOnClickListener(this);
        if (this.stopButton==null) this.stopButton=(ImageButton)this.findViewById(R.id.stop);
        if (this.stopButton!=null) this.stopButton.setOnClickListener(this);
        this.recyclerView=(RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager= new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor==-1){
            this.themeColor=AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // A restored activity takes the dialog and title state from the bundle. A saved
        // gettingTrackInfo item also counts as restoring track info, since its fetch had not
        // finished.
        if (savedInstanceState!=null){
            restoringTrackInfo=savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo=restoringTrackInfo;
            this.lastBadHtml=savedInstanceState.getString(LAST_BAD7_HTML);
            this.gettingTrackInfo=(AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.gettingTrackInfo!=null) restoringTrackInfo=true;
            this.trackInfoTitle=savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum=savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist=savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear=savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast=savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription=savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY=savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText=savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText!=null){
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimationPending=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction=savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable=savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else{
            restoringTrackInfo=false;
        }
        Intent intent=this.getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation does not replay the
        // track.
        if (intent!=null && savedInstanceState==null){
            this.pendingTrackIndex=intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlayFirst=false;
        if (Radio252735_PlaylistManager.isLoadingOrExpanding(this)){
            if (savedInstanceState==null){
                // On a fresh start the expandable flag is computed here; after recreation it came
                // from the bundle.
                this.playlistExpandable=Playlist.isExpandable(this, R.array.Radio252735_track_types, R.array.Radio252735_track_files);
                this.needRefreshAction=this.playlistExpandable;
            }
            // While the manager is expanding, the refresh animation resumes; while it is only
            // loading, the animation does not.
            if (Radio252735_PlaylistManager.isExpanding(this)){
                this.startRefreshAnimation();
            }
        } else{
            this.playlistExpandable=Playlist.isExpandable(this, R.array.Radio252735_track_types, R.array.Radio252735_track_files);
            if (this.playlistExpandable){
// We have a playlist of resource descriptors that must be expanded to full tracks
                this.needRefreshAction=true;
                // The saved playlist may be up to one day (86400000 ms) old. When the track info
                // dialog is shown or being restored, 0 is passed instead.
                long ageInMilliSecs=(!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                this.startPlaylistLoad(ageInMilliSecs);
            } else{
// We have a fully-elaborated list of tracks
                final Playlist.PlaylistExpander expander= new Playlist.PlaylistExpander(this);
                expander.path="Radio252735/radio_playlist_556216_260045_252735";
                // Built directly from the four resource arrays with repeat OFF and the stored
                // shuffle mode, then shown at once.
                final Playlist.PlaylistExpander resourceExpander=expander.fromResources(this, R.array.Radio252735_track_files, R.array.Radio252735_track_titles,
                        R.array.Radio252735_track_descriptions, R.array.Radio252735_track_types);
                resourceExpander.source= Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode=this.getPlaylistShuffleMode();
                resourceExpander.repeatMode= Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName=this.getClass().getName();

                this.playlist=resourceExpander.build();
                this.refreshPlaylistView();
            }
        }
        // The hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm=(WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display=wm.getDefaultDisplay();
        if (display!=null){
            this.lastRotation=display.getRotation();
        }
        // Passing -1 asks applyToolbarColor to take the colour from the toolbar theme.
        this.applyToolbarColor(-1);
    }
    /**
     * The share item is pinned to the action bar when showShareAction is set. The refresh item
     * stays only for an expandable playlist and picks up any refresh animation requested earlier.
     * The return value comes from the base class's three-argument onCreateOptionsMenu.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater=this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction){
            MenuItem item=menu.findItem(R.id.share);
            if (item!=null){
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item!=null){
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else{
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction){
            this.refreshItem=menu.findItem(R.id.refresh);
            if (this.refreshAnimationPending) this.startRefreshAnimation();
        } else{
            this.refreshItem=null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }
    @Override public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    /**
     * Saves the scroll position on each pause and ends the configuration-change window opened by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override protected void onPause(){
        super.onPause();
        this.saveListPosition();
        this.configChanging=false;
    }
    @Override protected void onResume(){
        super.onResume();
    }
    @Override public Object onRetainCustomNonConfigurationInstance(){
        this.configChanging=true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The dialog's scroll offset is read from the live view only while the dialog is up; otherwise
     * no offset is written and onCreate reads 0.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Only a non-null item is stored, so onCreate reads null when no fetch was pending.
        if (this.gettingTrackInfo!=null) savedInstanceState.putParcelable(GETTING_TRACK_INFO, this.gettingTrackInfo);
        savedInstanceState.putString(LAST_BAD7_HTML, this.lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView!=null)){
            View scrollView=this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null){
                this.trackInfoScrollY=scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);

            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimationPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, this.statusText);
    }
    @Override protected void onUserLeaveHint(){

    }
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * The shuffle items leave handled false, so the base class also sees them; the repeat items
     * count as handled only when there is a playlist. The refresh item saves the scroll row and
     * then expands the playlist again.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item){
        Intent shareIntent;
        String message;
        boolean handled=false;
        switch (item.getItemId()){
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist!=null){
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist!=null){
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled=true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist!=null){
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled=true;
                }
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled=true;
                break;
            // Share prefers the service's current track: its title unless it is the no_track text,
            // plus the uri of a shareable item. Without a service track, the local current item's
            // text is used. With nothing at all, the app name goes into the listening_to string.
            case R.id.share:
                String nowPlayingText="";
                if ((this.audioService!=null) && this.audioService.hasCurrentTrack()){
                    String title=this.audioService.getTrackTitle();
                    if ((title!=null) && (title.length()>0) && !title.equals(this.getString(R.string.no_track))){
                        nowPlayingText=this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem=this.audioService.getCurrentItem();
                    if ((currentItem!=null) && currentItem.isShareable()){
                        if (nowPlayingText.length()>0) nowPlayingText+=" ";
                        nowPlayingText+=currentItem.uri;
                    }
                } else if ((this.playlist!=null) && (this.playlist.getCurrentIndex()!=-1)){
                    AudioItem nowPlaying=this.playlist.getCurrentItem();
                    nowPlayingText=this.getNowPlayingText(nowPlaying);
                }
                if (nowPlayingText.length()==0){
                    message=this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                } else{
                    message=nowPlayingText;
                }
                shareIntent= new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled=true;
                break;
            case R.id.stop:
                if (this.audioService!=null){
                    shareIntent=new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(shareIntent);
                }
                handled=true;
                break;
        }
        if (!handled){
            if (super.onOptionsItemSelected(item)){
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * Binds the audio service unless it is bound or binding, binds the cache service, and
     * registers the three local receivers, each only when its field is null. The receivers live
     * from here until onStop, so broadcasts sent while the activity is stopped are missed. The
     * connection callback and updateNowPlaying read the current state instead.
     */
    @Override protected void onStart(){
        super.onStart();
        this.playerType=PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding){
            this.serviceBinding=true;
            Intent startIntent=new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!this.cacheBound){
            // cacheBound takes the result of bindService, so a failed bind is tried again on the
            // next start.
            this.cacheBound=this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver==null){
            IntentFilter intentFilter=new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver= new AudioServiceReceiver();
            if (this.audioServiceReceiver!=null) this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.ringtoneReceiver==null){
            IntentFilter intentFilter=new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver= new SetRingtoneReceiver();
            if (this.ringtoneReceiver!=null) this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistReceiver==null){
            final IntentFilter filter=new IntentFilter("net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver= new PlaylistManagerReceiver();
            if (this.playlistReceiver!=null) this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
        }
        this.updateNowPlaying();
    }
    @Override public void onBackPressed(){
        super.onBackPressed();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views so they are looked up again after a restart.
     */
    @Override protected void onStop(){
        super.onStop();
        if (this.playlistExpandable && !Radio252735_PlaylistManager.isSavingOrExpanding(this)){
            this.savePlaylist();
        }
        if (this.cacheSyncTask!=null){
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask=null;
        }
        if (this.serviceBound || this.serviceBinding){
            this.unbindService(this.audioConnection);
            this.serviceBound=false;
            this.serviceBinding=false;
        }
        if (this.cacheBound){
            this.unbindService(this.cacheConnection);
            this.cacheBound=false;
            this.audioCacheService=null;
        }
        if (this.audioServiceReceiver!=null){
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver=null;
        }
        if (this.ringtoneReceiver!=null){
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver=null;
        }
        if (this.playlistReceiver!=null){
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver=null;
        }
        // Nulled so the next update looks them up again, and so updateNowPlaying rewrites the
        // title.
        this.trackTitleView=null;
        this.seekBar=null;
        this.stopRefreshAnimation();
    }

    /**
     * Acts only for an expandable playlist. When the manager reports EXPANDED, the playlist is
     * expanded again; when it reports SAVED, the playlist is reloaded with the one-day age limit.
     */
    @Override protected void onRestart(){
        super.onRestart();
        if (this.playlistExpandable){
            AdHelper.resume();
            PlaylistStatus status=Radio252735_PlaylistManager.getStatus(this);
            if (status== PlaylistStatus.EXPANDED) this.expandPlaylist();
            else if (status==PlaylistStatus.SAVED) this.startPlaylistLoad(86400000L);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override public void onItemClick(int position){
        if (position<0) return;
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    /**
     * Clears the in-flight fields, then posts the dialog work to the handler so it runs on the
     * handler's thread whatever thread calls this. The dialog shows the item title, with the song
     * title after a blank line when one is known, plus status lines for a live stream. Example:
     * station "Jazz" and song "Blue" give "Jazz", two line separators, then "Blue". Artist, album
     * and year are blanked, and the scroll offset resets to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo){
        this.metadataTask=null;
        this.gettingTrackInfo=null;
        if (this.handler!=null){
            this.handler.post(new Runnable(){
                @Override public void run(){
                    Radio252735.this.removeDialog(DIALOG_DOWNLOADING);
                    String shoutcast="";
                    // The check against StreamStatus.empty() is by reference, so only that shared
                    // instance counts as no data.
                    if ((trackInfo!=null) && (trackInfo!= StreamStatus.empty())){
                        String lineSeparator=System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length()==0){
                            Radio252735.this.trackInfoTitle=item.title;
                        } else{
                            Radio252735.this.trackInfoTitle=item.title+lineSeparator+lineSeparator+trackInfo.getSongTitle();
                        }
                        // Status lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each on its own line. A status of 0 counts as
                        // offline.
                        shoutcast=Radio252735.this.getString(trackInfo.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+lineSeparator+Radio252735.this.getString(R.string.metadata_current_listeners, trackInfo
                                .currentListeners, trackInfo.uniqueListeners)+lineSeparator+Radio252735.this.getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)+lineSeparator+Radio252735.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)+lineSeparator+Radio252735
                                .this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else{
                        Radio252735.this.trackInfoTitle=item.title;
                    }
                    Radio252735.this.trackInfoShoutcast=shoutcast;
                    Radio252735.this.trackInfoArtist=("");
                    Radio252735.this.trackInfoAlbum=("");
                    Radio252735.this.trackInfoYear=("");
                    Radio252735.this.trackInfoDescription=item.description;
                    Radio252735.this.trackInfoScrollY=0;
                    Radio252735.this.showingTrackInfo=true;
                    Radio252735.this.showDialog(Radio252735.DIALOG_TRACK_INFO);
                    Radio252735.this.isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Row actions use the row position as the menu item id, which onContextItemSelected reads
     * back. Group 6 is the track info entry, added only when the row has an item. The ringtone
     * entry also requires a device that can take calls.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position){
        if ((this.playlist==null) || !this.playlist.isValidIndex(position)){
            return;
        }
        AudioItem item=this.playlist.getItem(position);
        if (item!=null){
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else{
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.canSetRingtone && this.isPhoneCapable()){
            menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.canSetNotification){
            menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.canSetAlarm){
            menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.canShare){
            menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * The item id is the row index; -1 means the item came from elsewhere, and it goes to the base
     * class. Group 6 records the item and shows the progress dialog, whose onPrepareDialog starts
     * the metadata fetch. The sound groups check write-settings access first, then storage
     * permission.
     */
    @Override public boolean onContextItemSelected(MenuItem item){
        int listindex=item.getItemId();
        if (listindex==-1){
            return super.onContextItemSelected(item);
        }
        Intent intent;
        int groupId=item.getGroupId();
        if (groupId==6){
            if (this.playlist!=null){
                AudioItem infoItem=this.playlist.getItem(listindex);
                if (infoItem!=null){
                    infoItem.type.isLiveStream();
                    this.gettingTrackInfo=infoItem;
                    this.showDialog(DIALOG_DOWNLOADING);
                }
            }
            return true;
        }
        switch (groupId){
            case CONTEXT_RINGTONE :
                if (this.canSetRingtone){
                    if (this.canWriteSettings()){
                        this.setRingtoneWithPermission(CONTEXT_RINGTONE, listindex);
                    } else{
                        this.requestWriteSettingsPermission(CONTEXT_RINGTONE, listindex);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION :
                if (this.canSetNotification){
                    if (this.canWriteSettings()){
                        this.setRingtoneWithPermission(CONTEXT_NOTIFICATION, listindex);
                    } else{
                        this.requestWriteSettingsPermission(CONTEXT_NOTIFICATION, listindex);
                    }
                }
                break;
            case CONTEXT_ALARM :
                if (this.canSetAlarm){
                    if (this.canWriteSettings()){
                        this.setRingtoneWithPermission(CONTEXT_ALARM, listindex);
                    } else{
                        this.requestWriteSettingsPermission(CONTEXT_ALARM, listindex);
                    }
                }
                break;
            case CONTEXT_SHARE :
                if (this.canShare){
                    Intent shareIntent=null;
                    if (this.playlist!=null){
                        AudioItem nowPlaying=this.playlist.getItem(listindex);
                        if (nowPlaying!=null){
                            String nowPlayingText=this.getNowPlayingText(nowPlaying);
                            if (nowPlayingText.length()==0){
                                nowPlayingText=this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                            }
                            shareIntent= new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else{
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else{
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent!=null){
                        startActivity(shareIntent);
                    }
                }
                break;
            // Groups 11 to 19 are the row's cache and playback actions
            case 11 :
                // Downloads, then plays. A PendingIntent for the audio service carries the row,
                // playlist id, manager prefix, title and a pending load intent, and it is handed
                // over with the download. Live streams and items that cannot be downloaded are
                // skipped.
                if (this.playlist!=null){
                    AudioItem playItem=this.playlist.getItem(listindex);
                    if ((playItem!=null) && playItem.isDownloadable() && !playItem.type.isLiveStream()) {

                        // Fresh request codes from IdGenerator keep this PendingIntent and the
                        // load one distinct. PendingIntents with the same request code and an
                        // equal intent are treated by the system as the same one.
                        int requestCode=IdGenerator.next();
                        Playlist playlist=this.playlist;
                        final String title=playItem.title;

                        Intent playIntent=new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", listindex);
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);

                        if (playlist!=null) {
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio252735_PlaylistManager.getActionPrefix());
                        if ((title!=null) && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent= Radio252735_PlaylistManager.createLoadIntent(this, FILENAME);
                        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent playPendingIntent=PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent==null){
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent with the autoplay extras starts it.
                        if (this.audioCacheService!=null){
                            this.audioCacheService.download(playItem.uri, false, true, playPendingIntent);
                        } else{
                            intent=new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", playItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(intent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Downloads only, with autoplay off.
            case 12 :
                if (this.playlist!=null){
                    AudioItem holdItem=this.playlist.getItem(listindex);
                    if ((holdItem!=null) && holdItem.isDownloadable() && !holdItem.type.isLiveStream()){
                        if (this.audioCacheService!=null){
                            this.audioCacheService.download(holdItem.uri);
                        } else{
                            intent=new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", holdItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13 :
                if ((this.playlist!=null) && (this.audioCacheService!=null)){
                    AudioItem cancelItem=this.playlist.getItem(listindex);
                    if (cancelItem!=null){
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14 :
            case 15 :
                this.playTrack(listindex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the service's current item in this
            // playlist, so choosing them on another row does nothing.
            case 16 :
                if ((this.audioService!=null) && (this.playlist!=null)){
                    boolean trackItem=((this.playlist.matches(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(listindex));
                    if (trackItem){
                        this.audioService.playerType=3;
                        this.audioService.setAutoStart(false);
                        Intent serviceIntent=new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }
                break;
            case 17 :
                if ((this.audioService!=null) && (this.playlist!=null)){
                    boolean trackItem=((this.playlist.matches(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(listindex));
                    if (trackItem){
                        this.audioService.playerType=3;
                        this.audioService.setAutoStart(false);
                        Intent serviceIntent=new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }
                break;
            // Reset: for the service's current row, the player is reset and the cache value set to
            // 0; for any other row, only the value is set to 0, which needs the cache service.
            // Rows are redrawn only if something changed.
            case 18 :
                if ((this.audioService!=null) && (this.playlist!=null)){
                    boolean changed=false;
                    boolean trackItem=((this.playlist.matches(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(listindex));
                    if (trackItem){
                        this.audioService.playerType=3;
                        this.audioService.setAutoStart(false);
                        this.audioService.reset();
                        if (this.audioCacheService!=null) this.audioCacheService.setValue(this.playlist.getUri(listindex), 0);
                        changed=true;
                    } else if (this.audioCacheService!=null){
                        this.audioCacheService.setValue(this.playlist.getUri(listindex), 0);
                        changed=true;
                    }
                    if (changed){
                        RecyclerView.Adapter adaptr=this.recyclerView.getAdapter();
                        if (adaptr!=null){
                            adaptr.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19 :
                if (this.playlist!=null){
                    AudioItem deleteItem=this.playlist.getItem(listindex);
                    if (deleteItem!=null){
                        if (this.audioCacheService!=null){
                            this.audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else{
                            intent=new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", deleteItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default :
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Stores the text in statusText even when no title view exists, so it survives recreation and
     * the Stopped checks can compare against it.
     */
    private void setTrackTitle(String title){
        this.statusText=title;
        if (this.trackTitleView==null){
            this.trackTitleView=(TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView!=null){
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Reusing one Toast replaces the shown text instead of queueing a new toast per message; null
     * or empty messages are ignored.
     */
    private void showToast(String message){
        if ((message!=null) && (message.length()>0)){
            if (this.toast==null){
                int duration=Toast.LENGTH_SHORT;
                this.toast=Toast.makeText(this, "", duration);
            }
            if (this.toast!=null){
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    /**
     * A colour of -1 means take the toolbar theme's text colour; if the theme attribute is
     * missing, toolbarTint keeps its earlier value. toolbarTintAlt is derived from the theme's
     * accent, with toolbarTint as fallback. The tint goes to the play, pause and stop icons and to
     * the title and time texts.
     */
    private void applyToolbarColor(int color){
        if (color==-1){
            int themeResID=ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResID!=0){
                color=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResID));
                this.toolbarTint=color;
            }
        } else{
            this.toolbarTint=color;
        }
        this.toolbarTintAlt=this.toolbarTint;
        int themeResID=ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResID!=0){
            this.toolbarTintAlt=ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResID), this.toolbarTint);
        }
        ImageView button;
        button=(ImageView)this.findViewById(R.id.play);
        if (button!=null){
            button.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        button=(ImageView)this.findViewById(R.id.pause);
        if (button!=null){
            button.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text=(TextView)this.findViewById(R.id.track_title);
        if (text!=null){
            text.setTextColor(this.toolbarTint);
        }
        text=(TextView)this.findViewById(R.id.time_current);
        if (text!=null){
            text.setTextColor(this.toolbarTint);
        }
        button=(ImageView)this.findViewById(R.id.stop);
        if (button!=null){
            button.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

    }
    /**
     * A vibrant colour of -1 leaves the controls background unchanged. The other colour is passed
     * on for the icons and text, where -1 again means the theme colour.
     */
    @Override protected void onToolbarSwatchReady(int vibrantColor, int color){
        if (vibrantColor!=-1){
            this.toolbarColor=vibrantColor;
            LinearLayout layout=(LinearLayout)this.findViewById(R.id.music_controls);
            if (layout!=null){
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(color);
    }
    /**
     * Cancels any metadata fetch and drops the item and service references, and stops the blinker
     * before the base class tears down.
     */
    @Override protected void onDestroy(){
        if (this.metadataTask!=null){
            this.metadataTask.cancel(true);
            this.metadataTask=null;
        }
        this.gettingTrackInfo=null;
        this.audioService=null;
        if (this.blinker!=null) this.blinker.stop();
        super.onDestroy();
    }
    @Override protected void setContentView(){
        this.setContentView(R.layout.audio_main);
    }
    /**
     * Track info dialog: its layout is kept in trackInfoView for onPrepareDialog, and OK or cancel
     * clear showingTrackInfo so the dialog is not reshown after recreation. Progress dialog:
     * cancelling it stops a running metadata fetch and removes the dialog, so the next show
     * creates a new one.
     */
    @Override protected Dialog onCreateDialog(int id){
        switch (id){
            case DIALOG_TRACK_INFO :
                LayoutInflater inflater=LayoutInflater.from(this);
                this.trackInfoView=inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener(){
                                    @Override public void onClick(DialogInterface dialog, int which){
                                        Radio252735.this.showingTrackInfo=false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override public void onCancel(DialogInterface dialog){
                                Radio252735.this.showingTrackInfo=false;
                            }
                        }).create();
            case DIALOG_DOWNLOADING :
                ProgressDialog progress=new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override public void onCancel(DialogInterface dialog){
                        if (Radio252735.this.metadataTask!=null){
                            Radio252735.this.metadataTask.cancel(true);
                            Radio252735.this.metadataTask=null;
                            Radio252735.this.gettingTrackInfo=null;
                            Radio252735.this.removeDialog(DIALOG_DOWNLOADING);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }
    /**
     * Runs before each showing. For track info, each section's heading, divider and text are shown
     * only when its text is non-empty. For the progress dialog, this is where the fetch starts,
     * chosen by the item being fetched.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch (id){
            case DIALOG_TRACK_INFO : {
                if (this.showingTrackInfo && (this.trackInfoView!=null)){
                    TextView text;
                    View view;
                    text=(TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (text!=null){
                        text.setText((((this.trackInfoTitle!=null) && (this.trackInfoTitle.length()>0) ? this.trackInfoTitle
                                : this.getString(R.string.track_has_no_title))));
                    }
                    view=this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView=this.trackInfoView.findViewById(R.id.artist_line);
                    text=(TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist!=null) && (this.trackInfoArtist.length()>0)){
                        if (view!=null) view.setVisibility(View.VISIBLE);
                        if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                        if (text!=null){
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else{
                        if (view!=null) view.setVisibility(View.GONE);
                        if (lineView!=null) lineView.setVisibility(View.GONE);
                        if (text!=null){
                            text.setVisibility(View.GONE);
                        }
                    }
                    view=this.trackInfoView.findViewById(R.id.album_heading);
                    lineView=this.trackInfoView.findViewById(R.id.album_line);
                    text=(TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum!=null) && (this.trackInfoAlbum.length()>0)){
                        if (view!=null) view.setVisibility(View.VISIBLE);
                        if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                        if (text!=null){
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else{
                        if (view!=null) view.setVisibility(View.GONE);
                        if (lineView!=null) lineView.setVisibility(View.GONE);
                        if (text!=null){
                            text.setVisibility(View.GONE);
                        }
                    }

                    view=this.trackInfoView.findViewById(R.id.year_heading);
                    lineView=this.trackInfoView.findViewById(R.id.year_line);
                    text=(TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear!=null) && (this.trackInfoYear.length()>0)){
                        if (view!=null) view.setVisibility(View.VISIBLE);
                        if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                        if (text!=null){
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else{
                        if (view!=null) view.setVisibility(View.GONE);
                        if (lineView!=null) lineView.setVisibility(View.GONE);
                        if (text!=null){
                            text.setVisibility(View.GONE);
                        }
                    }
                    view=this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView=this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text=(TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast!=null) && (this.trackInfoShoutcast.length()>0)){
                        if (view!=null) view.setVisibility(View.VISIBLE);
                        if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                        if (text!=null){
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else{
                        if (view!=null) view.setVisibility(View.GONE);
                        if (lineView!=null) lineView.setVisibility(View.GONE);
                        if (text!=null){
                            text.setVisibility(View.GONE);
                        }
                    }
                    view=this.trackInfoView.findViewById(R.id.description_heading);
                    lineView=this.trackInfoView.findViewById(R.id.description_line);
                    text=(TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription!=null) && (this.trackInfoDescription.length()>0)){
                        if (view!=null) view.setVisibility(View.VISIBLE);
                        if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                        if (text!=null){
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post, after the text has been laid
                            // out, because before layout there is no content height to scroll
                            // within.
                            final ScrollView scrollView=(ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView!=null) scrollView.post(new Runnable(){
                                @Override public void run(){
                                    scrollView.scrollTo(0, Radio252735.this.trackInfoScrollY);
                                }
                            });
                        }
                    } else{
                        if (view!=null) view.setVisibility(View.GONE);
                        if (lineView!=null) lineView.setVisibility(View.GONE);
                        if (text!=null){
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_DOWNLOADING : {
                // A live stream fetches stream status unless its url equals lastBadHtml; in that
                // case the dialog shows with the shared empty status. Other items read tags from
                // an asset file, or info from the url. With no item, the dialog shows the no_track
                // title.
                final AudioItem theTrackInfo=this.gettingTrackInfo;
                if (theTrackInfo!=null){
                    if (theTrackInfo.type.isLiveStream()){
                        if (this.isNewHtml(theTrackInfo.uri)){
                            this.gettingTrackInfo=theTrackInfo;
                            StreamInfoTask.DialogListener streamInfoCallback=new Radio252735StreamInfoListener(this, theTrackInfo);
                            StreamInfoTask theTask=new StreamInfoTask(streamInfoCallback);
                            this.metadataTask=theTask;
                            theTask.execute(new String[]{theTrackInfo.uri});
                        } else{
                            this.showTrackInfo(theTrackInfo, StreamStatus.empty());
                        }
                    } else{
                        this.gettingTrackInfo=theTrackInfo;
                        TrackInfoCallback trackInfoCallback=new Radio252735TrackInfoCallback(this, theTrackInfo);
                        if (theTrackInfo.isAsset()){
                            MetadataLoadTask theTask= new MetadataLoadTask(trackInfoCallback);
                            this.metadataTask=theTask;
                            try{
                                String path=theTrackInfo.uri;
                                String folder=this.playlist!=null ? this.playlist.folder : null;
                                // Local assets are opened under the playlist folder when one is
                                // set, e.g. folder "audio" and url "a.mp3" give "audio/a.mp3".
                                String assetPath=(folder!=null) && !"".equals(folder) ? folder+"/"+path : path;
                                theTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            }catch (IOException e){

                                // If the asset cannot be opened, the dialog falls back to the
                                // item's title and description, posted so that the progress dialog
                                // is removed first.
                                e.printStackTrace();
                                this.metadataTask=null;
                                this.gettingTrackInfo=null;
                                if (this.handler!=null){
                                    this.handler.post(new Runnable(){
                                        public void run(){
                                            Radio252735.this.removeDialog(DIALOG_DOWNLOADING);
                                            Radio252735.this.trackInfoTitle=theTrackInfo.title;
                                            Radio252735.this.trackInfoShoutcast="";
                                            Radio252735.this.trackInfoArtist="";
                                            Radio252735.this.trackInfoAlbum="";
                                            Radio252735.this.trackInfoYear="";
                                            Radio252735.this.trackInfoDescription=theTrackInfo.description;
                                            Radio252735.this.trackInfoScrollY=0;
                                            Radio252735.this.showingTrackInfo=true;
                                            Radio252735.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else{
                            HtmlInfoTask theTask=new HtmlInfoTask(trackInfoCallback);
                            this.metadataTask=theTask;
                            theTask.execute(new String[]{theTrackInfo.uri});
                        }
                    }
                } else{
                    if (this.handler!=null){
                        this.handler.post(new Runnable(){
                            public void run(){
                                Radio252735.this.removeDialog(DIALOG_DOWNLOADING);
                                String title=Radio252735.this.getString(R.string.no_track);
                                Radio252735.this.trackInfoTitle=title;
                                Radio252735.this.showingTrackInfo=true;
                                Radio252735.this.showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    /**
     * Returns false for a null url and for the url stored in lastBadHtml, and true otherwise.
     */
    private boolean isNewHtml(String theURL){
        boolean result=(((theURL!=null) && !theURL.equals(this.lastBadHtml)));
        return result;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent){
        }
    }

    /**
     * Runs off the main thread and checks the cache records of this playlist's items against the
     * files on disk and, when the audio service is bound, against its playback state. owner must
     * be set before execute. doInBackground returns whether any record changed, and onPostExecute
     * then redraws the rows unless the sync was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252735 owner;
        @SuppressWarnings("Duplicates") @Override protected final Object doInBackground(Object[] list){
            boolean cacheItemsChanged=false;
            Playlist playlist=this.owner.playlist;
            AudioCacheService cache=this.owner.audioCacheService;
            if ((playlist!=null) && (cache!=null)){
                // Files are checked only when preloadEnabled is true; otherwise fileExists stays
                // false for every record.
                boolean preloadEnabled=NetworkUtils.isAvailable();
                boolean digEnabled=NetworkUtils.isDownloadAllowed();
                if (this.owner.audioService!=null){

                    boolean isThisPlaylist=this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), and
                    // isCurrentItem compares against that.
                    AudioItem currentItem=isThisPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size=playlist.size();
                    for (int i=0; i<size && !this.isCancelled(); ++i){
                        AudioItem playlistItem=playlist.getItem(i);
                        if (playlistItem==null) continue;
                        String address=playlistItem.uri;
                        boolean isCurrentItem=playlistItem.isSameAs(currentItem);
                        if (cache.containsKey(address)){
                            CacheItem cacheItem=cache.getItem(address);
                            // A record marked cached whose file is missing is marked uncached.
                            if (cacheItem.cached){
                                boolean fileExists=false;
                                if (preloadEnabled && cache!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0){
                                    File cachedFile=new File(cache.getFilePath(cacheItem.fileName));
                                    fileExists=cachedFile.exists();
                                }
                                if (!fileExists){
                                    cache.setCached(address, false);
                                    cacheItemsChanged=true;
                                }
                            } else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED){
                                boolean fileExists=false;
                                if (preloadEnabled && cache!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0){
                                    File cachedFile=new File(cache.getFilePath(cacheItem.fileName));
                                    fileExists=cachedFile.exists();
                                }
                                if (fileExists){
                                    cache.setCached(address, true);
                                } else{
                                    cache.setState(address, CacheItem.CacheState.NONE);
                                }
                                cacheItemsChanged=true;
                            }
                            CacheItem.CacheState cacheState=cacheItem.state;
                            // With downloads allowed, a queued item that can be downloaded and is
                            // not a live stream is downloaded now. Otherwise a PLAYING or
                            // STREAMING record on a row that is not the service's current item is
                            // set to STOPPED.
                            if (digEnabled && cacheState==CacheItem.CacheState.QUEUED){
                                if ((playlistItem.isDownloadable()) && !playlistItem.type.isLiveStream()){
                                    cache.download(playlistItem.uri);
                                }
                            } else{
                                if ((cacheState==CacheItem.CacheState.PLAYING) || (cacheState==CacheItem.CacheState.STREAMING)){
                                    if (!isThisPlaylist || !isCurrentItem){
                                        cache.setState(address, CacheItem.CacheState.STOPPED);
                                        cacheItemsChanged=true;
                                    }
                                }
                            }
                        }
                        // The service's current row gets STREAMING or PLAYING while audio plays,
                        // and PAUSED when paused; a stopped service leaves the record as it is.
                        if (isThisPlaylist){
                            if (isCurrentItem){
                                if (this.owner.audioService.isPlaying()){
                                    if (this.owner.audioService.isStreaming()){
                                        cache.setState(address, CacheItem.CacheState.STREAMING);
                                    } else{
                                        cache.setState(address, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheItemsChanged=true;
                                } else if (this.owner.audioService.isPaused()){
                                    cache.setState(address, CacheItem.CacheState.PAUSED);
                                    cacheItemsChanged=true;
                                }
                            }
                        }
                    }

                } else{

                    // Without the audio service only files are checked; continue skips rows whose
                    // record needs no change, so they do not set the change flag.
                    int itemCount=playlist.size();
                    for (int ix=0; ix<itemCount && !this.isCancelled(); ++ix){
                        AudioItem playlistItem=playlist.getItem(ix);
                        if (playlistItem==null) continue;
                        String address=playlistItem.uri;
                        if (cache.containsKey(address)){
                            CacheItem cacheItem=cache.getItem(address);
                            if (cacheItem.cached){
                                boolean fileExists=false;
                                if (preloadEnabled && cache!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0){
                                    File cachedFile=new File(cache.getFilePath(cacheItem.fileName));
                                    fileExists=cachedFile.exists();
                                }
                                if (fileExists) continue;
                                cache.setCached(address, false);
                            } else{
                                if (cacheItem.state!=CacheItem.CacheState.DOWNLOADED) continue;
                                boolean fileExists=false;
                                if (preloadEnabled && cache!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0){
                                    File cachedFile=new File(cache.getFilePath(cacheItem.fileName));
                                    fileExists=cachedFile.exists();
                                }
                                if (fileExists){
                                    cache.setCached(address, true);
                                } else{
                                    cache.setState(address, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheItemsChanged=true;
                        }
                    }
                }
            } else if (this.owner.playlist!=null){
                AudioCacheService cacheService=cache;
            }
            // Boxed because the raw AsyncTask type returns Object.
            return new Boolean(cacheItemsChanged);
        }
        /**
         * Redraws only when the sync changed something and was not cancelled; onStop cancels it
         * with interruption allowed.
         */
        @Override protected final void onPostExecute(Object result){
            Boolean dirty=(Boolean)result;
            if (!this.isCancelled() && dirty){
                if (this.owner.recyclerView!=null){
                    RecyclerView.Adapter adaptr=this.owner.recyclerView.getAdapter();
                    if (adaptr!=null) adaptr.notifyDataSetChanged();
                }
            }
        }
        @Override protected final void onCancelled(){
        }
    }
}
