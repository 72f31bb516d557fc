/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a
 * track-info dialog and a row context menu, while playback itself happens in a bound AudioService
 * and cached audio in a bound AudioCacheService. Radio158838_PlaylistManager loads, expands and
 * saves the playlist in the background and answers with local broadcasts; PlaylistManagerReceiver
 * then replaces `playlist`, syncs it into the player service and refreshes the adapter.
 * AudioServiceReceiver and progressUpdater keep the title, elapsed time, buttons and blink in step
 * with the player, but only while the service is playing this activity's playlist. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so every path that uses
 * audioService or audioCacheService must cope with them being null. The pending-request fields
 * carry a ringtone request across the permission dialog, the system settings screen and the
 * permission result.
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

@SuppressWarnings({"unused", "WeakerAccess"})
public class Radio158838 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Accent color for app-name text in share messages; -1 means not resolved yet, and onCreate
	// fills it from AppInfo.getAccentColor.
	private int themeColor = -1;
	private int toolbarColor;
	// Request code of a ringtone action waiting on a permission step: 1 ringtone, 2 notification
	// sound, 3 alarm sound, -1 none. It is kept with pendingTrackIndex across the dialog, the
	// settings screen and the permission callback, and both are reset to -1 when the user declines
	// or the action finishes.
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	// Player type read from PodcastPreferences on every onStart.
	private PlayerType playbackMode = PlayerType.STREAM;
	// Last text passed to setTrackTitle. It is saved in the instance state, and the stop handling
	// compares it with the no_track string to decide whether to blank the title.
	private String statusText;
	// One Toast reused by showToast; each call replaces its text and shows it again.
	private Toast toast = null;
	// Tint for the control icons and time and title texts; it keeps this initial constant until
	// applyToolbarTheme resolves a theme color.
	private int themeColorValue = -536870913;
	private int toolbarTextColor = -536870913;
	private AudioService audioService;
	// True once onServiceConnected has run; false after a disconnect or onStop.
	private boolean serviceBound = false;
	// Set as soon as a bind is requested, before the connection arrives, so onStart and playTrack
	// do not bind a second time and onStop still unbinds a bind that never connected.
	private boolean serviceStarted = false;
	// Switches for the row context menu entries; nothing in this class changes them, so only the
	// track info and share entries get added.
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	// Next visibility the blink runnable applies to the elapsed-time view; flipped on each run.
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	// Display rotation recorded in onCreate.
	private int rotation = -1;
	// Row to start playing, taken from the launch intent extra AutoPlayTrack on first creation
	// only; -1 means none. onServiceConnected or refreshPlaylistAdapter consumes it, whichever
	// runs with both a playlist and a service, and resets it to -1.
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private static boolean enabled = true;
	// One reachability checker shared by every instance of this activity, used by
	// isParentReachable.
	private static MivorioActivity.ReachabilityChecker helper = new MivorioActivity.ReachabilityChecker();

	@SuppressWarnings("FieldCanBeLocal")
	private LocalBroadcastManager broadcastManager;
	@SuppressWarnings("FieldCanBeLocal")
	private AudioServiceReceiver audioReceiver;
	@SuppressWarnings("FieldCanBeLocal")
	private SetRingtoneReceiver ringtoneReceiver;
	@SuppressWarnings("FieldCanBeLocal")
	private PlaylistManagerReceiver playlistReceiver;

	// Content view of track-info dialog 2, inflated in onCreateDialog and read by onPrepareDialog
	// and onSaveInstanceState.
	private View trackInfoView;
	// The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them, onPrepareDialog
	// copies them into the views, and onSaveInstanceState and onCreate carry them across
	// recreation, so the dialog can be rebuilt after a rotation.
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Row whose details are being fetched while progress dialog 3 is up. It is saved as the
	// GettingTrackInfo parcelable, and onCreate treats a restored one as a dialog that was
	// showing.
	AudioItem pendingTrackItem;
	// Running details fetch; cancelled when progress dialog 3 is cancelled and in onDestroy.
	MetadataTask trackInfoTask;
	// URI compared by isNewHtml; a live stream whose URI equals it is shown without fetching
	// stream metadata. Persisted under the key LastBad7Html.
	volatile String lastBadHtml;

	// Whether the resource arrays describe a playlist that the manager must expand. It decides
	// between loading JSON and building from resources in onCreate, and gates saving in onStop and
	// reloading in onRestart.
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	// Refresh menu item, known only after onCreateOptionsMenu has run; null when the refresh entry
	// was removed.
	private MenuItem refreshItem;
	// Set when a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
	// shows it once the item is available.
	private boolean progressWhenReady;
	// Whether the options menu keeps the refresh entry; true for expandable playlists.
	private boolean refreshNeeded;
	// The activity's playlist. It is replaced by lists from the manager's broadcasts or by the
	// service's own instance when the two match.
	private Playlist playlist;
	private CacheBinding loadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// On connect, the binder's weak reference gives the AudioService. A non-empty service playlist
	// that matches ours replaces ours, so both share one object for current index and state. An
	// empty or absent one gets our playlist instead. Pending autoplay is then consumed.
	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			isLiveRadio();
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkRunnable != null)
				{
					blinkRunnable.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					// The service instance is adopted rather than ours so the row highlights and
					// index follow the track actually playing.
					if (playlist.matches(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// The service has no tracks yet, so it is handed this activity's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
				}

				isCachingEnabled();

				// Autoplay only runs here when the playlist was ready before the service
				// connected; otherwise refreshPlaylistAdapter runs it later.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	// On connect it selects the shared cache file, merges this activity's own cache file into it,
	// then starts a CacheSyncTask pass. A disconnect only clears the flags.
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Radio158838_cache.dat");
			// A new task on each connect, since an AsyncTask runs once; onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio158838.this;
			cacheTask.execute();
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			loadTask = null;
			isCachingEnabled();
		}
	};

	// Background pass that brings the cache records of every playlist row in line with the files
	// on disk and with what the player is doing. doInBackground returns a Boolean that says
	// whether any row changed, and onPostExecute redraws the list only then.
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio158838 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean uiThreadNeedsRefresh = false;
			AudioCacheService cacheService = activity.audioCacheService;

			if (activity.playlist != null && cacheService != null)
			{
				// When this is false, every cached entry counts as invalid and loses its cached
				// flag.
				boolean cacheEnabled = NetworkUtils.isAvailable();
				// Gates starting downloads of rows in the QUEUED state.
				boolean playlistEnabled = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service plays another list, AudioItem.empty() is compared against
					// each row instead of the service's current item.
					boolean queueIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = queueIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();

					for (int i = 0; (i < numItems) && !isCancelled(); i++)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
						{
							continue;
						}

						String trackUri = ai.uri;
						boolean isCurrentTrack = ai.isSameAs(currentTrack);

						if (cacheService.containsKey(trackUri))
						{
							CacheItem ci = cacheService.getItem(trackUri);

							// The cached flag is set, but the file is gone (or the availability
							// check failed), so the flag is cleared.
							if (ci.cached)
							{
								boolean isCacheItemValid = cacheEnabled && activity.isCachedFileValid(ci.fileName);

								if (!isCacheItemValid)
								{
									cacheService.setCached(trackUri, false);
									uiThreadNeedsRefresh = true;
								}
							}
							else
							{
								// A DOWNLOADED record without the cached flag gets the flag when
								// its file exists, and is reset to NONE otherwise; both paths
								// redraw.
								if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCacheItemValid = cacheEnabled && activity.isCachedFileValid(ci.fileName);

									if (isCacheItemValid)
									{
										cacheService.setCached(trackUri, true);
									}
									else
									{
										cacheService.setState(trackUri, CacheItem.CacheState.NONE);
									}
									uiThreadNeedsRefresh = true;
								}
							}

							CacheItem.CacheState state = ci.state;

							// Queued rows start downloading only when allowed and only for
							// downloadable tracks that are not live streams.
							if (playlistEnabled && (state == CacheItem.CacheState.QUEUED))
							{
								if (ai.isDownloadable() && !ai.type.isLiveStream())
								{
									cacheService.download(ai.uri);
								}
							}
							else
							{
								// A row still marked PLAYING or STREAMING that is not the current
								// track of a playing queue is set back to STOPPED.
								if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if (!queueIsPlaying || !isCurrentTrack)
									{
										cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
										uiThreadNeedsRefresh = true;
									}
								}
							}
						}

						// The current track takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED when paused. In any other state the continue skips
						// the write.
						if (queueIsPlaying && isCurrentTrack)
						{
							CacheItem.CacheState newState;

							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}

							}
							else if (activity.audioService.isPaused())
							{
								newState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}

							cacheService.setState(trackUri, newState);
							uiThreadNeedsRefresh = true;
						}
					}
				}
				else
				{
					// With no player service bound, only the cached-flag reconciliation runs;
					// playback states are left as they are.
					int numItems = activity.playlist.size();

					for (int i = 0; (i < numItems) && !isCancelled(); i++)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
						{
							continue;
						}

						String trackUri = ai.uri;

						if (cacheService.containsKey(trackUri))
						{
							CacheItem ci = cacheService.getItem(trackUri);

							if (ci.cached)
							{
								boolean isCacheItemValid = cacheEnabled && activity.isCachedFileValid(ci.fileName);

								if (!isCacheItemValid)
								{
									cacheService.setCached(trackUri, false);
									uiThreadNeedsRefresh = true;
								}
							}
							else
							{
								if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCacheItemValid = cacheEnabled && activity.isCachedFileValid(ci.fileName);

									if (isCacheItemValid)
									{
										cacheService.setCached(trackUri, true);
									}
									else
									{
										cacheService.setState(trackUri, CacheItem.CacheState.NONE);
									}
									uiThreadNeedsRefresh = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService _audioCacheService = activity.audioCacheService;
				}
			}

			// Boxed so onPostExecute can unbox it from the Object result.
			return new Boolean(uiThreadNeedsRefresh);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean uiThreadNeedsRefresh = (Boolean) result;

			// A cancelled pass (onStop cancels it) or a recycler that is gone leaves the list
			// untouched.
			if (!isCancelled() && uiThreadNeedsRefresh && (activity.recycler != null))
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Fixed feature switches of this activity type
	private static boolean isPodcastMode()
	{
		return false;
	}

	private static boolean isLiveRadio()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	// Always false, so every setAutoStart call fed from it turns auto-start off.
	private static boolean isCachingEnabled()
	{
		return false;
	}

	// True only with a bound cache service, a non-empty name, and a file at the path the service
	// gives for that name.
	private boolean isCachedFileValid(String filename)
	{
		AudioCacheService service = audioCacheService;
		return service != null
				&& filename != null
				&& filename.length() > 0
				&& new File(service.getFilePath(filename)).exists();
	}

	// Builds share text for one row. Example: title Song, album empty, artist Band, year 1999
	// gives "Song (Band, 1999)", followed by " " and the URI when the item is shareable. A row
	// with no title uses its URI alone. The result is always the listening_to string filled with
	// that text, even when the text is empty.
	private String buildNowPlayingText(AudioItem ai)
	{
		String origText = "";

		if (ai != null)
		{
			String trackTitle = ai.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String albumTitle = ai.album;
				String artist = ai.artist;
				// The third part in the brackets comes from the item's year field.
				String genre = ai.year;

				boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasGenre = (genre != null) && (genre.length() > 0);

				if (hasAlbum || hasArtist || hasGenre)
				{
					trackTitle += " (";
					if (hasAlbum)
					{
						trackTitle += albumTitle;
						if (hasArtist)
						{
							trackTitle += ", " + artist;
						}
						if (hasGenre)
						{
							trackTitle += ", " + genre;
						}
					}
					else if (hasArtist)
					{
						trackTitle += artist;
						if (hasGenre)
						{
							trackTitle += ", " + genre;
						}
					}
					else if (hasGenre)
					{
						trackTitle += genre;
					}
					trackTitle += ")";
				}

				origText = trackTitle;

				if (ai.isShareable())
				{
					if (origText.length() > 0)
					{
						origText += " ";
					}

					origText += ai.uri;
				}
			}
			else
			{
				trackTitle = ai.uri;
				if (trackTitle != null && trackTitle.length() > 0)
				{
					origText = ai.uri;
				}
			}
		}

		return getString(R.string.listening_to, origText);
	}

	// Stores the request, then checks storage write permission. When it is missing, a rationale
	// dialog or a direct request follows, and onRequestPermissionsResult finishes the job with the
	// same request code. When it is granted, the ringtone is set right away and the pending values
	// are cleared.
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dlgInterface, int which)
							{
								switch (which)
								{
								// -1 and -2 are the platform's positive and negative button ids;
								// any other choice drops the pending request.
								case -1:
									String perms[] = new String[1];
									perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
									// The listener runs later, so it reads the request code from
									// the field instead of the parameter.
									ActivityCompat.requestPermissions(Radio158838.this, perms, pendingRequestCode);
									break;

								case -2:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dlgInterface)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				String perms[] = new String[1];
				perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, perms, requestCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping used by
			// the context menu groups and the permission result.
			switch (requestCode)
			{
			case 1:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Asks the playlist manager service to load the saved JSON file, passing the maximum age in
	// milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	// PlaylistManagerReceiver.
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.action.LOAD", null, this, Radio158838_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158838_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	// Both buttons share one listener, which tells them apart by the which argument; the cancel
	// listener covers dismissal by back or outside touch.
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Fills the track-info fields from the row and the stream status and opens dialog 2. The work
	// is posted to uiHandler, created with the activity, so dialog calls run on that thread. The
	// fetch task and pending item are cleared first, so onSaveInstanceState no longer stores a
	// pending fetch.
	void showTrackInfo(AudioItem audioItem, StreamStatus meta)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					String description;
					// StreamStatus.empty() is compared by reference and means no stream
					// metadata.
					if (meta != null && meta != StreamStatus.empty())
					{
						String crlf = System.getProperty("line.separator");
						// With a current song title, the dialog title becomes the track title, a
						// blank line, then the song title.
						trackInfoTitle = meta.getSongTitle().length() > 0
								? (audioItem.title + crlf + crlf + meta.getSongTitle())
								: audioItem.title;

						// status 0 reads as offline; any other value reads as online.
						description = getString(meta.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + crlf
								+ getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + crlf
								+ getString(R.string.metadata_peak_listeners, meta.peakListeners) + crlf
								+ getString(R.string.metadata_max_listeners, meta.maxListeners) + crlf
								+ getString(R.string.metadata_bitrate, meta.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						description = "";
					}

					// Only the stream section and description get content; artist, album and year
					// are blanked so onPrepareDialog hides those sections.
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	// Shows pause while this playlist is playing and play otherwise. A playing service on another
	// list counts as not playing here. The buttons are looked up lazily because they live in the
	// inflated controls.
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean localPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (localPlaying)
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
			if (localPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Applies the shuffle mode to both this list and the service's list, then saves its name under
	// PLAYLIST_MODE, where getPlaylistMode reads it back. The toast appears only for non-empty
	// text.
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		if (audioService != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				serviceList.shuffleMode = mode;
			}
		}

		SharedPreferences sharedPref = getPrefs();
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	// Applies the repeat mode to the service and this list and saves its name under REPEAT_MODE.
	// Lists loaded by PlaylistManagerReceiver are still reset to RepeatMode.OFF.
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences sharedPref = getPrefs();
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	// True for any non-null value that differs from lastBadHtml.
	private boolean isNewHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}

	// Explains the need and, on OK, opens the system write-settings screen for this package with
	// request code 50. onActivityResult then checks canWriteSettings and continues into
	// requestRingtonePermission with the stored code and row.
	@SuppressWarnings("UseCheckPermission")
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dlgInterface, int which)
					{
						switch (which)
						{
						case -1:
						{
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app556216"));
							startActivityForResult(intent, 50);
							break;
						}

						case -2:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dlgInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Ignores null or empty messages.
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

	// A defaultColor of -1 means the text color is read from the toolbar_theme attribute;
	// otherwise the given color is used. toolbarTextColor then takes the accent color of that
	// theme, based on the same value, when the attribute resolves. The play, pause and stop icons
	// and both texts are tinted with themeColorValue.
	private void applyToolbarTheme(int defaultColor)
	{
		int resId;

		if (defaultColor == -1)
		{
			resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				themeColorValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			themeColorValue = defaultColor;
		}

		toolbarTextColor = themeColorValue;

		resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			int fgColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColorValue);

			toolbarTextColor = fgColor;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		}

		TextView trackView = (TextView) findViewById(R.id.track_title);
		if (trackView != null)
		{
			trackView.setTextColor(themeColorValue);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(themeColorValue);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	// Needs mounted external storage, a playlist and a valid row. Live streams are refused, and so
	// is the ringtone type on devices without telephony. Otherwise SetRingtoneService gets the
	// item, the playlist folder and the type. Each failure shows a long toast naming the sound
	// type.
	private void setRingtoneFromTrack(int itemIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem ai = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(itemIndex))
				{
					ai = playlist.getItem(itemIndex);
				}

				if (ai != null)
				{
					if (ai.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", ai);
						intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	// Looks up the elapsed-time view lazily and skips the update when the layout has none.
	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	// Moves the playlist index, then asks the service to play that row with the play action and
	// the TRACK_INDEX extra. When not yet bound, the same intent is used to bind, and
	// onServiceConnected refreshes the UI later. Without a service only the index moves. The row
	// comes from the adapter, so the recycler must already exist, as onCreate ensures.
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem ai = adapter != null
				? adapter.getItem(index)
				: null;

		if (ai != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached view makes updatePlaybackUi fetch the title from the service
			// again, because it only sets the title when this view is null.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	// Records the text in statusText even when no title view exists, so it survives into the saved
	// state.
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

	// Accepts only the three RingtoneManager types used here; any other value throws.
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeResId;

		switch (ringtoneType)
		{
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

	// Gives "radio_event".
	private static String getEventName()
	{
		String analyticsActivityName = "Radio";
		String eventName = analyticsActivityName.toLowerCase() + "_event";

		return eventName;
	}

	// Builds an empty playlist shell (path, automatic source, saved shuffle mode, repeat off,
	// owner class) and hands it to the manager through its static slot. It then starts expansion
	// from the four resource arrays with save-after-expanding set. The result comes back as
	// PLAYLIST_EXPANDED, and the refresh spinner starts now.
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio158838_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio158838/radio_playlist_556216_260045_158838";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio158838_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158838_track_files);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158838_track_titles);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158838_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158838_track_types);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158838_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshAction();
	}

	// Creates the adapter the first time and later only swaps its playlist. It restores the scroll
	// row saved by savePlaybackState, then consumes autoplay, but only when the service is stopped
	// or paused on another list, so ongoing playback is not interrupted.
	private void refreshPlaylistAdapter()
	{
		if (recycler == null)
		{
			return;
		}

		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158838));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The per-activity preferences hold listIndex, playerState and currentTrack; mode settings
		// live in the separate file from getPrefs.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			int index = sharedPref.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", Context.MODE_PRIVATE);
	}

	// Returns the saved shuffle mode. Without one it falls back to this list's mode, then the
	// service's, then SEQUENTIAL. A saved name that is not an enum constant makes valueOf throw.
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// Saves the first fully visible row, with -1 (none visible) stored as 0, plus the player state
	// and current index. Nothing is saved before the layout manager exists.
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1)
			{
				firstIndex = 0;
			}

			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null)
				&& (playlist != null)
				&& playlist.matches(audioService.getPlaylist());
	}

	// Hands a newly loaded list to the service while keeping its position. Callers assign the new
	// list to playlist before calling, so the equality check compares the service's list with the
	// new one. A service list that matches neither is left alone. Otherwise the playing item is
	// found in the new list. Example: the service plays item X at index 4, the new list has X at
	// 6, so the new list's index becomes 6. The service's player state is copied over.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The stored index counts only if it still points at the item the service is
					// playing; otherwise the item is searched first with indexOf, then by URI.
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null)
						{
							serviceIndex = newPlaylist.indexOf(ai);
							if (serviceIndex == -1)
							{
								serviceIndex = newPlaylist.indexOfUri(ai.uri);
							}
						}
						else
						{
							serviceIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(serviceIndex))
					{
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Write-settings permission is granted at runtime only from API 23 on; earlier versions count
	// as allowed.
	private boolean canWriteSettings()
	{
		boolean rc = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			rc = Settings.System.canWrite(this);
		}

		return rc;
	}

	// PHONE_TYPE_NONE means the device has no telephony; without a TelephonyManager the device is
	// assumed to have it.
	private boolean hasPhoneService()
	{
		boolean rc = true;

		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tmgr != null)
		{
			rc = tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return rc;
	}

	// Puts the spinner layout on the refresh item, or remembers to do so in onCreateOptionsMenu if
	// the menu does not exist yet.
	private void updateRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	// Clears the spinner and any deferred request, so a later menu creation does not restart it.
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	// Updates only while the service plays this playlist. A position of -1 shows "0:00". While
	// playing it schedules progressUpdater after 1000 ms on the time view, which then keeps itself
	// going.
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getTrackTitle());
				}

				int seekPos = audioService.getPosition();

				if (seekPos != -1)
				{
					setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);
		}
	}

	// The manager reads the list from its static slot, so the slot is filled before the save
	// intent is sent.
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.action.SAVE", null, this, Radio158838_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158838_playlist.json");
		Radio158838_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Mirrors player broadcasts into the controls, ignoring all of them while the service is
	// playing some other list. A state change also redraws every row so highlights follow the new
	// state.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action))
			{
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.STATE");
				int playerType = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
				// The state string must name a PlaybackState constant; a missing or unknown value
				// makes valueOf throw.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(statusString);

				switch (newState)
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayButtons(true);
					// Stopping the blink leaves the time view in whatever phase it was in, so it
					// is made visible again.
					if (blinkRunnable != null && currentTimeView != null)
					{
						blinkRunnable.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Playing:
					isPodcastMode();
					isLiveRadio();
					updatePlaybackUi();
					updatePlayButtons(true);
					if (blinkRunnable != null && currentTimeView != null)
					{
						blinkRunnable.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Pause starts the elapsed-time blink; every other state stops it.
				case Paused:
					updatePlayButtons(false);
					if (blinkRunnable != null)
					{
						blinkRunnable.start();
					}
					break;

				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayButtons(false);
					if (blinkRunnable != null && currentTimeView != null)
					{
						blinkRunnable.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// A stop blanks the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action))
			{
				// With a seek bar the position moves it too; without one only the time text
				// changes.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					isLiveRadio();
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. While the player is stopped, any other
				// incoming text is blanked unless the current title is already no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
				if (errorMsg != null)
				{
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	// Each run flips the elapsed time between visible and invisible; BlinkTimer decides the timing.
	private final BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing happens until the time view has been looked up; after that the view toggles
			// between visible and invisible on each run, because the flag is flipped after it is
			// applied.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Handles manager results. LOADED and EXPANDED both take the manager's current list, force
	// repeat OFF, apply the saved shuffle mode, sync it to the service and refresh the adapter.
	// LOADED also saves it back and restarts the blink when paused. NOT_LOADED starts an expansion
	// instead. An expansion error hides the spinner.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isPlayingThisPlaylist = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Checked against the old list, before it is replaced; a service with no list
					// counts as playing this one.
					isPlayingThisPlaylist = (servicePlaylist == null) || servicePlaylist.matches(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio158838_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					savePlaylist();

					// The service gets the new object when it was on the old list, even if
					// syncServicePlaylist already handed it over.
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isPodcastMode();
					isLiveRadio();
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkRunnable != null)
						{
							blinkRunnable.start();
						}
					}

					isCachingEnabled();
				}

				return;
			}
			else if ("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				startPlaylistExpand();
				return;
			}
			else if ("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingThisPlaylist = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					isPlayingThisPlaylist = (servicePlaylist == null) || servicePlaylist.matches(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio158838_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCachingEnabled();
				}

				// The spinner stops even when the manager had no list to deliver.
				hideRefreshAction();

				return;
			}
			else if ("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			else if ("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status string must name a PlaylistStatus constant. Saving and loading
					// errors leave everything as it is; only an expansion error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
					default:
						return;

					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshAction();
						return;
					}
				}
			}
		}
	}

	// Once per second while playing, copies the service position to the seek bar and time text. It
	// reschedules itself on whichever view exists and stops once the service is no longer playing.
	// A position of -1 shows "0:00".
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					isLiveRadio();
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		// Both the list and the music controls stub that onCreate looks up come from this layout.
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCachingEnabled();
		}
	}

	// Negative positions, such as the -1 a RecyclerView reports for a row with no position, are
	// ignored.
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		String event = getEventName();
		String category = getActivityTitleForAnalytics();
	}

	// Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	// share) and its item id is the row, which onContextItemSelected reads back. An invalid row
	// gives an empty menu.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position) == false)
			{
				return;
			}

			AudioItem ai = playlist.getItem(position);
			if (ai != null)
			{
				menu.setHeaderTitle(ai.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ai != null)
			{
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}

			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio158838_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of parent activities come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	@SuppressWarnings("unused")
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker with the fixed key "material".
		boolean rc;

		rc = helper.isReachable(this, "material");

		return rc;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Code 50 is the write-settings screen started by requestWriteSettingsPermission. When the
	// permission is now granted and a request is pending, the flow continues with the storage
	// permission step; otherwise the pending request is dropped.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Play sends the play action with the current index (0 without a list) and player type 3.
	// Pause and stop go straight to the service. Previous and next go to the service only when it
	// plays this list; otherwise they only move the local index and redraw the rows.
	@Override
	@SuppressWarnings("UseCheckPermission")
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
				startService(intent);

				String event = getEventName();
				String category = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles against the saved mode, not against the list's field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode
			// counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
			{
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}
		}
	}

	// Handles the row actions selected from the context menu; any group not listed goes to the
	// superclass. Groups 11 to 19 cover download, cancel, playback, reset and delete actions, and
	// use the bound cache service when there is one, else start it with an intent.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean isHandled = false;

		// The item id is the track position set in onCreateItemContextMenu; -1 goes to super.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			AudioItem ai;

			switch (groupId)
			{
			// Only stores the row and opens progress dialog 3; onPrepareDialog starts the actual
			// fetch.
			case 6:
				if (playlist != null)
				{
					ai = playlist.getItem(trackIndex);
					if (ai != null)
					{
						ai.type.isLiveStream();
						pendingTrackItem = ai;
						showDialog(3);
					}
				}
				break;

			// Each sound type first needs write-settings permission, then storage permission,
			// through the two request helpers.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						ai = playlist.getItem(trackIndex);
						if (ai != null)
						{
							// The text is never empty because buildNowPlayingText always returns
							// the listening_to format, so the app-name fallback is not reached
							// here.
							String text = buildNowPlayingText(ai);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			// Starts a download that plays the row when done. The completion PendingIntent carries
			// the row, player type, playlist id, manager prefix, title and a second PendingIntent
			// that reloads the saved playlist, so playback can start with the list rebuilt. A
			// bound cache service receives it directly; otherwise the cache service is started
			// with the same data as extras.
			case 11:
			{
				if (playlist == null)
				{
					break;
				}

				ai = playlist.getItem(trackIndex);
				if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream())
				{
					break;
				}

				int downloadRequestCode = IdGenerator.next();
				Playlist userPlaylist = playlist;
				String trackTitle = ai.title;

				Intent downloadCallbackIntent = new Intent("net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class);
				downloadCallbackIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
				downloadCallbackIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
				if (userPlaylist != null)
				{
					downloadCallbackIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", userPlaylist.id);
				}
				downloadCallbackIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158838_PlaylistManager.getActionPrefix());
				if (trackTitle != null && !trackTitle.isEmpty())
				{
					downloadCallbackIntent.putExtra("net.mivorio.dev260045.app556216.extra.TITLE", trackTitle);
				}

				Intent loadIntent = Radio158838_PlaylistManager.createLoadIntent(this, "Radio158838_playlist.json");
				downloadCallbackIntent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				// Each PendingIntent here gets its own request code from IdGenerator.next().
				// Intent extras are ignored when the platform matches pending intents. Reusing a
				// code with flags 0 would therefore hand back an earlier intent that still carries
				// another track's index and title.
				PendingIntent pi = PendingIntent.getService(this, downloadRequestCode, downloadCallbackIntent, 0);
				if (pi != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(ai.uri, false, true, pi);
					}
					else
					{
						Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", ai.uri);
						intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
						intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", pi);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
					// Returns before the analytics step when no PendingIntent could be made.
					return true;
				}

				isHandled = true;
				break;
			}

			// Plain download without autoplay, limited to downloadable tracks that are not live
			// streams.
			case 12:
			{
				if (playlist != null)
				{
					ai = playlist.getItem(trackIndex);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(ai.uri);
							return true;
						}

						Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", ai.uri);
						intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}

			// Cancelling needs a bound cache service; without one the item falls through to break
			// and still reports handled.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					ai = playlist.getItem(trackIndex);
					if (ai != null)
					{
						audioCacheService.cancelDownload(ai.uri);
						return true;
					}
				}
				break;

			case 14:
			case 15:
				playTrack(trackIndex);
				isHandled = true;
				break;

			// Pause and stop apply only when the row is the current track of the list the service
			// is playing.
			case 16:
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17:
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// Reset: when the row is the current track the service is reset too; in both cases the
			// cache service's value for the row's URI is set to 0 and the rows redraw.
			case 18:
				if (audioService != null
						&& playlist != null)
				{
					boolean played = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.reset();

						if (audioCacheService != null)
						{
							audioCacheService.setValue(playlist.getUri(trackIndex), 0);
						}

						played = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setValue(playlist.getUri(trackIndex), 0);
						played = true;
					}

					if (played)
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

			// Deletes the row's cached file, through the bound service or by starting it with the
			// delete action.
			case 19:
			{
				if (playlist != null)
				{
					ai = playlist.getItem(trackIndex);
					if (ai != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(ai.uri);
							return true;
						}

						Intent intent = new Intent("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", ai.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
			}

			if (isHandled)
			{
				String event = getEventName();
				String category = getActivityTitleForAnalytics();
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	// Inflates the radio controls into the stub, wires the buttons, and creates the recycler and
	// layout manager, which refreshPlaylistAdapter and playTrack need. It restores saved dialog
	// and menu state and reads autoplay only on first creation. It then waits for a busy manager,
	// asks it to load when the list is expandable, or builds the list straight from the resource
	// arrays.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio158838_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is the platform's no-id value, so the inflated controls keep the id set in their
			// own layout.
			controlsStub.setInflatedId(-1);

			View controls = controlsStub.inflate();
			if (controls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppInfo.getAccentColor(this);
		}

		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			// The keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending fetch means dialog 3 was open, so it counts as showing track info
			// when choosing the load age.
			if (pendingTrackItem != null)
			{
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// The manager is already loading or expanding, for example after a rotation, so no second
		// request is sent; its broadcast will deliver the list. The spinner returns only for an
		// expansion.
		if (Radio158838_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio158838_track_types, R.array.Radio158838_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio158838_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio158838_track_types, R.array.Radio158838_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// 0 ms while track info was showing; otherwise 1 × 24 × 60 × 60 × 1000 = 86 400
				// 000 ms, one day.
				long maxAge = (showingTrackInfo || wasShowingTrackInfo)
						? 0L
						: (1L * 24L * 60L * 60L * 1000L);

				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays, so
				// no manager broadcast is involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio158838/radio_playlist_556216_260045_158838";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio158838_track_files, R.array.Radio158838_track_titles, R.array.Radio158838_track_descriptions, R.array.Radio158838_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);

		// The display's rotation is stored in the rotation field.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	// Dialog 2 shows track info; OK or cancel clears showingTrackInfo so it is not restored after
	// recreation. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
	// fetch and removes the dialog.
	@SuppressWarnings("SameReturnValue")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;

		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dlg, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dlg)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dlg)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					});
			dialog = progressDialog;
			break;

		default:
			return super.onCreateDialog(id);
		}

		return dialog;
	}

	// Share is always shown as an action icon. The refresh item is kept only when refreshNeeded,
	// and a spinner deferred by updateRefreshAction is applied now that the item exists.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean rc = true;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		rc = super.onCreateOptionsMenu(inflater, menu, false);

		return rc;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
	}

	@Override
	protected void onDestroy()
	{
		// An unfinished details fetch is cancelled so it does not report to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	// Shuffle items apply their mode and then also pass to the superclass, because isHandled is
	// left false for them.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode mode;
		boolean isHandled = true;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			savePlaybackState();
			startPlaylistExpand();

			String event = getEventName();
			String category = getActivityTitleForAnalytics();
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				isHandled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				isHandled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				isHandled = false;
			}
			break;

		// Share text uses the service's current track title unless it is the no_track text, plus
		// the URI when shareable. Without a current service track it uses the list's current row.
		// It falls back to the listening_to text with the app name.
		case R.id.share:
			String text = "";

			if (audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0)
				{
					if (!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
				}

				AudioItem ai = audioService.getCurrentItem();
				if (ai != null)
				{
					if (ai.isShareable())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += ai.uri;
					}
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
			}

			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);

			break;

		case R.id.shuffle_mode_off:
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(mode, null);
			isHandled = false;
			break;

		case R.id.shuffle_mode_on:
			mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(mode, null);
			isHandled = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(actionIntent);
			}
			break;

		default:
			isHandled = false;
			break;
		}

		if (!isHandled)
		{
			if (super.onOptionsItemSelected(item))
			{
				isHandled = true;
			}
			else
			{
				isHandled = false;
			}
		}

		return isHandled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here keeps the scroll row and player state even when the activity is killed after
		// pausing.
		savePlaybackState();
		retainingInstance = false;
	}

	// Dialog 2: each section (heading, divider, text) is visible only when its field is non-empty.
	// The early returns in the description branch mean the saved scroll position is restored only
	// when a description is shown. Dialog 3: it starts the fetch that matches the pending row.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
					}
					else
					{
						return;
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
					return;
				}

				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// Scrolling is posted so it runs after the dialog has been laid out.
					scrollView.post(new Runnable()
					{
						@Override
						public final void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
			break;

		case 3:
			if (pendingTrackItem != null)
			{
				// Live streams get a StreamInfoTask for their URI unless it equals lastBadHtml, in
				// which case the dialog shows without stream data. Assets are read through an
				// asset file descriptor; other tracks use an HtmlInfoTask on their URI.
				if (pendingTrackItem.type.isLiveStream())
				{
					if (isNewHtml(pendingTrackItem.uri))
					{
						final AudioItem item = pendingTrackItem;
						pendingTrackItem = item;
						final Radio158838TrackInfoDialogListener callback = new Radio158838TrackInfoDialogListener(this, item);
						final StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]
								{
										pendingTrackItem.uri
								});
					}
					else
					{
						showTrackInfo(pendingTrackItem, StreamStatus.empty());
					}
				}
				else
				{
					final AudioItem item = pendingTrackItem;
					pendingTrackItem = item;
					final TrackInfoCallbackHandler callback = new TrackInfoCallbackHandler(this, item);

					if (item.isAsset())
					{
						final MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;

						try
						{
							String trackFile = item.uri;

							// The asset path is prefixed with the playlist folder when there is
							// one, e.g. folder music and URI a.mp3 give music/a.mp3.
							String assetName = playlist.folder;
							if (assetName != null && !"".equals(assetName))
							{
								trackFile = assetName + "/" + trackFile;
							}

							task.execute(new AssetFileDescriptor[]
									{
											getAssets().openFd(trackFile)
									});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// The asset could not be opened, so clear the pending fetch and post
							// ShowTrackInfoRunnable instead.
							trackInfoTask = null;
							pendingTrackItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						final HtmlInfoTask task = new HtmlInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]
								{
										item.uri
								});
					}
				}
			}
			else
			{
				// Nothing pending, so post TrackInfoErrorRunnable.
				if (uiHandler != null)
				{
					uiHandler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	// Codes 1 to 3 set the stored row as ringtone, notification or alarm when the first result is
	// a grant. The pending request is cleared in every case, granted or not.
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After a restart the list is refreshed from the manager's last status: an expanded list
		// is expanded again, a saved one reloaded with a one-day age.
		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus loadStatus = Radio158838_PlaylistManager.getStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (loadStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(1 * 24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Writes the keys onCreate reads. The dialog scroll position is captured only while dialog 2
	// is showing; otherwise the last stored value is kept.
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Reads the player type, binds AudioService once with the START action and player type 3,
	// binds the cache service, and registers the three local receivers. Each receiver is
	// registered only when its field is null, and onStop resets the fields, so start and stop stay
	// paired.
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceStarted == false)
		{
			serviceStarted = true;
			Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service, so the row menu's download, cancel, delete and reset
		// go to it directly
		if (!cacheBound)
		{
			// bindService reports whether the bind was requested, so cacheBound turns true before
			// the connection arrives and onStop unbinds it either way.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app556216.Radio158838.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date at once when the service was already connected.
		updatePlaybackUi();
	}

	// Saves an expandable list unless the manager is already saving or expanding, cancels the
	// cache pass, unbinds both services and unregisters the receivers. Cached views are dropped,
	// the blink stops with the time left visible, and the spinner is hidden. onStart restores the
	// bindings and receivers.
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio158838_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarted)
		{
			// Unbinding when only serviceStarted is set covers a bind that was requested but had
			// not connected yet.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			// The reference is dropped so nothing uses the cache service while unbound.
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// The blink restarts when the player service connects again on the next start.
		blinkRunnable.stop();
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		hideRefreshAction();
	}

	// A swatch of -1 means no toolbar color was found; otherwise the controls bar takes it as
	// background. The controls are then tinted from defaultColor through applyToolbarTheme.
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int defaultColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null)
			{
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(defaultColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
