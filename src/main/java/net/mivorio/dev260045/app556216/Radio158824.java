/*
 * Shows a list of radio tracks and drives their playback through a bound audio service, with an
 * audio cache service for downloads and a playlist manager service for loading, expanding and
 * saving the list. onCreate either builds the playlist at once from resource arrays or asks the
 * manager to load a saved copy, whose answer comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers three broadcast receivers,
 * and onStop undoes each of these, so the service references and receivers are live only between
 * those two calls. Row taps and the row context menu play, download, reset or share tracks, or set
 * them as ringtone, notification or alarm sound after two permission steps. Track details are
 * fetched by background tasks whose results reach a managed dialog through a Handler on the UI
 * thread.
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
 * Takes the adapter's row-click and context-menu callbacks itself, so each row reports back only
 * its position and every action then looks the item up again in the current playlist.
 */
public class Radio158824 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Yields the literal "radio_event" on every call: "Radio" lowercased to "radio" and joined
     * with "_event"; callers pair it with the activity title from getActivityTitleForAnalytics.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    /**
     * -1 marks "not set yet"; onCreate fills it only while it is still -1, and both share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appId = -1;
    /**
     * Visibility for the elapsed-time view on the next blink tick; each tick applies it and then
     * flips it.
     */
    private boolean blinkOn = false;
    /**
     * Set as soon as bindService is called for the player, before onServiceConnected runs, so
     * onStart does not bind a second time and onStop can unbind a bind still in flight.
     */
    private boolean bindRequested = false;
    /**
     * These four flags gate both the context-menu entries added in onCreateItemContextMenu and the
     * matching branches of onContextItemSelected, so an entry missing from the menu is also
     * ignored if it arrives.
     */
    private boolean canSetAlarmSound = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetRingtone = false;
    private boolean canShare = true;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and row index kept across the
     * permission round trip, both reset to -1 when nothing is pending; onActivityResult needs both
     * to be set before it continues.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private AudioCacheService audioCacheService;
    private CacheBinding cacheBinding;
    /**
     * Holds the boolean that bindService returned in onStart, then is set again on connect; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * The running reconciliation task, kept so onStop can cancel it before the cache service
     * reference is dropped.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources;
     * saved in the instance bundle and checked again in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    private boolean serviceBound = false;
    /**
     * The list the screen shows; it may be swapped for the service's own matching instance on
     * connect, or for the manager's loaded or expanded list, so code reads the field again rather
     * than holding copies.
     */
    private Playlist playlist;
    private boolean showShareAction = true;
    private boolean startFromFirstTrack;
    /**
     * Color values used until applyToolbarTheme replaces them; themeColor tints the controls and
     * tintColor receives the accent result.
     */
    private int themeColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Row to start once the player service and playlist are both ready, read from the launching
     * intent only on a fresh create; whichever of onServiceConnected or updateAdapter uses it
     * resets it to -1 so it fires once.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh item found in the last onCreateOptionsMenu, or null when that item was removed;
     * the spinner methods write its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * The track-info dialog's content and scroll offset; onSaveInstanceState writes them and
     * onCreate reads them back so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * These view references are looked up lazily on first use and set to null in onStop, so the
     * next use looks them up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Alternates the time view on each tick: with blinkOn starting false the first tick hides
        // it, the second shows it, and so on; nothing happens while the view has not been looked
        // up yet.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Negative positions, such as a row that is no longer bound to the adapter, are dropped; any
     * other position starts playback of that row.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String className = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id names the action, which is how
     * onContextItemSelected later recovers both; an invalid index or missing playlist yields an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuPosition)
    {
        if (playlist == null || !playlist.isValidIndex(menuPosition))
        {
            return;
        }
        AudioItem item = playlist.getItem(menuPosition);
        // A null item still gets a generic header, but only a non-null item gets the track-info
        // entry.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, menuPosition, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device that hasTelephony reports as able to take calls.
        if (canSetRingtone && hasTelephony())
        {
            menu.add(MENU_GROUP_RINGTONE, menuPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound)
        {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, menuPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound)
        {
            menu.add(MENU_GROUP_ALARM_SOUND, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare)
        {
            menu.add(MENU_GROUP_SHARE, menuPosition, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Group ids 1 to 3 are also the type numbers handed to applyWithStoragePermission and reused
     * as permission request codes, so REQUEST_CODE_SET_RINGTONE_PERMISSION and its siblings must
     * keep the same values.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * On connect the cache service is stored first and the sync task started last, because
     * CacheSyncTask reads audioCacheService from this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // service object; any other binder type fails this cast.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Both file calls run before the sync task starts, so the task reads the cache only
            // after they have been applied.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio158824_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio158824.this;
            cacheSyncTask.execute();
        }

        // Only the flag and cacheBinding are cleared here; onStop is what sets audioCacheService
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * These groups are handled in onContextItemSelected; as with the groups above, each item's id
     * carries the row position.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Reconciles each playlist row's cache entry with the files on storage and with what the
     * player is doing, off the UI thread, and reports whether any entry changed so the list is
     * redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the creator before execute(); the task reads the playlist and both services
         * through it.
         */
        Radio158824 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean updated = false;
            AudioCacheService cacheService = activity.audioCacheService;
            if (activity.playlist != null && cacheService != null)
            {
                // A cached entry keeps its cached mark only while this isAvailable result is true
                // and its file exists.
                boolean onWifi = NetworkUtils.isAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the isCurrentPlaylist checks below keep every row of this list out of
                    // the playing, streaming and paused updates.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The loop also ends early once cancel() has been called, which onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (cacheService.containsKey(uri))
                        {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A cached entry loses its mark when the check fails; an uncached one
                            // in DOWNLOADED state is promoted to cached when its file is there and
                            // demoted to NONE otherwise, and both outcomes count as a change.
                            if (cacheItem.cached)
                            {
                                if (!onWifi || !activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    cacheService.setCached(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    cacheService.setCached(uri, true);
                                }
                                else
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream; starting a download
                            // does not set updated.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    cacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // Only the service's current row in the service's own playlist gets past
                        // this point.
                        if (!isCurrentPlaylist || !isCurrentItem)
                        {
                            continue;
                        }
                        // The live state wins over the cache state: playing becomes STREAMING or
                        // PLAYING depending on isStreaming, paused becomes PAUSED, and a stopped
                        // player leaves the entry as it is.
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                            updated = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // Without a player service only the cached and DOWNLOADED reconciliation runs;
                    // no downloads start and no playback states are written.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.containsKey(uri))
                        {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (!onWifi || !activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    cacheService.setCached(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    cacheService.setCached(uri, true);
                                }
                                else
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // Runs on the UI thread; skipped after cancel, when nothing changed, or when the list
            // view is gone.
            if (!isCancelled() && updated && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service holds a
     * playlist matching this one; broadcasts about any other list, errors included, are dropped
     * before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                case Stopped:
                    // The seek bar is looked up here if onStop cleared it; a stop resets progress
                    // and time to zero, shows the play button and ends blinking with the time left
                    // visible.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && timeCurrentView != null)
                    {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared on stop unless it already reads no_track, so a "no
                    // track" message stays on screen.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // Preparing already shows the pause button and puts the service's title up before
                // any audio plays.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeCurrentView != null)
                    {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // updateControls reads the position and, while playing, schedules progressRunnable
                // to tick every second.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeCurrentView != null)
                    {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                // A pause starts the blink so the frozen elapsed time flashes until playback
                // resumes or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }

                // The row list is redrawn after any state change so each row can show its new
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when missing; the time text is updated even when
                    // the seek bar is absent.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked while the player is
                // stopped, unless the title already reads no_track. Example: the title shows "Song
                // A", the state is Stopped and "Song B" arrives, so the title becomes empty.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * On connect the service reference is stored, controls refreshed and a paused track's blink
     * resumed, then the two playlists are reconciled and any pending auto play started.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null)
            {
                if (isCurrentPlaylistPlaying())
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list; a
                // matching one replaces this screen's object, so both sides work on the same
                // instance and the adapter is switched to it too.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes precedence over startFromFirstTrack; both are cleared once
                // one of them has started playback.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                }
                else if (startFromFirstTrack)
                {
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * One Toast is reused, so a new message replaces the text of the toast already shown instead
     * of queueing another.
     */
    private Toast toast = null;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Null or empty messages are ignored; the toast is created lazily with empty text and filled
     * in here.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the shuffle mode from this screen's playlist when there is one, else from the service,
     * else SEQUENTIAL; callers that replace the playlist call it first so the old list's mode
     * carries over.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode != null)
        {
            return shuffleMode;
        }
        if (playlist != null)
        {
            return playlist.shuffleMode;
        }
        if (audioService != null)
        {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        // Fetched first because the receivers registered in onStart and unregistered in onStop go
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio158824_activity_title);

        // The controls stub is filled with the radio control layout; setInflatedId(View.NO_ID)
        // leaves the inflated root without an id, and the stub is hidden if inflation returns
        // nothing.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsRoot = controls.inflate();
            if (controlsRoot == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub is inflated, since they live in the
        // inflated layout.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used here without a null check and later
        // code assumes it is set.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appId == -1)
        {
            appId = AppInfo.getAccentColor(this);
        }

        // restored becomes true when the track-info dialog was open or a track-info fetch was
        // pending, and that forces a zero max age for the playlist load below.
        boolean restored = false;
        if (saved != null)
        {
            restored = saved.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            this.lastBadHtml = saved.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) saved.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restored = true;
            }
            trackTitle = saved.getString("TrackInfoTitle");
            trackAlbum = saved.getString("TrackInfoAlbum");
            trackArtist = saved.getString("TrackInfoArtist");
            trackYear = saved.getString("TrackInfoYear");
            trackShoutcast = saved.getString("TrackInfoShoutcast");
            trackDescription = saved.getString("TrackInfoDescription");
            trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);
            statusText = saved.getString("StatusText");
            if (statusText != null)
            {
                // The restored status text is shown again right away rather than waiting for the
                // service to broadcast one.
                this.setTrackTitle(statusText);
            }
            progressPending = saved.getBoolean("StartProgressWhenActionReady");
            refreshPending = saved.getBoolean("NeedRefreshAction");
            playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh create, so a rotation does not replay the auto
        // play.
        if (intent != null && saved == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play from the first track is switched off here, so only autoPlayTrack can start
        // playback without a tap.
        startFromFirstTrack = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, and only the flags and spinner are set up here.
        boolean loading = Radio158824_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio158824_track_types,
                    R.array.Radio158824_track_files);
            if (playlistExpandable)
            {
                refreshPending = true;
                // maxAge is 0 when the track-info dialog or a fetch was being restored, else 24 *
                // 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the manager's load request.
                long maxAge = showingTrackInfo || restored ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that is not expandable is built synchronously from the four resource
                // arrays and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio158824/radio_playlist_556216_260045_158824";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio158824_track_files,
                        R.array.Radio158824_track_titles, R.array.Radio158824_track_descriptions,
                        R.array.Radio158824_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getDefaultShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                updateAdapter();
            }
        }
        else
        {
            if (saved == null)
            {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio158824_track_types, R.array.Radio158824_track_files);
            }
            if (Radio158824_PlaylistManager.isExpanding(this))
            {
                this.startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 selects the theme-derived text color; see applyToolbarTheme.
        applyToolbarTheme(-1);
    }

    /**
     * -1 means take the text color from the toolbar_theme attribute, any other value is used as
     * the color itself; since 0xFFFFFFFF equals -1 as an int, that value also takes the theme
     * path. The result tints the three buttons and colors the title and time text.
     */
    private void applyToolbarTheme(int backgroundColor)
    {
        if (backgroundColor == -1)
        {
            int a = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (a != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, a));
            }
        }
        else
        {
            themeColor = backgroundColor;
        }
        tintColor = themeColor;
        // tintColor starts as themeColor and is replaced by the overlay's accent color when the
        // attribute resolves.
        int overlay = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (overlay != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, overlay), themeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null)
        {
            label.setTextColor(themeColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null)
        {
            label.setTextColor(themeColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null)
        {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the pending type and row, then asks the user to open the system screen that grants
     * permission to modify settings; the answer arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingType = type;
        pendingPosition = position;
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The "package:" data URI opens that screen on this application's own entry.
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;
                }

                // Declining or any other button clears the pending request so a later result
                // cannot apply it.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        String title = getString(R.string.write_settings_permission_request);
        showRationaleDialog(title, onClickListener, onCancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showRationaleDialog(String title, final DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases have no runtime check for
     * this, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second permission step: with storage write permission the action runs at once, otherwise
     * permission is requested with the type as request code, so onRequestPermissionsResult can
     * tell which sound was meant.
     */
    private void applyWithStoragePermission(final int type, final int position)
    {
        pendingType = type;
        pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            ActivityCompat.requestPermissions(Radio158824.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showRationaleDialog(title, onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Types map onto setRingtone's codes 1, 2 and 4: for example the alarm entry, group 3,
            // arrives as type 3 and is applied as setRingtone(position, 4), which getRingtoneLabel
            // names alarm_sound.
            switch (type)
            {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Hands the row's item, the playlist folder and the sound type to SetRingtoneService after
     * checks that each end with a toast: storage must be "mounted", the playlist and item must
     * exist, live streams are refused, and ringtones need telephony. type must be 1, 2 or 4, or
     * getRingtoneLabel throws.
     */
    private void setRingtone(int position, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if writing is now allowed and both pending values
        // are set, the flow continues to the storage permission step with the same type and row.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                {
                    applyWithStoragePermission(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        // The superclass is called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; prev, next, shuffle and repeat are handled here
     * too when views with those ids route their clicks to this listener.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        if (id == R.id.play)
        {
            // Hands the playlist to the service and starts it at the playlist's current index, or
            // 0 with no playlist, tagging the request with player type 3.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                startService(intent);
                String eventName = getEventName();
                String className = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // isCurrentPlaylistPlaying returns true only with a service present, so the service
            // receives the rewind; otherwise the playlist cursor moves locally and the rows are
            // redrawn.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getRewindAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // with a toast naming the result.
            Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Loads the banner again into the same layout once the superclass signals the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy()
    {
        // The pending metadata task is cancelled with interruption and the fetch state cleared
        // before the superclass tears down.
        if (pendingMetadataTask != null)
        {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds "title (album, artist, year) uri", leaving out empty parts, and wraps it in
     * listening_to. Example: title "Song", no album, artist "Band", year "1999", shareable item:
     * "Song (Band, 1999) " followed by the uri. With no title only the uri is used; with neither,
     * listening_to gets an empty string.
     */
    private String describeTrack(AudioItem currentItem)
    {
        String itemString = "";
        if (currentItem != null && currentItem.title != null
                && currentItem.title.length() > 0)
        {
            itemString = currentItem.title;
            String album = currentItem.album;
            String artist = currentItem.artist;
            String year = currentItem.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear)
            {
                itemString += " (";
                if (hasAlbum)
                {
                    itemString += album;
                    if (hasArtist)
                    {
                        itemString += ", " + artist;
                    }
                    if (hasYear)
                    {
                        itemString += ", " + year;
                    }
                }
                else if (hasArtist)
                {
                    itemString += artist;
                    if (hasYear)
                    {
                        itemString += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    itemString += year;
                }
                itemString += ")";
            }
            if (currentItem.isShareable())
            {
                if (itemString.length() > 0)
                {
                    itemString += " ";
                }
                itemString += currentItem.uri;
            }
        }
        else if (currentItem != null && currentItem.uri != null
                && currentItem.uri.length() > 0)
        {
            itemString = currentItem.uri;
        }
        return getString(R.string.listening_to, itemString);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set when the menu was built; -1 means an entry not
        // created with a row, which goes to the superclass.
        int menuPosition = item.getItemId();
        if (menuPosition == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId)
        {
        // Storing the item before showDialog matters: onPrepareDialog reads pendingTrackInfoItem
        // to start the fetch.
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            break;

        // The three sound entries share one path: write-settings permission first, then storage
        // permission, then setRingtone.
        case MENU_GROUP_RINGTONE:
        {
            if (canSetRingtone)
            {
                if (canWriteSettings())
                {
                    applyWithStoragePermission(1, menuPosition);
                }
                else
                {
                    requestWriteSettingsPermission(1, menuPosition);
                }
                return true;
            }
            break;
        }

        case MENU_GROUP_NOTIFICATION_SOUND:
        {
            if (canSetNotificationSound)
            {
                if (canWriteSettings())
                {
                    applyWithStoragePermission(2, menuPosition);
                }
                else
                {
                    requestWriteSettingsPermission(2, menuPosition);
                }
                return true;
            }
            break;
        }

        case MENU_GROUP_ALARM_SOUND:
        {
            if (canSetAlarmSound)
            {
                if (canWriteSettings())
                {
                    applyWithStoragePermission(3, menuPosition);
                }
                else
                {
                    requestWriteSettingsPermission(3, menuPosition);
                }
                return true;
            }
            break;
        }

        // Shares the described track as plain text through ACTION_SEND; a missing playlist or item
        // shows an error toast instead.
        case MENU_GROUP_SHARE:
        {
            if (canShare)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null)
                    {
                        String itemString = describeTrack(audioItem);
                        if (itemString.length() == 0)
                        {
                            itemString = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, itemString);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        }

        // Pause and stop act only when the row is the current row of the service's own playlist;
        // otherwise the switch breaks and the final return still reports the item as handled.
        case MENU_GROUP_PAUSE:
        {
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(menuPosition))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        }

        case MENU_GROUP_STOP:
        {
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(menuPosition))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                return true;
            }
            break;
        }

        // For the service's current row the player is reset and the stored value for its uri set
        // to 0; for any other row only the value is set, which needs the cache service. The method
        // returns from here only after the rows are redrawn.
        case MENU_GROUP_RESET:
        {
            boolean anyChanges = false;
            if (audioService != null && playlist != null)
            {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.reset();
                    anyChanges = true;
                    if (audioCacheService != null)
                    {
                        audioCacheService.setValue(playlist.getUri(menuPosition), 0);
                    }
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setValue(playlist.getUri(menuPosition), 0);
                    anyChanges = true;
                }
                if (anyChanges)
                {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }

        // Deletes through the bound cache service when there is one, otherwise by starting the
        // cache service with a DELETE intent carrying the uri.
        case MENU_GROUP_DELETE:
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                    return true;
                }
            }
            break;
        }

        case MENU_GROUP_PLAY:
        case MENU_GROUP_PLAY_STREAM:
        {
            playTrack(menuPosition);
            String eventName = getEventName();
            String className = getActivityTitleForAnalytics();
            return true;
        }

        // Downloadable, non-live items only; the PendingIntent lets the cache service start
        // playback once the download finishes, and failing to build it aborts with a toast.
        case MENU_GROUP_DOWNLOAD_AND_PLAY:
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    PendingIntent playIntent = getPendingAudioPlayIntent(menuPosition, audioItem);
                    if (playIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", playIntent);
                        startService(cacheIntent);
                    }
                    String eventName = getEventName();
                    String className = getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        }

        // Same route as download-and-play but with AUTOPLAY false and no play intent.
        case MENU_GROUP_DOWNLOAD:
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri);
                        return true;
                    }
                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                    return true;
                }
            }
            break;
        }

        // Cancelling needs the bound cache service; there is no intent fallback.
        case MENU_GROUP_CANCEL_DOWNLOAD:
        {
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        }

        default:
            return super.onContextItemSelected(item);
        }
        // Cases that break without returning still end here, so those entries count as consumed
        // even when nothing was done.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the action bar with its icon; otherwise it
        // is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager-backed lists, and a spinner requested before
        // the menu existed starts now.
        if (refreshPending)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        // Share text precedence: the service's current title, unless it is no_track, plus the
        // item's uri when shareable; then the playlist's current item via describeTrack; then
        // listening_to with the app name.
        if (id == R.id.share)
        {
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String currentTitle = audioService.getTrackTitle();
                if (currentTitle != null
                        && currentTitle.length() > 0
                        && !currentTitle.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            handled = true;
            savePlaybackState();
            expandPlaylist();
            String eventName = getEventName();
            String className = getActivityTitleForAnalytics();
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
        }
        if (handled)
        {
            return true;
        }
        // Items not handled here go to the superclass, and false is returned when it declines them
        // too.
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Persists the scroll position, player state and current index each time the screen leaves
        // the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keys here must match those read in onCreate; the scroll offset is read from the live dialog
     * view only while the info dialog is open, otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle saved)
    {
        super.onSaveInstanceState(saved);
        if (pendingTrackInfoItem != null)
        {
            saved.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        saved.putString("LastBad7Html", this.lastBadHtml);
        saved.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                saved.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saved.putString("TrackInfoTitle", trackTitle);
        saved.putString("TrackInfoAlbum", trackAlbum);
        saved.putString("TrackInfoArtist", trackArtist);
        saved.putString("TrackInfoYear", trackYear);
        saved.putString("TrackInfoShoutcast", trackShoutcast);
        saved.putString("TrackInfoDescription", trackDescription);
        saved.putBoolean("StartProgressWhenActionReady", progressPending);
        saved.putBoolean("NeedRefreshAction", refreshPending);
        saved.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saved.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved)
    {
        super.onRestoreInstanceState(saved);
    }

    /**
     * Only manager-backed lists act: an already expanded list is expanded again, and a saved one
     * is reloaded with a one-day max age of 86,400,000 ms.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Radio158824_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is re-read on every start, before binding.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent with player type 3 is also used to bind, so the service is created if
        // needed; bindRequested blocks a duplicate bind until onStop resets it.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, so the row menu's download, cancel, delete and reset
        // go to it directly
        if (!cacheBound)
        {
            // cacheBound records whether the bind was accepted, before the connection callback
            // arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls them, so every start ends with exactly one registration of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date in case the service connection already exists.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Manager-backed lists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio158824_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when only bindRequested is set releases a bind whose connection callback
        // has not arrived yet.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The blink restarts when the player service connects again on the next start.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Any spinner is removed, which also clears progressPending.
        stopRefreshProgress();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String name = getString(R.string.Radio158824_activity_title);
        return name;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A color of -1 leaves the control bar background unchanged; the text color is applied in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * May be called from a task callback; it clears the pending fetch at once and posts the dialog
     * work to the UI thread through the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus trackInfo)
    {
        pendingMetadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String info = "";
                    // A non-empty stream status yields five lines joined with the line separator,
                    // starting with online when status is non-zero and offline when it is 0.
                    if (trackInfo != null && trackInfo != StreamStatus.empty())
                    {
                        final String line2 = getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners);
                        final String line3 = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        final String line4 = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        final String line5 = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        final String line1 = getString((trackInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        String newLine = System.getProperty("line.separator");
                        // Five lines in this order: status, current and unique listeners, peak
                        // listeners, max listeners, bitrate.
                        info = line1 + newLine + line2 + newLine + line3 + newLine + line4 + newLine + line5;
                        // A known song title is appended after a blank line. Example: station
                        // "Jazz FM" playing "Tune" gives "Jazz FM", a blank line, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackTitle = audioItem.title;
                        }
                    }
                    else
                    {
                        trackTitle = audioItem.title;
                    }
                    trackShoutcast = info;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(audioItem.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * True only for a non-null url that differs from the last stream whose status could not be
     * read, which lets onPrepareDialog skip a repeat fetch for that stream.
     */
    private boolean differsFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    // True when the cache entry's file exists on local storage
    private boolean isCachedFileAvailable(String path)
    {
        // A null or empty path counts as missing; the service maps the entry name to the full file
        // path.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Ids for the legacy managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * The row whose details are being fetched, saved in the instance bundle so a fetch can resume
     * after recreation.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask pendingMetadataTask;
    /**
     * Volatile because a task callback writes it while the UI thread reads it in
     * differsFromLastBad.
     */
    volatile String lastBadHtml;

    /**
     * Applies the mode to the service and the playlist, then stores its name under "REPEAT_MODE"
     * with a synchronous commit; menu callers pass a null message, so only button clicks toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Updates this screen's playlist and also the service's playlist object, which may be a
     * different instance, then stores the name under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Asks the manager to load the saved file if it is younger than maxAgeMillis; the outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.action.LOAD",
                null, this, Radio158824_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME",
                "Radio158824_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Moves the playlist cursor, then starts the service's play action for that index; the item
     * comes from the adapter, so nothing plays before the adapter exists.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null)
        {
            audioItem = playlistAdapter.getItem(position);
        }
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Clearing the title view makes updateControls fetch the new title from the
                // service.
                trackTitleView = null;
                // While not yet connected the same play intent is used to bind, and
                // onServiceConnected then finishes the control update.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    /**
     * Answers only whether the service holds a playlist matching this one; it does not look at
     * whether audio is running.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if (audioService == null || playlist == null)
        {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean sameAs = playlist.matches(servicePlaylist);
        return sameAs;
    }

    /**
     * These codes equal the types passed to requestPermissions and map to setRingtone types 2, 1
     * and 4 respectively.
     */
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_SET_ALARM_SOUND_PERMISSION = 3;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_CODE_SET_RINGTONE_PERMISSION:
            // An empty grantResults, as when the request is interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPosition, 1);
            }
            break;

        case REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPosition, 2);
            }
            break;

        case REQUEST_CODE_SET_ALARM_SOUND_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPosition, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending values are cleared for every request code, including those handed to the
        // superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
        // counts as having it.
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager service's results; every branch reads the manager's current playlist
     * static rather than data in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The switch decision is made before this screen's playlist is replaced, matching
                // against the old list.
                boolean autoSwitchPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the new list inherits the old list's
                // shuffle mode while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist loadedPlaylist = Radio158824_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded list is saved back right away through the manager.
                    savePlaylist();
                    if (autoSwitchPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved copy could be used, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same as the loaded branch but without saving here, since the expand request
                // already asked the manager to save afterwards, and the spinner stops.
                boolean autoSwitchPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist expandedPlaylist = Radio158824_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (autoSwitchPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // STATUS must name a PlaylistStatus constant; only an expansion error changes
                    // the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over its current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service playlist the new list is handed over as is; a service list that matches
        // neither this screen's list nor the new one is left in place and the method returns.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item, then by uri. Example: index -1 and the current item's uri at row 2 in
                    // the new list gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.action.SAVE",
                null, this, Radio158824_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME",
                "Radio158824_playlist.json");
        // The manager reads the list to save from its static current playlist, so it is set before
        // the service starts.
        Radio158824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException, so callers must
     * map the alarm type 3 to 4 first.
     */
    private String getRingtoneLabel(int type)
    {
        int resourceId = 0;
        switch (type)
        {
        case 1:
            resourceId = R.string.ringtone;
            break;

        case 2:
            resourceId = R.string.notification_sound;
            break;

        case 4:
            resourceId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private SharedPreferences getPrefs()
    {
        // A named private preferences file, separate from the activity-scoped getPreferences file
        // that holds the list position.
        return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", Context.MODE_PRIVATE);
    }

    private static boolean enabled = true;
    /**
     * Builds a placeholder list with the current shuffle mode and sets it as the manager's current
     * list, then sends the resource ids of the four arrays so the manager can expand and then
     * save; the spinner starts at once.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app556216.Radio158824.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio158824_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio158824/radio_playlist_556216_260045_158824";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist tempPlaylist = expander.build();
        Radio158824_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio158824_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio158824_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio158824_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio158824_track_types);
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME",
                "Radio158824_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the stored
     * "listIndex", defaulting to 0.
     */
    private void updateAdapter()
    {
        if (recycler == null)
        {
            return;
        }
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio158824));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
        // Pending auto play starts only if the service is stopped, or paused on a different list.
        // Example: autoPlayTrack 3 with the service paused on this same list does not play, yet
        // autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !sameList)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromFirstTrack = false;
            }
            else if (startFromFirstTrack)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
                startFromFirstTrack = false;
            }
        }
    }

    /**
     * With the menu item present the spinner layout is shown; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Runs only while the service holds this playlist; it fills title and time, starts the
     * one-second tick while playing and sets the button pair.
     */
    private void updateControls()
    {
        if (audioService == null || !isCurrentPlaylistPlaying())
        {
            return;
        }
        int seekPos = -1;
        if (audioService.hasCurrentTrack())
        {
            if (trackTitleView == null)
            {
                String title = audioService.getTrackTitle();
                setTrackTitle(title);
            }
            seekPos = audioService.getPosition();
            String timeString = "0:00";
            // A position of -1 means none is known and shows "0:00".
            if (seekPos != -1)
            {
                timeString = TimeFormatter.format(seekPos);
            }
            setTimeText(timeString);
            if (audioService.isPlaying())
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressRunnable, (long) 1000);
                }
            }
        }
        else
        {
            setTimeText("0:00");
        }
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String seekPos)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(seekPos);
        }
    }

    /**
     * Ticks once per second while playing: reads the position, updates the seek bar when present
     * and the time text, and posts itself again on a view; once playback stops the chain ends.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                int seekPos;
                String timeString;
                if (seekBar != null)
                {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        timeString = TimeFormatter.format(seekPos);
                        setTimeText(timeString);
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        timeString = TimeFormatter.format(seekPos);
                        setTimeText(timeString);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while playing and while the service holds this playlist; exactly one of
        // the two buttons is visible.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 from an empty or unlaid list mapped to 0, plus
     * the playlist's player state name and current index, committed synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
        {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Legacy managed dialogs: the progress dialog's cancel stops the running fetch, and the info
     * dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Nothing is cleared when no fetch is running, so a cancel after the
                        // result arrived leaves state as it is.
                        if (pendingMetadataTask != null)
                        {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both closing paths clear the flag, so a recreation does not reopen the
                        // dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                Dialog alert = builder.create();
                return alert;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called before each showing: the progress case starts the fetch for pendingTrackInfoItem, and
     * the info case fills the dialog from the track fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null)
                {
                    // Live streams fetch the stream status unless this uri was the last one that
                    // failed, in which case empty info is shown right away.
                    if (trackItem.type.isLiveStream())
                    {
                        if (differsFromLastBad(trackItem.uri))
                        {
                            pendingTrackInfoItem = trackItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DialogListener()
                            {
                                @Override
                                public void onError(String url, int code)
                                {
                                }

                                @Override
                                public void onTrackInfo(StreamStatus info)
                                {
                                    // Remember the stream whose status page could not be read
                                    if (info == null || info == StreamStatus.empty())
                                    {
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, info);
                                }
                            });
                            pendingMetadataTask = streamTask;
                            streamTask.execute(new String[] { trackItem.uri });
                            break;
                        }
                        showTrackInfo(trackItem, StreamStatus.empty());
                        break;
                    }
                    pendingTrackInfoItem = trackItem;
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfoLoaded(final TrackInfo metadata)
                        {
                            pendingMetadataTask = null;
                            pendingTrackInfoItem = null;
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    trackTitle = trackItem.title;
                                    trackAlbum = "";
                                    trackArtist = "";
                                    trackYear = "";
                                    trackDescription = trackItem.description;
                                    if (metadata != null)
                                    {
                                        // A metadata title replaces the item title only when
                                        // non-empty, while album, artist and year are copied even
                                        // when null.
                                        if (metadata.title != null && metadata.title.length() > 0)
                                        {
                                            trackTitle = metadata.title;
                                        }
                                        trackAlbum = metadata.album;
                                        trackArtist = metadata.artist;
                                        trackYear = metadata.year;
                                    }
                                    trackShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };
                    // Packaged assets are read through a file descriptor: folder "radio" and uri
                    // "a.mp3" give "radio/a.mp3", and an empty or null folder uses the uri alone.
                    if (trackItem.isAsset())
                    {
                        MetadataLoadTask assetTask = new MetadataLoadTask(listener);
                        pendingMetadataTask = assetTask;
                        try
                        {
                            String uri = trackItem.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // AssetManager.openFd throws an IOException for a missing or
                            // compressed asset, which the catch turns into a dialog with just the
                            // item's own fields.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingMetadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackTitle = trackItem.title;
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other non-live item is fetched by uri.
                    HtmlInfoTask urlTask = new HtmlInfoTask(listener);
                    pendingMetadataTask = urlTask;
                    urlTask.execute(new String[] { trackItem.uri });
                    break;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }

            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    View view = null;
                    TextView text = null;
                    final ScrollView scrollView;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        // An empty title shows track_has_no_title; each section below, made of
                        // heading, divider and text, is visible only when its field is non-empty.
                        String title = trackTitle == null || trackTitle.length() == 0 ?
                                getString(R.string.track_has_no_title) : trackTitle;
                        text.setText(title);
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog lays out
                            // its content; it is set up only in the description branch.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                Runnable runnable = new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(runnable);
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    private View trackInfoView;

    /**
     * Builds the PendingIntent the cache service fires after a download to start playback of this
     * row, carrying the playlist id, manager prefix, title and a nested PendingIntent that reloads
     * the playlist file.
     */
    private PendingIntent getPendingAudioPlayIntent(int trackIndex, AudioItem audioItem)
    {
        // Fresh request codes keep each PendingIntent distinct, since intents that differ only in
        // extras would otherwise resolve to the same PendingIntent.
        int requestCode = IdGenerator.next();
        Playlist intentPlaylist = playlist;
        String trackTitle = audioItem.title;
        Intent playIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY",
                null, this, AudioService.class);
        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
        if (intentPlaylist != null)
        {
            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", intentPlaylist.id);
        }
        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX",
                Radio158824_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty())
        {
            playIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Radio158824_PlaylistManager.createLoadIntent(this,
                "Radio158824_playlist.json");
        int loadRequestCode = IdGenerator.next();
        playIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                playIntent, 0);
        return pendingIntent;
    }
}
