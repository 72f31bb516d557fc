/*
 * Drives a radio-station list screen. It shows a playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for cached downloads, and mirrors the service's state in
 * the play, pause and stop buttons, a title line, a time label and a seek bar. The playlist is
 * either built at once from string-array resources or, when those resources mark it expandable,
 * loaded or expanded by Radio158845_PlaylistManager, which reports back through local broadcasts
 * handled by PlaylistManagerReceiver. The service bindings and the three receivers are set up in
 * onStart and released in onStop. The broadcast handler and the play/pause display check
 * isPlayingThisPlaylist, so they react only while the service holds a playlist matching this
 * screen's. Row context menus send ringtone, notification and alarm requests through a
 * write-settings check and a storage permission request before SetRingtoneService is started.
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

import net.mivorio.dev260045.app556216.AudioService.PlaybackState;
import net.mivorio.dev260045.app556216.CacheItem.CacheState;
import net.mivorio.dev260045.app556216.Playlist.AdvanceReason;
import net.mivorio.dev260045.app556216.Playlist.PlaylistSource;
import net.mivorio.dev260045.app556216.Playlist.RepeatMode;
import net.mivorio.dev260045.app556216.Playlist.ShuffleMode;

/**
 * Acts as its own button, row-click and row-context-menu listener, so the control buttons and
 * PlaylistAdapter call straight back into onClick, onItemClick and onCreateItemContextMenu on this
 * instance.
 */
public class Radio158845 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean DEBUG = true;

	/**
	 * Created in onCreate and used both to restore the saved first row in updateAdapter and to
	 * read the first fully visible row in savePlaybackState.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Track list. Its adapter is the PlaylistAdapter made in updateAdapter, and handlers call
	 * notifyDataSetChanged on it after playback or cache state changes so the rows are redrawn.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance bundle and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
    /**
     * Refresh entry of the options menu, kept only while needRefreshAction is set. It is null
     * until onCreateOptionsMenu runs, which is why showRefreshAction may have to defer its work.
     */
    private MenuItem refreshMenuItem;
	/**
	 * When set, a service connection or adapter update starts track 0 if no autoPlayTrackIndex is
	 * pending; onServiceConnected and updateAdapter both clear it after acting.
	 */
	private boolean autoPlayFirst;
	/**
	 * Records that the refresh spinner was requested before the menu existed, so
	 * onCreateOptionsMenu can show it once refreshMenuItem has been found. Saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistExpandable when the
	 * playlist is first set up and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resources mark the playlist as expandable. That routes loading through the
	 * playlist manager service and makes onStop save the playlist and onRestart reload or
	 * re-expand it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * Playback service read from the binder in playbackConnection. It is null until the first
	 * connection and is set back to null in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set only when the connection arrives, while bindRequested is set as soon as
	 * bindService is called. onStart skips binding while either is set and onStop unbinds if
	 * either is set, so one bind is outstanding at a time.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Bound cache service, used directly by the row cache actions and CacheSyncTask; onStop sets
	 * it to null, after which cache actions fall back to starting the service with an intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService for the cache service, so it can be true before the
	 * connection callback has delivered audioCacheService.
	 */
	private boolean cacheServiceBound;
	private CacheBinding cacheServiceHolder;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered with
	 * broadcastManager, which happens in onStart and is undone in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Views looked up lazily by the setters that use them. onStop sets trackTitleView and seekBar
	 * back to null, so they are found again after a restart.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

    /**
     * Row context menu switches: only entries whose flag is set are added in
     * onCreateItemContextMenu, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The screen's playlist. When it matches the service's playlist, the service's own instance
	 * can replace it, so changes made through this field may then reach the service directly.
	 */
	private Playlist playlist;
	/**
	 * Track whose info is being fetched for the progress dialog. It is set before
	 * showDialog(DIALOG_PROGRESS), saved across recreation, and cleared once info is shown or the
	 * fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1. The first of
	 * onServiceConnected or updateAdapter that can act on it consumes it.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and row index kept while a rationale
	 * dialog, permission request or settings screen is open; both go back to -1 when that request
	 * ends.
	 */
	private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
	/**
	 * Running metadata fetch for the info dialog, kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Stream URI compared by isNewBadHtml. A live stream whose URI equals it skips the network
	 * query and gets the info dialog without stream details. Restored from and saved to the
	 * instance bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Background reconciliation pass started on each cache-service connection; onStop cancels it
	 * and sets the field to null.
	 */
	private Radio158845.CacheSyncTask cacheSyncTask;
	/**
	 * themeColor is the tint applied by applyToolbarColor to the control icons and texts,
	 * toolbarTint is derived from it, and toolbarColor is the swatch color painted behind the
	 * music controls.
	 */
	private int themeColor = -536870913;
	private int toolbarTint = -536870913;
	private int toolbarColor;
	/**
	 * Local broadcast manager used to register and unregister the receivers. It is set in
	 * onCreate, which runs before onStart needs it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Handler on the thread that creates the activity, used to post dialog changes as separate
	 * messages instead of running them inside the current call.
	 */
	private final Handler handler = new Handler();

	/** Builds the "listening to" text for a track.
	 * @param item track to describe
	 * @return the "listening to" text for this track
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Builds "title (artist, album, year)" from the non-empty parts. For example,
				// title Jazz FM, no artist, album Live and year 1999 gives "Jazz FM (Live, 1999)";
				// with none of the three, the title stands alone.
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				else {
					text = title;
				}
				// Shareable items get their URI appended after a space, so the shared text carries
				// the address as well as the description.
				if (item.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// Without a title, the URI alone is used; when the URI is empty as well, the
				// template below is filled with empty text.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Whatever was built becomes the format argument of the listening_to string resource.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Sets track trackIndex as ringtone (code 1), notification (2) or alarm (3) sound once storage
	 * write permission is held. Without it, code and index are stored and either a rationale
	 * dialog is shown or permission is requested directly; onRequestPermissionsResult then
	 * finishes the job. With permission, setRingtone runs at once and the pending fields return to
	 * -1.
	 */
	private void setAsSound(int code, int trackIndex) {
		permissionRequestCode = code;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog requests permission only when OK is pressed; any other button,
			// or cancelling the dialog, drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Uses the stored permissionRequestCode so the result arrives
								// under the same 1 to 3 code that onRequestPermissionsResult
								// switches on.
								ActivityCompat.requestPermissions(Radio158845.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case Dialog.BUTTON_NEUTRAL:
							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionRationale(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		} else {
			// A code outside 1 to 3 does nothing here, but the pending state is still cleared
			// below.
			switch (code) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Radio158845_PlaylistManager to load the saved JSON playlist, passing maxAgeMilliseconds
	 * as an extra. onCreate passes one day, or 0 when track info is being restored. Results arrive
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, and the latter triggers a fresh
	 * expand.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent startServiceIntent = new Intent("net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.action.LOAD",
				null, this, Radio158845_PlaylistManager.class);
		String fileName = "Radio158845_playlist.json";
		startServiceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", fileName);
		startServiceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(startServiceIntent);
	}

	/**
	 * Binding callbacks for AudioService. On connect it syncs the controls, gives the playlist to
	 * a service that has none, adopts the service's instance when both match, and then runs any
	 * pending auto-play.
	 */
	private final ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is read through the binder's serviceReference; the checks below allow
			// for audioService being null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			syncPlaybackUi();
			// When the service is paused on this screen's playlist, the time label's blinking is
			// stopped.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.stop();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this playlist with auto-start
				// turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit index from the launching intent takes priority over autoPlayFirst,
				// and both are cleared so the auto-play happens once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it calls selectFile and mergeFile on the cache service with the shared and
	 * screen-specific cache file names, then starts a CacheSyncTask to reconcile cache entries
	 * with the playlist.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Radio158845_cache.dat");
			// A new task is started on every connection; onStop cancels the one currently held.
			cacheSyncTask = new CacheSyncTask(Radio158845.this);
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheServiceHolder = null;
		}
	};

	/**
	 * Shows message with OK and Cancel wired to the same listener, which tells them apart by the
	 * button value; the cancel listener covers the dialog being dismissed without a button.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Radio158845.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the file name is null or empty; otherwise true
	 * when the service's path for the name exists on disk. The field is copied to a local first so
	 * it cannot turn null between the check and its use while CacheSyncTask calls this off the
	 * main thread.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Turns fetched stream details into the info dialog's fields and shows DIALOG_TRACK_INFO. The
	 * fetch bookkeeping is cleared at once, and the dialog work is posted through the handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String shoutcast = "";
					// StreamStatus.empty() is compared by identity and means no stream details. Only
					// the title and description are shown then.
					if (info != null && info != StreamStatus.empty()) {
						// With stream details, the title gains the current song after a blank
						// line; for example title Jazz FM and song Blue gives Jazz FM, two line
						// separators, then Blue. The shoutcast text lists status, listeners, peak,
						// maximum and bitrate, one per line.
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + info.getSongTitle()
								: item.title;
						// A status of 0 is shown as offline; any other value is shown as online.
						shoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared here, so onPrepareDialog hides their
					// sections and only title, stream details and description remain.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll position is reset so a newly shown dialog starts at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the local one
	 * and is pushed to the service when the service has none or a matching one; a failed load
	 * triggers an expand; an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isLoaded = "net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (isLoaded) {
				// Decided before playlist is replaced, so the match test compares the service with
				// the old playlist rather than the freshly loaded one.
				boolean switchToService = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = defaultPlaylistMode();
				Playlist loadedPlaylist = Radio158845_PlaylistManager.getCurrentPlaylist();
				// The loaded playlist is taken from the manager's current playlist, not from the
				// intent, and gets repeat off and the default shuffle mode.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: syncPlaylistToService copies the service's current index and
					// player state into the new playlist before the adapter shows it and before it
					// is saved.
					syncPlaylistToService();
					updateAdapter();
					// Only the loaded path saves here; the expanded path relies on the expand
					// request, which startPlaylistExpand sends with SAVE_AFTER_EXPANDING set.
					savePlaylist();
					if (switchToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (blinkTask != null) {
									blinkTask.stop();
								}
							}
						}
					}
				}
			} else if ("net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt from the resources.
				startPlaylistExpand();
			} else if ("net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean switchToService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = defaultPlaylistMode();
				Playlist loadedPlaylist = Radio158845_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService();
					updateAdapter();
					if (switchToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner stops whether or not a playlist was obtained.
				hideRefreshAction();
			} else if ("net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name, and valueOf throws
				// IllegalArgumentException for a name it does not know. Of the three error kinds,
				// only an expand error changes the screen.
				String status = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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

			} else if ("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts in the controls, but returns at once for every broadcast
	 * while the service holds a playlist that does not match this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState name, and valueOf throws for a missing or
				// unknown name.
				PlaybackState state = PlaybackState.valueOf(extra);
				switch (state) {
					// Preparing shows the pause button, starts the time label blinking and resets
					// the progress display to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Playing resyncs from the service, which can also schedule progressUpdater,
					// and keeps the time label blinking.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and stops the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.stop();
						}
						break;
					// Stopped resets the seek bar and time to zero, shows play, and blanks the
					// title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// The rows are redrawn after every state change so the adapter reflects the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra feeds the seek bar when it has been found, and the time label
				// in both cases.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Otherwise, while the service is stopped, the title is
				// blanked unless it already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and this playlist is
	 * the service's, play in every other case. The buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Starts SetRingtoneService for track trackIndex after checking, in order, that external
	 * storage is mounted, a playlist exists, the index is valid, the item is not a live stream,
	 * and for the ringtone type that the device has a phone. Each failed check ends with a toast
	 * instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (item != null) {
				// Live streams are refused with a toast naming the requested sound type.
				if (item.type.isLiveStream()) {
					String typeName = ringtoneTypeName(ringtoneType);
					String text = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, text, Toast.LENGTH_LONG)
							.show();
				} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
				} else {
					// The service gets the item itself, the playlist folder the file lives under,
					// and the RingtoneManager type to set.
					Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
					startServiceIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item);
					startServiceIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					startServiceIntent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(startServiceIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			String typeName = ringtoneTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, text, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String ringtoneTypeName(int type) {
		int stringResId = 0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM: stringResId = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION: stringResId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_RINGTONE: stringResId = R.string.ringtone; break;
		}
		if (stringResId == 0) {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResId);
	}

	/**
	 * Shared by all instances of this screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		// The base class runs first, and the controls, list and ads below are looked up in the
		// layout it sets up.
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio158845_activity_title);
		// The controls stub is replaced by radio_controls; NO_ID lets the inflated root keep the
		// id from its own layout, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		// setHasFixedSize tells RecyclerView that content changes never alter its own size, which
		// spares a full relayout on each notify.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the accent color has not been read yet.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean fromBackup = false;
		// On recreation, a shown info dialog or a pending info fetch sets fromBackup, which makes
		// the playlist load below pass 0 instead of one day.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			fromBackup = showingTrackInfo;
			// These keys must match onSaveInstanceState exactly, including LastBad7Html.
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				fromBackup = true;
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
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so a recreated activity does not start the
		// track again.
		if (intent != null && bundle == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// True means a manager job is already loading or expanding, and its broadcast will deliver
		// the playlist; false means the playlist must be set up now.
		boolean isLoaded = Radio158845_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoaded) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio158845_track_types,
					R.array.Radio158845_track_files);
			// Expandable playlists load through the manager with a one-day limit, or 0 when
			// restoring track info; other playlists are built at once from the four string arrays.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !fromBackup
						? MILLISECONDS_IN_A_DAY
						: 0);
			} else {
				// path joins the screen name and a fixed playlist name, and the same path is used
				// by startPlaylistExpand.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				String baseName = "Radio158845";
				baseName += "/radio_playlist_556216_260045_158845";
				builder.path = baseName;
				builder = builder.fromResources(
						this,
						R.array.Radio158845_track_files,
						R.array.Radio158845_track_titles,
						R.array.Radio158845_track_descriptions,
						R.array.Radio158845_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = defaultPlaylistMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		}
		else {
			// A fresh launch during a running job still has to work out expandability, since no
			// bundle supplied it.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio158845_track_types,
						R.array.Radio158845_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expand shows the spinner, or defers it through startProgressWhenReady
			// until the menu exists.
			if (Radio158845_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
		// -1 makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Creates the PlaylistAdapter on the first call and later swaps in the current playlist,
	 * scrolls to the saved first row, and then, when a playlist and service are both present,
	 * plays any pending auto-play track.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			int layoutResId = R.layout.audio_list_row_radio158845;
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					layoutResId);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// LIST_INDEX is written by savePlaybackState in onPause and defaults to row 0.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		int trackIndexToPlay = -1;
		if (autoPlayTrackIndex >= 0) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSameAsCurrent = playlist.matches(servicePlaylist);
			// Auto-play only interrupts a stopped service or one paused on another playlist, so a
			// playing service, or one paused on this playlist, keeps going.
			if (audioService.isStopped()
					|| (audioService.isPaused() && !isSameAsCurrent)) {
				trackIndexToPlay = autoPlayTrackIndex;
				playTrack(trackIndexToPlay);
			}
			// The index is consumed even when playback was not started.
			autoPlayTrackIndex = -1;
		} else {
			if (!autoPlayFirst) {
				return;
			}
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSameAsCurrent = playlist.matches(servicePlaylist);
			if (audioService.isStopped()
					|| (audioService.isPaused() && !isSameAsCurrent)) {
				trackIndexToPlay = 0;
				playTrack(trackIndexToPlay);
			}
		}
		autoPlayFirst = false;
	}

	/**
	 * Repeat and shuffle choices go to a named shared preferences file, unlike LIST_INDEX and the
	 * track state, which use this activity's own getPreferences file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Preference keys: LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are written to getPreferences,
	 * REPEAT_MODE and PLAYLIST_MODE to getAudioPreferences.
	 */
	final static String LIST_INDEX = "listIndex";
	final static String CURRENT_TRACK = "currentTrack";
	final static String REPEAT_MODE = "REPEAT_MODE";
	final static String PLAYLIST_MODE = "PLAYLIST_MODE";
	final static String PLAYER_STATE = "playerState";

	/**
	 * Gives SEQUENTIAL, the shuffle mode applied to every playlist this screen builds or loads,
	 * and used by the shuffle toggle when the playlist has none.
	 */
	private ShuffleMode defaultPlaylistMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index. commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int listStart = layoutManager.findFirstCompletelyVisibleItemPosition();
		listStart = listStart == RecyclerView.NO_POSITION ? 0 : listStart;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putInt(LIST_INDEX, listStart);
		if (playlist != null) {
			editor.putString(PLAYER_STATE, playlist.playerState.name());
			editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * -1 until onCreate reads the app's accent color; passed to AppInfo.getAppName when building
	 * share text.
	 */
	int accentColor = -1;

	/**
	 * True when a service is bound and holds a playlist matching this one; it does not check
	 * whether audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Puts a progress layout in place of the refresh icon; before the menu exists it only records
	 * the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}


	/**
	 * Restores the icon when the menu exists and always clears any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Copies service state into the controls while the service holds this playlist: the title
	 * (only when the title view has not been found yet), elapsed time (0:00 when the position is
	 * -1), the progress timer while playing, and play/pause visibility.
	 */
	private void syncPlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		if (audioService.hasCurrentTrack()) {
			// trackTitleView is null before the first title is set and after onStop or playTrack
			// clears it; only then is the service's title copied.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getTrackTitle());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying() && currentTimeView != null) {
				// Starts the one-second progressUpdater loop, which reposts itself while the
				// service plays.
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view cannot be found, so the saved state still
		// holds the latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Makes index current and, when the adapter has an item there and a service is bound, gives
	 * the playlist to the service and starts it with the play action and TRACK_INDEX. An unbound
	 * service is then bound with the same intent; a bound one just triggers a resync.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			// Call start service explicitly so service does not stop on unbind.
			Intent startServiceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", index);
			startService(startServiceIntent);
			// Clearing the view lets syncPlaybackUi set the new track's title instead of keeping
			// the old one.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				this.bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	// --->>> RecyclerView stuff >>>---

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other row is played.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Lower-cases Radio and appends _event, giving radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// --->>> Options menu. >>>---

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the radio menu, pins share as an always-visible action with a share icon or
		// removes it, and keeps the refresh item only when needRefreshAction is set, showing
		// deferred progress if it was requested earlier.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Hide the menu item.
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflater and menu to the base class's three-argument overload to finish the
		// menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Applies the repeat mode to the service and the playlist, saves its name under REPEAT_MODE,
	 * and shows toastMessage when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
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
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Toast toast = null;

	/**
	 * Reuses one Toast, so repeated taps update the same toast instead of queueing new ones.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist and separately on the service's, since they can
	 * be different objects, then saves its name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Ids for showDialog; onCreateDialog passes any other id to the base class.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Info dialog state, kept in fields and in the instance bundle so a recreated activity can
	 * rebuild the dialog with the same text and scroll position.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
		        LayoutInflater inflater = LayoutInflater.from(this);
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // rebuilt after a recreation.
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
		        break;
			case DIALOG_PROGRESS:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only acts while a fetch runs; removeDialog discards the
						// dialog so the next show builds it anew.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO:
				// Skipped when the dialog is not meant to be showing or its view was never
				// inflated.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title falls back to the track_has_no_title string.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position once the text is laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (header != null) {
							header.setVisibility(View.GONE);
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
			case DIALOG_PROGRESS:
				// Three fetch paths: live streams use StreamInfoTask unless the URI equals
				// lastBadHtml, asset tracks read tags from the packaged file with
				// MetadataLoadTask, and other tracks use HtmlInfoTask. Each task reports through a
				// callback object built around this activity and the item.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream) {
						String uri = item.uri;
						if (isNewBadHtml(uri)) {
							pendingTrackItem = item;
							Radio158845TrackInfoDialogListener callback
								= new Radio158845TrackInfoDialogListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{uri});
						}
						else {
							// A stream whose URI equals lastBadHtml skips the query and shows the
							// dialog without stream details.
							showTrackInfo(item, StreamStatus.empty());
						}
					} else {
						pendingTrackItem = item;
						Radio158845TrackInfoCallback callback
								= new Radio158845TrackInfoCallback(this, item);
						if (item.isAsset()) {
							MetadataLoadTask loadTask = new MetadataLoadTask(callback);
							trackInfoTask = loadTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset names are relative to the playlist folder when one is set;
								// for example folder radio and uri a.mp3 open radio/a.mp3.
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor fd = getAssets().openFd(fileName);
								loadTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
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
							HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
							trackInfoTask = htmlTask;
							htmlTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With nothing pending, for example after a recreation that saved no item, the
					// progress dialog is removed on the next message.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSound(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Kept apart from the 1 to 3 permission codes so onActivityResult can recognise the return
	 * from the settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for unmatched items and for repeat items when there is no playlist;
		// those are passed to the base class.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, since expansion replaces the playlist and
				// updateAdapter then scrolls back to the saved row.
				savePlaybackState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Share text prefers the service's current track (its title unless it is no_track,
				// plus the URI when shareable), then the playlist's current item, and finally the
				// app name.
				String description = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (description.length() > 0) {
							description = description + " ";
						}
						description = description + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to,
							AppInfo.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent startServiceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(startServiceIntent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		if (!handled) {
			return (super.onOptionsItemSelected(item));
		}
		return true;
	}

	private int displayRotation = -1;

	// --->>> Context menu. >>>---

	// Constants for context menu groups.

	private final static int CONTEXT_SET_RINGTONE = 1;
	/**
	 * Group ids for context entries; each entry's item id carries the row index, which
	 * onContextItemSelected reads back.
	 */
	private final static int CONTEXT_SET_NOTIFICATION = 2;
	private final static int CONTEXT_SET_ALARM = 3;
	private final static int CONTEXT_SHARE = 4;
	private final static int CONTEXT_TRACK_INFO = 6;
	private final static int CONTEXT_CACHE_STORE = 11;
	private final static int CONTEXT_CACHE_DOWNLOAD = 12;
	private final static int CONTEXT_CACHE_CANCEL = 13;
	private final static int CONTEXT_PAUSE = 16;
	private final static int CONTEXT_STOP = 17;
	private final static int CONTEXT_CACHE_STREAM = 18;
	private final static int CONTEXT_CACHE_DELETE = 19;

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhone()) {
			menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CONTEXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row index set in onCreateItemContextMenu and the group id picks the
		// action.
		int selectedIndex = menuItem.getItemId();
		// NO_POSITION item ids do not belong to a row and go to the base class.
		if (selectedIndex == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem selectedItem;
		boolean isPlayingThisPlaylist;
		int messageStringId;
		String description;
		Intent shareIntent;
		switch (menuItem.getGroupId()) {
			case CONTEXT_TRACK_INFO:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						// The fetch itself starts in onPrepareDialog, which reads
						// pendingTrackItem.
						pendingTrackItem = selectedItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case CONTEXT_SET_RINGTONE:
				if (ringtoneEnabled) {
					// Writing a system sound needs the write-settings grant first; setAsSound then
					// checks storage permission.
					if (canWriteSettings()) {
						setAsSound(CONTEXT_SET_RINGTONE, selectedIndex);
					} else {
						requestWriteSettingsPermission(CONTEXT_SET_RINGTONE, selectedIndex);
					}
				}
				break;
			case CONTEXT_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSound(CONTEXT_SET_NOTIFICATION, selectedIndex);
					} else {
						requestWriteSettingsPermission(CONTEXT_SET_NOTIFICATION, selectedIndex);
					}
				}
				break;
			case CONTEXT_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSound(CONTEXT_SET_ALARM, selectedIndex);
					} else {
						requestWriteSettingsPermission(CONTEXT_SET_ALARM, selectedIndex);
					}
				}
				break;
			case CONTEXT_SHARE:
				if (shareEnabled) {
					shareIntent = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(selectedIndex);
						if (selectedItem != null) {
							description = describeItem(selectedItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										AppInfo.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							messageStringId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageStringId, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						messageStringId = R.string.error_no_playlist;
						Toast.makeText(this, messageStringId, Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Cache actions use the bound cache service directly, or start it with an intent
			// carrying the URI when it is not bound.
			case CONTEXT_CACHE_DELETE:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent startServiceIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							startServiceIntent
									.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI",
											selectedItem.uri);
							startService(startServiceIntent);
						}
					}
				}
				break;
			case CONTEXT_CACHE_STREAM:
				if (audioService != null && playlist != null) {
					boolean updateUi = false;
					// Resetting playback only applies when this row is the service's current track
					// on this playlist.
					isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
					if (isPlayingThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.reset();
						// Prepare the track.
						if (audioCacheService != null) {
							audioCacheService.setValue(playlist.getUri(selectedIndex), 0);
						}
						updateUi = true;
					} else if (audioCacheService != null) {
						// Just re-prepare the track.
						audioCacheService.setValue(playlist.getUri(selectedIndex), 0);
						updateUi = true;
					}
					if (updateUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_CACHE_STORE:
				// Download and play when the download completes.
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// One IdGenerator value is the request code of the play PendingIntent and
						// a second one that of the load PendingIntent, so the two do not replace
						// each other or earlier ones.
						int requestCode = IdGenerator.next();

						Playlist targetPlaylist = playlist;
						String title = selectedItem.title;
						Intent serviceIntent = new Intent(
										"net.mivorio.dev260045.app556216.audio.action.PLAY"
										, null, this, AudioService.class);
						int trackIndex = selectedIndex;
						serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
						if (targetPlaylist != null) {
							serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", targetPlaylist.id);
						}
						String baseName = Radio158845_PlaylistManager.getActionPrefix();
						serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", baseName);
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", title);
						}
						String fileName = "Radio158845_playlist.json";
						// The play intent carries a PendingIntent that loads the saved playlist,
						// plus the playlist id and manager prefix, and the whole play intent is
						// handed to the cache service to fire after the download.
						Intent loadIntent = Radio158845_PlaylistManager.createLoadIntent(this, fileName);
						PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						serviceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								// Queue the track for download.
								audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
							} else {
								// Start service for caching.
								Intent startServiceIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								startServiceIntent
										.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI",
												selectedItem.uri);
								startServiceIntent
										.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
								startServiceIntent
										.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(startServiceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			case CONTEXT_CACHE_DOWNLOAD:
				if (playlist != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri);
						} else {
							Intent startServiceIntent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							startServiceIntent
									.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI",
											selectedItem.uri);
							startServiceIntent
									.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
							startService(startServiceIntent);
						}
					}
				}
				break;
			case CONTEXT_CACHE_CANCEL:
				if (playlist != null && audioCacheService != null) {
					selectedItem = playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the selected row.
			case 14:
			case 15:
				playTrack(selectedIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_PAUSE:
				// Pause and stop only act on the row the service is currently on, and only while
				// it plays this playlist.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_STOP:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so it counts as held.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the pending request and, on OK, opens the system write-settings screen for this
	 * package; the answer returns through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int code, int index) {
		permissionRequestCode = code;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionRationale(message, listener, cancelListener);
	}

	// --->>> Overridden methods. >>>---

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio158845_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// A color of -1 leaves the control background unchanged; bodyTextColor passes through to
		// applyToolbarColor, where -1 means use the theme's text color.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(bodyTextColor);
	}

	/** Applies text color and control tints.
	 * @param bodyTextColor text color, or -1 to use the toolbar theme color
	 */
	private void applyToolbarColor(int bodyTextColor) {
		// When the theme attribute does not resolve, themeColor keeps its previous value.
		if (bodyTextColor == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				themeColor = bodyTextColor;
			}
		}
		else {
			themeColor = bodyTextColor;
		}
		toolbarTint = themeColor;
		// toolbarTint is the theme's accent color, with themeColor given as the fallback.
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
		}

		// The play, pause and stop icons and the title and time texts all take themeColor.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Toggles the visibility of currentTimeView on each tick.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Does nothing until the time label has been found.
			if (currentTimeView != null) {
				int visibility = titleVisibleToggle
						? View.VISIBLE
						: View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				titleVisibleToggle = !titleVisibleToggle;
			}
		}
	});

	/**
	 * Flipped on each tick, so the label alternates; starting false makes the first tick hide it
	 * and the second show it.
	 */
	private boolean titleVisibleToggle = false;

	// --->>> Event handlers. >>>---

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		int messageStringId = 0;
		switch (id) {
			case R.id.pause:
				if (audioService != null) {
					Intent startServiceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(startServiceIntent);
				}
				break;
			case R.id.play:
				if (audioService != null) {
					// The playlist is handed over first so the service plays this screen's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Call start service explicitly so service does not stop on unbind.
					Intent startServiceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					startServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					startServiceIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE",
							3);
					startService(startServiceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent startServiceIntent = new Intent(audioService.getSkipAction(),
							null, this, audioService.getClass());
					startService(startServiceIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					messageStringId = R.string.error_no_playlist;
					Toast.makeText(this, messageStringId, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent startServiceIntent = new Intent(audioService.getRewindAction(),
							null, this, audioService.getClass());
					startService(startServiceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					messageStringId = R.string.error_no_playlist;
					Toast.makeText(this, messageStringId, Toast.LENGTH_LONG)
							.show();
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent startServiceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(startServiceIntent);
				}
				break;

			case R.id.indicator_repeat:
				// Cycle the repeat mode.
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode
						: RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing mode counts as
				// OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
			case R.id.indicator_shuffle:
				// Toggle the shuffle setting.
				ShuffleMode shuffleMode = playlist != null && playlist.shuffleMode != null
						? playlist.shuffleMode
						: defaultPlaylistMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// --->>> Progress timer. >>>---

	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Each run shows the service position (0:00 when it is -1) and reposts itself one
			// second later only while playing, so the loop ends once playback stops.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						final int DELAY_IN_MILLISECONDS = 1000;
						seekBar.postDelayed(progressUpdater, DELAY_IN_MILLISECONDS);
					}
				} else {
					// Without a seek bar, the time label carries the repost.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						final int DELAY_IN_MILLISECONDS = 1000;
						currentTimeView.postDelayed(progressUpdater, DELAY_IN_MILLISECONDS);
					}
				}
			}
		}
	};


	// ---<<< Progress timer. <<<---

	private void savePlaylist() {
		// The intent carries only the file name, so the playlist is published through
		// setCurrentPlaylist before the save request is sent.
		Intent startServiceIntent = new Intent("net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.action.SAVE",
				null, this, Radio158845_PlaylistManager.class);
		String fileName = "Radio158845_playlist.json";
		startServiceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", fileName);
		Radio158845_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startServiceIntent);
	}

	@Override
	protected void onStart() {
		// Binds to AudioService unless a bind is pending or done, binds the cache service,
		// registers the three local receivers, and then syncs the controls with whatever service
		// is already connected.
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
			this.bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service, so the row menu's download, cancel, delete and reset
		// go to it directly
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
			String action = "net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED";
			filter.addAction(action);
			action = "net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED";
			filter.addAction(action);
			action = "net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED";
			filter.addAction(action);
			action = "net.mivorio.dev260045.app556216.broadcast.ERROR";
			filter.addAction(action);
			// Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match;
			// broadcasts with no category match regardless.
			action = Intent.CATEGORY_DEFAULT;
			filter.addCategory(action);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
			String action = "net.mivorio.dev260045.app556216.SetRingtoneService.ERROR";
			filter.addAction(action);
			action = Intent.CATEGORY_DEFAULT;
			filter.addCategory(action);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.broadcast.PLAYLIST_LOADED");
			String action = "net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			filter.addAction(action);
			action = "net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.broadcast.PLAYLIST_SAVED";
			filter.addAction(action);
			action = "net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			filter.addAction(action);
			action = "net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.broadcast.ERROR";
			filter.addAction(action);
			action = Intent.CATEGORY_DEFAULT;
			filter.addCategory(action);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds both services, unregisters the receivers, and drops the cached
		// views so they are looked up again after a restart.
		super.onStop();
		if (playlistExpandable && !Radio158845_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
        }
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding is needed even when only a bind was requested, because bindService registers
		// the connection before the service connects.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		hideRefreshAction();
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
	public void onSaveInstanceState(Bundle bundle) {
		// These keys must match the ones read in onCreate.
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view so that a reopened dialog restores
		// it.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, an EXPANDED status starts a new expand and a SAVED status
		// reloads with a one-day limit; other statuses leave the playlist alone.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio158845_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECONDS_IN_A_DAY);
			}
		}
	}

	/**
	 * Seeds the manager with a playlist carrying path, source, modes and owner but built without
	 * track resources, then asks it to expand from the four string arrays and save afterwards. The
	 * refresh spinner shows until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void startPlaylistExpand() {
		Intent startServiceIntent = new Intent("net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio158845_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		String baseName = "Radio158845";
		baseName += "/radio_playlist_556216_260045_158845";
		builder.path = baseName;
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = defaultPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio158845_PlaylistManager.setCurrentPlaylist(builder.build());
		int resourceId;
		resourceId = R.array.Radio158845_track_files;
		startServiceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", resourceId);
		resourceId = R.array.Radio158845_track_titles;
		startServiceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", resourceId);
		resourceId = R.array.Radio158845_track_descriptions;
		startServiceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resourceId);
		resourceId = R.array.Radio158845_track_types;
		startServiceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				resourceId);
		String fileName = "Radio158845_playlist.json";
		startServiceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", fileName);
		startServiceIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startServiceIntent);
		showRefreshAction();
	}

	@Override
	protected void onPause() {
		// The list position and current track are saved every time the screen leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending info fetch and stops the blinking before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int and well within its range.
	 */
	private static final long MILLISECONDS_IN_A_DAY = 1 * 24 * 60 * 60 * 1000;

	/**
	 * Background pass that reconciles cache entries with files on disk and with what the service
	 * is playing, then redraws the list if any entry changed. It reads the owner's fields from the
	 * background thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio158845 owner;

		CacheSyncTask(Radio158845 activity) {
			owner = activity;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Compare playlist to stored cache entries.
			Playlist ownerPlaylist = owner.playlist;
			boolean cacheItemChanged = false;
			AudioCacheService cacheService = owner.audioCacheService;
			if (ownerPlaylist != null && cacheService != null) {
				// connectedViaWifi holds NetworkUtils.isAvailable() and gates trusting files on
				// disk; hasConnection holds isDownloadAllowed() and gates restarting queued
				// downloads.
				boolean connectedViaWifi = NetworkUtils.isAvailable();
				boolean hasConnection = NetworkUtils.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean playlistIsSameAsAudioService = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), and the checks below also require
					// playlistIsSameAsAudioService before treating a row as being played.
					AudioItem trackBeingPlayed = playlistIsSameAsAudioService ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isTrackBeingPlayed = item.isSameAs(trackBeingPlayed);
							if (cacheService.containsKey(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A cached entry stays cached only when connectedViaWifi is true
								// and its file exists. A DOWNLOADED entry not yet marked cached
								// becomes cached under the same test, or is reset to NONE.
								if (cacheItem.cached) {
									if (!(connectedViaWifi && owner.isCachedFileOnDisk(cacheItem.fileName))) {
										cacheService.setCached(uri, false);
										cacheItemChanged = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (connectedViaWifi && owner.isCachedFileOnDisk(cacheItem.fileName)) {
										cacheService.setCached(uri, true);
									}
									else {
										// Flag as not cached.
										cacheService.setState(uri, CacheState.NONE);
									}
									cacheItemChanged = true;
								}
								// Queued entries restart their download when downloads are
								// allowed; PLAYING or STREAMING entries that are not the service's
								// current track on this playlist become STOPPED.
								CacheState state = cacheItem.state;
								if (hasConnection && state == CacheState.QUEUED) {
									// Restart download.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!playlistIsSameAsAudioService || !isTrackBeingPlayed)) {
									cacheService.setState(uri, CacheState.STOPPED);
									cacheItemChanged = true;
								}
							}
							// Fix display state of the current track.
							if (playlistIsSameAsAudioService && isTrackBeingPlayed) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										cacheService.setState(uri, CacheState.STREAMING);
									}
									else {
										cacheService.setState(uri, CacheState.PLAYING);
									}
									cacheItemChanged = true;
								}
								else if (owner.audioService.isPaused()) {
									cacheService.setState(uri, CacheState.PAUSED);
									cacheItemChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the cached and downloaded
					// reconciliation runs; play states are left alone.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.containsKey(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (connectedViaWifi && owner.isCachedFileOnDisk(cacheItem.fileName)) {
										continue;
									}
									cacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (connectedViaWifi && owner.isCachedFileOnDisk(cacheItem.fileName)) {
										cacheService.setCached(uri, true);
									}
									else {
										cacheService.setState(uri, CacheState.NONE);
									}
								}
								cacheItemChanged = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can cast the result back and unbox it.
			return new Boolean(cacheItemChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheItemChanged = (Boolean) result;
			// Skips the redraw when the task was cancelled or nothing changed.
			if (!isCancelled() && cacheItemChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Before handing the playlist to the service, copies the service's current track into it. A
	 * service playlist that does not match ends the method before setPlaylist; with no service
	 * playlist the local one is handed over directly.
	 */
	private void syncPlaylistToService() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// If same track then keep the current index so playback can resume at
					// the correct position.
					int newIndex = servicePlaylist.getCurrentIndex();
					// When the service's index no longer points at its current item, the index is
					// looked up in the new playlist by item, then by URI. For example, an index of
					// -1 while the service plays item C, which is row 5 of the new playlist, gives
					// newIndex 5; a track that cannot be found leaves -1, which is not applied.
					if (newIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(newIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = playlist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
                    if (playlist.isValidIndex(newIndex)) {
					    playlist.setCurrentIndex(newIndex);
                    }
				}
				// The service's playback state is copied so savePlaybackState stores it with the
				// playlist.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
        }
    }

	/**
	 * Replaced in onStart by the player type read from PodcastPreferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
}
