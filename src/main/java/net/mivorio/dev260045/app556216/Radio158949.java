/*
 * Drives a radio playlist screen that plays its tracks through a bound AudioService and tracks
 * download state through a bound AudioCacheService. The playlist is either built straight from
 * resource arrays in onCreate or, for expandable playlists, loaded, expanded and saved by
 * Radio158949_PlaylistManager, which hands results back through a static current playlist plus
 * local broadcasts. onStart binds both services and registers three local receivers, and onStop
 * unbinds and unregisters them, so all service traffic happens between those two calls. Control
 * buttons, list taps and context-menu actions send action intents to the services. Track info runs
 * showDialog(3), then onPrepareDialog starts a fetch task, then a callback calls startTrackInfo,
 * which shows dialog 2.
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

public class Radio158949 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it about the "material"
     * key.
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
	 * name the app when no track text is available.
	 */
	int accentColor = -1;
	/**
	 * -1 in both fields means nothing is pending. The request code is 1, 2 or 3 (ringtone,
	 * notification, alarm), and the type field holds the playlist row index. Both survive the trip
	 * through the system write-settings screen and the permission prompt.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in onStart, while every intent sent to AudioService in
	 * this class passes the literal player type 3.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of queueing another one.
     */
    private Toast toast = null;
	
	// track info (this is also needed for saving state because the track info dialog is created anew each time)
	int trackInfoScrollY;
	/**
	 * startTrackInfo writes these fields and onPrepareDialog reads them for dialog 2.
	 * onSaveInstanceState and onCreate carry them across recreation under the "TrackInfo..." keys.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Set by the track-info context action before showDialog(3) and cleared when the fetch
	 * finishes, fails or is cancelled. A non-null value restored in onCreate means a fetch was
	 * under way when the state was saved.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata or stream-info task, kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it.
	 */
	MetadataTask pendingTask;
	/**
	 * Written by StreamInfoCallback with the fetched page and compared against an item URI in
	 * isNewHtml. volatile makes a write from one thread visible to a read on another.
	 */
	volatile String lastFetchedHtml;
	boolean showingTrackInfo;
	/**
	 * Set in onCreate through Playlist.isExpandable. When true, the playlist goes through the
	 * playlist manager, onRestart reloads or re-expands it, and onStop saves it.
	 */
	private boolean playlistExpandable;	// whether the playlist is one that needs to have the file list expanded
	private boolean wasRetained;
	private View trackInfoView;
	/**
	 * Last text passed to setTrackTitle. It is saved so onCreate can put the title back, and the
	 * Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	
	// music controls toolbar
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Background of the music controls, taken from the toolbar swatch when one arrives.
	 */
	private int toolbarColor;
	/**
	 * Default text and tint colours until applyThemeColors replaces them from the toolbar theme or
	 * the swatch.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;
	
	// binding to AudioService
	private AudioService audioService;
	private ServiceConnection serviceConnection;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested becomes true as
	 * soon as bindService is called, so onStart does not bind twice while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	/**
	 * onStop unbinds when either flag is set, so a bind request is undone even if the connection
	 * never arrived.
	 */
	private boolean serviceBindRequested = false;
	
	// binding to AudioCacheService
	private AudioCacheService audioCacheService;
	/**
	 * Set from the return value of bindService in onStart and again when the connection arrives;
	 * onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	private CacheBinding playlistLoader;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so a sync never
	 * outlives the binding it reads from.
	 */
	private CacheSyncTask cacheTask;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder; the service instance is taken from its
			// serviceReference.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache service's file is selected and merged before the sync task is created, so
			// the task's containsKey and getItem calls run after both steps.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Radio158949_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads every field through this reference in doInBackground, so it has to be
			// set before execute.
			cacheTask.activity = Radio158949.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the flag lets the next onStart bind again.
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// receives messages from SetRingtoneService
	private SetRingtoneReceiver setRingtoneReceiver;

	// receives messages from PlaylistManager
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	// playlist loading
    private boolean autoPlayPending;
	/**
	 * With the three ringtone flags false, onCreateItemContextMenu never adds rows 1 to 3, and
	 * onContextItemSelected checks the same flags again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action or removes it.
	 */
	private boolean shareMenuShown = true;
	/**
	 * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
	 * it once refreshMenuItem is available. It is saved in the bundle so a recreate keeps the
	 * spinner.
	 */
	private boolean startProgressPending;
	/**
	 * Only expandable playlists keep the refresh action; otherwise onCreateOptionsMenu removes it
	 * and refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the time view and flips blinkVisible, so the time flashes while
	 * playback is paused. Play, stop, prepare and onStop stop it and leave the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable () {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private int rotation = -1;
	/**
	 * Index from the "AutoPlayTrack" extra, with -1 meaning none. Whichever of onServiceConnected
	 * or refreshPlaylistView first runs with both a playlist and a service consumes it and resets
	 * it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Polls the service position, shows it on the seek bar and the time label, and reposts itself
	 * after 1000 ms. It stops on its own once the service is no longer playing; updatePlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none, so the label shows "0:00"
					// instead of a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					// Reposting only while playing ends the loop after a pause or stop without an
					// explicit removeCallbacks.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Handles clicks on the music control buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the track index in
                    // the extra refers to these items.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);  // tell the service where to start
                    intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                // When the service is playing this playlist, the service rewinds. Otherwise only
                // the local current index moves, and the adapter redraws so the highlighted row
                // follows.
                if (id == R.id.prev) {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    // Same split as prev: the service skips when it owns this playlist, and
                    // otherwise the local index advances with the MANUAL reason.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Toggles between the two shuffle modes, taking the current one from
                    // getShuffleMode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A null playlist counts
                    // as OFF, so the first tap always selects ONE_TRACK.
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
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance was retained; onPause resets it.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio158949_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If write-settings was
        // granted, the flow continues to the storage permission step with the saved request code
        // and row index.
        if (requestCode == 50) {
            // user is returning from the activity to set the "Write Settings" permission
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                // user didn't grant permission; clear out the "pending" permission state
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the same layout that onCreate filled.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means the swatch has no background colour, so the controls keep their current
		// background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// Passes the swatch text colour; applyThemeColors treats -1 as "use the toolbar theme".
		applyThemeColors(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio158949_activity_title);

		// inflate the music controls into the stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) stub.setVisibility(View.GONE);
		}

		// get toolbar subviews
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// create service binding
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				// cast the binder to a ServiceBinder object and get the service instance
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;	// tell activity that service is bound

				updatePlaybackUi();	// update UI elements based on playback state

				// blink the time if playback is paused
				if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}

				// If the playlist is still loading here, auto-play waits for refreshPlaylistView,
				// which runs when the playlist arrives.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// the service has no playlist yet, so give it this one
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}
					else {
						// use the service's playlist if it is the same as this one
						if (playlist.matches(servicePlaylist)) {
							// Adopting the service's instance means later index changes made here
							// and by the service act on one shared object, and the adapter is
							// pointed at it too.
							playlist = servicePlaylist;

							audioService.playerType = 3;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

                    // auto play the requested track if appropriate
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
                    }
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
			}
		};

		// create additional view references
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, since -1 is the unset marker.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

        // restore saved state
		boolean startTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                startTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");  // restore Album
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");  // restore Artist
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");  // restore Year
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); // restore Shoutcast info
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText"); // restore Status
			// Puts the saved status text back into the title view before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // the calling intent may ask us to auto-play a track
        Intent callingIntent = getIntent();
        // Read only on a fresh creation, so a recreate after rotation does not trigger auto-play
        // again.
        if (callingIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so none is built here.
		if (!Radio158949_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio158949_track_types, R.array.Radio158949_track_files);
		    if (playlistExpandable) {
                needRefreshAction = true;  // only show the refresh button for expandable playlists
                // The maximum age is 24×60×60×1000 = 86,400,000 ms. It drops to 0 when a
                // track-info fetch or dialog was active at save time.
                loadPlaylist(startTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);  // accept a saved file up to 24 hours old
            } else {
		        // build the playlist directly from the resources
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.path = "Radio158949/radio_playlist_556216_260045_158949";
		        Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Radio158949_track_files,
		                R.array.Radio158949_track_titles, R.array.Radio158949_track_descriptions,
		                R.array.Radio158949_track_types);
		        loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		        // The playlist field is still null here, so getShuffleMode returns the service's
		        // mode if one is bound, otherwise SEQUENTIAL.
		        loadedExpander.shuffleMode = getShuffleMode();
		        loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
		        loadedExpander.ownerClassName = getClass().getName();
		        playlist = loadedExpander.build();
				refreshPlaylistView();
			}
		}
		else {
		    // we are either loading or expanding and are going to receive a broadcast
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these, because after recreation both come from the
				// bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio158949_track_types, R.array.Radio158949_track_files);
			}

	        // Shows the spinner while an expansion started earlier is still running; the
	        // PLAYLIST_EXPANDED or ERROR broadcast stops it.
	        if (Radio158949_PlaylistManager.isExpanding(this)) {
	            startRefreshAnimation();
	        }
        }

		// Set the hardware buttons to control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If we have a content ad, create it now
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		// save rotation
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		// The current display rotation is stored in rotation.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's text colour until a swatch arrives.
		applyThemeColors(-1);  // theme all toolbar elements
	}

    /**
     * Before API 23 (M) the method returns true without a check; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

	/**
	 * Records the pending request, then takes one of three paths: a rationale dialog, a direct
	 * system request, or, if storage permission is already held, setting the sound at once and
	 * clearing the pending state. Results of the system request arrive in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Do we need to show a rationale for this permission?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field rather than the parameter because it runs
										// later from the dialog; the two hold the same value
										// unless another request has replaced it.
										ActivityCompat.requestPermissions(Radio158949.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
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
			else {
                // no explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// We already have permission to write external storage
			switch (requestCode) {
                case 1:  // set ringtone
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:  // set notification
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:  // set alarm
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
		}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the prompt was cancelled, so length is checked
                // before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks SetRingtoneService to set the given track as a ringtone, notification or alarm sound.
     * @param position index of the track in the playlist
     * @param ringtoneType RingtoneManager type of the sound to set
     */
    private void setAsRingtone(final int position, int ringtoneType) {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // index is valid, that the item is not a live stream and, for ringtones, that the device
        // has telephony. Only then is SetRingtoneService started with the item, the playlist
        // folder and the type.
        final AudioItem current;

        // Check for external storage, then check for playlist, then check for valid current track
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                current = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (current != null) {
                    // live streams can't be set
                    if (current.type.isLiveStream()) {
                        String ringtoneName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneName),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds pass
                        // on any device.
                        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", current);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws; the callers here pass only
     * those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress spinner. Dialog 2's inflated view is
	 * kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    ProgressDialog progress;

	    switch (id) {
			case 2:		// track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel keeps a later recreate from
								// showing the dialog again.
								Radio158949.this.showingTrackInfo = false;
							}
						})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio158949.this.showingTrackInfo = false;
                            }
                        })
                        .create();

			case 3:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// After removeDialog(3) the next showDialog(3) builds a fresh dialog, and
						// onPrepareDialog starts a new fetch for whatever item is then pending.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For dialog 2, each optional section (heading, rule and text) is set VISIBLE when its
		// string is non-empty and GONE otherwise, so empty fields take no space. The title falls
		// back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position once the layout is done
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// For dialog 3 the pending item picks the fetch: live streams use StreamInfoTask,
			// assets use MetadataLoadTask on an asset descriptor, and everything else uses
			// HtmlInfoTask. Each task is stored in pendingTask so it can be cancelled.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// fetch stream info only if the page differs from the last one fetched
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.DialogListener callback = new Radio158949TrackInfoListener(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					startTrackInfo(item, StreamStatus.empty());
					return;
				}

				pendingTrackItem = item;
				TrackInfoCallback callback = new Radio158949TrackInfoCallbackHandler(this, item);
				if (item.isAsset()) {
					MetadataLoadTask task = new MetadataLoadTask(callback);
					pendingTask = task;
					try {
						String fileRef = item.uri;
						String folder = playlist.folder;
						// With folder "a" and URI "b.mp3" the asset path becomes "a/b.mp3"; a null
						// or empty folder leaves the URI unchanged.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileRef : fileRef;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						// On open failure the pending state is cleared and dialog 3 gives way to
						// the item's own title and description.
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Radio158949ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				// Anything that is neither a live stream nor an asset goes to HtmlInfoTask
				// with its file reference.
				HtmlInfoTask task = new HtmlInfoTask(callback);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no item pending, dialog 3 is removed and a toast is posted.
			if (handler != null) {
				handler.post(new Radio158949TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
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
			if (startProgressPending) {
				startRefreshAnimation();
			}
		}
		else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the parent's three-argument overload, passing false as the last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;

			case R.id.refresh:
				// The list position is saved before the manager rebuilds the playlist, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				eventHandled = true;
				break;

			// Share text is built from the service's current title, plus its URI when shareable.
			// Without a service track it comes from the playlist's current item, and if nothing is
			// left the app name is used.
			case R.id.share:
				String nowPlayingText = "";
				String trackName;

				if (audioService != null && audioService.hasCurrentTrack()) {
					trackName =  audioService.getTrackTitle();
					// A title equal to the no_track string is treated as no title.
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, trackName);

					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isShareable()) {
						if (nowPlayingText.length() > 0) nowPlayingText += " ";
						nowPlayingText += nowPlayingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Radio158949.this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				eventHandled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				// The shuffle cases leave eventHandled false, so super.onOptionsItemSelected also
				// receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				eventHandled = true;
				break;

            default:
                break;
		}

		// Handled items return true; everything else goes to the parent activity.
		if (eventHandled) {
			eventHandled = true;
		}
		else {
			eventHandled = super.onOptionsItemSelected(item);
		}

		return eventHandled;
	}

	/**
	 * Handles clicks on list rows by playing the tapped track.
	 *
	 * @param index Index of the track that was tapped
	 */
	@Override
	public void onItemClick(int index) {
		// Negative indices are dropped before playTrack can set them on the playlist.
		if (index < 0)  return;  // ignore invalid positions

		playTrack(index);

		// log the event
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onRestart()
	{
	    super.onRestart();

	    // Only expandable playlists are refreshed here. EXPANDED re-runs the expansion, SAVED
	    // reloads a file up to 86,400,000 ms old, and any other status leaves the list as it is.
	    if (playlistExpandable) {
			AdHelper.resume();

			final PlaylistStatus status = Radio158949_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);  // accept a saved file up to 24 hours old
			}
	    }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps a finished fetch from posting dialog work to a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

	    super.onDestroy();
	}

	@Override
	protected void onPause() {
	    super.onPause();

		// Stores the scroll position, player state and current index each time the activity leaves
		// the foreground.
		savePlaybackState();

		wasRetained = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFetchedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while dialog 2 is showing; otherwise the key is left out
		// and onCreate falls back to 0.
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
	protected void onStart() {
		super.onStart();

		// set the player type
		this.playerType = PodcastPreferences.getPlayerType(this);

		// bind to the service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to the audio cache service, so the row menu's download, cancel, delete and mark go
		// to it directly
		if (!cacheBound) {
			// Binding here lets the row menu's download, cancel, delete and reset actions call the
			// cache service directly instead of sending intents.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// create a broadcast receiver for the AudioService class (used to receive messages from the service)
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// create a broadcast receiver for the SetRingtoneService class (used to receive messages from the service)
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// create a broadcast receiver for the PlaylistManager class (used to receive messages from the service)
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// On a first start the service is not yet bound, so this does nothing and
		// onServiceConnected repeats it.
		updatePlaybackUi();	// update UI elements based on playback state
	}

	// updates UI elements based on the service's playback state
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}

				int pos = audioService.getPosition();
				// -1 from the service shows as "0:00".
				String posText = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
				setTimeText(posText);

				if (audioService.isPlaying()) {
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressUpdater, 1000);	// update position info
				}
			}
			else {
				setTimeText("0:00");
			}

			// show play or pause button
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStop() {
	    super.onStop();

		// The expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio158949_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
	    }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only a bind request is outstanding, and resets both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
		    serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}


		if (audioServiceReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;
		// The blink restarts when the player service connects again on the next start.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}

        stopRefreshAnimation();
	}

    /**
     * Asks the manager to load "Radio158949_playlist.json" with the given maximum age. The outcome
     * comes back as a LOADED, NOT_LOADED or ERROR broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.action.LOAD", null, this, Radio158949_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158949_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	// returns the event name for analytics
	private static String getEventName() {
		String activityKey = "Radio";
		String lastSegment = activityKey.toLowerCase();
		return lastSegment + "_event";
	}

    /**
     * Despite its name, the parameter is a text colour. -1 takes the text colour from the toolbar
     * theme if its attribute resolves, and otherwise keeps the current one. Play, pause and stop
     * are tinted with SRC_IN, and the title and time text get the same colour.
     */
    private void applyThemeColors(int backgroundColor) {
        // determine default text and foreground colors
        if (backgroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            toolbarTextColor = backgroundColor;
        }

        // determine accent color
        themeAccentColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) view.setTextColor(toolbarTextColor);
        view = (TextView)findViewById(R.id.time_current);
        if (view != null) view.setTextColor(toolbarTextColor);

        img = (ImageView)findViewById(R.id.stop);
        if (img != null) img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

	/**
	 * The base playlist is built with the same settings as in onCreate and handed over through the
	 * manager's static current playlist. The intent carries the four resource array ids, the file
	 * name and SAVE_AFTER_EXPANDING. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158949_PlaylistManager.class);

		// the playlist manager uses this playlist as the base of the expanded playlist
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio158949/radio_playlist_556216_260045_158949";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Radio158949_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158949_track_files);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158949_track_titles);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158949_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158949_track_types);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158949_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and swaps its playlist afterwards. It then scrolls to the
	 * "listIndex" stored by savePlaybackState (0 if absent), and finally consumes any pending
	 * auto-play once a service is bound.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158949));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the list position
		SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
		if (activityPrefs != null) {
			int listIndex = activityPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. A service paused on this playlist
				// keeps its place.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// When nothing is pending the method returns early; autoPlayPending is already
				// false.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The index is set first so the adapter's highlight follows. Playback starts only if the
	 * adapter has an item at that index and a service reference exists. The service gets the
	 * playlist, auto-start off and a PLAY intent with the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes updatePlaybackUi write the new track's title.
			trackTitleView = null;

			// onServiceDisconnected leaves audioService set, so this branch covers a reference
			// kept after disconnection. Here the same PLAY intent is reused to bind again.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Holds the shuffle and repeat choices. This is a separate named file from getPreferences,
	 * which holds list and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The local starts null, so the branch always runs: the playlist's mode, else the service's
	 * mode, else SEQUENTIAL. The stored PLAYLIST_MODE preference is not consulted.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	/**
	 * The mode is written to both the activity playlist and the service's playlist, which may be
	 * the same object, then persisted under PLAYLIST_MODE. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences activityPrefs = getPrefs();
		if (activityPrefs != null) {
			SharedPreferences.Editor editor = activityPrefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously before the toast is shown.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through its setter, the playlist through its field, and
	 * REPEAT_MODE stores the enum name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences activityPrefs = getPrefs();
		if (activityPrefs != null) {
			SharedPreferences.Editor editor = activityPrefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void savePlaylist() {
	    Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.action.SAVE", null, this, Radio158949_PlaylistManager.class);
	    intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158949_playlist.json");

        // The manager reads the playlist from this static slot, so it must be set before the SAVE
        // intent is sent.
        Radio158949_PlaylistManager.setCurrentPlaylist(playlist);

	    startService(intent);
	}

	private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1), for example with an empty list, is stored as 0 so the later
            // scrollToPosition gets a valid row.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists;
                        // the list index is written either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
            // Replaces the refresh icon with the refresh_progress layout as its action view.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
        }
		else {
			// the menu item isn't available yet, so start the animation once it is
			startProgressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Cleared even without a menu item, so onCreateOptionsMenu will not restart a spinner that
        // has already been stopped.
        startProgressPending = false;
	}

	private void setTrackTitle(String s) {
		// statusText is kept even when the view is missing, so a saved state can still put the
		// title back.
		statusText = s;

		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private void setTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Play is hidden and pause shown only when the service is playing this activity's
		// playlist. When both buttons exist, exactly one of them is visible.
		boolean myPlaylistIsPlaying = (playing && isPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(myPlaylistIsPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(myPlaylistIsPlaying ? View.VISIBLE : View.GONE);
		}
	}

	// builds the "listening to" text for sharing a track
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";

		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;

			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			trackTitle = audioItem.title;  // we start with the title

			if (hasAlbum || hasArtist || hasYear) {  // the additional elements go in parentheses
				trackTitle += " (";
				if (hasAlbum) {
					trackTitle += album;
					if (hasArtist && hasYear) {
						trackTitle += ", " + artist + ", " + year;
					}
					else if (hasArtist) {
						trackTitle += ", " + artist;
					}
					else if (hasYear) {
						trackTitle += ", " + year;
					}
				}
				else {
					if (hasArtist && hasYear) {
						trackTitle += artist + ", " + year;
					}
					else if (hasArtist) {
						trackTitle += artist;
					}
					else if (hasYear) {
						trackTitle += year;
					}
				}
				trackTitle += ")";
			}

			if (audioItem.isShareable()) {
	            if (trackTitle.length() > 0) {
	                trackTitle += " ";
	            }
	            trackTitle += audioItem.uri;
	        }
		}
		else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			trackTitle = audioItem.uri;  // use raw filename
		}

		return getString(R.string.listening_to, trackTitle);
	}


	// Returns true if we have a playlist and it is the one the audio service is using
	private boolean isPlaylistPlaying() {
		// Compares with matches, so a separate instance of the same playlist also counts.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	// Returns true if the given cached file exists on storage
	private boolean cacheFileExists(String fileName) {
		// The field is copied once because CacheSyncTask calls this from its background thread,
		// while onStop can set the field to null on the main thread.
		final AudioCacheService acs = audioCacheService;
		return acs != null && fileName != null && fileName.length() > 0
				&& new File(acs.getFilePath(fileName)).exists();
	}

	// Makes the given playlist the service's playlist, keeping the current track in sync with the service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the service holds a playlist that neither equals the activity's nor matches the new
		// one, it is left untouched and the method returns. Otherwise the current index is carried
		// over: the service's own index when it still points at the service's current item, else
		// that item's position in the new playlist, found by item and then by URI. Player state is
		// copied before the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Both callers assign the field before calling, so this compares the service's
				// playlist with the new one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);  // try to find by file instead
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	// ---------- context menu stuff ----------

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, int i) {
		// if playlist isn't loaded, nothing to do
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioItem = playlist.getItem(i);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, i, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isTelephonyAvailable()) {
				menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE rules
		// it out.
		return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ;
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int i = item.getItemId();	// we set this to the list item index when the menu was created

		if (i != -1) {
			// Group ids are the actions added in onCreateItemContextMenu, and the item id carries
			// the playlist index.
			switch (item.getGroupId()) {
                // With write-settings already allowed, the flow goes straight to the storage
                // permission. Otherwise it first opens the settings screen, and onActivityResult
                // resumes it with the saved code and index.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, i);
                        } else {
                            requestWriteSettingsPermission(1, i);
                        }
                    }
                    break;

				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, i);
						} else {
							requestWriteSettingsPermission(2, i);
						}
					}
					break;
				}

				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, i);
						} else {
							requestWriteSettingsPermission(3, i);
						}
					}
					break;
				}

				// Builds the share text from the chosen row rather than from the current track,
				// with the app name as a fallback.
				case 4: {
					if (shareAllowed) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem current = playlist.getItem(i);
							if (current != null) {
								String nowPlayingText = buildNowPlayingText(current);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Radio158949.this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// send the intent with the now playing text included
						if (intent != null) {
							startActivity(intent);
						}
					}
				} break;

				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);	// selected item
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;  // fetched when the dialog is prepared
							showDialog(3);
						}
                    }
				} break;

				// Queues a download whose completion should start playback. A PLAY intent for
				// AudioService carries the row index, player type 3, playlist id, the manager's
				// action prefix and the title. A pending LOAD intent is attached so the service
				// can reload the playlist. The PLAY intent is wrapped in a PendingIntent and
				// passed to the cache service, directly if bound or through a DOWNLOAD intent
				// otherwise.
				case 11: {
					// play the track once it has been downloaded to the cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							break;  // can't add empty items or live streams
						}

						// Request codes come from IdGenerator.next(). A PendingIntent with the
						// same code and an equal intent would be reused rather than created.
						int requestCode = IdGenerator.next();

						Playlist servicePlaylist = playlist;
						final String title = audioItem.title;

						Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY", null, Radio158949.this, AudioService.class);
						intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", i);  // index into current playlist
						intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
						if (servicePlaylist != null) {
							intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", servicePlaylist.id);
						}
						intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158949_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) intent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);

						// the service needs an intent to load the playlist
						Intent loadIntent = Radio158949_PlaylistManager.createLoadIntent(this, "Radio158949_playlist.json");
						// A second IdGenerator value keeps this PendingIntent's request code
						// distinct from the PLAY one.
						PendingIntent pendingLoadIntent = PendingIntent.getService(Radio158949.this, IdGenerator.next(), loadIntent, 0);
						intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						// sent by the cache service when the download is complete
						PendingIntent pendingIntent = PendingIntent.getService(Radio158949.this, requestCode, intent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
                } break;

				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							// Returning true here has the same effect as break, since the method
							// returns true after the switch.
							return true;  // can't add empty items or live streams
						}

						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						}
						else {
							// the intent extras need to go to the cache service
							Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				} break;

				case 13: {
					// Cancelling happens only through the bound service; there is no intent
					// fallback as there is for download and delete.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				} break;

				case 14:
				case 15:
					playTrack(i);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: {
					if (audioService != null && playlist != null) {
						// Pausing acts only when the row is the current track of the playlist the
						// service is playing.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				} break;

				case 17: {
					if (audioService != null && playlist != null) {
						// Stop uses the same guard as pause, so other rows cannot stop the current
						// track.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				} break;

				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							// For the playing row the service state is reset as well as the
							// cache value. Other rows only need the cache service.
							audioService.reset();

							if (audioCacheService != null) {
								// The value stored for the row's URI is reset to 0, and the list
								// redraws only when a change was made.
								audioCacheService.setValue(playlist.getUri(i), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setValue(playlist.getUri(i), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} break;

				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							// Deletes directly through the bound cache service, or sends a DELETE
							// intent carrying the URI when it is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								// the intent extras need to go to the cache service
								Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
				} break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the pending request and asks for confirmation. On OK, the system write-settings
	 * screen opens for this app's package with request code 50; any other answer, or a cancel,
	 * clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pendingPermissionType) {
		pendingPermissionRequest = requestCode;
		this.pendingPermissionType = pendingPermissionType;

	    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	                case DialogInterface.BUTTON_POSITIVE:
	                    // let the user grant the permission; the result arrives in onActivityResult()
	                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
	                    startActivityForResult(intent, 50);
	                    break;

	                case DialogInterface.BUTTON_NEGATIVE:
	                default:
	                    pendingPermissionRequest = -1;
	                    Radio158949.this.pendingPermissionType = -1;
	                    break;
	            }
	        }
	    };

	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	            pendingPermissionRequest = -1;
	            Radio158949.this.pendingPermissionType = -1;
	        }
	    };

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

	/**
	 * The same listener serves both buttons, and its which argument tells them apart.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	void startTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
		// The pending state is cleared on the calling thread. Removing the progress dialog,
		// filling the fields and showing dialog 2 are posted to the handler.
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastInfo;
					String eol = System.getProperty("line.separator");

					// A null status, or the StreamStatus.empty() value passed by onPrepareDialog,
					// shows only the item title and an empty stream section.
					if (trackInfo == null || trackInfo == StreamStatus.empty()) {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					else {
						String combinedTitle = item.title;
						// With item title "Station" and song "Song" the title becomes "Station",
						// two line separators, then "Song".
						if (trackInfo.getSongTitle().length() > 0) {
							combinedTitle += eol + eol + trackInfo.getSongTitle();
						}
						trackInfoTitle = combinedTitle;

						String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
						// A non-zero status reads as online and zero as offline.
						String connected = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String curListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);

						// Status, current and unique listeners, peak, maximum and bitrate are
						// joined with the platform line separator.
						shoutcastInfo = connected + eol +
								curListeners + eol + peakListeners + eol + maxListeners + eol + bitrate;
					}

					// Streams carry no artist, album or year here, so those sections are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastInfo;
					trackInfoDescription = item.description;
					// A new dialog starts at the top rather than at a scroll offset left from an
					// earlier track.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored before the shared toast is created.
		if (message == null || message.length() == 0) return;

	    if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

	    if (toast != null) {
	        toast.setText(message);
	        toast.show();
	    }
	}

	private boolean isNewHtml(String url) {
		// A null URL returns false, so onPrepareDialog skips the stream fetch and shows an empty
		// status.
		if (url != null) {
			return !url.equals(lastFetchedHtml);
		}

		return false;
	}

	// ======================================================================================================

	// brings the cache states of the playlist's items in line with the cache and the playback state
	final class CacheSyncTask extends AsyncTask {
		Radio158949 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			final AudioCacheService cacheService = activity.audioCacheService;
			final AudioService service = activity.audioService;
			boolean updatedSomething = false;

			if (currentPlaylist != null && cacheService != null) {
                // When the network is reported unavailable, every cached entry is marked uncached
                // and every DOWNLOADED entry is reset to NONE, because both checks require
                // cacheEnabled.
                final boolean cacheEnabled = NetworkUtils.isAvailable();
                final boolean queueEnabled = NetworkUtils.isDownloadAllowed();

                if (service != null) {
                    final boolean isSame = currentPlaylist.matches(service.getPlaylist());
                    // For a different playlist the service item is an empty item, so isServiceItem
                    // is tested against that.
                    AudioItem serviceItem = isSame ? service.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            final String fileRef = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            if (cacheService.containsKey(fileRef)) {
                                CacheItem audioCacheItem = cacheService.getItem(fileRef);

                                // A cached entry whose file check fails loses its cached flag. A
                                // DOWNLOADED entry that is not yet flagged becomes cached if the
                                // file exists and is reset to NONE otherwise.
                                if (audioCacheItem.cached) {
                                    // forget files that no longer exist
                                    if (!(cacheEnabled && activity.cacheFileExists(audioCacheItem.fileName))) {
                                        cacheService.setCached(fileRef, false);
                                        updatedSomething = true;
                                    }
                                }
                                else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(audioCacheItem.fileName)) {
                                        cacheService.setCached(fileRef, true);
                                    }
                                    else {
                                        cacheService.setState(fileRef, CacheItem.CacheState.NONE);
                                    }
                                    updatedSomething = true;
                                }

                                CacheItem.CacheState state = audioCacheItem.state;
                                // A QUEUED entry is downloaded again when downloads are allowed,
                                // skipping items that cannot be downloaded and live streams.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // re-queue queued items in case the queue was interrupted
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isServiceItem)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is set to STOPPED.
                                    cacheService.setState(fileRef, CacheItem.CacheState.STOPPED);
                                    updatedSomething = true;
                                }
                            }

                            // set the state of the item the service is playing
                            if (isSame && isServiceItem) {
                                if (service.isPlaying()) {
                                    cacheService.setState(fileRef, service.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    updatedSomething = true;
                                }
                                else if (service.isPaused()) {
                                    cacheService.setState(fileRef, CacheItem.CacheState.PAUSED);
                                    updatedSomething = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            final String fileRef = item.uri;

                            if (cacheService.containsKey(fileRef)) {
                                CacheItem audioCacheItem = cacheService.getItem(fileRef);

                                if (audioCacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(audioCacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(fileRef, false);
                                }
                                else {
                                    if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(audioCacheItem.fileName)) {
                                        cacheService.setCached(fileRef, true);
                                    }
                                    else {
                                        cacheService.setState(fileRef, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedSomething = true;
                            }
                        }
                    }
                }
			}
            else if (activity.playlist != null) {
                final AudioCacheService acs = this.activity.audioCacheService;
            }

			return Boolean.valueOf(updatedSomething);
		}

		@Override
		protected void onCancelled() {
			// do nothing
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds.
			boolean updatedSomething = (((Boolean) result).booleanValue());

			// update the playlist if necessary
			if (!isCancelled() && updatedSomething && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	final class MetadataCallback {
        Radio158949 activity;
		AudioItem item;

		private MetadataCallback(Radio158949 activity, AudioItem item) {
            this.activity = activity;
			this.item = item;
		}

		/**
		 * A null status counts as failure: the progress dialog is removed, the pending state
		 * cleared and an error toast shown on the handler's thread. Otherwise startTrackInfo takes
		 * over.
		 */
		public void onMetadataLoaded(final StreamStatus trackInfo) {
			if (trackInfo == null) {	// error occurred, can't get info
				if (this.activity.handler != null) {
					this.activity.handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);  // get rid of status/progress dialog

							pendingTask = null;
							pendingTrackItem = null;
							Toast.makeText(activity, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			}

			startTrackInfo(this.item, trackInfo);
		}
	}

	final class MetadataFailureRunnable implements Runnable {
        Radio158949 activity;
		AudioItem item;

		private MetadataFailureRunnable(Radio158949 activity, AudioItem item) {
            this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Shows dialog 3 again, which runs onPrepareDialog and its fetch once more for the
			// pending item.
			this.activity.showDialog(3);
		}
	}

	final class NoTrackRunnable implements Runnable {
        Radio158949 activity;

		private NoTrackRunnable(Radio158949 activity) {
            this.activity = activity;
		}

		@Override
		public void run() {
			Toast.makeText(this.activity, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
	}

	final class StreamInfoCallback {
        Radio158949 activity;
		AudioItem item;

		private StreamInfoCallback(Radio158949 activity, AudioItem item) {
            this.activity = activity;
			this.item = item;
		}

		public void onStreamInfoLoaded(String html, StreamStatus trackInfo) {
			// The page is recorded before the result is checked, so even a failed fetch updates
			// lastFetchedHtml.
			lastFetchedHtml = html;

			if (trackInfo == null) {	// error occurred, can't get info
				if (this.activity.handler != null) {
					this.activity.handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);  // get rid of status/progress dialog
							pendingTask = null;
							pendingTrackItem = null;
							Toast.makeText(activity, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}

				return;
			}

			startTrackInfo(this.item, trackInfo);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// handle audio player state change messages from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlaylistPlaying()) return;

			if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
				// The state name from the extra is converted with PlaybackState.valueOf.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Stopped resets the seek bar and time, and clears the title unless it already
					// shows the no_track text.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");	// clear title text
						}
						break;
					// Preparing shows the pause button at once and resets the position display for
					// the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Paused:
						updatePlayPauseButtons(false);

						// blink the time while paused
						if (blinker != null) {
                            blinker.start();
                        }
						break;

					default:
						break;
				}

				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. While the service is stopped, any
				// other new text is blanked unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped && statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {
				// do nothing for now
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title; a null message leaves it
				// as it is.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // whether the service is using (or has no) playlist, so it should get the new one
                boolean aboutToPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the old playlist's shuffle mode carries
                // over while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Radio158949_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and state are merged in before the adapter shows
                    // the new playlist.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // make sure we always store the playlist this activity is using
                    savePlaylist();

                    if (aboutToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // blink the time if playback is paused
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
			}
			else if ("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // whether the service is using (or has no) playlist, so it should get the new one
                boolean aboutToPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Radio158949_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (aboutToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
			else if ("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// Only ERROR_EXPANDING has an effect, stopping the refresh spinner; load and
					// save errors leave the screen unchanged.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // Both ringtone results are received and ignored.
            if ("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            }
			else if ("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
		}
	}

}
