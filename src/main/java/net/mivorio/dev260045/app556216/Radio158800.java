/*
 * Runs the screen that lists the Radio158800 tracks, lets the user play, pause, stop, step,
 * shuffle and repeat them, and offers per-track actions such as sharing, downloading and setting a
 * track as a system sound. Playback runs in AudioService and downloads in AudioCacheService;
 * onStart binds both and registers three local broadcast receivers, and onStop saves the playlist,
 * cancels the cache sync, unbinds and unregisters. The playlist is either built at once from
 * resource arrays or requested from Radio158800_PlaylistManager, whose broadcasts hand back a
 * loaded or expanded list that is synchronised with the service's copy and pushed into the
 * PlaylistAdapter. Setting a sound passes through write-settings and storage permission steps that
 * share pendingType and pendingIndex. Track info passes from the loading dialog to a background
 * metadata task and then to showTrackInfo, which fills the fields that the info dialog shows.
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
import net.mivorio.dev260045.app556216.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app556216.Playlist.PlaylistSource;
import net.mivorio.dev260045.app556216.Playlist.RepeatMode;
import net.mivorio.dev260045.app556216.Playlist.ShuffleMode;

public class Radio158800 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * These three constants act as pending sound types in setAsSoundWithPermission and as
	 * permission request codes. onRequestPermissionsResult switches on the same values to pick the
	 * RingtoneManager type, so each must stay distinct and must not collide with the
	 * write-settings request code.
	 */
	private static final int REQUEST_PERMISSION_SAVE_STORAGE_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SAVE_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SAVE_STORAGE_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen started in requestWriteSettings;
	 * onActivityResult matches it to resume the pending sound request.
	 */
	private static final int REQUEST_GRANT_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Dialog ids for showDialog: TRACK_INFO_LOADING shows a progress dialog whose onPrepareDialog
	 * starts the metadata fetch, and TRACK_INFO_DIALOG shows the collected fields once
	 * showTrackInfo has filled them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_LOADING = 3;

	private static boolean enabled = true;

	/**
	 * One checker is shared by every instance; isParentReachable asks it about "material".
	 */
	private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

	/**
	 * -1 means not yet assigned; onCreate fills it once, and the share actions pass it to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int appInfoId = -1;

	/**
	 * pendingType and pendingIndex carry one sound-setting request across the rationale dialog,
	 * the system settings screen and the permission callback. Both are -1 when nothing is pending,
	 * and every refusal, cancel or completed request puts them back to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so each new message updates the same
	 * Toast instead of creating another one.
	 */
	private Toast toast = null;
	/**
	 * Both colours are recomputed by applyToolbarColor, first from onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true only when the connection callback arrives, while bindRequested is
	 * set as soon as bindService is called. onStart checks both so it doesn't bind twice while a
	 * connection is pending, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Holds the return value of bindService for the cache service, so a binding that never started
	 * is not unbound in onStop; onServiceDisconnected and onStop set it back to false.
	 */
	private boolean cacheBound;

	/**
	 * These flags gate the context menu: the ringtone, notification and alarm entries are added
	 * only when their flag is true, and the matching onContextItemSelected cases do nothing while
	 * it is false.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = true;
	private boolean showShare = true;

	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Flipped on every blinker tick; its value decides whether the next tick shows or hides the
	 * time view.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity and used to post the track-info results and error tasks so they
	 * run later on the thread that created it.
	 */
	private final Handler handler = new Handler();
	private CacheBinding cacheBinding;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	private int rotation = -1;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * refreshSpinning remembers a refresh animation that was asked for before the menu item
	 * existed, refreshNeeded decides whether the refresh item stays in the menu, and
	 * playlistExpandable says the playlist comes from the playlist manager. All three are saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private int swatchColor;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * On connection the service is fetched through the binder, the UI is refreshed, and the two
	 * playlists are reconciled before any auto-play request is honoured, so the track index given
	 * to playTrack refers to the playlist the service now holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className,
				IBinder service )
		{
			// audioService can still be null after this cast, which is why the steps below check
			// it again before using it.
			audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceReference.get();
			serviceBound = true;

			// updateNowPlaying does nothing unless the service is playing this activity's
			// playlist, so a connection to a service busy with another list leaves the controls
			// alone.
			updateNowPlaying();
			if ( audioService != null ) {
				if ( isPlayingThisPlaylist() && ( audioService.getState() == PlaybackState.Paused ) ) {
					startBlinker();
				}
			}

			// If we have a playlist
			if ( playlist != null && audioService != null ) {
				// Get the playlist being played by the service
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three outcomes: a service with no playlist or an empty one is given ours; a
				// service whose playlist matches ours has its instance adopted here so both share
				// one object and one current index; any other playlist is left playing and ours
				// stays separate.
				if ( ( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ) ) {
					// Service has no playlist yet so tell it about ours
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoStart( false );
				}
				else if ( playlist.matches( servicePlaylist ) ) {
					// Replacing the field and the adapter's playlist with the service's object
					// keeps later index changes and list redraws in step with what the service
					// plays.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart( false );
					PlaylistAdapter adapter = ( PlaylistAdapter ) playlistView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist( servicePlaylist );
					}
				}

				// autoPlayTrack comes from the "AutoPlayTrack" extra of a fresh start. It is
				// consumed once and reset to -1 so a later reconnection does not restart the
				// track; autoPlayPending falls back to track 0.
				if ( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending ) {
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className,
				IBinder service )
		{
			// The cache service first selects the shared cache file and merges this activity's own
			// cache file into it, and only then starts a CacheSyncTask, so the sync sees the
			// merged entries.
			audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.mergeFile( "Radio158800_cache.dat" );
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio158800.this;
			// The task is kept in cacheSyncTask so onStop can cancel it; activity must be set
			// before execute because doInBackground reads every value through it.
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Background pass over every playlist item that brings the cache entries in line with the
	 * files on disk and with what the player is doing. doInBackground returns true when any entry
	 * changed, and onPostExecute then redraws the list once instead of after each change.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio158800 activity;

		@Override
		protected Object doInBackground( Object[] params )
		{
			boolean result = false;
			AudioCacheService cache = activity.audioCacheService;
			if ( ( activity.playlist != null ) && ( cache != null ) ) {
				// Both network flags are read once per run, so a change in network state during
				// the loop does not affect items later in the same pass.
				boolean wifiOnly = NetworkUtils.isAvailable();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();

				// With the player service connected the pass also corrects the PLAYING and
				// STREAMING marks and writes the state of the track being played; without it only
				// the keep and download flags are reconciled.
				if ( activity.audioService != null ) {
					// We're using the shared playback service
					boolean playingThis = activity.playlist.matches( activity.audioService.getPlaylist() );

					// For a playlist that is not the one being played, currentItem is
					// AudioItem.empty(), and the checks that use itemIsCurrent are also guarded by
					// playingThis.
					AudioItem currentItem = playingThis ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					// Handle each track in the playlist
					for ( int index = 0, size = activity.playlist.size(); index < size; ++index ) {
						// Cancellation is checked once per item, so the cancel issued from onStop
						// stops the loop between items rather than in the middle of one.
						if ( isCancelled() ) {
							break;
						}

						// Get the track details
						AudioItem item = activity.playlist.getItem( index );
						if ( item != null ) {
							String url = item.uri;
							boolean itemIsCurrent = item.isSameAs( currentItem );
							// Items without a cache entry are skipped here; only the current-track
							// block below can still write a state for them.
							if ( cache.containsKey( url ) ) {
								// We have some cache information for the track
								CacheItem cacheItem = cache.getItem( url );
								if ( cacheItem.cached ) {
									// Track is being kept in the cache
									boolean exists = false;
									// exists can only become true when wifiOnly is set, so with
									// wifiOnly off every kept item falls through to
									// setCached(false).
									if ( wifiOnly && ( cache != null ) ) {
										String localPath = cacheItem.fileName;
										if ( ( localPath != null ) && ( localPath.length() > 0 ) ) {
											File cacheFile = new File( cache.getFilePath( localPath ) );
											if ( cacheFile.exists() ) {
												exists = true;
											}
										}
									}

									if ( !exists ) {
										// Not available locally so don't keep it
										cache.setCached( url, false );
										result = true;
									}
								}
								else if ( cacheItem.state == CacheState.DOWNLOADED ) {
									// Track is downloaded but is not being kept in the cache
									boolean exists = false;
									if ( wifiOnly && ( cache != null ) ) {
										String localPath = cacheItem.fileName;
										if ( ( localPath != null ) && ( localPath.length() > 0 ) ) {
											File cacheFile = new File( cache.getFilePath( localPath ) );
											if ( cacheFile.exists() ) {
												exists = true;
											}
										}
									}

									// A downloaded item that is not being kept is promoted to kept
									// when its file is found, and otherwise reset to NONE.
									// Example: wifiOnly true with the file present gives
									// setCached(true); wifiOnly false or a missing file gives
									// NONE. Either way result becomes true.
									if ( exists ) {
										// The track is available on the local device
										cache.setCached( url, true );
									}
									else {
										// Not available locally so reset the download state
										cache.setState( url, CacheState.NONE );
									}
									result = true;
								}

								// QUEUED items are restarted only when autoDownload is on and the
								// item is downloadable and not a live stream. PLAYING or STREAMING
								// marks on any item other than the one being played become
								// STOPPED, which clears stale icons left after playback moved on.
								CacheState state = cacheItem.state;
								if ( autoDownload && ( state == CacheState.QUEUED ) ) {
									// Automatically download tracks and this one is queued
									if ( item.isDownloadable() && !item.type.isLiveStream() ) {
										// Need to start the download again
										cache.download( item.uri );
									}
								}
								else if ( ( state == CacheState.PLAYING ) || ( state == CacheState.STREAMING ) ) {
									// Need to reset the cache icon if not playing the current track
									if ( !playingThis || !itemIsCurrent ) {
										cache.setState( url, CacheState.STOPPED );
										result = true;
									}
								}
							}

							// The state of the track being played is taken from the service:
							// playing and streaming gives STREAMING, playing from a local source
							// gives PLAYING, paused gives PAUSED.
							if ( playingThis && itemIsCurrent ) {
								// Update the state of the track that we are playing
								CacheState cacheState;
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										cacheState = CacheState.STREAMING;
									}
									else {
										cacheState = CacheState.PLAYING;
									}
								}
								else if ( activity.audioService.isPaused() ) {
									cacheState = CacheState.PAUSED;
								}
								else {
									// null means the service is neither playing nor paused, so no
									// state is written and result is left unchanged for this item.
									cacheState = null;
								}

								if ( cacheState != null ) {
									// Set the new cached track state
									cache.setState( url, cacheState );
									result = true;
								}
							}
						}
					}
				}
				else {
					// Only need to make sure that keep state is ok
					for ( int index = 0, size = activity.playlist.size(); index < size; ++index ) {
						// Without a connected player there is no current track, so this loop only
						// repeats the keep and download reconciliation; QUEUED, PLAYING and
						// STREAMING entries are left as they are.
						if ( isCancelled() ) {
							break;
						}

						// Get the track details
						AudioItem item = activity.playlist.getItem( index );
						if ( item != null ) {
							String url = item.uri;
							if ( cache.containsKey( url ) ) {
								// We have some cache information for the track
								CacheItem cacheItem = cache.getItem( url );
								if ( cacheItem.cached ) {
									// Track is being kept in the cache
									boolean exists = false;
									if ( wifiOnly && ( cache != null ) ) {
										String localPath = cacheItem.fileName;
										if ( ( localPath != null ) && ( localPath.length() > 0 ) ) {
											File cacheFile = new File( cache.getFilePath( localPath ) );
											if ( cacheFile.exists() ) {
												exists = true;
											}
										}
									}

									if ( !exists ) {
										// Not available locally so don't keep it
										cache.setCached( url, false );
										result = true;
									}
								}
								else if ( cacheItem.state == CacheState.DOWNLOADED ) {
									// Track is downloaded but is not being kept in the cache
									boolean exists = false;
									if ( wifiOnly && ( cache != null ) ) {
										String localPath = cacheItem.fileName;
										if ( ( localPath != null ) && ( localPath.length() > 0 ) ) {
											File cacheFile = new File( cache.getFilePath( localPath ) );
											if ( cacheFile.exists() ) {
												exists = true;
											}
										}
									}

									if ( exists ) {
										// The track is available on the local device
										cache.setCached( url, true );
									}
									else {
										// Not available locally so reset the download state
										cache.setState( url, CacheState.NONE );
									}

									result = true;
								}
							}
						}
					}
				}
			}
			else if ( activity.playlist != null ) {
				AudioCacheService cacheService = cache;
			}

			// The flag is boxed because this AsyncTask is untyped and hands its result to
			// onPostExecute as an Object.
			return new Boolean( result );
		}

		@Override
		protected void onPostExecute( Object arg0 )
		{
			// onPostExecute runs on the main thread, so touching the adapter here is allowed; a
			// cancelled task or a pass that changed nothing causes no redraw.
			Boolean result = ( Boolean ) arg0;
			if ( !isCancelled() ) {
				if ( result && ( activity.playlistView != null ) ) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Each tick alternates the time view between VISIBLE and INVISIBLE, making the time blink
	 * while playback is paused. blinkOn starts false, so the first tick hides the time.
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable() {
		@Override
		public void run()
		{
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
				blinkOn = !blinkOn;
			}
		}
	} );

	/**
	 * Refreshes the seek bar and time text from the service and reposts itself one second later
	 * for as long as the service is playing. It posts on the seek bar when that view is known,
	 * otherwise on the time view; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress( position );
						String timeString = TimeFormatter.format( position );
						setTimeText( timeString );
					}
					else {
						seekBar.setProgress( position );
						setTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						String timeString = TimeFormatter.format( position );
						setTimeText( timeString );
					}
					else {
						setTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						currentTimeView.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};
	/**
	 * Cleared in onCreate and consumed, like autoPlayTrack, by the service connection and by
	 * updatePlaylistView.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean configChanging;

	/**
	 * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)", with the url appended after a space when isShareable is true. Without a title, the url
	 * alone is used. The result always passes through the listening_to format, including when the
	 * track is null.
	 */
	private String buildNowPlayingText( AudioItem track )
	{
		String result = "";

		if ( track != null ) {
			String title = track.title;
			if ( title != null && title.length() > 0 ) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean haveArtist = ( artist != null ) && ( artist.length() > 0 );
				boolean haveAlbum = ( album != null ) && ( album.length() > 0 );
				boolean haveYear = ( year != null ) && ( year.length() > 0 );

				// Extra details are joined in the order artist, album, year with ", " between
				// them. Example: no artist, album "B" and year "2001" give "Song (B, 2001)"; only
				// a year "2001" gives "Song (2001)".
				if ( haveArtist || haveAlbum || haveYear ) {
					// We have some additional information besides the title
					result = title + " (";
					if ( haveArtist ) {
						result += artist;
						if ( haveAlbum ) {
							result += ", " + album;
						}
						if ( haveYear ) {
							result += ", " + year;
						}
					}
					else if ( haveAlbum ) {
						// No artist but we do have an album
						result += album;
						if ( haveYear ) {
							result += ", " + year;
						}
					}
					else if ( haveYear ) {
						// No artist or album but we do have a year
						result += year;
					}

					result += ")";
				}
				else {
					result = title;
				}

				if ( track.isShareable() ) {
					// Add the url too
					if ( result.length() > 0 ) {
						result += " ";
					}
					result += track.uri;
				}
			}
			else {
				String url = track.uri;
				// An untitled track with an empty or null url leaves result as "", which is still
				// passed through the listening_to format below.
				if ( ( url != null ) && ( url.length() > 0 ) ) {
					result = track.uri;
				}
			}
		}

		// Add a prefix
		result = getString( R.string.listening_to, result );

		return result;
	}

	/**
	 * The request is recorded first so every later callback can find it. If storage permission is
	 * missing, the rationale dialog or a direct permission request follows, and
	 * onRequestPermissionsResult finishes the job; if it is already granted, the sound is set at
	 * once and the pending pair cleared.
	 */
	private void setAsSoundWithPermission( int type, int trackIndex )
	{
		pendingType = type;
		pendingIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showPermissionDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch ( which ) {
									// The request code passed to requestPermissions is
									// pendingType, so onRequestPermissionsResult can map it back
									// to the sound type with the same constants.
									case Dialog.BUTTON_POSITIVE:
										// Permission required to save file
										ActivityCompat.requestPermissions( Radio158800.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType );
										break;
									case Dialog.BUTTON_NEGATIVE:
										// Ignore permission request
										pendingType = -1;
										pendingIndex = -1;
										break;
									default:
										// Treat unknown result as a failure
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialogInterface )
							{
								// Ignore permission request
								pendingType = -1;
								pendingIndex = -1;
							}
						} );
			}
			else {
				// The request code is the sound type itself, so the callback knows which sound to
				// set without any other state.
				ActivityCompat.requestPermissions( this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type );
			}
		}
		else {
			// Maps the request constant to its RingtoneManager type; any other value is ignored
			// but still clears the pending pair below.
			switch ( type ) {
				case REQUEST_PERMISSION_SAVE_STORAGE_RINGTONE:
					setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;

				case REQUEST_PERMISSION_SAVE_STORAGE_NOTIFICATION_SOUND:
					setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case REQUEST_PERMISSION_SAVE_STORAGE_ALARM_SOUND:
					setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
					break;

				default:
					// Unknown request
					break;
			}

			// Handled action
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored json playlist if it is no older than
	 * ageMillisecs; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver. onCreate passes 0 when track info was being shown or fetched.
	 */
	private void startPlaylistLoad( long ageMillisecs )
	{
		// Start the playlist manager to load the file
		Intent intent = new Intent( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.action.LOAD",
				null, this,
				Radio158800_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME",
				"Radio158800_playlist.json" );
		intent.putExtra( "net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageMillisecs );
		startService( intent );
	}

	/**
	 * The same click listener serves both buttons, so callers tell OK from Cancel by the which
	 * value; the cancel listener covers the dialog being dismissed with back or a touch outside.
	 */
	private void showPermissionDialog( String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener )
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
		dialogBuilder
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener );

		dialogBuilder.create().show();
	}

	/**
	 * Returns true only for a non-null url that differs from lastBadUrl; null gives false.
	 * Example: with lastBadUrl "a", the url "b" gives true and "a" gives false.
	 */
	private boolean isNewBadUrl( String baseUrl )
	{
		boolean result = false;

		if ( baseUrl != null ) {
			// Not a duplicate if last url did not match the new one
			result = !baseUrl.equals( lastBadUrl );
		}

		return result;
	}

	/**
	 * Stores the request, then asks the user before opening the system write-settings screen. The
	 * answer returns through onActivityResult with REQUEST_GRANT_WRITE_SETTINGS_PERMISSION, which
	 * continues with the storage permission step; declining or cancelling the dialog drops the
	 * request.
	 */
	private void requestWriteSettings( int type, int index )
	{
		pendingType = type;
		pendingIndex = index;

		// Ask if we can change the system settings
		showPermissionDialog( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int choice )
					{
						switch ( choice ) {
							case Dialog.BUTTON_POSITIVE:
								// Open the system settings permission screen
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								// The package URI makes the settings screen open on this app's own
								// entry.
								intent.setData( Uri.parse( "package:net.mivorio.dev260045.app556216" ) );
								startActivityForResult( intent, REQUEST_GRANT_WRITE_SETTINGS_PERMISSION );
								break;
							case Dialog.BUTTON_NEGATIVE:
								// Ignore permission request
								pendingType = -1;
								pendingIndex = -1;
								break;
							default:
								// Treat unknown result as a failure
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						// Ignore permission request
						pendingType = -1;
						pendingIndex = -1;
					}
				} );
	}

	private void showToast( String message )
	{
		// Null or empty messages are ignored, so callers can pass an optional message straight
		// through.
		if ( ( message != null ) && ( message.length() > 0 ) ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means none was supplied: the text colour is then read from the toolbar theme,
	 * and if that attribute is not set the previous textColor stays. tintColor starts from
	 * textColor and is replaced by the theme's accent colour when the theme exists. The play,
	 * pause and stop icons and the two text views are drawn with textColor.
	 */
	private void applyToolbarColor( int color )
	{
		if ( color != -1 ) {
			textColor = color;
		}
		else {
			int toolbarTheme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 ) {
				color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
				textColor = color;
			}
		}

		tintColor = textColor;
		int toolbarTheme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 ) {
			tintColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, toolbarTheme ), textColor );
		}

		ImageView imageButton = ( ImageView ) findViewById( R.id.play );
		if ( imageButton != null ) {
			imageButton.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}

		imageButton = ( ImageView ) findViewById( R.id.pause );
		if ( imageButton != null ) {
			imageButton.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView = ( TextView ) findViewById( R.id.track_title );
		if ( textView != null ) {
			textView.setTextColor( textColor );
		}

		textView = ( TextView ) findViewById( R.id.time_current );
		if ( textView != null ) {
			textView.setTextColor( textColor );
		}

		imageButton = ( ImageView ) findViewById( R.id.stop );
		if ( imageButton != null ) {
			imageButton.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, which may be the
	 * same object, then stores it under "PLAYLIST_MODE". getCurrentShuffleMode reads that stored
	 * value only when neither playlist nor service is available. commit writes synchronously
	 * before the toast is shown.
	 */
	private void setShuffleMode( ShuffleMode shuffleMode, String message )
	{
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Remember the shuffle mode
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if ( ( message != null ) && ( message.length() > 0 ) ) {
			showToast( message );
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service is updated through setRepeatMode and the
	 * value is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode( RepeatMode repeatMode, String message )
	{
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}

		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}

		// Remember the repeat mode
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( ( message != null ) && ( message.length() > 0 ) ) {
			showToast( message );
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony present when a ringtone is requested. Only then are the item, the
	 * playlist folder and the sound type handed to SetRingtoneService, whose broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setAsSound( int position, int soundType )
	{
		// Check for external storage support
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			// Get the playlist of audio items
			if ( playlist != null ) {
				// An out-of-range position yields null here and the "could not get selected item"
				// toast instead of an exception from getItem.
				AudioItem item = playlist.isValidIndex( position ) ?
						playlist.getItem( position ) : null;
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						String message = getString( R.string.unable_to_set_live_stream,
								getSoundLabel( soundType ) );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					}
					else if ( !hasPhoneService() && ( soundType == RingtoneManager.TYPE_RINGTONE ) ) {
						// Devices without telephony cannot set a ringtone
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else {
						// Set the ringtone, notification sound or alarm sound
						Intent intent = new Intent( this, SetRingtoneService.class );
						// The folder is passed along with the item, as the asset path of a track
						// is relative to the playlist folder, the same way onPrepareDialog builds
						// it.
						intent.putExtra( "net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", soundType );
						startService( intent );
					}
				}
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else {
			// External storage not present
			String message = getString( R.string.unable_to_set_no_external_storage,
					getSoundLabel( soundType ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Looks the view up lazily and keeps it; onStop does not clear this reference, unlike the
	 * title view and seek bar.
	 */
	private void setTimeText( String text )
	{
		// Look for the current time view if not yet found
		if ( currentTimeView == null ) {
			currentTimeView = ( ( TextView ) findViewById( R.id.time_current ) );
		}

		// If found show the text
		if ( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}

	/**
	 * Play and pause are mutually exclusive. Example: when the service is playing another
	 * playlist, isPlaying is true but isPlayingThisPlaylist is false, so the play button shows and
	 * pause stays hidden.
	 */
	private void updateControls( boolean isPlaying )
	{
		// Only show the pause button when this playlist is playing
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if ( playButton == null ) {
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setVisibility( showPause ? View.GONE : View.VISIBLE );
		}
		if ( pauseButton == null ) {
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * Moves this playlist's cursor, hands the playlist to the service and starts it with the play
	 * action and track index. It then binds if needed, so the now-playing UI is refreshed either
	 * by the connection callback or directly.
	 */
	private void playTrack( int position )
	{
		// Set the playlist index for the selected position
		Playlist selectedPlaylist = playlist;
		if ( selectedPlaylist != null ) {
			selectedPlaylist.setCurrentIndex( position );
		}

		// Get the track based on the position
		PlaylistAdapter adapter = ( PlaylistAdapter ) playlistView.getAdapter();
		// The adapter lookup only decides whether anything is played; with no adapter or no item
		// at that position nothing starts, although the current index was already moved.
		AudioItem track = ( adapter != null ) ? adapter.getItem( position ) : null;
		if ( track != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist( selectedPlaylist );
				audioService.playerType = 3;
				audioService.setAutoStart( false );

				// Create the intent to start the audio player
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass() );
				intent.putExtra( "net.mivorio.dev260045.app556216.extra.TRACK_INDEX", position );

				// Start playing the selected track
				startService( intent );

				// Clearing the cached title view makes updateNowPlaying write the new track's
				// title, since it sets the title only when that view is not yet known.
				trackTitleView = null;

				// The play intent is reused for binding, and bindRequested stops onStart from
				// issuing a second bind before the connection arrives.
				if ( !serviceBound ) {
					bindRequested = true;
					bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio158800_activity_title );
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
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Success is judged by canWriteSettings rather than by resultCode, since the settings screen
	 * does not report the choice. When granted and a request is pending, the flow continues with
	 * the storage permission step; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Decide what the activity result means
		switch ( requestCode ) {
			case REQUEST_GRANT_WRITE_SETTINGS_PERMISSION:
				if ( canWriteSettings() ) {
					// System settings permission was granted - set the sound on the device
					if ( ( pendingType != -1 ) && ( pendingIndex != -1 ) ) {
						setAsSoundWithPermission( pendingType, pendingIndex );
					}
				}
				else {
					// System settings permission was not granted - do nothing
					pendingType = -1;
					pendingIndex = -1;
				}
				break;

			default:
				// Unknown result code
				break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Dispatches the control buttons by view id; all playback commands are sent to the service as
	 * intents through startService rather than direct calls.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view != null ) {
			int id = view.getId();

			if ( id == R.id.play ) {
				// Play does nothing until the service is bound; it hands our playlist to the
				// service and starts from the playlist's current index, or 0 when there is no
				// playlist. Unlike playTrack it neither sets autoStart nor binds.
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;

					// Create the intent to start the audio player
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					int trackIndex;
					if ( playlist != null ) {
						trackIndex = playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					intent.putExtra( "net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3 );

					// Start playing the selected track
					startService( intent );

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					// Create the intent to pause the audio player
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );

					// Start pausing/unpausing
					startService( intent );
				}
			}
			else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					// Create the intent to stop the audio player
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );

					// Start stopping
					startService( intent );
				}
			}
			else if ( id == R.id.prev ) {
				// Use the current active track?
				if ( isPlayingThisPlaylist() ) {
					Intent intent = new Intent( audioService.getRewindAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else {
					// When the service is not playing this list, previous and next only move the
					// local cursor and redraw the list; no playback starts.
					if ( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( id == R.id.next ) {
				// Use the current active track?
				if ( isPlayingThisPlaylist() ) {
					Intent intent = new Intent( audioService.getSkipAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else {
					if ( playlist != null ) {
						playlist.next( AdvanceReason.MANUAL );

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( id == R.id.indicator_shuffle ) {
				// SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL, each
				// with its own toast.
				if ( getCurrentShuffleMode() == ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( ShuffleMode.SHUFFLE,
							getString( R.string.audio_shuffle_is_on ) );
				}
				else {
					setShuffleMode( ShuffleMode.SEQUENTIAL,
							getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if ( id == R.id.indicator_repeat ) {
				// Cycle through the repeat modes
				switch ( ( playlist != null ) ? playlist.repeatMode : RepeatMode.OFF ) {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
					// playlist the current mode counts as OFF, so the first tap selects ONE_TRACK.
					case OFF:
						setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track position and the group id the action, the encoding
	 * onCreateItemContextMenu uses when it adds entries. An id of -1 is passed to the superclass
	 * untouched.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Get the selected track index
		int trackIndex = item.getItemId();
		if ( trackIndex == -1 ) {
			return super.onContextItemSelected( item );
		}

		// Get the group ID - the action for the selected track
		int groupId = item.getGroupId();
		switch ( groupId ) {
			case 6:
				// Track info
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( trackIndex );
					if ( audioItem != null ) {
						audioItem.type.isLiveStream();
						// The item is parked in pendingItem; onPrepareDialog for
						// TRACK_INFO_LOADING reads it to start the fetch, and onSaveInstanceState
						// keeps it across recreation.
						pendingItem = audioItem;
						showDialog( TRACK_INFO_LOADING );
					}
				}
				return true;

			case 1:
				// Setting a sound needs two grants in turn: write-settings first, through the
				// system screen, then storage permission through setAsSoundWithPermission. Each
				// later step re-enters with the same type and index.
				if ( allowRingtone ) {
					// Check for system settings change permission
					if ( canWriteSettings() ) {
						// Have permission to set ringtone
						setAsSoundWithPermission( REQUEST_PERMISSION_SAVE_STORAGE_RINGTONE, trackIndex );
					}
					else {
						// Check permission to change system settings
						requestWriteSettings( REQUEST_PERMISSION_SAVE_STORAGE_RINGTONE, trackIndex );
					}
				}
				return true;

			case 2:
				if ( allowNotification ) {
					if ( canWriteSettings() ) {
						// Have permission to set notification sound
						setAsSoundWithPermission( REQUEST_PERMISSION_SAVE_STORAGE_NOTIFICATION_SOUND, trackIndex );
					}
					else {
						// Check permission to change system settings
						requestWriteSettings( REQUEST_PERMISSION_SAVE_STORAGE_NOTIFICATION_SOUND, trackIndex );
					}
				}
				return true;

			case 3:
				if ( allowAlarm ) {
					if ( canWriteSettings() ) {
						// Have permission to set alarm sound
						setAsSoundWithPermission( REQUEST_PERMISSION_SAVE_STORAGE_ALARM_SOUND, trackIndex );
					}
					else {
						// Check permission to change system settings
						requestWriteSettings( REQUEST_PERMISSION_SAVE_STORAGE_ALARM_SOUND, trackIndex );
					}
				}
				return true;

			case 4:
				if ( allowShare ) {
					Intent intent = null;

					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem( trackIndex );
						if ( audioItem != null ) {
							// Build the text using the track details
							String nowPlaying = buildNowPlayingText( audioItem );
							// Falls back to a listening_to text built from the app name when the
							// built text is empty.
							if ( nowPlaying.length() == 0 ) {
								nowPlaying = getString( R.string.listening_to,
										AppInfo.getAppName( this, appInfoId ) );
							}

							// Share the text
							intent = new Intent( android.content.Intent.ACTION_SEND );
							intent.setType( "text/plain" );

							intent.putExtra( android.content.Intent.EXTRA_TEXT, nowPlaying );
						}
						else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					if ( intent != null ) {
						startActivity( intent );
					}
				}
				return true;

			// Builds a play PendingIntent for AudioService carrying the index, playlist id,
			// manager prefix, optional title and a nested PendingIntent that reloads the playlist
			// json, then asks the cache service to download the track and fire it when done. Live
			// streams and non-downloadable items are ignored.
			case 11:
				// Download the track and play it afterwards
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( trackIndex );
					if ( ( audioItem != null ) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
						// Every PendingIntent gets its own request code from IdGenerator, so
						// requests for different tracks stay separate PendingIntents instead of
						// resolving to the same one.
						int playRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// Create an intent to play the track
						Intent playIntent = new Intent( "net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex );
						playIntent.putExtra( "net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3 );
						if ( currentPlaylist != null ) {
							playIntent.putExtra( "net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", currentPlaylist.id );
						}
						playIntent.putExtra( "net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX",
								Radio158800_PlaylistManager.getActionPrefix() );
						if ( ( title != null ) && !title.isEmpty() ) {
							playIntent.putExtra( "net.mivorio.dev260045.app556216.extra.TITLE", title );
						}

						// Add the playlist load intent
						Intent playlistLoadIntent = Radio158800_PlaylistManager.createLoadIntent( this, "Radio158800_playlist.json" );
						playIntent.putExtra( "net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, IdGenerator.next(), playlistLoadIntent, 0 ) );

						// Build the pending intent
						PendingIntent playPendingIntent = PendingIntent.getService( this, playRequestCode, playIntent, 0 );
						// Without a play PendingIntent the download is not started at all and the
						// user is told the audio service could not start.
						if ( playPendingIntent == null ) {
							// Inform the user that the audio service did not start
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with AUTOPLAY set, which starts the
						// service if needed.
						if ( audioCacheService != null ) {
							// Start downloading the item and then play it
							audioCacheService.download( audioItem.uri, false, true, playPendingIntent );
						}
						else {
							// Start an intent to download the item and then play it
							Intent intent = new Intent( "net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class );
							intent.putExtra( "net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "net.mivorio.dev260045.app556216.extra.AUTOPLAY", true );
							intent.putExtra( "net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", playPendingIntent );
							startService( intent );
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			// Plain download without playback, using the bound cache service or a DOWNLOAD intent
			// with AUTOPLAY false; live streams and non-downloadable items are skipped.
			case 12:
				// Download the track
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( trackIndex );
					if ( ( audioItem != null ) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.download( audioItem.uri );
						}
						else {
							// Start an intent to download the item
							Intent intent = new Intent( "net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class );
							intent.putExtra( "net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "net.mivorio.dev260045.app556216.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				return true;

			// Cancelling works only while the cache service is bound; there is no intent fallback
			// as for download and delete.
			case 13:
				// Cancel the download
				if ( ( playlist != null ) && ( audioCacheService != null ) ) {
					AudioItem audioItem = playlist.getItem( trackIndex );
					if ( audioItem != null ) {
						audioCacheService.cancelDownload( audioItem.uri );
					}
				}
				return true;

			// Both groups play the chosen track through playTrack.
			case 14:
			case 15:
				playTrack( trackIndex );
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the service is playing this playlist and the chosen
			// track is the current one; a menu on any other row is ignored.
			case 16:
				// Pause
				if ( ( audioService != null ) && ( playlist != null ) ) {
					if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) ) {
						audioService.playerType = 3;
						audioService.setAutoStart( false );

						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass() );
						startService( intent );
					}
				}
				return true;

			case 17:
				// Stop
				if ( audioService != null && playlist != null ) {
					if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) ) {
						audioService.playerType = 3;
						audioService.setAutoStart( false );

						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass() );
						startService( intent );
					}
				}
				return true;

			case 18:
				// Clear
				if ( ( audioService != null ) && ( playlist != null ) ) {
					boolean updateList = false;
					// Clearing the track being played also resets the service. In both branches
					// the cache value for the track's uri is set to 0, and the list is redrawn
					// only when something was actually changed.
					if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) ) {
						audioService.playerType = 3;
						audioService.setAutoStart( false );
						audioService.reset();

						if ( audioCacheService != null ) {
							audioCacheService.setValue( playlist.getUri( trackIndex ), 0 );
						}

						updateList = true;
					}
					else {
						if ( audioCacheService != null ) {
							audioCacheService.setValue( playlist.getUri( trackIndex ), 0 );
							updateList = true;
						}
					}

					if ( updateList ) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Deletes the downloaded file through the bound cache service, or through a DELETE
			// intent when it is not bound.
			case 19:
				// Delete the downloaded track
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( trackIndex );
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteCachedFile( audioItem.uri );
						}
						else {
							// Start an intent to delete the item
							Intent intent = new Intent( "net.mivorio.dev260045.app556216.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class );
							intent.putExtra( "net.mivorio.dev260045.app556216.extra.FROM_URI", audioItem.uri );
							startService( intent );
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected( item );
		}
	}

	/**
	 * Order matters here: the controls stub must be inflated before the play, pause and stop
	 * buttons can be found, the RecyclerView needs its layout manager before a playlist is set,
	 * and saved state is restored before deciding how to load the playlist.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio158800_activity_title );

		// Inflate the controls
		ViewStub controls_stub = ( ViewStub ) findViewById( R.id.music_controls );
		if ( controls_stub != null ) {
			controls_stub.setLayoutResource( R.layout.radio_controls );
			// With NO_ID the inflated controls keep the id given in their own layout file.
			controls_stub.setInflatedId( ViewStub.NO_ID );
			View inflated_view = controls_stub.inflate();
			if ( inflated_view == null ) {
				controls_stub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null ) {
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null ) {
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}

		if ( stopButton == null ) {
			stopButton = ( ImageButton ) findViewById( R.id.stop );
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener( this );
		}

		// Set up the RecyclerView for the playlist
		playlistView = ( RecyclerView ) findViewById( R.id.recycler );
		// The list's size does not depend on its content, which lets RecyclerView skip full
		// re-layouts on item changes.
		playlistView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		playlistView.setLayoutManager( layoutManager );

		// Get the app info ID
		if ( appInfoId == -1 ) {
			// Assigned only while still -1, so a value set before onCreate is kept.
			appInfoId = AppInfo.getAccentColor( this );
		}

		boolean getTrackInfo = false;
		// Restores the track-info dialog fields, the last bad url and any item whose info was
		// being fetched. A pending item or an open dialog marks track info as in progress, which
		// changes the load age used below.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			getTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null ) {
				getTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackYear = savedInstanceState.getString( "TrackInfoYear" );
			trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				// A restored status message is shown again and re-stored through setTrackTitle.
				setTrackTitle( statusText );
			}

			refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// Extract intent extras
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity after a
		// rotation does not start the track again.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		autoPlayPending = false;

		// Determine if we want to load a saved playlist
		if ( !Radio158800_PlaylistManager.isLoadingOrExpanding( this ) ) {
			// Start a new playlist expansion or load the playlist from storage
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio158800_track_types,
					R.array.Radio158800_track_files );
			// If the manager is not already loading or expanding, an expandable playlist is
			// requested from storage and the refresh item is kept; otherwise the playlist is built
			// at once from the resource arrays. When the manager is already busy, its broadcast
			// will deliver the list later.
			if ( playlistExpandable ) {
				refreshNeeded = true;

				// Start a (possibly cached) playlist load, at most a day old unless track info is in progress
				startPlaylistLoad( ( !showingTrackInfo && !getTrackInfo ) ?
						86400000L : 0L );
			}
			else {
				// Populate the playlist from the static resource arrays
				PlaylistExpander playlistBuilder = new PlaylistExpander( this );
				// The same path, source and modes are used in expandPlaylist, so a resource-built
				// list and a manager-built list describe the same playlist.
				playlistBuilder.path = "Radio158800/radio_playlist_556216_260045_158800";
				PlaylistExpander resourceBuilder = playlistBuilder.fromResources(
						this,
						R.array.Radio158800_track_files,
						R.array.Radio158800_track_titles,
						R.array.Radio158800_track_descriptions,
						R.array.Radio158800_track_types );
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getCurrentShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				// The list is ready at once here, so updatePlaylistView creates the adapter
				// without waiting for a broadcast.
				playlist = resourceBuilder.build();

				// Update the view with the playlist loaded from the static resource arrays
				updatePlaylistView();
			}
		}
		else {
			// After recreation the restored flags are kept; on a fresh start they are recomputed,
			// and a running expansion restarts the spinner.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Radio158800_track_types,
						R.array.Radio158800_track_files );
				refreshNeeded = playlistExpandable;
			}

			if ( Radio158800_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadBanner( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

		// The display rotation at creation time is recorded in rotation.
		Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			rotation = display.getRotation();
		}

		// Match the text colour to the current toolbar colour, no swatch colour is available early
		applyToolbarColor( -1 );
	}

	/**
	 * Returns "radio_event".
	 */
	static private String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Creates the two track-info dialogs; their content is filled in onPrepareDialog, which runs
	 * on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog result = null;

		switch ( id ) {
			case TRACK_INFO_LOADING:
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling the progress dialog stops the running fetch, forgets the
						// pending item and removes the dialog; with no task running the cancel
						// leaves the pending state as it was.
						if ( metadataTask != null ) {
							metadataTask.cancel( true );
							metadataTask = null;
							pendingItem = null;
							removeDialog( TRACK_INFO_LOADING );
						}
					}
				} );
				result = dialog;
				break;

			case TRACK_INFO_DIALOG:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

				result = new AlertDialog.Builder( this )
				    .setTitle( R.string.track_info_dialog_title )
				    .setView( trackInfoView )
				    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick( DialogInterface dialog, int which )
					    {
						    // Closing the dialog by OK or cancel clears showingTrackInfo, so it is
						    // not reopened after recreation.
						    showingTrackInfo = false;
					    }
				    } )
				    .setOnCancelListener( new DialogInterface.OnCancelListener() {
					    @Override
					    public void onCancel( DialogInterface arg0 )
					    {
						    showingTrackInfo = false;
					    }
				    } )
				    .create();
				break;

			default:
				result = super.onCreateDialog( id );
				break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		int options = R.menu.radio_list_options_menu;

		inflater.inflate( options, menu );

		// Share is forced into the toolbar when showShare is set and removed otherwise.
		if ( showShare ) {
			// Make the share item more visible
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}

		// refreshItem is captured so startRefreshAnimation can attach its progress view; a spin
		// requested earlier is started now that the item exists. Without refreshNeeded the item is
		// removed and refreshItem cleared.
		if ( refreshNeeded ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( refreshSpinning ) {
				startRefreshAnimation();
			}
		}
		else {
			// Playlist is not loaded from storage
			refreshItem = null;

			// Remove the refresh option
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Each entry is added with the action as group id and the position as item id, which
	 * onContextItemSelected decodes. An invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		Playlist playlist = this.playlist;
		if ( ( playlist != null ) && playlist.isValidIndex( position ) ) {
			AudioItem track = this.playlist.getItem( position );
			if ( track != null ) {
				menu.setHeaderTitle( track.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// The ringtone entry also needs telephony, matching the check setAsSound makes.
			if ( allowRingtone && hasPhoneService() ) {
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}

			if ( allowNotification ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}

			if ( allowAlarm ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}

			if ( allowShare ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Cancels any metadata fetch and drops the pending item and service reference before the
	 * activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		// Handle metadata downloads
		if ( metadataTask != null ) {
			// Cancel any download task
			metadataTask.cancel( true );
			metadataTask = null;
		}
		pendingItem = null;

		// Clear the audio service reference
		audioService = null;

		// Pass on the call to the super Activity
		super.onDestroy();
	}

	@Override
	public final void onItemClick( final int position )
	{
		// Negative positions are ignored.
		if ( position < 0 ) {
			return;
		}

		// Use the existing player to start playing the selected track
		playTrack( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean foundSelection = false;

		switch ( item.getItemId() ) {
			// The shuffle items leave foundSelection false, so the superclass also receives them
			// after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode( ShuffleMode.SEQUENTIAL, null );
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode( ShuffleMode.SHUFFLE, null );
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.ALL_TRACKS, null );
					foundSelection = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.ONE_TRACK, null );
					foundSelection = true;
				}
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.OFF, null );
					foundSelection = true;
				}
				break;

			// This screen does not scroll to the current track; it only shows the no_current_track
			// toast.
			case R.id.goto_current_track:
				// Indicate that we cannot show the current track
				Toast.makeText( this,
						R.string.no_current_track,
						Toast.LENGTH_LONG ).show();
				foundSelection = true;
				break;

			case R.id.stop:
				// Stop the current track
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}

				foundSelection = true;
				break;

			case R.id.share:
				// Start building the text using the current track details
				String nowPlaying = "";
				// When the service has a current track, its title is used unless it is the
				// no_track placeholder, and a shareable item's uri is appended. Otherwise the
				// playlist's current item goes through buildNowPlayingText.
				if ( ( audioService != null ) && ( audioService.hasCurrentTrack() ) ) {
					String trackTitle = audioService.getTrackTitle();
					if ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) ) {
						if ( !trackTitle.equals( getString( R.string.no_track ) ) ) {
							nowPlaying = getString( R.string.listening_to, trackTitle );
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isShareable() ) {
						if ( nowPlaying.length() > 0 ) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else {
					Playlist list = playlist;
					if ( list != null ) {
						if ( list.getCurrentIndex() != -1 ) {
							AudioItem currentItem = list.getCurrentItem();
							nowPlaying = buildNowPlayingText( currentItem );
						}
					}
				}

				// Use default share text if not yet fetched
				if ( nowPlaying.length() == 0 ) {
					// An empty share text falls back to listening_to with the app name.
					nowPlaying = getString( R.string.listening_to,
							AppInfo.getAppName( this, appInfoId ) );
				}

				// Share the text
				Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, nowPlaying );
				startActivity( shareIntent );

				foundSelection = true;
				break;

			// The list position is saved before the playlist is rebuilt, so updatePlaylistView can
			// scroll back to it when the expanded list arrives.
			case R.id.refresh:
				// Save the current position
				savePosition();

				// Expand the playlist async
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				foundSelection = true;
				break;

			default:
				break;
		}

		// If the selected item was not handled above - handle it here
		return foundSelection ? true : super.onOptionsItemSelected( item );
	}

	private void setTrackTitle( String title )
	{
		// statusText is updated even when the view is not found, so the message is still saved and
		// restored.
		statusText = title;

		// Look for the track title view if not yet found
		if ( trackTitleView == null ) {
			trackTitleView = ( ( TextView ) findViewById( R.id.track_title ) );
		}

		// If found show the text
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}

	private String getSoundLabel( int soundType )
	{
		int resourceId = -1;
		switch ( soundType ) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types have labels; any other value throws.
				throw new IllegalArgumentException( "Invalid type: " + soundType );
		}

		return getString( resourceId );
	}

	/**
	 * Saves the list position on every pause and resets configChanging.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id ) {
			// Fills the info dialog: the title is always shown, falling back to
			// track_has_no_title, and each of the artist, album, year, stream and description
			// sections shows its heading, divider and text only when its value is non-empty,
			// otherwise all three are GONE.
			case TRACK_INFO_DIALOG:
				if ( showingTrackInfo && ( trackInfoView != null ) ) {
					TextView textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
					if ( textView != null ) {
						String text = "";
						if ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) ) {
							text = trackTitle;
						}
						else {
							text = getString( R.string.track_has_no_title );
						}

						textView.setText( text );
					}

					View view = trackInfoView.findViewById( R.id.artist_heading );
					View lineView = trackInfoView.findViewById( R.id.artist_line );
					textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
					if ( ( trackArtist != null ) && ( trackArtist.length() > 0 ) ) {
						if ( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if ( lineView != null ) {
							lineView.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( trackArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else {
						if ( view != null ) {
							view.setVisibility( View.GONE );
						}
						if ( lineView != null ) {
							lineView.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.album_heading );
					lineView = trackInfoView.findViewById( R.id.album_line );
					textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
					if ( ( trackAlbum != null ) && ( trackAlbum.length() > 0 ) ) {
						if ( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if ( lineView != null ) {
							lineView.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( trackAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else {
						if ( view != null ) {
							view.setVisibility( View.GONE );
						}
						if ( lineView != null ) {
							lineView.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.year_heading );
					lineView = trackInfoView.findViewById( R.id.year_line );
					textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
					if ( ( trackYear != null ) && ( trackYear.length() > 0 ) ) {
						if ( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if ( lineView != null ) {
							lineView.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( trackYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else {
						if ( view != null ) {
							view.setVisibility( View.GONE );
						}
						if ( lineView != null ) {
							lineView.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.shoutcast_heading );
					lineView = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
					if ( ( trackShoutcast != null ) && ( trackShoutcast.length() > 0 ) ) {
						if ( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if ( lineView != null ) {
							lineView.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( trackShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else {
						if ( view != null ) {
							view.setVisibility( View.GONE );
						}
						if ( lineView != null ) {
							lineView.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.description_heading );
					lineView = trackInfoView.findViewById( R.id.description_line );
					textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
					if ( ( trackDescription != null ) && ( trackDescription.length() > 0 ) ) {
						if ( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if ( lineView != null ) {
							lineView.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( trackDescription );
							textView.setVisibility( View.VISIBLE );

							// The scroll is posted so it runs after the dialog has laid out its
							// content; scrolling earlier would have no height to scroll within.
							final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null ) {
								// Scroll to the saved place
								scrollView.post( new Runnable() { @Override public void run() { scrollView.scrollTo( 0, trackInfoScrollY ); } } );
							}
						}
					}
					else {
						if ( view != null ) {
							view.setVisibility( View.GONE );
						}
						if ( lineView != null ) {
							lineView.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}
				}
				break;

			// Chooses the fetcher for pendingItem: live streams use StreamInfoTask, bundled assets
			// use MetadataLoadTask on an asset file descriptor, and everything else uses
			// HtmlInfoTask. A missing item posts TrackInfoErrorTask.
			case TRACK_INFO_LOADING:
				// Get TrackInfo now
				AudioItem item = pendingItem;
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						// Do not get TrackInfo for the same bad url twice in a row
						if ( isNewBadUrl( item.uri ) ) {
							// A url equal to lastBadUrl skips the network fetch and goes straight
							// to showTrackInfo with an empty status.
							pendingItem = item;
							DialogResultListener listener = new DialogResultListener( this, item );

							StreamInfoTask task = new StreamInfoTask( listener );
							metadataTask = task;

							// Start downloading the stream info
							task.execute( new String[]{ item.uri } );
						}
						else {
							// Shortcut for duplicate calls with the same bad url
							showTrackInfo( item, StreamStatus.empty() );
						}
					}
					else {
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener( this, item );

						if ( item.isAsset() ) {
							// Get the track info from the bundled asset
							MetadataLoadTask task = new MetadataLoadTask( listener );
							metadataTask = task;

							try {
								// Get a file descriptor for the file and start loading the data
								String testPath = item.uri;
								// Asset paths are relative to the playlist folder. Example: folder
								// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
								// folder opens "a.mp3".
								if ( ( playlist != null ) && ( playlist.folder != null ) && !"".equals( playlist.folder ) ) {
									testPath = playlist.folder + "/" + testPath;
								}

								// Start the task to extract the metadata
								AssetFileDescriptor afd = getAssets().openFd( testPath );
								task.execute( new AssetFileDescriptor[]{ afd } );
							}
							catch ( IOException e ) {
								// When the asset cannot be opened the task never starts, so the
								// pending state is cleared here and DialogResetTask is posted to
								// run after this dialog preparation returns.
								e.printStackTrace();

								// Need to clean up
								metadataTask = null;
								pendingItem = null;

								if ( handler != null ) {
									handler.post( new DialogResetTask( this, item ) );
								}
							}
						}
						else {
							// Get TrackInfo from the HTML
							HtmlInfoTask task = new HtmlInfoTask( listener );
							metadataTask = task;

							task.execute( new String[]{ item.uri } );
						}
					}
				}
				else if ( handler != null ) {
					handler.post( new TrackInfoErrorTask( this ) );
				}

				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		// pendingIndex recorded before the request is used to find the track. Whatever the
		// outcome, including an unknown code passed to the superclass, both pending values are
		// cleared afterwards.
		switch ( requestCode ) {
			case REQUEST_PERMISSION_SAVE_STORAGE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if ( ( grantResults.length > 0 ) &&
						( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) ) {
					// Permission to save file acquired - save the item as a ringtone
					setAsSound( pendingIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case REQUEST_PERMISSION_SAVE_STORAGE_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if ( ( grantResults.length > 0 ) &&
						( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) ) {
					// Permission to save file acquired - save the item as a notification sound
					setAsSound( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case REQUEST_PERMISSION_SAVE_STORAGE_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty.
				if ( ( grantResults.length > 0 ) &&
						( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) ) {
					// Permission to save file acquired - save the item as an alarm sound
					setAsSound( pendingIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				// Unknown request
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Handled action
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Only manager-built playlists are refreshed on restart: an EXPANDED status expands again, and
	 * a SAVED status reloads the stored file if it is no older than the same maximum age used in
	 * onCreate.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable ) {
			AdHelper.resume();

			// Has the playlist been written to storage?
			PlaylistStatus playlistStatus = Radio158800_PlaylistManager.getStatus( this );
			if ( playlistStatus == PlaylistStatus.EXPANDED ) {
				// Expand the playlist
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED ) {
				// Start a (possibly cached) playlist refresh
				startPlaylistLoad( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress before handing back the superclass's retained
	 * object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// The keys written here must match those read in onCreate. The scroll position is stored
		// only while the info dialog is showing.
		if ( pendingItem != null ) {
			// If we are waiting for the metadata to be loaded we need to know that!
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastBadUrl );

		// Record if the track info is shown and the text being displayed
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && ( trackInfoView != null ) ) {
			// Find the scroll
			View view = trackInfoView.findViewById( R.id.scrollview );
			if ( view != null ) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackTitle );
		outState.putString( "TrackInfoAlbum", trackAlbum );
		outState.putString( "TrackInfoArtist", trackArtist );
		outState.putString( "TrackInfoYear", trackYear );
		outState.putString( "TrackInfoShoutcast", trackShoutcast );
		outState.putString( "TrackInfoDescription", trackDescription );

		// Keep the refresh action spinning
		outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
		// Storing refreshSpinning lets a spinner that was running survive recreation and restart
		// once the menu is rebuilt.
		outState.putBoolean( "NeedRefreshAction", refreshNeeded );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType( this );

		// Bind to the audio service
		if ( !serviceBound && !bindRequested ) {
			// bindRequested is set before binding so a second onStart before the connection
			// arrives does not bind again.
			bindRequested = true;
			Intent intent = new Intent( "net.mivorio.dev260045.app556216.audio.action.START",
					null, Radio158800.this, AudioService.class );
			intent.putExtra( "net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3 );
			bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
		}
		if ( !cacheBound ) {
			// A false return leaves cacheBound false, so this bind is retried on the next start
			// and onStop does not unbind.
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// Register a receiver to get playback broadcasts
		if ( audioServiceReceiver == null ) {
			// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
			// this process reach them. Each is created only while its field is null, and onStop
			// clears the fields so the next start registers fresh ones.
			IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "net.mivorio.dev260045.app556216.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
			}
		}

		if ( setRingtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "net.mivorio.dev260045.app556216.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				broadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver( playlistReceiver, intentFilter );
			}
		}

		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when it comes from the manager and the manager is not already
		// saving or expanding.
		if ( playlistExpandable && !Radio158800_PlaylistManager.isSavingOrExpanding( this ) ) {
			// Save the current playlist to storage
			savePlaylist();
		}

		// The sync task is cancelled before unbinding, since it reads audioCacheService.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if ( serviceBound || bindRequested ) {
			// Unbinding also covers a bind that was requested but never connected, since
			// bindService has registered the connection either way.
			unbindService( playbackConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if ( cacheBound ) {
			unbindService( cacheConnection );
			cacheBound = false;
			audioCacheService = null;
		}

		// Unregister the receivers
		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Do not keep the views
		trackTitleView = null;
		// View references are dropped so they are looked up again after the next start, and the
		// blinker is stopped with the time left visible.
		seekBar = null;
		// The blink restarts when the player service connects again on the next start.
		if ( blinker != null ) {
			blinker.stop();
		}
		if ( currentTimeView != null ) {
			currentTimeView.setVisibility( View.VISIBLE );
		}

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady( int color, int darkColor )
	{
		// -1 means no swatch colour; the controls background is then left unchanged, while the
		// text colour is still reapplied from darkColor.
		if ( color != -1 ) {
			swatchColor = color;
			LinearLayout musicControls = ( LinearLayout ) findViewById( R.id.music_controls );
			if ( musicControls != null ) {
				musicControls.setBackgroundColor( swatchColor );
			}
		}
		applyToolbarColor( darkColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * audio_main must contain the music_controls stub, the recycler and the contentAdLayout that
	 * onCreate looks up.
	 */
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio158800_PlaylistManager.class );

		// Describe the playlist to generate
		PlaylistExpander playlistBuilder = new PlaylistExpander( this );
		// The template playlist is passed to the manager through its static setCurrentPlaylist and
		// the resource array ids through extras. SAVE_AFTER_EXPANDING makes the manager write the
		// json itself, so the EXPANDED handler does not save again.
		playlistBuilder.path = "Radio158800/radio_playlist_556216_260045_158800";
		playlistBuilder.source = PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getCurrentShuffleMode();
		playlistBuilder.repeatMode = RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();

		Radio158800_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );

		// Set up the static resource data
		intent.putExtra( "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", R.array.Radio158800_track_files );
		intent.putExtra( "net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio158800_track_titles );
		intent.putExtra( "net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio158800_track_descriptions );
		intent.putExtra( "net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio158800_track_types );

		// The filename to put the playlist in
		intent.putExtra( "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158800_playlist.json" );

		// Write the playlist to storage after expanding it
		intent.putExtra( "net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		// Start the service
		startService( intent );

		// Start the refresh animation
		startRefreshAnimation();
	}

	/**
	 * The playlist is handed over through the static setter before the SAVE intent starts, so the
	 * manager writes the current list.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.action.SAVE",
				null,
				this,
				Radio158800_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158800_playlist.json" );

		// Hand the current playlist to the manager
		Radio158800_PlaylistManager.setCurrentPlaylist( playlist );

		// Start the service
		startService( intent );
	}

	private void updatePlaylistView()
	{
		if ( playlistView != null ) {
			// The adapter is created on the first call and only given the new playlist afterwards,
			// which keeps the RecyclerView's existing adapter instance.
			if ( playlistView.getAdapter() == null ) {
				// Set up the adapter
				playlistView.setAdapter( new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio158800 ) );
			}
			else {
				// Update the adapter
				PlaylistAdapter adapter = ( PlaylistAdapter ) playlistView.getAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist( playlist );
				}
			}

			// Scrolls back to the position savePosition wrote under "listIndex" in this activity's
			// own preferences, 0 if none.
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null ) {
				int listIndex = prefs.getInt( "listIndex", 0 );
				if ( layoutManager != null ) {
					// Restore the latest saved position in the Activity
					layoutManager.scrollToPosition( listIndex );
				}
			}

			if ( ( playlist != null ) && ( audioService != null ) ) {
				if ( autoPlayTrack >= 0 ) {
					boolean matchingPlaylist = playlist.matches( audioService.getPlaylist() );
					// Because && binds tighter than ||, the track plays when the service is
					// stopped, or when it is paused on a different playlist; a service that is
					// playing is not interrupted.
					if ( audioService.isStopped() || audioService.isPaused() && !matchingPlaylist ) {
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending ) {
					boolean matchingPlaylist = playlist.matches( audioService.getPlaylist() );
					if ( audioService.isStopped() || audioService.isPaused() && !matchingPlaylist ) {
						playTrack( 0 );
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Preferences file shared under the AudioActivity name, holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "net.mivorio.dev260045.app556216.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * Precedence: the activity's playlist, then the service, then the stored "PLAYLIST_MODE", and
	 * finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private ShuffleMode getCurrentShuffleMode()
	{
		// Get the shuffle mode of the current playlist if there is one
		ShuffleMode shuffleMode = null;
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				// Get the shuffle mode of the current playlist
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				// Use the saved or default shuffle mode when no current playlist
				SharedPreferences prefs = getPrefs();
				String savedMode = ( prefs != null ) ? prefs.getString( "PLAYLIST_MODE", null ) : null;
				shuffleMode = ( savedMode != null ) ? ShuffleMode.valueOf( savedMode ) : ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePosition()
	{
		if ( layoutManager != null ) {
			// Save the most recent list position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
			if ( listIndex == -1 ) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", listIndex );

					// Save current playlist state
					if ( playlist != null ) {
						// The player state and current index are stored alongside the scroll
						// position in the same commit.
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing; otherwise the answer is
	 * Playlist.matches against the service's playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean matches = false;

		if ( audioService != null ) {
			Playlist currentPlaylist = this.playlist;
			if ( currentPlaylist != null ) {
				matches = currentPlaylist.matches( audioService.getPlaylist() );
			}
		}

		return matches;
	}

	private boolean canWriteSettings()
	{
		boolean result = false;

		// Before Android 6.0 the write-settings permission is granted at install time, so no check
		// is needed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			result = Settings.System.canWrite( this );
		}
		else {
			result = true;
		}

		return result;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = ( TelephonyManager ) getSystemService( TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
		// no telephony.
		return ( manager == null ) || ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	private void startRefreshAnimation()
	{
		// Remember to start the animation later if the menu item is not ready yet
		refreshSpinning = true;
		// If the menu item does not exist yet, refreshSpinning stays true and onCreateOptionsMenu
		// starts the animation once it does.
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
			refreshSpinning = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView( refreshItem, (View) null );
		}

		refreshSpinning = false;
	}

	/**
	 * Acts only when the service is playing this playlist: it shows the title if not yet shown,
	 * writes the position, starts the one-second progressUpdater when playing, and sets the play
	 * and pause buttons.
	 */
	private void updateNowPlaying()
	{
		if ( ( audioService != null ) && isPlayingThisPlaylist() ) {
			if ( audioService.hasCurrentTrack() ) {
				// Show the current title if not yet shown
				if ( trackTitleView == null ) {
					// The title is written only while the view is not cached, which is why
					// playTrack clears trackTitleView before calling here.
					setTrackTitle( audioService.getTrackTitle() );
				}

				// Update the current play time
				int position = audioService.getPosition();
				if ( position != -1 ) {
					String timeString = TimeFormatter.format( position );
					setTimeText( timeString );
				}
				else {
					setTimeText( "0:00" );
				}

				// Start updating the UI with the position updates
				if ( audioService.isPlaying() ) {
					// If the time view has not been found yet, the periodic updates are not
					// started here.
					if ( currentTimeView != null ) {
						currentTimeView.postDelayed( progressUpdater, 1000 );
					}
				}
			}
			else {
				setTimeText( "0:00" );
			}

			// Update the player controls
			updateControls( audioService.isPlaying() );
		}
	}

	/**
	 * These fields hold the text shown in the info dialog; showTrackInfo writes them and
	 * onSaveInstanceState stores them.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem pendingItem;
	/**
	 * The running metadata fetch, kept so the loading dialog's cancel and onDestroy can stop it.
	 */
	MetadataTask metadataTask;
	volatile String lastBadUrl;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's ScrollView, saved while the dialog shows and replayed by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	private String statusText;
	private int autoPlayTrack = -1;
	private View trackInfoView;

	/**
	 * Handles playback broadcasts from AudioService, but only while the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Ignore if we are not playing this playlist
			if ( !isPlayingThisPlaylist() ) {
				return;
			}

			if ( "net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals( action ) ) {
				// The player has changed state
				String stateName = intent.getStringExtra( "net.mivorio.dev260045.app556216.extra.STATE" );
				intent.getIntExtra( "net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0 );
				// The STATE extra must hold a PlaybackState name, as valueOf throws on anything
				// else.
				PlaybackState playerState = PlaybackState.valueOf( stateName );

				// Handle the new state
				switch ( playerState ) {
					// Playing refreshes the now-playing UI, shows pause and stops the blink;
					// Paused shows play and starts the blink; Preparing shows the service's title
					// and resets the time to 0:00.
					case Playing:
						updateNowPlaying();
						updateControls( true );
						showBlinkerStop();
						break;

					case Paused:
						updateControls( false );
						startBlinker();
						break;

					case Preparing:
						// Include the current track title in the UI
						if ( audioService != null ) {
							setTrackTitle( audioService.getTrackTitle() );
						}

						updateControls( true );
						showBlinkerStop();

						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setTimeText( "0:00" );
						break;

					case Stopped:
						// Not playing now
						resetSeekBar();
						// Stopped resets the seek bar and shows play; a status message other than
						// no_track is then cleared.
						updateControls( false );
						showBlinkerStop();

						// Was a message displayed?
						if ( ( statusText != null ) && !( statusText.equals( getString( R.string.no_track ) ) ) ) {
							// Message was displayed - clear it
							setTrackTitle( "" );
						}

						break;

					default:
						// Do nothing
						break;
				}

				// Update the playlist view
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals( action ) ) {
				// Positions arrive in the broadcast, defaulting to 0, and are shown with or
				// without a seek bar.
				if ( seekBar != null ) {
					int position = intent.getIntExtra( "net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0 );

					// Synchronize the play position
					seekBar.setProgress( position );
					String timeString = TimeFormatter.format( position );
					setTimeText( timeString );
				}
				else {
					int position = intent.getIntExtra( "net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0 );

					String timeString = TimeFormatter.format( position );
					setTimeText( timeString );
				}
			}
			else if ( "net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String nowPlayingText = intent.getStringExtra( "net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT" );

				// An empty or missing text shows no_track. A non-empty text is blanked when
				// playback has stopped and a message other than no_track is on screen.
				if ( ( nowPlayingText != null ) && ( nowPlayingText.length() != 0 ) ) {
					// Clear a displayed message once playback has stopped
					if ( ( audioService != null ) && ( audioService.getState() == PlaybackState.Stopped )
							&& ( statusText != null ) && !( statusText.equals( getString( R.string.no_track ) ) ) ) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString( R.string.no_track );
				}

				setTrackTitle( nowPlayingText );
			}
			else if ( "net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals( action ) ) {
				// Nothing to do when the track changes
			}
			else if ( "net.mivorio.dev260045.app556216.broadcast.ERROR".equals( action ) ) {
				String errorString = intent.getStringExtra( "net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE" );
				if ( errorString != null ) {
					// Update the text shown
					setTrackTitle( errorString );
				}
			}
		}
	}

	/**
	 * Stops the blinker only when the time view is known, and leaves the time visible.
	 */
	private void showBlinkerStop()
	{
		// Stop blinking and show the time text
		if ( ( blinker != null ) && ( currentTimeView != null ) ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void startBlinker()
	{
		if ( blinker != null ) {
			blinker.start();
		}
	}

	/**
	 * Finds the seek bar if needed, moves it to 0 and writes "0:00".
	 */
	private void resetSeekBar()
	{
		if ( seekBar == null ) {
			seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setTimeText( "0:00" );
	}

	/**
	 * Listens for the ringtone service's result and error broadcasts; neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				// Nothing to do when the sound has been set
			}
			else if ( "net.mivorio.dev260045.app556216.SetRingtoneService.ERROR".equals( action ) ) {
				// Nothing to do on an error
			}
		}
	}

	/**
	 * Before giving the service a newly loaded or expanded playlist, carries over the service's
	 * current track and playback state. A service playlist that differs from ours and does not
	 * match the new one is left untouched.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( ( audioService != null ) && ( newPlaylist != null ) ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				// Playlist.checkConsistency is called before comparing the two playlists.
				Playlist.checkConsistency();
				if ( !servicePlaylist.isEqualTo( playlist ) ) {
					if ( !servicePlaylist.matches( newPlaylist ) ) {
						return;
					}

					// Ensure the current track is updated
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item being
					// played. Otherwise the item is found in the new list by identity, then by
					// uri. Example: the service reports index 4 but its current item sits at 2 in
					// the new list, so 2 becomes the current index.
					if ( ( currentIndex == -1 ) ||
							!AudioItem.areSame(
									servicePlaylist.getItem( currentIndex ),
									audioService.getCurrentItem() ) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							currentIndex = newPlaylist.indexOf( currentItem );
							if ( currentIndex == -1 ) {
								currentIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else {
							currentIndex = -1;
						}
					}

					// An index that is still -1 or out of range leaves the new list's current
					// index unchanged.
					if ( newPlaylist.isValidIndex( currentIndex ) ) {
						newPlaylist.setCurrentIndex( currentIndex );
					}
				}

				// Ensure any playing state is as the service says it is now
				newPlaylist.playerState = audioService.getState();
			}

			// Update the audio service
			audioService.setPlaylist( newPlaylist );
			// The new list is handed to the service even when the service had no playlist before.
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the activity's
	 * playlist, a failed load triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// playingEarlier is computed before the playlist field is replaced, so it compares
				// the service with the old list; it is true also when the service has no playlist.
				boolean playingEarlier = false;
				if ( audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playingEarlier = ( servicePlaylist == null ) || servicePlaylist.matches( playlist );
				}

				// Record the forced shuffle and repeat modes
				RepeatMode repeatMode = RepeatMode.OFF;
				// Loaded playlists always get repeat OFF and the current shuffle mode, read before
				// the field is replaced.
				ShuffleMode shuffleMode = getCurrentShuffleMode();

				// Get the playlist and update the view
				Playlist pickerPlaylist = Radio158800_PlaylistManager.getCurrentPlaylist();
				if ( pickerPlaylist != null ) {
					playlist = pickerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// If an audio service is running update it
					syncServicePlaylist( playlist );

					// Update the view with the loaded playlist
					updatePlaylistView();

					// Save the current playlist back to storage
					savePlaylist();

					// When the service was playing the old list or none, it is given the new one
					// even if syncServicePlaylist returned early.
					if ( playingEarlier ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}

					// Set the correct state icons
					updateNowPlaying();

					// Keep blinking while paused
					if ( ( audioService != null ) && isPlayingThisPlaylist() ) {
						if ( audioService.getState() == PlaybackState.Paused ) {
							startBlinker();
						}
					}
				}
			}
			else if ( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// Build the playlist instead
				expandPlaylist();
			}
			else if ( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// Same steps as for a loaded playlist except the list is not saved again, because
				// the expansion already saved it; the spinner stops whether or not a playlist
				// arrived.
				boolean playingEarlier = false;
				if ( audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playingEarlier = ( servicePlaylist == null ) || servicePlaylist.matches( playlist );
				}

				// Record the current/forced shuffle and repeat modes
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getCurrentShuffleMode();

				// Get the playlist and update the view
				Playlist pickerPlaylist = Radio158800_PlaylistManager.getCurrentPlaylist();
				if ( pickerPlaylist != null ) {
					playlist = pickerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// If an audio service is running update it
					syncServicePlaylist( playlist );

					// Update the view with the expanded playlist
					updatePlaylistView();

					if ( playingEarlier ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
				// Nothing to do when the playlist has been saved
			}
			else if ( "net.mivorio.dev260045.app556216.Radio158800.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// Check what error occurred
				String statusString = intent.getStringExtra( "net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS" );
				if ( statusString != null ) {
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
					// the screen.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( statusString );
					switch ( playlistStatus ) {
						case ERROR_EXPANDING:
							// Stop the refresh spinner
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the result of a track-info fetch. The pending task and item are cleared at once,
	 * and the dialog fields are written in a Runnable posted to the handler, which also removes
	 * the progress dialog and opens the info dialog.
	 */
	void showTrackInfo( final AudioItem item, final StreamStatus info )
	{
		// No longer getting track info
		metadataTask = null;
		pendingItem = null;

		// Send the details to the dialog
		if ( handler != null ) {
			Runnable task = new Runnable() {
				@Override
				public void run()
				{
					// Remove the progress dialog if any
					removeDialog( TRACK_INFO_LOADING );

					String lineSeparator = System.getProperty( "line.separator" );

					// StreamStatus.empty() is compared by identity, so only that exact instance or
					// null counts as no data.
					if ( ( info == null ) || ( info == StreamStatus.empty() ) ) {
						// No stream information available
						trackTitle = item.title;
						trackShoutcast = "";
					}
					else {
						// A non-empty song title is appended after two line separators. Example:
						// station "Station" and song "Tune" give "Station", a blank line, then
						// "Tune".
						if ( info.getSongTitle().length() > 0 ) {
							trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							trackTitle = item.title;
						}

						// A non-zero status shows the online text; the listener counts and bitrate
						// follow, one per line.
						trackShoutcast = getString( ( info.status != 0 ) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline
						)
								+ lineSeparator + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners )
								+ lineSeparator + getString( R.string.metadata_peak_listeners, info.peakListeners )
								+ lineSeparator + getString( R.string.metadata_max_listeners, info.maxListeners )
								+ lineSeparator + getString( R.string.metadata_bitrate, info.bitrate );
					}

					// No MP3 metadata information
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// The dialog opens scrolled to the top, since any restored offset belonged to
					// the previous track.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( TRACK_INFO_DIALOG );

					// Compare the url with the last bad url
					isNewBadUrl( item.uri );
				}
			};
			handler.post( task );
		}
	}

	/**
	 * Receiver type with an empty onReceive.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}
}
