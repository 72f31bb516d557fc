/*
 * Drives a screen that lists a playlist of radio streams and audio files and lets the user play,
 * pause, stop and step through them. It also offers per-track context actions such as track info,
 * sharing, downloading, cache deletion and setting a device sound. Playback and caching run in two
 * bound services: onStart binds them and registers local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters. The connection callbacks push the screen's playlist into the
 * player service or adopt the service's matching instance. The playlist is either built from
 * resource arrays in onCreate or, when expandable, loaded or expanded by a manager service whose
 * broadcasts replace it. Track info is fetched asynchronously behind progress dialog 3 and shown
 * in dialog 2, and its text survives recreation through the saved state bundle.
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

public class Radio158763 extends MivorioActivity
							implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean showHints = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * a fixed key each time.
	 */
	private static ReachabilityChecker parentReachabilityChecker = new ReachabilityChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 marks the color as unresolved. onCreate fills it from AppInfo only while it still holds
	 * -1, and the share text passes it when asking for the app name.
	 */
	int accentColor = -1;

	private int toolbarColor;
	/**
	 * These two fields carry a pending sound request across permission dialogs and activity
	 * results. The code is 1 for ringtone, 2 for notification sound or 3 for alarm, and the index
	 * is the track's position. -1 means nothing is pending, and every deny, cancel or completion
	 * path resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Null until onCreate builds it or a manager broadcast delivers it. When the player service
	 * holds a matching playlist, the connection callback swaps this field for the service's own
	 * instance so both share one current index.
	 */
	private Playlist playlist; // URL's and titles for the playlist

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Created once by showToast and then reused, so a new message replaces the text of the shown
	 * toast instead of queueing another one.
	 */
	private Toast toast = null;

	/**
	 * Default ARGB colors that applyColorScheme overwrites, from the toolbar theme or from the
	 * swatch text color.
	 */
	private int textColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * reports back. onStart tests both so a second bind is not issued while one is pending, and
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Taken from the binder in playbackConnection. It is null before the first connection and
	 * after onDestroy, so nearly every caller checks it before use.
	 */
	private AudioService audioService;

	private CacheBinding cacheBinding;
	/**
	 * Set by cacheConnection and cleared in onStop. While it is null, the download, queue and
	 * delete actions send intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	/**
	 * Last text passed to setTrackTitle. It is kept even when no title view exists, so it can be
	 * saved in the bundle and shown again after recreation.
	 */
	private String statusText;

	/**
	 * Body of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track info dialog. showTrackInfo or the file metadata callback fills them,
	 * and they round-trip through the saved state bundle so the dialog can be rebuilt after
	 * recreation. An empty or null field hides its row.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while dialog 3 is up. If it is non-null after recreation,
	 * onCreate treats track info as showing. Every finish, error and cancel path sets it back to
	 * null.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * True while dialog 2 should be visible. The dialog's OK and cancel listeners clear it, and
	 * onSaveInstanceState only reads the scroll offset while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Volatile because onError writes it from the fetch callback and the main thread reads it
	 * in isNewTrackHtml. It holds the uri-side value of the last failed stream fetch.
	 */
	volatile String lastBadHtml;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu has run with needRefreshAction set. If
	 * stopProgressWhenActionReady is called before that, startProgressWhenReady records the
	 * request and onCreateOptionsMenu applies it once the item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True when the resource arrays describe a playlist that the manager service must load or
	 * expand. It decides whether onRestart reloads the playlist and whether onStop saves it.
	 */
	private boolean playlistExpandable;

	/**
	 * autoPlayTrack is an index from the launching intent's AutoPlayTrack extra, with -1 meaning
	 * none. playFirstTrack requests index 0 in the same way. Whichever of refreshPlaylistView or
	 * the service connection first sees both a playlist and the service consumes the request, then
	 * resets it.
	 */
	private boolean playFirstTrack;
	private int autoPlayTrack = -1;

	/**
	 * Set true when the framework asks for a non-configuration instance, and false again in
	 * onPause.
	 */
	private boolean retainingConfig;

	/**
	 * These flags gate which sound entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on the matching group ids.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled gates the share entry in the track context menu. shareVisible decides whether
	 * the toolbar share action is pinned with an icon or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Started each time the cache service connects. onStop cancels it so it stops walking the
	 * playlist once the services are unbound.
	 */
	private CacheSyncTask cacheSyncTask;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, and titleBlinkOn holds
	 * the phase for the next tick. The blinker is started while playback is paused. Callers that
	 * stop it set the view back to VISIBLE, because it may have stopped on the invisible phase.
	 */
	private boolean titleBlinkOn = false;
	private BlinkTimer blinker = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			if ( timeCurrentView != null ) {
				timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	} );

	/**
	 * Created on the main thread, so posting to it moves fetch callbacks back to the UI thread
	 * before any dialog is touched.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable( this, "material" );
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * in milliseconds through. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the second one falls back to expandPlaylist.
	 */
	private void loadPlaylist( long maxAgeMilliSecs ) {
		Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.action.LOAD", null, this, Radio158763_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158763_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio158763_activity_title);

		// Replaces the control stub with the radio control layout. With NO_ID, the inflated panel
		// keeps the id from its own layout instead of taking one from the stub. If nothing is
		// inflated, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View panel = stub.inflate();
			if ( panel == null )
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only while its field is null, so references found earlier are
		// kept. Each button routes its clicks to onClick.
		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);

		if ( stopButton == null )
			stopButton = (ImageButton) findViewById(R.id.stop);
		if ( stopButton != null )
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( accentColor == -1 )
			accentColor = AppInfo.getAccentColor(this);

		// wasShowingTrackInfo chooses the playlist age limit further down. If a track info dialog
		// was open or being fetched, the saved playlist is loaded with age 0 instead of one day.
		boolean wasShowingTrackInfo = false;
		if ( savedInstanceState != null ) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			// Restores the uri-side value of the last failed stream fetch, so isNewTrackHtml keeps
			// skipping that stream after recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( gettingTrackInfo != null )
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Extras are read only on a fresh start. After recreation autoPlayTrack stays -1, so the
		// launch request is not replayed.
		Intent i = this.getIntent();
		if ( i != null && savedInstanceState == null ) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so nothing is built here.
		if ( Radio158763_PlaylistManager.isLoadingOrExpanding(this) == false ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio158763_track_types, R.array.Radio158763_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true; // Show the refresh ActionBar icon
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. 0 is passed instead when track
				// info was showing.
				loadPlaylist(wasShowingTrackInfo || showingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with repeat off and the stored shuffle mode, and is shown at once.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio158763/radio_playlist_556216_260045_158763";
				pe = pe.fromResources(this, R.array.Radio158763_track_files, R.array.Radio158763_track_titles,
														  			R.array.Radio158763_track_descriptions, R.array.Radio158763_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.ownerClassName = getClass().getName();
				playlist = pe.build();
				refreshPlaylistView();
			}
		} else {
			// The expandable flag is recomputed only on a fresh start. After recreation, the
			// values restored from the bundle are kept.
			if ( savedInstanceState == null ) {
				// We just started, so (re)build the Refresh menu item
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio158763_track_types, R.array.Radio158763_track_files);
			}

			// While an expansion is still running, the refresh action is given its progress layout
			// now, or later once the menu exists.
			if ( Radio158763_PlaylistManager.isExpanding(this) )
				stopProgressWhenActionReady();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation time is kept in lastRotation. It stays -1 when no display is
		// returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		// -1 tells applyColorScheme to take the text color from the toolbar theme, not from a
		// swatch.
		applyColorScheme(-1);
	}

	private int lastRotation = -1;

	/**
	 * Lower-cases the fixed prefix and appends the suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio158763_activity_title);
	}

	/**
	 * Builds a playlist from only the path, the modes and the owner, and makes it the manager's
	 * current playlist. It then asks the manager to expand from the four resource ids and save to
	 * the JSON file. The refresh action switches to its progress layout until an EXPANDED or
	 * expansion ERROR broadcast calls startRefreshAnimation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158763_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio158763/radio_playlist_556216_260045_158763";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio158763_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158763_track_files);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158763_track_titles);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158763_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158763_track_types);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158763_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		stopProgressWhenActionReady();
	}

	/**
	 * Creates the adapter on first use, and afterwards only swaps its playlist. It then restores
	 * the saved scroll index and consumes any pending autoplay request once the service is
	 * connected.
	 */
	private void refreshPlaylistView() {
		if ( recyclerView == null )
			return;

		PlaylistAdapter adapter = null;

		if ( recyclerView.getAdapter() == null ) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158763);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist(playlist);
		}

		// Restore the position in the list
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if ( pref != null ) {
			// listIndex is written by saveListPosition. The default 0 scrolls to the top.
			int listIndex = pref.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean oldPlaylist = playlist.matches(audioService.getPlaylist());
				// The requested track starts only if the service is stopped or is paused on
				// another playlist. This keeps a rebuilt list from interrupting playback of this
				// playlist.
				if ( audioService.isStopped() ||
							(audioService.isPaused() && oldPlaylist == false)) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not the track started, so the launch request is honoured at
				// most once.
				autoPlayTrack = -1;
				playFirstTrack = false;
			} else if ( playFirstTrack ) {
				// Same rule as above, for the first-track request.
				boolean oldPlaylist = playlist.matches(audioService.getPlaylist());
				if ( audioService.isStopped() ||
						(audioService.isPaused() && oldPlaylist == false) ) {
					playTrack(0);
				}
				playFirstTrack = false;
			}
		}
	}

	/**
	 * Uses a fixed file name instead of getPreferences, so the stored shuffle and repeat modes do
	 * not depend on this activity's class.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Without one, the mode comes from the screen's playlist, then
	 * from the service, and finally defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences pref = getAppPreferences();
		String storedMode = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
		// constant name.
		if ( storedMode != null )
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		if ( shuffleMode == null ) {
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Updates the screen's playlist, the service's playlist (which may be a different object) and
	 * the stored preference, so later getShuffleMode calls return the new mode. commit writes
	 * synchronously. The menu callers pass null text, so they get no toast.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String instructionText) {
		if ( playlist != null )
			playlist.shuffleMode = mode;

		Playlist p = null;

		if ( audioService != null )
			p = audioService.getPlaylist();

		if ( p != null )
			p.shuffleMode = mode;

		SharedPreferences pref = getAppPreferences();
		if ( pref != null ) {
			SharedPreferences.Editor editor = pref.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ( instructionText != null && instructionText.length() > 0 )
			showToast(instructionText);
	}

	/**
	 * Sets the mode on the service and on the screen's playlist and stores it.
	 * PlaylistManagerReceiver resets repeatMode to OFF on every loaded or expanded playlist.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String instructionText) {
		if ( audioService != null )
			audioService.setRepeatMode(mode);
		if ( playlist != null )
			playlist.repeatMode = mode;
		SharedPreferences pref = getAppPreferences();
		if ( pref != null ) {
			SharedPreferences.Editor editor = pref.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ( instructionText != null && instructionText.length() > 0 )
			showToast(instructionText);
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index, in
	 * the activity-private preferences.
	 */
	private void saveListPosition() {
		if ( layoutManager != null ) {
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list, so 0 is saved instead.
			if ( visiblePosition == -1 )
				visiblePosition = 0;

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if ( pref != null ) {
				SharedPreferences.Editor editor = pref.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", visiblePosition);
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Puts the progress layout into the refresh action. If the menu has not been created yet,
	 * startProgressWhenReady defers the change until onCreateOptionsMenu.
	 */
	private void stopProgressWhenActionReady() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the action view so the plain refresh icon shows again, and drops any deferred
	 * progress request.
	 */
	private void startRefreshAnimation() {
		if ( refreshMenuItem != null )
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Caches the title view on first use. statusText is updated even when the view is absent.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if ( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	}

	private void showCurrentTime( String time ) {
		if ( timeCurrentView == null ) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Below API 23 there is no runtime grant for writing system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if ( Build.VERSION.SDK_INT >= 23 ) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Records the pending request, then asks the user. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles. Cancel, back or
	 * dismiss clear the pending request.
	 */
	private void requestWriteSettingsPermission( final int permissionRequestCode, final int trackIndex ) {
		this.permissionRequestCode = permissionRequestCode;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton ) {
							switch ( whichButton ) {
								case DialogInterface.BUTTON_POSITIVE: {
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
									startActivityForResult(intent, 50);
								}
								break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Radio158763.this.permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog ) {
							Radio158763.this.permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant it
	 * receives.
	 */
	private void showPermissionDialog( String message,
												  				DialogInterface.OnClickListener clickListener,
																	DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				 .setMessage(message)
				 .setPositiveButton(android.R.string.ok, clickListener)
				 .setNegativeButton(android.R.string.cancel, clickListener)
				 .setOnCancelListener(cancelListener)
				 .create();
		dialog.show();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int ringtoneType ) {
		int stringId;
		switch ( ringtoneType ) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType );
		}
		return getString(stringId);
	}

	/**
	 * A null TelephonyManager counts as having a radio. Only a reported PHONE_TYPE_NONE counts as
	 * no phone.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Refuses without mounted external storage, for live streams, and for the ringtone type on a
	 * device without a phone radio. Otherwise SetRingtoneService copies the file and assigns it,
	 * and its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
	 */
	private void setRingtone( int trackIndex, int ringtoneType ) {
		String state = android.os.Environment.getExternalStorageState();
		if ( android.os.Environment.MEDIA_MOUNTED.equals(state) == false ) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if ( playlist != null ) {
			if ( playlist.isValidIndex(trackIndex) )
				item = playlist.getItem(trackIndex);
			if ( item != null ) {
				if ( item.type.isLiveStream() ) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if ( hasPhoneRadio() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Pass the item, its folder and the ringtone type to the service, which copies the file and sets it
				Intent copyIntent = new Intent(this, SetRingtoneService.class);
				copyIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
				copyIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				copyIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(copyIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Second gate after write-settings: checks the storage permission. When it is missing, the
	 * method either explains first (if the platform asks for a rationale) or requests directly.
	 * The sound code is used as the request code, so onRequestPermissionsResult knows which type
	 * to set. When it is granted, the sound is set now and the pending state cleared.
	 */
	private void setRingtoneWithPermission( final int permissionRequestCode, final int trackIndex ) {
		this.permissionRequestCode = permissionRequestCode;
		permissionTrackIndex = trackIndex;

		// WRITE_EXTERNAL_STORAGE is a "dangerous" permission so it requires special handling.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE	) != PackageManager.PERMISSION_GRANTED) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				// Explain to the user why we want to save the file, then try again to request the permission.
				showPermissionDialog( getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int whichButton ) {
									switch ( whichButton ) {
										case DialogInterface.BUTTON_POSITIVE:
											// Try (again) to get the permission we need
											ActivityCompat.requestPermissions(Radio158763.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													Radio158763.this.permissionRequestCode);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
										default:
											Radio158763.this.permissionRequestCode = -1;
											Radio158763.this.permissionTrackIndex = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel( DialogInterface dialog ) {
									Radio158763.this.permissionRequestCode = -1;
									Radio158763.this.permissionTrackIndex = -1;
								}
							});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			// Request codes map 1 to ringtone, 2 to notification sound and 3 to alarm, the same
			// numbers used as context menu group ids.
			switch ( permissionRequestCode ) {
				case 1: // ringtone
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2: // notification sound
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // alarm sound
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * The callback carries only the request code, so the remembered track index is used. Pending
	 * state is cleared afterwards in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ) {
		switch ( requestCode ) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Code 50 is the write-settings screen. The result code is ignored and the permission is
	 * checked again, since the user may return without granting it. On success, the flow continues
	 * with the storage permission step for the remembered type and track.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				// Settings permission was successfully granted, so store the file
				if ( permissionRequestCode != -1 && permissionTrackIndex != -1 ) {
					setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast( String message ) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Polls the service position and shows it as text, and on the seek bar when one exists. It
	 * reposts itself every 1000 ms only while the service reports playing, so it stops by itself
	 * after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					// A position of -1 is shown as 0:00.
					if ( position != -1 ) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						showCurrentTime(TimeFormatter.format(position));
					} else {
						showCurrentTime("0:00");
					}
					if ( audioService.isPlaying() ) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public final void onItemClick( int trackIndex ) {
		if ( trackIndex < 0 )
			return;
		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True only when the service is connected and its playlist matches this screen's. Most
	 * service-driven UI updates and the prev/next routing depend on this.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Each entry stores the track index as its item id and the action as its group id, which
	 * onContextItemSelected reads back. Track info (group 6) is offered only when the item exists,
	 * and the sound and share entries depend on their flags.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int trackIndex ) {
		if ( playlist == null || playlist.isValidIndex(trackIndex) == false )
			return;

		int titleId = R.string.audio_context_menu_title;
		AudioItem item = playlist.getItem(trackIndex);
		if ( item != null ) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(titleId);
		}

		if ( ringtoneEnabled && hasPhoneRadio() )
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		if ( notificationEnabled )
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		if ( alarmEnabled )
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		if ( shareEnabled )
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		AudioItem audioItem = null;
		// The item id carries the track index set in onCreateItemContextMenu. An id of -1 is not a track
		// and goes to the superclass.
		final int trackIndex = item.getItemId();
		if ( trackIndex == -1 )
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		Intent intent = null;
		// Groups 14 to 19 and 11 to 13 are handled here as well as those added in
		// onCreateItemContextMenu. Any other group is passed to the superclass.
		switch ( groupId ) {
			case 14: // play
			case 15: { // playlist item
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the chosen row is the service's current track of this
			// playlist. Autostart is turned off before the intent is sent.
			case 16: // pause
				if ( audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // stop
				if ( audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 4: // share
				if ( shareEnabled ) {
					if ( playlist != null ) {
						audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null ) {
							String text = buildTrackLabel(audioItem);
							if ( text.length() == 0 )
								text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( intent != null ) {
						startActivity(intent);
					}
				}
				break;
			case 1: // ringtone
				if ( ringtoneEnabled ) {
					if ( canWriteSettings() ) {
						setRingtoneWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2: // notification sound
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						setRingtoneWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3: // alarm sound
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						setRingtoneWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Applies only to downloadable items that are not live streams. It prepares a play
			// intent for AudioService with this playlist's id, the manager's action prefix, the
			// title when non-empty, and a PendingIntent that reloads the saved playlist file. The
			// cache service can then start playback once the download completes.
			case 11: // download and play
				if ( playlist != null ) {
					audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false ) {
						// Both PendingIntents get fresh IdGenerator request codes, so they do not
						// collide with earlier ones built from an equal intent.
						int requestCode = IdGenerator.next();
						String playlistfile = "Radio158763_playlist.json";
						Playlist pl = playlist;
						String titleParam = audioItem.title;
						Intent action = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class);
						action.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
						action.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
						if ( pl != null )
							action.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", pl.id);
						action.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158763_PlaylistManager.getActionPrefix());
						if ( titleParam != null && titleParam.isEmpty() == false )
							action.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", titleParam);
						Intent pi = Radio158763_PlaylistManager.createLoadIntent(this, playlistfile);
						action.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pi, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, action, 0);
						if ( autoplayIntent != null ) {
							// With the cache service bound, the download is requested directly.
							// Otherwise the same request, with the autoplay intent attached, goes
							// out as a service intent.
							if ( audioCacheService != null )
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent );
							else {
								intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same conditions as download and play, but without autoplay.
			case 12: // queue download
				if ( playlist != null ) {
					audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false ) {
						if ( audioCacheService != null ) {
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
			case 13: // cancel download
				// Cancelling needs the bound cache service. Without it, nothing happens.
				if ( playlist != null && audioCacheService != null ) {
					audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null ) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19: // delete
				if ( playlist != null ) {
					audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// If the row is the track now playing from this playlist, the player is reset first.
			// Either way the cache value for its uri is set to 0 when the cache service is bound.
			// The list is redrawn only when something changed.
			case 18: { // mark for deletion
				boolean refresh = false;
				if ( audioService != null && playlist != null ) {
					if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.reset();
						if ( audioCacheService != null )
							audioCacheService.setValue(playlist.getUri(trackIndex), 0);
						refresh = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setValue(playlist.getUri(trackIndex), 0);
						refresh = true;
					}
					if ( refresh ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Remembers the item and shows dialog 3. onPrepareDialog starts the actual fetch.
			case 6: { // track info
				if ( playlist != null ) {
					audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null ) {
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Play and pause swap visibility. The playing state counts only when this playlist is the one
	 * in the service.
	 */
	private void updatePlayButtons(boolean playing ) {
		playing = playing && isPlaylistActive();
		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null ) {
			if ( playing )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null ) {
			if ( playing )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * -1 means the text color comes from the toolbar theme when one resolves; any other value is
	 * used as is. toolbarTint then comes from the theme's accent lookup, with textColor passed
	 * along.
	 */
	private void applyColorScheme( int swatchColor ) {
		if ( swatchColor == -1 ) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if ( toolbarThemeId != 0 ) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			textColor = swatchColor;
		}
		toolbarTint = textColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if ( toolbarThemeId != 0 ) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
		}

		// SRC_IN keeps each icon's shape and alpha but paints it in the text color.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if ( iv != null )
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if ( iv != null )
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if ( tv != null ) {
			tv.setTextColor(textColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if ( tv != null ) {
			tv.setTextColor(textColor);
		}

		iv = (ImageView) findViewById(R.id.stop);
		if ( iv != null ) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Runs from a fetch callback. It clears the task fields at once but builds the dialog text on
	 * the handler, because dialogs must be touched on the UI thread.
	 */
	private void showTrackInfo( final AudioItem item, final StreamStatus info ) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title;
					String metaData = "";
					// The empty status is compared by identity, so only the shared
					// StreamStatus.empty() instance or null gives a title-only dialog.
					if ( info != null && info != StreamStatus.empty() ) {
						String newline = System.getProperty("line.separator");
						if ( info.getSongTitle().length() > 0 ) {
							title = item.title + newline + newline + info.getSongTitle();
						} else {
							title = item.title;
						}

						// A non-zero status reads as online. The listener counts and the bitrate
						// go into the Shoutcast field, one per line, while artist, album and year
						// stay empty.
						metaData = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
										   getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
										   getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
										   getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
										   getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
					}
					trackInfoTitle = title;
					trackInfoShoutcast = metaData;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Play hands this playlist to the service and starts its current index, or 0 without a
	 * playlist.
	 */
	@Override
	public void onClick( View v ) {
		if ( v == null )
			return;
		int id = v.getId();
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				int currentTrack = 0;
				if ( playlist != null )
					currentTrack = playlist.getCurrentIndex();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if ( id == R.id.prev ) {
			// When the service plays this playlist, rewind and skip go to the service. Otherwise
			// only the local current index moves and the list is redrawn.
			if ( isPlaylistActive() ) {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			} else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if ( id == R.id.next ) {
			if ( isPlaylistActive() ) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			} else  if ( playlist != null ) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if ( id == R.id.indicator_shuffle ) {
			// Toggles between SEQUENTIAL and SHUFFLE using the effective mode from getShuffleMode.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if ( id == R.id.indicator_repeat ) {
			// A null playlist or mode counts as OFF, so the cycle runs OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF.
			Playlist.RepeatMode curMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch ( curMode ) {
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

	/**
	 * GettingTrackInfo is stored only when a fetch is pending. onCreate uses its presence to
	 * reload the playlist with age 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		if ( gettingTrackInfo != null )
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is stored and onCreate restores 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if ( v != null ) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY );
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
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list position on every pause, so refreshPlaylistView can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Marks that state is being retained across a configuration change before handing back the
	 * superclass's object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Only for expandable playlists. EXPANDED status starts a new expansion, SAVED reloads with a
	 * one-day limit (86,400,000 ms), and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdHelper.resume();
			PlaylistStatus status = Radio158763_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Reads the player type preference, binds the player and cache services, registers the three
	 * local receivers, and syncs the UI if the service is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// The bind intent carries the START action and player type 3, the type used throughout
		// this class.
		if ( serviceBound == false && serviceBinding == false ) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value, so a failed bind is tried again on the next
		// start.
		if ( cacheBound == false )
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only while its field is null, so repeated starts
		// do not register twice. onStop nulls the fields again.
		if ( audioServiceReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if ( playlistReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Does nothing on the first start, since the service is not connected yet. The connection
		// callback syncs instead.
		syncWithService();
	}

	// Returns true if the requested URL is different from the previous URL.
	private boolean isNewTrackHtml( String trackUri ) {
		// The comparison is with lastBadHtml, which onError fills with the html argument of a
		// failed stream fetch. A null uri yields false.
		boolean isNew = false;
		if ( trackUri != null && trackUri.equals(lastBadHtml) == false ) {
			isNew = true;
		}
		return isNew;
	}

	/**
	 * Returns early until the service connects, and does nothing when another playlist is active.
	 */
	private void syncWithService() {
		if ( audioService == null )
			return;

		if ( isPlaylistActive() ) {
			if ( audioService.hasCurrentTrack() ) {
				// The title is taken from the service only while the view reference is null.
				// playTrack and onStop null it, which lets the next sync write the title again.
				if ( trackTitleView == null )
					setTrackTitle(audioService.getTrackTitle() );
				int position = audioService.getPosition();
				final String progressString = position != -1 ? TimeFormatter.format(position) : "0:00";
				showCurrentTime(progressString );
				if ( audioService.isPlaying() ) {
					if ( timeCurrentView != null )
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				showCurrentTime("0:00");
			}
			updatePlayButtons( audioService.isPlaying() );
		}
	}

	/**
	 * Saves an expandable playlist unless an expansion is running. It then cancels the cache sync,
	 * unbinds both services, unregisters the receivers, drops view references and puts the refresh
	 * icon back.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ( playlistExpandable && Radio158763_PlaylistManager.isExpanding(this) == false )
			savePlaylist();
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still in progress, since serviceBinding alone is enough.
		if ( serviceBound || serviceBinding ) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheBound ) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so the views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		// The blink restarts when the player service connects again on the next start.
		if ( blinker != null ) {
			blinker.stop();
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		startRefreshAnimation();
	}

	/**
	 * Cancels any track info fetch before the activity goes away, so its callbacks find no pending
	 * item.
	 */
	@Override
	protected void onDestroy() {
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist rather than the intent. Only the
	 * file name travels with the SAVE action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.action.SAVE", null, this, Radio158763_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158763_playlist.json");
		Radio158763_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2, each of the five fields shows its
	 * heading, separator and text only when non-empty. For dialog 3, it starts the fetch that will
	 * later close the dialog.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog d ) {
		super.onPrepareDialog(id, d);
		if ( id == 2 ) { // track info
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( title != null )
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistLabel != null )
						artistLabel.setVisibility(View.VISIBLE);
					if ( artistSeparator != null )
						artistSeparator.setVisibility(View.VISIBLE);
					if ( artist != null ) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if ( artistLabel != null )
						artistLabel.setVisibility(View.GONE);
					if ( artistSeparator != null )
						artistSeparator.setVisibility(View.GONE);
					if ( artist != null )
						artist.setVisibility(View.GONE);
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumLabel != null )
						albumLabel.setVisibility(View.VISIBLE);
					if ( albumSeparator != null )
						albumSeparator.setVisibility(View.VISIBLE);
					if ( album != null ) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if ( albumLabel != null )
						albumLabel.setVisibility(View.GONE);
					if ( albumSeparator != null )
						albumSeparator.setVisibility(View.GONE);
					if ( album != null )
						album.setVisibility(View.GONE);
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearLabel != null )
						yearLabel.setVisibility(View.VISIBLE);
					if ( yearSeparator != null )
						yearSeparator.setVisibility(View.VISIBLE);
					if ( year != null ) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if ( yearLabel != null )
						yearLabel.setVisibility(View.GONE);
					if ( yearSeparator != null )
						yearSeparator.setVisibility(View.GONE);
					if ( year != null )
						year.setVisibility(View.GONE);
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastLabel != null )
						shoutcastLabel.setVisibility(View.VISIBLE);
					if ( shoutcastSeparator != null )
						shoutcastSeparator.setVisibility(View.VISIBLE);
					if ( shoutcast != null ) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if ( shoutcastLabel != null )
						shoutcastLabel.setVisibility(View.GONE);
					if ( shoutcastSeparator != null )
						shoutcastSeparator.setVisibility(View.GONE);
					if ( shoutcast != null )
						shoutcast.setVisibility(View.GONE);
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionLabel != null )
						descriptionLabel.setVisibility(View.VISIBLE);
					if ( descriptionSeparator != null )
						descriptionSeparator.setVisibility(View.VISIBLE);
					if ( description != null ) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout. It is restored only when a
						// description is present.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if ( descriptionLabel != null )
						descriptionLabel.setVisibility(View.GONE);
					if ( descriptionSeparator != null )
						descriptionSeparator.setVisibility(View.GONE);
					if ( description != null )
						description.setVisibility(View.GONE);
				}
			}
		} else if ( id == 3 ) { // getting track info
			// If no item is pending, for example when the dialog is rebuilt without one, the
			// dialog is closed again.
			final AudioItem item = gettingTrackInfo;
			if ( item != null ) {
				if ( item.type.isLiveStream() ) {
					// A stream is fetched only when its uri differs from lastBadHtml. Otherwise
					// the info dialog opens with the empty status, showing only title and
					// description.
					if ( isNewTrackHtml(item.uri) ) {
						gettingTrackInfo = item;
						StreamInfoTask.DialogListener listener = new StreamInfoTask.DialogListener() {
							@Override
							public void onTrackInfo( StreamStatus trackInfo ) {
								showTrackInfo(item, trackInfo);
							}
							// Records the failing value so the same stream is not fetched again,
							// and closes dialog 3 on the UI thread.
							@Override
							public void onError( String html, int code ) {
								gettingTrackInfo = null;
								Radio158763.this.trackInfoTask = null;
								lastBadHtml = html;
								if ( handler != null ) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamStatus.empty());
					}
				} else { // Not live -- it's a file
					// Files are read through metadata tasks: assets from the APK and anything else
					// through the uri. Both report to the same callback.
					gettingTrackInfo = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfoLoaded( final TrackInfo metadata ) {
							trackInfoTask = null;
							gettingTrackInfo = null;
							if ( handler != null ) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = metadata.title;
										trackInfoAlbum = metadata.album;
										trackInfoArtist = metadata.artist;
										trackInfoYear = metadata.year;
										trackInfoShoutcast = "";
										// A non-empty genre is appended after a blank line. For
										// example, description D and genre G give "D\n\nG".
										trackInfoDescription = ( metadata.genre != null && metadata.genre.length() > 0 )
																	   ? item.description + "\n\n" + metadata.genre
																	   : item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
						public void metaDataError( AudioItem errorItem, final File file ) {
							trackInfoTask = null;
							gettingTrackInfo = null;
							if ( handler != null ) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					};
					// An asset path is prefixed with the playlist folder when it is non-empty;
					// folder "a" and uri "b.mp3" give "a/b.mp3".
					if ( item.isAsset() ) {
						MetadataLoadTask loadTask = new MetadataLoadTask(listener);
						trackInfoTask = loadTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ( folder != null && "".equals(folder) == false )
								uri = folder + "/" + uri;
							loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch ( IOException e ) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if ( handler != null ) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						HtmlInfoTask htmlInfoTask = new HtmlInfoTask(listener);
						trackInfoTask = htmlInfoTask;
						htmlInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if ( handler != null ) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * A swatch of -1 leaves the control panel background unchanged. The text color is always
	 * applied, and -1 there makes applyColorScheme fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int textColor ) {
		if ( swatchColor != -1 ) {
			toolbarColor = swatchColor;
			LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
			if ( l != null )
				l.setBackgroundColor(toolbarColor);
		}
		applyColorScheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		boolean result = super.onPrepareOptionsMenu( menu );
		return result;
	}

	/**
	 * This is where refreshMenuItem is captured, and any progress request deferred by
	 * stopProgressWhenActionReady is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if ( shareVisible ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Without the refresh action, the field is nulled, so later progress requests only set the
		// deferred flag.
		if ( needRefreshAction == false ) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady )
				stopProgressWhenActionReady();
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Actions marked dispatched return true here. The rest, including both shuffle items, also go
	 * to the superclass, and its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int id = item.getItemId();
		boolean dispatched = false;
		switch ( id ) {
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				dispatched = true;
			}
			break;
			case R.id.share:
			{
				// With a current service track, the text is "listening to" plus the title, unless
				// the title is the no-track placeholder, followed by the uri when the item is
				// shareable. Otherwise the playlist's current item label is used. Empty text
				// becomes "listening to" plus the app name.
				String text = "";
				if ( audioService != null && audioService.hasCurrentTrack() ) {
					String title = audioService.getTrackTitle();
					if ( title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false )
						text = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isShareable() ) {
						if ( text.length() > 0 )
							text += " ";
						text += currentItem.uri;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				if ( text.length() == 0 )
					text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				dispatched = true;
			}
			break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				dispatched = false;
			}
			break;
			case R.id.goto_current_track: {
			   Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			   dispatched = true;
		   }
		   break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				dispatched = false;
			}
			break;
			case R.id.repeat_mode_single: {
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					dispatched = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					dispatched = true;
				}
			}
			break;
			case R.id.repeat_mode_off: {
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					dispatched = true;
				}
			}
			break;
			case R.id.stop: {
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				dispatched = true;
			}
			break;
			default:
				break;
		}
		// Returns true when this method handled the item. Otherwise it returns whatever the
		// superclass reports.
		if ( dispatched )
			return true;
		else {
			if ( super.onOptionsItemSelected(item) == false )
				return false;
			else
				return true;
		}
	}

	/**
	 * Builds the share text for a track and wraps it in the listening_to string. A null item
	 * yields that string around empty text.
	 */
	private String buildTrackLabel( final AudioItem CURRENT_TRACK ) {
		String text;
		if ( CURRENT_TRACK != null ) {
			if ( CURRENT_TRACK.title != null && CURRENT_TRACK.title.length() > 0 ) {
				text = CURRENT_TRACK.title;

				boolean showArtist = CURRENT_TRACK.artist != null && CURRENT_TRACK.artist.length() > 0;
				boolean showAlbum = CURRENT_TRACK.album != null && CURRENT_TRACK.album.length() > 0;
				boolean showYear = CURRENT_TRACK.year != null && CURRENT_TRACK.year.length() > 0;
				// Artist, album and year appear in that order in parentheses, separated by commas.
				// For example, title T, artist A and year Y give "T (A, Y)".
				if ( showArtist || showAlbum || showYear ) {
					text += " (";
					if ( showArtist ) {
						text += CURRENT_TRACK.artist;
						if ( showAlbum )
							text += ", " + CURRENT_TRACK.album;
						if ( showYear )
							text += ", " + CURRENT_TRACK.year;
					} else if ( showAlbum ) {
						text += CURRENT_TRACK.album;
						if ( showYear )
							text += ", " + CURRENT_TRACK.year;
					} else if ( showYear ) {
						text += CURRENT_TRACK.year;
					}
					text += ")";
				}

				// A shareable item also gets its uri appended after a space.
				if ( CURRENT_TRACK.isShareable() ) {
					if ( text.length() > 0 )
						text += " ";
					text += CURRENT_TRACK.uri;
				}
			} else {
				// With no title, the uri alone is used, or empty text when there is no uri.
				text = CURRENT_TRACK.uri != null && CURRENT_TRACK.uri.length() > 0 ? CURRENT_TRACK.uri : "";
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while
	 * fetching. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog result = null;

		switch ( id ) {
			case 2: { // track info
				LayoutInflater infMng = LayoutInflater.from(this);
				// A new view is inflated each time the dialog is created, and trackInfoView always
				// points at the latest one.
				trackInfoView = infMng.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
								 .setTitle(R.string.track_info_dialog_title)
								 .setView(trackInfoView)
								 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									 @Override
									 public void onClick( DialogInterface dialog, int which ) {
										 showingTrackInfo = false;
									 }
								 })
								 .setOnCancelListener(new DialogInterface.OnCancelListener() {
									 @Override
									 public void onCancel( DialogInterface dialog ) {
										 showingTrackInfo = false;
									 }
								 })
								 .create();
			}
			break;
			// Dialog 3 is removed rather than dismissed everywhere, so the next request creates it
			// afresh.
			case 3: { // getting track info
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						// Cancelling while a fetch runs stops the task and clears the pending
						// item. With no task, nothing is reset.
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				result = pd;
			}
			break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * Takes the service from the binder's reference, marks it bound and syncs the UI. The blinker
	 * starts if this playlist is paused in the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder service ) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			syncWithService();
			if ( audioService != null && isPlaylistActive() ) {
				if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
					if ( blinker != null )
						blinker.start();
				}
			}
			if ( playlist != null && audioService != null ) {
				Playlist p = audioService.getPlaylist();
				// A service with no playlist or an empty one receives this screen's playlist.
				if ( p == null || p.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// A matching service playlist replaces the screen's own, so both share current
					// index and state. A non-matching one is left alone.
					if ( playlist.matches(p) ) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(p);
						}
					}
				}
				// Pending launch requests run here without the playback-state check that
				// refreshPlaylistView applies.
				if ( autoPlayTrack >= 0 ) {
					// If we started with a request to play an item, just do it!
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if ( playFirstTrack ) {
					playTrack(0);
					playFirstTrack = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected( ComponentName name ) {
			serviceBound = false;
		}
	};

	/**
	 * Always sets the local current index. The service play action is sent only when the adapter
	 * yields an item for that index and the service is connected.
	 */
	private void playTrack( int trackIndex ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if ( audioItem != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// When the connection is not yet marked bound, the same play intent is used to bind.
			// Otherwise the UI is synced at once.
			if ( serviceBound == false ) {
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				syncWithService();
			}
		}
	}

	/**
	 * Runs on a background thread to reconcile cache records with files on disk and with what the
	 * player is doing. activity must be assigned before execute, since doInBackground reads the
	 * playlist and services through it. The result is true when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio158763 activity;

		@Override
		protected Object doInBackground( Object[] params ) {
			boolean saveUpdates = false;
			Playlist p = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			// Nothing is checked until both the playlist and the cache service exist.
			if ( p != null && cacheService != null ) {
				boolean storageAllowed = NetworkUtils.isAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if ( activity.audioService != null ) {
					Playlist service = activity.audioService.getPlaylist();
					boolean isActive = p.matches(service);
					// When this playlist is not in the service, each track is compared with
					// AudioItem.empty(), and isActive is false in any case.
					AudioItem currentTrack = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = p.size();
					for ( int i = 0; i < trackCount && isCancelled() == false; i++ ) {
						AudioItem track = p.getItem(i);
						if ( track == null )
							continue;
						String uri = track.uri;
						boolean isCurrentTrack = track.isSameAs(currentTrack);
						if ( cacheService.containsKey(uri) ) {
							CacheItem cachedTrack = cacheService.getItem(uri);
							if ( cachedTrack.cached ) {
								// fileExists is false whenever storageAllowed is false, so in that
								// case every cached record is marked uncached.
								boolean fileExists = storageAllowed
															 && cacheService != null
															 && cachedTrack.fileName != null && cachedTrack.fileName.length() > 0
															 && new File(cacheService.getFilePath(cachedTrack.fileName)).exists();
								if ( fileExists == false ) {
									cacheService.setCached(uri,false);
									saveUpdates = true;
								}
							} else {
								// A DOWNLOADED record that is not yet marked cached becomes cached
								// if its file exists, and NONE otherwise.
								if ( cachedTrack.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean fileExists = storageAllowed
																 && cacheService != null
																 && cachedTrack.fileName != null
																 && cachedTrack.fileName.length() > 0
																 && new File(cacheService.getFilePath(cachedTrack.fileName)).exists();
									if ( fileExists ) {
										cacheService.setCached(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									saveUpdates = true;
								}
							}
							// Reads the record fetched before any updates above. QUEUED
							// downloadable files are started when downloads are allowed, and
							// PLAYING or STREAMING records for any other track are set to STOPPED.
							CacheItem.CacheState status = cachedTrack.state;
							if ( downloadAllowed && status == CacheItem.CacheState.QUEUED ) {
								if ( track.isDownloadable() && track.type.isLiveStream() == false )
									cacheService.download(track.uri );
							} else if ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) {
								if ( isActive == false || isCurrentTrack == false ) {
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									saveUpdates = true;
								}
							}
						}
						// The current track's record follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if ( isActive && isCurrentTrack ) {
							if ( activity.audioService.isPlaying() ) {
								if ( activity.audioService.isStreaming() )
									cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								else
									cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								saveUpdates = true;
							} else if ( activity.audioService.isPaused() ) {
								cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								saveUpdates = true;
							}
						}
					}
				} else {
					// Without the player service, only the file checks run and playback states are
					// left untouched.
					int trackCount = p.size();
					for ( int i = 0; i < trackCount && isCancelled() == false; i++ ) {
						AudioItem track = p.getItem(i);
						if ( track == null )
							continue;
						String uri = track.uri;
						if ( cacheService.containsKey(uri) ) {
							CacheItem cachedTrack = cacheService.getItem(uri);
							if ( cachedTrack.cached ) {
								boolean fileExists = storageAllowed
															 && cacheService != null
															 && cachedTrack.fileName != null && cachedTrack.fileName.length() > 0
															 && new File(cacheService.getFilePath(cachedTrack.fileName)).exists();
								if ( fileExists == false ) {
									cacheService.setCached(uri,false);
									saveUpdates = true;
								}
							} else {
								if ( cachedTrack.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean fileExists = storageAllowed
																 && cacheService != null
																 && cachedTrack.fileName != null && cachedTrack.fileName.length() > 0
																 && new File(cacheService.getFilePath(cachedTrack.fileName)).exists();
									if ( fileExists ) {
										cacheService.setCached(uri, true);
									} else
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									saveUpdates = true;
								}
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				if ( activity.audioCacheService != null ) {
				}
			}
			return new Boolean(saveUpdates);
		}

		/**
		 * When something changed and the task was not cancelled, the whole list is redrawn so row
		 * icons follow the cache states.
		 */
		@Override
		protected void onPostExecute( Object result ) {
			Boolean updated = (Boolean) result;
			if ( isCancelled() )
				return;
			if ( updated ) {
				if ( activity.recyclerView != null ) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * The shared cache file is selected and this screen's file merged in before the sync task
	 * starts, so the sync sees the merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder service ) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The sync task is started anew on every connection. onStop cancels the previous one.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Radio158763_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio158763.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected( ComponentName name ) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	private boolean cacheBound;

	/**
	 * Reflects player broadcasts in the controls, but only while this playlist is the one in the
	 * service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// isPlaylistActive already needs a connected service, so the branches below run only
			// with one.
			if ( isPlaylistActive() == false )
				return;

			if ( "net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action) ) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a PlaybackState name.
				switch ( AudioService.PlaybackState.valueOf(state) ) {
					case Stopped: {
						if ( null == seekBar ) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						showCurrentTime("0:00");
						updatePlayButtons(false);
						if ( blinker != null && timeCurrentView != null ) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop, the title is cleared unless it already shows the no-track
						// placeholder.
						if ( statusText != null && statusText.equals(getString(R.string.no_track)) == false )
							setTrackTitle("");
					}
					break;
					case Preparing: {
						if ( audioService != null ) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						if ( blinker != null ) {
							if ( timeCurrentView != null ) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if ( seekBar != null )
							seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
					break;
					// A pause shows the play button and starts blinking the elapsed time.
					case Paused: {
						updatePlayButtons(false);
						if ( blinker != null )
							blinker.start();
					}
					break;
					case Playing: {
						syncWithService();
						updatePlayButtons(true);
						if ( blinker != null ) {
							if ( timeCurrentView != null ) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
					}
					break;
					default:
						break;
				}
				// Every state change redraws the list so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else if ( "net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
					showCurrentTime(TimeFormatter.format(position));
				}
			} else if ( "net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String s = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
				if ( s != null && s.length() != 0 ) {
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							 statusText != null && statusText.equals(getString(R.string.no_track)) == false )
						s = "";
				} else {
					s = getString(R.string.no_track);
				}
				setTrackTitle(s);
			} else if ( "net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action) ) {
				/* nothing to do */
			} else if ( "net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
				if ( errorMessage != null )
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			} else if ( "net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			// Takes the manager's current playlist, sets repeat to OFF and the effective shuffle
			// mode, reconciles it with the service, shows and saves it, and syncs the controls.
			if ( "net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed against the old playlist before it is replaced. When true, the service
				// receives the new playlist even if the labelled block below skipped it.
				boolean existingAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio158763_PlaylistManager.getCurrentPlaylist();
				if ( p != null ) {
					// Apply the current repeat and shuffle settings to the loaded playlist
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					bindPlaylist:
					if ( audioService != null && playlist != null ) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if ( servicePlaylist != null ) {
							Playlist.checkConsistency();
							if ( servicePlaylist.isEqualTo(playlist) == false ) {
								if ( servicePlaylist.matches(p) ) {
									// The service is running an instance that matches our playlist,
									// so adjust the current item
									int index = servicePlaylist.getCurrentIndex();
									// Try to find the current item using the manager playlist
									if ( index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false ) {
										// Try to find the current item in the playlist sent to the service
										// If we find it, use that index
										AudioItem currentItem = audioService.getCurrentItem();
										index = currentItem != null ? p.indexOf(currentItem) : -1;
										if ( index == -1 && currentItem != null ) {
											// We can't find an exact match, but perhaps there is one with the same URI
											index = p.indexOfUri(currentItem.uri);
										}
									}
									// The found index is applied only when valid. A track missing
									// from the new list leaves the current index as loaded.
									if ( p.isValidIndex(index) )
										p.setCurrentIndex(index);
								} else {
									// Some other playlist is currently playing, so leave the service alone
									break bindPlaylist;
								}
							}
							// The service's playback state is copied onto the new playlist so rows
							// show the right state.
							p.playerState = audioService.getState();
						}
						audioService.setPlaylist(p);
						audioService.playerType = 3;
					}
					refreshPlaylistView();
					// Writes the reconciled playlist back to the JSON file through the manager.
					savePlaylist();
					if ( existingAudioService ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncWithService();
					if ( audioService != null && isPlaylistActive() ) {
						if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
							if ( blinker != null )
								blinker.start();
						}
					}
				}
			} else if ( "net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No saved playlist could be loaded, so it is built again from the resources.
				expandPlaylist();
			} else if ( "net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same reconciliation as the loaded case, without saving or syncing, since the
				// expansion request already asked for a save.
				boolean existingAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio158763_PlaylistManager.getCurrentPlaylist();
				if ( p != null ) {
					// Apply the current repeat and shuffle settings to the expanded playlist
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					bindPlaylist:
					if ( audioService != null && playlist != null ) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if ( servicePlaylist != null ) {
							Playlist.checkConsistency();
							if ( servicePlaylist.isEqualTo(playlist) == false ) {
								if ( servicePlaylist.matches(p) ) {
									// The service is running an instance that matches our playlist,
									// so adjust the current item
									int index = servicePlaylist.getCurrentIndex();
									// Try to find the current item using the manager playlist
									if ( index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false ) {
										// Try to find the current item in the playlist sent to the service
										// If we find it, use that index
										AudioItem currentItem = audioService.getCurrentItem();
										index = currentItem != null ? p.indexOf(currentItem) : -1;
										if ( index == -1 && currentItem != null ) {
											// We can't find an exact match, but perhaps there is one with the same URI
											index = p.indexOfUri(currentItem.uri);
										}
									}
									if ( p.isValidIndex(index) )
										p.setCurrentIndex(index);
								} else {
									// Some other playlist is currently playing, so leave the service alone
									break bindPlaylist;
								}
							}
							p.playerState = audioService.getState();
						}
						audioService.setPlaylist(p);
						audioService.playerType = 3;
					}
					refreshPlaylistView();
					if ( existingAudioService ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh icon comes back after every expansion broadcast, even when no
				// playlist is delivered.
				startRefreshAnimation();
			} else if ( "net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				/* nothing to do */
			} else if ( "net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// valueOf throws on an unknown status name. Only an expansion error puts the
				// refresh icon back; loading and saving errors are ignored.
				String status = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
				if ( status != null ) {
					switch ( PlaylistStatus.valueOf(status) ) {
						case ERROR_EXPANDING:
							startRefreshAnimation();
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
}
