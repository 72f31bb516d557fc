/*
 * Runs a playlist screen that shows tracks in a RecyclerView and sends play, pause, stop, skip,
 * shuffle and repeat choices to a bound AudioService, while a bound AudioCacheService tracks each
 * row's download state. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes each of these. Service callbacks, receivers and user actions all read and
 * replace the shared fields playlist, audioService and audioCacheService. The playlist is either
 * built directly from resource arrays or loaded and expanded by Radio158928_PlaylistManager, which
 * reports back by broadcast. Ringtone requests wait on permission screens through
 * pendingRequestCode and pendingTrackType.
 */
package net.mivorio.dev260045.app556216;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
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

public class Radio158928 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean supported;
	/**
	 * Set to true when the activity hands over a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshItem;

	static {
		supported = true;
	}

	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ReachabilityChecker helper = new MivorioActivity.ReachabilityChecker();
	
	/**
	 * progressWhenReady records a refresh spinner request made before the options menu existed, so
	 * that onCreateOptionsMenu can show the spinner later. needRefreshAction decides whether the
	 * refresh item stays in the menu. Both are saved in the instance-state bundle and restored in
	 * onCreate.
	 */
	private boolean progressWhenReady, needRefreshAction;
	
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	
	/**
	 * True while track info dialog 2 should be visible. The trackInfo strings and scroll offset
	 * below hold its content, so onPrepareDialog can refill the dialog after recreation from the
	 * values onSaveInstanceState stored.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * The lookup currently filling the track info. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and showTrackInfo clears it once results arrive.
	 */
	MetadataTask infoTask;
	/**
	 * The item whose info is being fetched. It is saved as "GettingTrackInfo" so a lookup in
	 * progress counts as showing track UI after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Holds the uri of the last live stream whose info lookup reported a negative error code.
	 * isNewHtml compares against it, so asking again for that same stream skips the network lookup
	 * and shows empty station info.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Lower-cases the prefix before appending, so the result is "radio_event".
	 */
	private static String getAnalyticsEventName () { return "Radio" .toLowerCase () + "_event"; }
	
	/**
	 * True when the track resource arrays need expansion through the playlist manager. Only then
	 * do the refresh action, the save in onStop and the reload in onRestart apply.
	 */
	private boolean playlistExpandable;
	Playlist playlist;
	
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * audioService is the bound player, or null before connection and after onDestroy. Most
	 * commands below check it first.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and cleared only in onStop, so together
	 * with serviceBound it stops onStart and playTrack from binding twice. When playOnConnect is
	 * true, track 0 plays once both the service and the playlist are ready; onCreate resets it to
	 * false.
	 */
	private boolean serviceBinding, playOnConnect;
	private CacheBinding queuedLoader;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * Comes from the launch intent's "AutoPlayTrack" extra; -1 means none. onServiceConnected or
	 * updateAdapter uses it, whichever first runs with both a playlist and a service, and then
	 * sets it back to -1 so the track plays only once.
	 */
	private int autoPlayTrackIndex = -1;
	private PlaylistManagerReceiver playlistManagerReceiver; 
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Stays -1 until onCreate reads it from AppInfo. It is passed to AppInfo.getAppName for the
	 * share text fallback.
	 */
	int accentColor = -1;
	private Toast toast = null;

	/**
	 * Tint colours for the player controls. applyToolbarColors overwrites both; primaryColor keeps
	 * this initial value only when the palette colour is -1 and the toolbar theme attribute
	 * resolves to 0.
	 */
	private int primaryColor = -536870913, secondaryColor = -536870913;
	private int toolbarColor;

	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	
	private String statusText;
	
	/**
	 * pendingRequestCode holds the context menu group (1 ringtone, 2 notification, 3 alarm) of a
	 * ringtone request that waits on a permission or settings screen. pendingTrackType, despite
	 * its name, holds the playlist index of the track. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingTrackType = -1;

	private boolean serviceBound = false, cacheBound = false;

	/**
	 * These flags alone gate both the ringtone, notification and alarm entries added to the row
	 * menu and their handling in onContextItemSelected, so all three stay hidden while the flags
	 * are false.
	 */
	private boolean ringtoneMenuEnabled = false, notificationMenuEnabled = false, alarmMenuEnabled = false;
	
	/**
	 * shareMenuEnabled adds Share to each row menu. shareActionEnabled keeps the toolbar share
	 * item as an always-shown action; when it is false, onCreateOptionsMenu removes the item.
	 */
	private boolean shareMenuEnabled = true, shareActionEnabled = true;

	private boolean blinkVisible;
	/**
	 * Each tick flips the current time view between visible and invisible, so the time flashes
	 * while paused. It starts on the Paused state; every place that stops it also makes the view
	 * visible again, so the time is never left hidden.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable () {
				
		@Override
		public void run () {
			// tick tock
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		};
	});

	/**
	 * Stores the status text and shows it as the track title.
	 */
	private void setTrackTitle (String statusText) {
		// statusText is stored before the view lookup, so onSaveInstanceState keeps it even when
		// no title view exists yet. The view is cached; playTrack and onStop set the cache to null
		// so that the next call looks the view up again.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById (R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText (statusText);
		}
	}
	
	/**
	 * Looks up and caches currentTimeView on first use. blinkTask and progressUpdater use the same
	 * view.
	 */
	private void setCurrentTimeText (String millisecondsToTimeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById (R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText (millisecondsToTimeString);
		}
	}

	/**
	 * Built with the no-argument constructor on the thread that constructs the activity, so its
	 * posts run on the main thread. showTrackInfo uses this to move dialog work off task
	 * callbacks.
	 */
	private final Handler handler = new Handler ();
	
	/**
	 * Reads the position from the service and shows it as formatted time. It posts itself again
	 * every 1000 ms while isPlaying is true, so the loop ends at the first tick after playback
	 * stops; refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable () {
		
		@Override
		public void run () {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition ();
					// -1 is shown as "0:00". For example, 65000 is passed to TimeFormatter.format
					// instead.
					if (position != -1) {
						seekBar.setProgress (position);
						setCurrentTimeText (TimeFormatter.format (position));
					}
					else {
						seekBar.setProgress (position);
						setCurrentTimeText ("0:00");
					}
					// Only this check keeps the loop alive; the seek bar exists only after a
					// Stopped broadcast has looked it up.
					if (audioService.isPlaying ()) {
						seekBar.postDelayed (progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition ();
					if (position != -1) {
						setCurrentTimeText (TimeFormatter.format (position));
					}
					else {
						setCurrentTimeText ("0:00");
					}
					if (audioService.isPlaying ()) {
						currentTimeView.postDelayed (progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	
	/**
	 * Runs off the main thread and compares each playlist row's cache record with the disk and the
	 * player. It returns whether any record changed, so onPostExecute redraws only when needed.
	 * activity must be set before execute(), as cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * The owning activity; its fields are read from the background thread.
		 */
		Radio158928 activity;

		@Override
		protected final void onCancelled () { }
		
		@Override
		protected final Boolean doInBackground (Void... params) {
			
			boolean updatePlaylist = false;

			// The service field is read once into a local. onStop sets activity.audioCacheService
			// to null, and the loop keeps working on the local copy.
			final AudioCacheService cacheService = activity.audioCacheService;
			if (activity.playlist != null && cacheService != null) {

				// The value named wifi comes from NetworkUtils.isAvailable and decides whether
				// pinned or downloaded files keep their status. autoCache comes from
				// isDownloadAllowed and decides whether queued rows start downloading.
				boolean wifi = NetworkUtils.isAvailable ();
				
				final boolean autoCache = NetworkUtils.isDownloadAllowed ();
		
				if (activity.audioService != null) {
					
					// When the service plays another playlist, AudioItem.empty() stands in for its
					// current item, so isSameAs always has an object to compare.
					boolean playingCurrentPlaylist = activity.playlist.matches (activity.audioService.getPlaylist ());
					AudioItem playingCurrentAudioItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem () : AudioItem.empty ();
					
					int count = activity.playlist.size ();

					// The loop also stops once the task is cancelled, which onStop does.
					for (int i = 0; i < count && !isCancelled (); i += 1) {
						
                        final AudioItem item = activity.playlist.getItem (i);

                        if (item != null) {
                        	
                            final String key = item.uri;
                            
                            // Each iteration first updates this row's cache record and then
                            // applies the playback state if the row is the one playing.
                            boolean isPlayingCurrentAudioItem = item.isSameAs (playingCurrentAudioItem);
                            
                            // Update the cache state, if necessary.
                            if (cacheService.containsKey (key)) {
                            	
                                final CacheItem cacheState = cacheService.getItem (key);

                                // A pinned record stays pinned only while the availability flag is
                                // true and its file exists at getFilePath. For example, a pinned
                                // row whose file was deleted is unpinned, and the list is redrawn.
                                if (cacheState.cached) {
                                    // Download is pinned.
                                	
                                	boolean alwaysDownload = wifi && isCachedFilePresent (cacheService, cacheState.fileName); 
                                	
                                    if (!alwaysDownload) {
                                        cacheService.setCached (key, false);
                                        updatePlaylist = true;
                                    }
                                }
                                else if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Audio should be downloaded.
                                	
                                	boolean alwaysDownload = wifi && isCachedFilePresent (cacheService, cacheState.fileName); 
                                	
                                	// A downloaded but unpinned record becomes pinned when the
                                	// flag is true and the file exists; otherwise it drops back to
                                	// NONE. Both outcomes count as a change.
                                	if (alwaysDownload) {
                                		cacheService.setCached (key, true);
                                	}
                                	else {
                                		cacheService.setState (key, CacheItem.CacheState.NONE);
                                	}
                                    updatePlaylist = true;
                                }

                                // Read from the record fetched at the top of this iteration,
                                // before the updates above.
                                final CacheItem.CacheState playState = cacheState.state;

                                // Queued rows start downloading only when autoCache allows it, and
                                // only for downloadable items that are not live streams. Starting
                                // a download does not set updatePlaylist.
                                if (autoCache && playState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable () && !item.type.isLiveStream ()) {
                                        cacheService.download (item.uri);
                                    }
                                } 
                                else {
									// A row whose record says PLAYING or STREAMING but that is not
									// the service's current item on this playlist is marked
									// STOPPED.
									if (playState == CacheItem.CacheState.PLAYING || playState == CacheItem.CacheState.STREAMING) {
										// It's supposed to be playing right now, but it
										// isn't.
										if (!playingCurrentPlaylist
												|| !isPlayingCurrentAudioItem) {
											cacheService.setState (key, CacheItem.CacheState.STOPPED);
											updatePlaylist = true;
										}
                                    }
                                }
                            }

                            // This runs whether or not the cache held the key. The playing row
                            // gets STREAMING or PLAYING depending on isStreaming, or PAUSED; a
                            // stopped service leaves the record as it is.
                            if (playingCurrentPlaylist && isPlayingCurrentAudioItem) {
                                if (activity.audioService.isPlaying ()) {
                                	if (activity.audioService.isStreaming ()) {
	                                    cacheService.setState (key, CacheItem.CacheState.STREAMING);
	                                    updatePlaylist = true;
                                	}
                                	else {
	                                    cacheService.setState (key, CacheItem.CacheState.PLAYING);
	                                    updatePlaylist = true;
                                	}
                                } 
                                else if (activity.audioService.isPaused ()) {
                                    cacheService.setState (key, CacheItem.CacheState.PAUSED);
                                    updatePlaylist = true;
                                }
                            }
                        }
					}
				}
				else {
					
					// Without a player, only the pinned and downloaded checks run, and playback
					// states stay as recorded.
					int count = activity.playlist.size ();
					
					for (int i = 0; i < count && !isCancelled (); i += 1) {
						
                        final AudioItem item = activity.playlist.getItem (i);

                        if (item != null) {
                        	
                            final String key = item.uri;
                            
                            // Update the cache state, if necessary.
                            if (cacheService.containsKey (key)) {
                            	
                                final CacheItem cacheState = cacheService.getItem (key);

                                if (cacheState.cached) {
                                    // Download is pinned.
                                	
                                	boolean alwaysDownload = wifi && isCachedFilePresent (cacheService, cacheState.fileName); 
                                	
                                    if (!alwaysDownload) {
                                        cacheService.setCached (key, false);
                                        updatePlaylist = true;
                                    }
                                }
                                else if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Audio should be downloaded.
                                	
                                	boolean alwaysDownload = wifi && isCachedFilePresent (cacheService, cacheState.fileName); 
                                	
                                	if (alwaysDownload) {
                                		cacheService.setCached (key, true);
                                	}
                                	else {
                                		cacheService.setState (key, CacheItem.CacheState.NONE);
                                	}
                                    updatePlaylist = true;
                                }
                            }
                        }
					}
				}
			}
			// true means at least one record changed.
			return Boolean.valueOf (updatePlaylist);
		};
		
		@Override
		protected final void onPostExecute (Boolean result) {
			// Nothing is redrawn after cancellation or when nothing changed. notifyDataSetChanged
			// redraws every row because the task does not track which ones changed.
			if (! isCancelled () && result.booleanValue ()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter (); 
					if (adapter != null) {
						adapter.notifyDataSetChanged ();
					}
				}
			}
		};
	}

	/**
	 * true only when a cache service is bound, the name is non-empty and the file at the service's
	 * path for it exists.
	 */
	private boolean isCachedFilePresent (String fileName) {
		return audioCacheService != null && fileName != null && fileName.length () > 0
				&& new File (audioCacheService.getFilePath (fileName)) .exists ();
	}

	/**
	 * Static form of the check above. It takes the service as an argument so the background task
	 * can pass its own local copy and does not read the activity's field.
	 */
	private static boolean isCachedFilePresent (AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length () > 0
				&& new File (cacheService.getFilePath (fileName)) .exists ();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive (Context context, Intent intent) {
		};
	}

	/**
	 * Receives the bound player. On each connection it merges the activity's playlist with the
	 * service's, refreshes the controls and plays any pending autoplay track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection () {

		@Override
		public void onServiceConnected (ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceReference; the checks below allow for it
			// being null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi ();
			// Restarts the blink stopped in onStop when the service is paused on this playlist.
			if (audioService != null && isPlayingCurrentPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start ();
				}
			}

			if (playlist != null && audioService != null) {

				Playlist serviceList = audioService.getPlaylist ();

				// There are three cases. If the service holds a non-empty list that matches this
				// one, the activity adopts the service's object, whose index and state may be
				// newer. If the service holds a non-matching list, both are left as they are. If
				// the service holds none or an empty one, this playlist is handed to the service.
				if (serviceList != null && serviceList.size () != 0) {
					// Get the playlist from the service.

					boolean thisPlaylist = playlist.matches (serviceList);

					// The adapter is pointed at the adopted object too, so rows and service share
					// one list.
					if (thisPlaylist) {
						// Get the playlist from the service, because it might have changed.
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoStart (false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
						if (adapter != null) {
							adapter.setPlaylist (serviceList);
						}
					}
				}

				else {
					// Store the playlist in the service.
					audioService.setPlaylist (playlist);
					// The same player type and autoStart setting that playTrack and the play
					// button apply.
					audioService.playerType = 3;
					audioService.setAutoStart (false);
				}

				// A pending autoplay index takes priority over playOnConnect. Both are cleared
				// afterwards so playback starts once per launch; playTrack only proceeds if the
				// adapter has that row.
				if (autoPlayTrackIndex >= 0) {
					playTrack (autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playOnConnect = false;
				}
				else if (playOnConnect) {
					playTrack (0);
					playOnConnect = false;
				}
			}

		}

		@Override
		public void onServiceDisconnected (ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service. Each connection selects and merges the cache files and then
	 * starts a new CacheSyncTask, which onStop cancels.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection () {

		@Override
		public void onServiceConnected (ComponentName name, IBinder binder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The file is selected and merged before the task starts, because the task reads cache
			// records from the service.
			audioCacheService.selectFile ("audio_cache.dat");
			audioCacheService.mergeFile ("Radio158928_cache.dat");
			// A fresh task is needed each time because an AsyncTask can run only once.
			cacheTask = new CacheSyncTask ();
			cacheTask.activity = Radio158928.this;
			cacheTask.execute ();
		}

		// Resets the bound flag and queuedLoader; audioCacheService itself is cleared in onStop.
		@Override
		public void onServiceDisconnected (ComponentName name) {
			cacheBound = false;
			queuedLoader = null;
		}
	};

	private int displayRotation = -1;

	/**
	 * Swaps the refresh item for the refresh_progress layout. If the menu is not built yet, it
	 * only sets progressWhenReady, and onCreateOptionsMenu calls this again once refreshItem
	 * exists.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView (refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh item and clears progressWhenReady, so a request made before the
	 * menu existed is dropped too.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView (refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Order of lookup: the stored PLAYLIST_MODE preference, then the playlist's mode, then the
	 * service's, then SEQUENTIAL. For example, with nothing stored, no playlist and a service in
	 * SHUFFLE, the result is SHUFFLE.
	 */
	private Playlist.ShuffleMode getPlayMode() {

		String storedMode = getAudioPreferences ().getString ("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException for a name that matches no constant;
		// setPlaylistMode stores name(), so its values read back cleanly.
		Playlist.ShuffleMode playMode = storedMode != null ? Playlist.ShuffleMode.valueOf (storedMode) : null;

		if (playMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			playMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playMode;
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE. This is a separate file from getPreferences, which
	 * holds the list position and track.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The playlist travels through the static setCurrentPlaylist, not the intent; only the file
	 * name is an extra. The result arrives as a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.action.SAVE", null, this,
				Radio158928_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158928_playlist.json");
		Radio158928_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which then triggers a refresh. Callers pass a day or 0 as the maximum age.
	 */
	private void loadPlaylist(long refreshMilliseconds) {
		Intent loadIntent = new Intent("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.action.LOAD", null, this,
				Radio158928_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158928_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Starts an expansion of the four track resource arrays. The manager saves the result to the
	 * playlist file afterwards, and the spinner stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio158928_PlaylistManager.class);
		// The expander builds a seed playlist carrying the path, owner class and modes. It is
		// stored through setCurrentPlaylist before the service starts, with repeat always OFF.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio158928/radio_playlist_556216_260045_158928";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio158928_PlaylistManager.setCurrentPlaylist(expander.build());
		// Only the resource ids are sent; the manager resolves the arrays itself.
		expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio158928_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio158928_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio158928_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio158928_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", "Radio158928_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Saves the scroll position and, when a playlist exists, its player state and current index.
	 * updateAdapter reads listIndex back to restore the scroll. It runs in onPause and before a
	 * refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {

			// -1 means no row is fully visible, for example while a single tall row fills the
			// screen, and it is stored as 0.
			int start = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (start == -1) {
				start = 0;
			}

			SharedPreferences pref = getPreferences (MODE_PRIVATE);

			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", start);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The main guard in this class: service commands and broadcast updates apply only while the
	 * service's playlist matches this one.
	 */
	private boolean isPlayingCurrentPlaylist () {

		return audioService != null && playlist != null && playlist.matches (audioService.getPlaylist ());
	}
	
	/**
	 * The pause button shows only while playing and while the service plays this playlist;
	 * otherwise the play button shows. For example, if the service plays another screen's
	 * playlist, play is shown here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById (R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility (playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility (playing ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick (View view) {
		
		if (view != null) {
			int viewId = view.getId ();
			
			// The play button replaces the service's playlist with this one and asks it to play
			// the current index (0 without a playlist). It does nothing until the service is
			// bound.
			if (viewId == R.id.play) {
				
				if (audioService != null) {
					audioService.setPlaylist (playlist);
					audioService.playerType = 3;
					Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
					intent.putExtra ("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex () : 0);
					intent.putExtra ("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
					startService (intent);
					getAnalyticsEventName ();
					getActivityTitleForAnalytics ();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
				}
			}
			else if (viewId == R.id.prev) {
				// While this playlist is playing, the service rewinds; otherwise only the local
				// cursor moves back and the rows are redrawn, without starting playback.
				if (isPlayingCurrentPlaylist ()) {
					startService (new Intent (audioService.getRewindAction (), null, this, audioService.getClass ()));
				}
				else if (playlist != null) {
					playlist.previous ();
					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null) {
						adapter.notifyDataSetChanged ();
					}
				}
				else {
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG) .show ();
				}
			}
			else if (viewId == R.id.next) {
				// Mirrors prev: service skip while playing this list, or a manual advance of the
				// local cursor.
				if (isPlayingCurrentPlaylist ()) {
					startService (new Intent (audioService.getSkipAction (), null, this, audioService.getClass ()));
				}
				else if (playlist != null) {
					playlist.next (Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter ();
					if (adapter != null) {
						adapter.notifyDataSetChanged ();
					}
				}
				else {
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG) .show ();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles from getPlayMode, so a stored preference wins over the playlist's own
				// field.
				if (getPlayMode () == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
				// starts from OFF, so the first tap gives ONE_TRACK.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Writes the mode to this playlist and to the service's playlist, which may be different
	 * objects, and stores its name for getPlayMode. A toast appears only for a non-empty message,
	 * and the menu paths pass null.
	 */
	private void setPlaylistMode (Playlist.ShuffleMode shuffleMode, String toastMessage) {
		
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// The service's list is fetched separately because it may not be the same object as
		// playlist.
		Playlist serviceList = audioService != null ? audioService.getPlaylist () : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}
		
		SharedPreferences pref = getAudioPreferences ();

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit ();
			if (editor != null) {
				editor.putString ("PLAYLIST_MODE", shuffleMode.name ());
				editor.commit ();
			}
		}
		if (toastMessage != null && toastMessage.length () > 0) {
			showToast (toastMessage);
		}
	}
	
	/**
	 * The service gets the repeat mode through its setter, the playlist through its field, and the
	 * name is saved as REPEAT_MODE.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage) {
		
		if (audioService != null) {
			audioService.setRepeatMode (repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences pref = getAudioPreferences ();

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit ();
			if (editor != null) {
				editor.putString ("REPEAT_MODE", repeatMode.name ());
				editor.commit ();
			}
		}
		if (toastMessage != null && toastMessage.length () > 0) {
			showToast (toastMessage);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName ();
			getActivityTitleForAnalytics ();
		}
	}

	/**
	 * Moves the playlist cursor even when no service is bound. Playback starts only when the
	 * adapter has an item at trackIndex and the service exists.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item comes from the adapter, so trackIndex must be valid in the adapter's current
		// list.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
		AudioItem selectedItem = adapter != null ? adapter.getItem (trackIndex) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart (false);
			final Intent trackIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			trackIntent.putExtra("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
			startService (trackIntent);
			// refreshPlaybackUi sets the title only while this cache is null, so clearing it here
			// makes the new track's title show.
			trackTitleView = null;
			// If the service is not bound yet, the same intent binds it, and onServiceConnected
			// refreshes the UI; otherwise the refresh happens at once.
			if (! serviceBound) {
				serviceBinding = true;
				bindService (trackIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi ();
			}
		}
	}


	/**
	 * The menu is built only for a valid index. Each item's id carries the track index and its
	 * group id carries the action, and onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int contextItemIndex) {
		if (playlist != null && playlist.isValidIndex(contextItemIndex)) {
			AudioItem trackInfo = playlist.getItem(contextItemIndex);
			if (trackInfo != null) {
				menu.setHeaderTitle(trackInfo.title);
				menu.add(6, contextItemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone also requires a phone radio (see hasTelephony).
			if (ringtoneMenuEnabled && hasTelephony ()) {
				menu.add (1, contextItemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add (2, contextItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add (3, contextItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, contextItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * true for a uri other than the last one that failed, so a failing stream is fetched again
	 * only after a different stream has failed.
	 */
	private boolean isNewHtml (String possiblyBadHtml) {
		return possiblyBadHtml != null && ! possiblyBadHtml .equals (lastBadHtml);
	}

	/**
	 * Dispatches on the menu group: 1-3 ringtones, 4 share, 6 track info, and 11-19 play,
	 * download, cancel, pause, stop, reset and delete. An id of -1 or an unknown group goes to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {

		boolean handled = false;

		// The item id is the playlist index that onCreateItemContextMenu stored.
		int trackIndex = item.getItemId ();

		if (trackIndex != -1) {

			handled = true;

			switch (item.getGroupId ()) {
			// Groups 1-3 go straight to the storage permission step when system settings may be
			// written. Otherwise they first ask the user to allow that, and the request waits in
			// the pending fields.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings ()) {
						setRingtoneWithPermission (1, trackIndex);
					}
					else {
						showWriteSettingsDialog (1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings ()) {
						setRingtoneWithPermission (2, trackIndex);
					}
					else {
						showWriteSettingsDialog (2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings ()) {
						setRingtoneWithPermission (3, trackIndex);
					}
					else {
						showWriteSettingsDialog (3, trackIndex);
					}
				}
				break;
			// Shares the row's text, or "listening to" plus the app name when the text is empty. A
			// missing item or playlist gives an error toast instead.
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					int messageId = 0;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem (trackIndex);
						if (selectedItem != null) {
							String shareText = buildShareText (selectedItem);
							// buildShareText wraps even an empty title in the listening_to format.
							String defaultString = shareText.length () == 0 ? getString (R.string.listening_to, AppInfo.getAppName (this, accentColor)) : shareText;
							intent = new Intent (Intent.ACTION_SEND);
							intent.setType ("text/plain");
							intent.putExtra (Intent.EXTRA_TEXT, defaultString);
						}
						
						else {
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText (this, messageId, Toast.LENGTH_LONG) .show ();
						}
					}
					else {
						messageId = R.string.error_no_playlist;
						Toast.makeText (this, messageId, Toast.LENGTH_LONG) .show ();
					}
					if (intent != null) {
						startActivity (intent);
					}
				}
				break;
			// Stores the item and opens progress dialog 3; onPrepareDialog starts the actual
			// lookup.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem (trackIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream ();
						pendingItem = selectedItem;
						showDialog (3);
					}
				}
				break;
			// Download-then-play applies only to downloadable items that are not live streams. It
			// builds the AudioService play intent, wraps it in a PendingIntent and hands that to
			// the cache service, or to a DOWNLOAD intent when the cache service is not bound.
			case 11:
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem (trackIndex);
					if (selectedItem != null && selectedItem .isDownloadable () && ! selectedItem .type .isLiveStream ()) {
						// A fresh IdGenerator request code keeps this PendingIntent distinct from
						// others for the same service.
						int pendingIntentId = IdGenerator.next (); 
						Playlist pl = playlist;
						String trackTitle = selectedItem .title;
						final Intent playIntent = new Intent ("net.mivorio.dev260045.app556216.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra ("net.mivorio.dev260045.app556216.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra ("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra ("net.mivorio.dev260045.app556216.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra ("net.mivorio.dev260045.app556216.extra.PLAYLIST_MANAGER_PREFIX", Radio158928_PlaylistManager.getActionPrefix ());
						if (trackTitle != null && ! trackTitle.isEmpty ()) {
							playIntent.putExtra ("net.mivorio.dev260045.app556216.extra.TITLE", trackTitle);
						}
						// Add PendingIntent that will load the stored playlist if the service has started and stopped.
						final Intent loadIntent = Radio158928_PlaylistManager.createLoadIntent (this, "Radio158928_playlist.json");
						// A load intent for the stored playlist file rides along as a
						// PendingIntent extra, so the service can reload the list after it has
						// stopped.
						playIntent.putExtra ("net.mivorio.dev260045.app556216.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService (this, IdGenerator.next (), loadIntent, 0));
						// A null result gives an error toast and no download.
						final PendingIntent playService = PendingIntent.getService (this, pendingIntentId, playIntent, 0);
						if (playService != null) {
							// When bound, the cache service is called directly; otherwise the
							// DOWNLOAD action with AUTOPLAY true and the PendingIntent has the
							// same effect.
							if (audioCacheService != null) {
								// Play the audio track.
								audioCacheService .download (selectedItem.uri, false, true, playService);
							}
							else {
								// Play the audio track when it's downloaded.
								final Intent downloadIntent = new Intent ("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
								downloadIntent.putExtra ("net.mivorio.dev260045.app556216.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra ("net.mivorio.dev260045.app556216.extra.AUTOPLAY", true);
								downloadIntent.putExtra ("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", playService);
								startService (downloadIntent);
							}
							getAnalyticsEventName ();
							getActivityTitleForAnalytics ();
						}
						else {
							Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG) .show ();
						}
					}
				}
				break;
			// Download only, with the same eligibility rules as group 11 and AUTOPLAY false in the
			// unbound form.
			case 12:
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem (trackIndex);
					if (selectedItem != null && selectedItem .isDownloadable () && ! selectedItem .type .isLiveStream ()) {
						if (audioCacheService != null) {
							audioCacheService.download (selectedItem.uri);
						}
						else {
							final Intent downloadIntent = new Intent ("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
							downloadIntent.putExtra ("net.mivorio.dev260045.app556216.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra ("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
							startService (downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; there is no intent form.
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem selectedItem = playlist.getItem (trackIndex);
					if (selectedItem != null) {
						audioCacheService .cancelDownload (selectedItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack (trackIndex);
				getAnalyticsEventName ();
				getActivityTitleForAnalytics ();
                break;
			// Pause (16) and stop (17) act only when the row is the current track of the playlist
			// the service is playing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart (false);
					Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
					startService (intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart (false);
					Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
					startService (intent);
				}
				break;
			// Reset: for the playing track, the service resets and the cache value for its uri
			// becomes 0. For other rows, only the cache value is cleared, and only while bound.
			// Rows are redrawn after either.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					// The current track is compared on the playing list, not just this playlist.
					if (playlist.matches (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart (false);
						audioService.reset ();
                        if (audioCacheService != null) {
                            audioCacheService.setValue (playlist.getUri (trackIndex), 0);
                        }
						changed = true;
					}
                    else if (audioCacheService != null) {
                        audioCacheService.setValue (playlist.getUri (trackIndex), 0);
                        changed = true;
                    }
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter ();
						if (adapter != null) {
							adapter.notifyDataSetChanged ();
						}
					}
				}
				break;
			// Deletes the cached file directly when bound, otherwise through the DELETE action.
			case 19:
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem (trackIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile (selectedItem.uri);
						}
						else {
							final Intent deleteIntent = new Intent ("net.mivorio.dev260045.app556216.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
							deleteIntent.putExtra ("net.mivorio.dev260045.app556216.extra.FROM_URI", selectedItem.uri);
							startService (deleteIntent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		if (! handled) {
			handled = super.onContextItemSelected (item);
		}
		return handled;
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws, and the
	 * callers here pass only those three.
	 */
	private String getRingtoneTypeName (int ringtoneType) {
		
		int nameId;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
		}
		return getString (nameId);
	}
	
	/**
	 * Inflates the menu and shows or removes the share and refresh items. A spinner requested
	 * before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		
		final MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.radio_list_options_menu, menu);

		// When the share action is disabled, the share item is removed instead.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem (R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem (R.id.share);
		}
		
		// refreshItem is kept only when refresh is needed, which is what lets show and hide
		// progress reach it.
		if (needRefreshAction) {
			refreshItem = menu.findItem (R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, false);
	}

	/**
	 * Creates the adapter on first use, otherwise gives it the new playlist. It then restores the
	 * saved scroll position and starts a pending autoplay once a service exists.
	 */
	private void updateAdapter() {

		if (recyclerView == null) {
			return;
		}

		// The adapter receives this activity for item clicks and context menus, together with the
		// row layout.
		if (recyclerView.getAdapter () == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio158928));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row saved by savePlaybackState, or 0 if none was saved.
		SharedPreferences pref = getPreferences (MODE_PRIVATE);

		if (pref != null) {
			int start = pref.getInt ("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(start);
			}
		}

		// With no service yet, autoplay waits for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {

				boolean thisPlaylist = playlist.matches (audioService.getPlaylist ());

				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. A service that is playing, or paused
				// on this list, is left alone, but the index is consumed either way.
				if (audioService.isStopped() || audioService.isPaused () && !thisPlaylist) {
					playTrack (autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// Without an autoplay index, the method returns here unless playOnConnect is set,
				// and the flag stays as it is.
				if (!playOnConnect) {
					return;
				}

				boolean thisPlaylist = playlist.matches (audioService.getPlaylist ());

				if (audioService.isStopped() || audioService.isPaused () && !thisPlaylist) {
					playTrack (0);
				}
			}
			playOnConnect = false;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString (R.string.Radio158928_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	/**
	 * The names of parent activities come from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray () {
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is decided by the shared static helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable (this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 is the settings screen opened by showWriteSettingsDialog.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		// If writing settings is now allowed, the waiting ringtone request continues; if not, it
		// is dropped. Every result is also passed to super.
		if (requestCode == 50) {
			if (canWriteSettings ()) {
				if (pendingRequestCode != -1 && pendingTrackType != -1) {
					setRingtoneWithPermission (pendingRequestCode, pendingTrackType);
				}
			}
			else {
				// No Write Settings permission. Cancel the task.
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		}
		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Builds the controls and list, restores state, and then loads, waits for, or directly builds
	 * the playlist depending on whether the manager is busy.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle (R.string.Radio158928_activity_title);

		// The controls stub is inflated with radio_controls; if that yields no view, the stub is
		// hidden.
		ViewStub controlsViewStub = (ViewStub)findViewById (R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource (R.layout.radio_controls);
			controlsViewStub.setInflatedId (-1);
			View inflatedView = controlsViewStub.inflate ();
			if (inflatedView == null) {
				controlsViewStub.setVisibility (View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById (R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener (this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener (this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById (R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener (this);
		}

		// The list uses a vertical LinearLayoutManager, kept in a field for savePlaybackState and
		// updateAdapter.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the colour as not yet read.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean showingTrackUi = false;

		// Restores what onSaveInstanceState wrote; the keys must match there.
		if (savedInstanceState != null) {
			showingTrackUi = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackUi;
			// The key spelling "LastBad7Html" is shared with onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem counts as showing track UI, which makes the load below ask
			// for a maximum age of 0 instead of a day.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackUi = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay index is read only on a fresh start, so recreation does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playOnConnect = false;

		// When the manager is idle, this call starts the work. When it is busy, the result arrives
		// through the receiver registered in onStart.
		if (!Radio158928_PlaylistManager.isLoadingOrExpanding(
				this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio158928_track_types,
					R.array.Radio158928_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a normal launch asks for a playlist at most one day old
				// (AlarmManager.INTERVAL_DAY); with track info open or pending, it asks for 0.
				loadPlaylist ((!showingTrackInfo && !showingTrackUi) ? AlarmManager.INTERVAL_DAY : 0L);
			}
			else {
				// A playlist that needs no expansion is built from the resource arrays right here,
				// with the same path, the stored shuffle mode and repeat OFF, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio158928/radio_playlist_556216_260045_158928";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
						R.array.Radio158928_track_files,
						R.array.Radio158928_track_titles,
						R.array.Radio158928_track_descriptions,
						R.array.Radio158928_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getPlayMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				updateAdapter();
			}
		}
		else {
			// A restored bundle already holds these flags, so they are recomputed only on a fresh
			// start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio158928_track_types,
						R.array.Radio158928_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While the manager is expanding, the spinner shows until PLAYLIST_EXPANDED or an
			// error arrives.
			if (Radio158928_PlaylistManager.isExpanding(
					this)) {
				showRefreshProgress ();
			}
		}
		
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read once here; -1 stays if no display is returned.
        Display display = ((WindowManager)getSystemService (WINDOW_SERVICE)) .getDefaultDisplay ();
        if (display != null) { 
        	displayRotation = display.getRotation ();
        }

		// -1 makes applyToolbarColors take the colours from the toolbar theme until a palette
		// arrives.
		applyToolbarColors(-1);
	}
	
    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then appends the uri when the
     * item is shareable and wraps the result in listening_to. For example, title Song, artist A
     * and year 1999 give "Song (A, 1999)".
     */
    private String buildShareText(AudioItem audioItem) {
    	
		String shareText = "";
		
		if (audioItem != null) {
			String shareTitle = audioItem.title;
			
			if (shareTitle != null && shareTitle.length () > 0) {
				String shareArtist = audioItem.artist;
				String shareAlbum = audioItem.album;
				String shareYear = audioItem.year;

				boolean hasArtist = shareArtist != null && shareArtist.length () > 0;
				boolean hasAlbum = shareAlbum != null && shareAlbum.length () > 0;
				boolean hasYear = shareYear != null && shareYear.length () > 0;

				// The brackets appear only if at least one of artist, album or year is non-empty.
				if (hasArtist || hasAlbum || hasYear) {
					shareTitle += " (";
					if (hasArtist) {
						shareTitle += shareArtist;
						if (hasAlbum) {
							shareTitle += ", " + shareAlbum;
						}
						if (hasYear) {
							shareTitle += ", " + shareYear;
						}
					}
					else if (hasAlbum) {
						shareTitle += shareAlbum;
						if (hasYear) {
							shareTitle += ", " + shareYear;
						}
					}
					else if (hasYear) {
						shareTitle += shareYear;
					}
					shareTitle += ")";
				}
				
				shareText = shareTitle;
				
				// The uri follows the title after a space only for shareable items.
				if (audioItem.isShareable ()) {
					if (shareText.length () > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else {
				// No title; fall back to the URL.
				shareTitle = audioItem.uri;
				// With no title, the uri alone is used, and only if it is non-empty.
				if (shareTitle != null && shareTitle.length () > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		// Even empty text is passed through the format string.
		return getString (R.string.listening_to, shareText);
    }

	/**
	 * Id 2 is the track info dialog and id 3 the "getting track info" progress dialog; other ids
	 * go to super.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		
		Dialog dialog = null;
		
		switch (id) {
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position.
		case 2: {
			LayoutInflater inflater = LayoutInflater.from (this);
			trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle (R.string.track_info_dialog_title)
				.setView (trackInfoView)
				.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {

					@Override
					public void onClick (DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener (new DialogInterface.OnCancelListener () {

					@Override
					public void onCancel (DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}) .create ();
			break;
        }
		// Cancelling stops the running lookup and removes the dialog, so the next showDialog(3)
		// builds and prepares it again. Nothing happens if no task is running.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate (true); 
			progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener () {

				@Override
				public void onCancel (DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel (true);
						infoTask = null;
						pendingItem = null;
						removeDialog (3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		default: {
			dialog = super.onCreateDialog (id);
		}
		}
		return dialog;
	}

	/**
	 * Options menu handler; any item left unhandled goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		boolean handled;

		switch (item.getItemId ()) {
		// No current track is looked up; the toast always shows.
		case R.id.goto_current_track:
			Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG) .show ();
			handled = true;
			break;
		// The scroll position is saved before expansion replaces the list.
		case R.id.refresh:
			savePlaybackState ();
			refreshPlaylist ();
			getAnalyticsEventName ();
			getActivityTitleForAnalytics ();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode (Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		// Share text comes from the service's now-playing title and uri when it has a track,
		// otherwise from the playlist's current item, and falls back to "listening to" plus the
		// app name.
		case R.id.share: {
			String shareText = "";
			// A title equal to the no_track string is not shared.
			if (audioService != null && audioService.hasCurrentTrack ()) {
				String nowPlaying = audioService.getTrackTitle ();
				if (nowPlaying != null && nowPlaying.length () > 0
						&& !nowPlaying.equals (getString (R.string.no_track))) {
					shareText = getString (R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem ();
				if (currentItem != null && currentItem.isShareable ()) {
					if (shareText.length () > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex () != -1) {
				// Used only when the service has no current track and the playlist has a current
				// index.
				shareText = buildShareText (playlist.getCurrentItem ());
			}
			String text = shareText.length () == 0
					? getString (R.string.listening_to, AppInfo.getAppName (this, accentColor)) : shareText;
			Intent intent = new Intent (Intent.ACTION_SEND);
			intent.setType ("text/plain");
			intent.putExtra (Intent.EXTRA_TEXT, text);
			startActivity (intent);
			handled = true;
			break;
		}
		// Both shuffle items report not handled, so the item is also passed to super after the
		// mode has changed.
		case R.id.shuffle_mode_off:
			setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		// Stop is sent only when the service is bound, but the item always counts as handled.
		case R.id.stop:
			if (audioService != null) {
				startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (! handled) {
			return super.onOptionsItemSelected (item);
		}
		return true;
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad ();
		AdHelper.loadBanner(this, (LinearLayout)findViewById (R.id.contentAdLayout));
	}

	/**
	 * The lookup is cancelled and the references dropped before super runs.
	 */
	@Override
	protected void onDestroy () {
		if (infoTask != null) {
			infoTask.cancel (true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy ();
	}

	/**
	 * type is the menu group 1-3 and trackType is the track index. Both are stored as pending, and
	 * then the storage write permission is checked; once it is granted, the ringtone is set at
	 * once.
	 */
	private void setRingtoneWithPermission (int type, int trackType) {

		pendingRequestCode = type;
		pendingTrackType = trackType;
		
		// Without the permission, either an explanation dialog leads to the request, or the
		// request is made directly. The request code is the group, which
		// onRequestPermissionsResult maps back.
		if (ContextCompat.checkSelfPermission (
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			
			// Permission to write audio file is not granted.
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale (
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// Show a dialog and request the permission.
				String message = getString (R.string.file_save_permission_request);

				// OK requests the permission; Cancel, or any other button, clears the pending
				// request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener () {

					@Override
					public void onClick (DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions (
									Radio158928.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {

					@Override
					public void onCancel (DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
				};
				
				showConfirmDialog (message, listener, cancelListener);
			}
			else {
				// No explanation needed; request the permission.
				// The callback method gets the
				// result of the request.
				ActivityCompat.requestPermissions (
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else {

			// Groups 1, 2 and 3 map to ringtone, notification and alarm types.
			switch (type) {
			case 1:
				setRingtoneForTrack (trackType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneForTrack (trackType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneForTrack (trackType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The pending values are cleared once the request has been carried out.
			pendingRequestCode = -1;
			pendingTrackType = -1;
		}
	}

	/**
	 * Sets the track as the system sound of the given type through SetRingtoneService. It needs
	 * mounted external storage and a valid index; live streams are refused, and a ringtone also
	 * needs a phone radio.
	 */
	private void setRingtoneForTrack (int trackNumber, int ringtoneType) {

		String state = Environment.getExternalStorageState();
		// When storage is not mounted, a toast names the ringtone type that could not be set.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
				if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
		                Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG) .show ();
                    }
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service receives the item, the playlist folder and the
						// RingtoneManager type, and reports back through SET or ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG) .show ();
				}
			}
			else {
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG) .show ();
			}
		}
		else {
			// Unable to set ringtone. SDCard is not mounted.
			String title = getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (ringtoneType));
			Toast.makeText (this, title, Toast.LENGTH_LONG) .show ();
		}
	}
	
	/**
	 * The same listener handles OK and Cancel; the listener tells them apart by which button was
	 * pressed.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show ();
	}
	
	/**
	 * Before API 23 no per-app grant exists, so the result is always true.
	 */
	@TargetApi (Build.VERSION_CODES.M)
	private boolean canWriteSettings () {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite (this);
		}
		else {
			return true;
		}
	}
	
	/**
	 * Stores the request as pending, then asks the user to allow writing system settings. OK opens
	 * that settings page with request code 50, and onActivityResult continues from there.
	 */
	private void showWriteSettingsDialog ( int type, final int trackType ) {
		
		pendingRequestCode = type;
		pendingTrackType = trackType;
		
		String message = getString (R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener () {

			@Override
			public void onClick (DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent grant = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app.
						grant.setData (Uri.parse ("package:net.mivorio.dev260045.app556216"));
						startActivityForResult (grant, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {

			@Override
			public void onCancel (DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		};
		
		showConfirmDialog (message, listener, cancelListener);
	}

	/**
	 * Called from lookup callbacks. It fills the trackInfo fields and swaps the progress dialog
	 * for the info dialog on the main thread through handler.
	 */
	void showTrackInfo (final AudioItem item, final StreamStatus stationInfo) {
		
		// These are cleared at once, so a state save from now on no longer resumes the lookup.
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {

			// All dialog calls run inside the posted runnable on the main thread.
			handler.post ( new Runnable () {

				@SuppressWarnings ("deprecation")
				@Override
				public void run () {

					removeDialog (3);
					
					// A null status, or the StreamStatus.empty() instance (compared by identity),
					// gives the item title alone and no station section.
					if (stationInfo == null || stationInfo == StreamStatus.empty ()) {
						trackInfoTitle = item .title;
						trackInfoShoutcast = "";
					}
					else {
						// The song title goes after two line breaks below the item title, and each
						// station figure gets its own line.
						String NEWLINE = System.getProperty ("line.separator");
						trackInfoTitle = stationInfo.getSongTitle ().length () > 0 ?
								item.title + NEWLINE + NEWLINE + stationInfo.getSongTitle () :
								item.title;
						trackInfoShoutcast = getString(
								stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
								getString (R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + NEWLINE +
								getString (R.string.metadata_peak_listeners, stationInfo.peakListeners) + NEWLINE +
								getString (R.string.metadata_max_listeners, stationInfo.maxListeners) + NEWLINE +
								getString (R.string.metadata_bitrate, stationInfo.bitrate);
					}
					
					// Artist, album and year are always empty here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item .description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog (2);

					isNewHtml (item.uri);
				}
			});
		}
	}

	/**
	 * Carries the service's current track and player state over to a freshly loaded playlist, then
	 * hands the playlist to the service. It returns early, and hands nothing over, when the
	 * service's list differs from playlist and does not match the new one.
	 */
	private void syncWithServicePlaylist (Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist ();
			if (serviceList != null) {
				Playlist.checkConsistency ();
				// Matching lists that are not equal need the current index carried over.
				if (! serviceList.isEqualTo ((Object) playlist)) {
					if (! serviceList.matches (newPlaylist)) {
						return;
					}

					// We want the current track from the service, it might have changed.
					int currentIndex = serviceList.getCurrentIndex ();
					// The index is found again when the service's index is -1 or no longer points
					// at its current item. The lookup is by item first and then by uri; for
					// example, a service item missing from the new list leaves -1, and the index
					// is not set.
					if (currentIndex == -1 || ! AudioItem.areSame (serviceList.getItem (currentIndex), audioService.getCurrentItem ())) {
						AudioItem currentSelection = audioService.getCurrentItem ();
						if (currentSelection != null) {
							currentIndex = newPlaylist.indexOf (currentSelection);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri (currentSelection.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex (currentIndex)) {
						newPlaylist.setCurrentIndex (currentIndex);
					}
				}
				// The player state is copied even when the lists were already equal.
				newPlaylist.playerState = audioService.getState ();
			}
			// This also runs when the service holds no playlist.
			audioService.setPlaylist (newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Refreshes the title, time and play or pause buttons only while the service plays this
	 * playlist. It starts progressUpdater when playing.
	 */
	private void refreshPlaybackUi () {

		if (audioService != null && isPlayingCurrentPlaylist ()) {
			if (audioService.hasCurrentTrack ()) {
				// Only sets the title while the cached view is null, which is after creation,
				// onStop or playTrack.
				if (trackTitleView == null) {
					setTrackTitle (audioService.getTrackTitle ());
				}
				final int currentPosition = audioService.getPosition ();
				setCurrentTimeText (currentPosition != -1 ? TimeFormatter.format (currentPosition) : "0:00");
				
				// The first tick is 1000 ms after this refresh.
				if (audioService.isPlaying () && currentTimeView != null) {
					currentTimeView.postDelayed (progressUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText ("0:00");
			}
			updatePlayPauseButtons (audioService.isPlaying ());
		}
	}

	/**
	 * The playback position is saved on every pause.
	 */
	@Override
	protected void onPause() {

		super.onPause();
        
        savePlaybackState();

		// Cleared here, after onRetainCustomNonConfigurationInstance may have set it.
		retainingInstance = false;
	}

	/**
	 * Case 2 fills the info dialog from the stored fields. Case 3 starts the lookup for
	 * pendingItem; when that is null, it removes itself.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		
		super.onPrepareDialog (id, dialog);

		switch (id) {
		case 2:
			// Each section's heading, divider line and text show together when its field is
			// non-empty and hide together otherwise. For example, an empty year hides all three
			// year views.
			if (showingTrackInfo && trackInfoView != null) {
				
				TextView titleTextView = (TextView)trackInfoView.findViewById (R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText (trackInfoTitle != null && trackInfoTitle.length () > 0 ? trackInfoTitle : getString (R.string.track_has_no_title));
				}

				{
					View artistHeadingTextView = trackInfoView.findViewById (R.id.artist_heading);
					View artistLineTextView = trackInfoView.findViewById (R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById (R.id.artist_text);
					// Artist, album, year, station and description repeat the same show or hide
					// pattern with their own ids.
					if (trackInfoArtist != null && trackInfoArtist.length () > 0) {
						if (artistHeadingTextView != null) {
							artistHeadingTextView.setVisibility (View.VISIBLE);
						}
						if (artistLineTextView != null) {
							artistLineTextView.setVisibility (View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText (trackInfoArtist);
							artistTextView.setVisibility (View.VISIBLE);
						}
					}
					else {
						if (artistHeadingTextView != null) {
							artistHeadingTextView.setVisibility (View.GONE);
						}
						if (artistLineTextView != null) {
							artistLineTextView.setVisibility (View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility (View.GONE);
						}
					}
				}
				{
					View albumHeadingTextView = trackInfoView.findViewById (R.id.album_heading);
					View albumLineTextView = trackInfoView.findViewById (R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById (R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length () > 0) {
						if (albumHeadingTextView != null) {
							albumHeadingTextView.setVisibility (View.VISIBLE);
						}
						if (albumLineTextView != null) {
							albumLineTextView.setVisibility (View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText (trackInfoAlbum);
							albumTextView.setVisibility (View.VISIBLE);
						}
					}
					else {
						if (albumHeadingTextView != null) {
							albumHeadingTextView.setVisibility (View.GONE);
						}
						if (albumLineTextView != null) {
							albumLineTextView.setVisibility (View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility (View.GONE);
						}
					}
				}
				{
					View yearHeadingTextView = trackInfoView.findViewById (R.id.year_heading);
					View yearLineTextView = trackInfoView.findViewById (R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById (R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length () > 0) {
						if (yearHeadingTextView != null) {
							yearHeadingTextView.setVisibility (View.VISIBLE);
						}
						if (yearLineTextView != null) {
							yearLineTextView.setVisibility (View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText (trackInfoYear);
							yearTextView.setVisibility (View.VISIBLE);
						}
					}
					else {
						if (yearHeadingTextView != null) {
							yearHeadingTextView.setVisibility (View.GONE);
						}
						if (yearLineTextView != null) {
							yearLineTextView.setVisibility (View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility (View.GONE);
						}
					}
				}
				{
					View shoutcastHeadingTextView = trackInfoView.findViewById (R.id.shoutcast_heading); 
					View shoutcastLineTextView = trackInfoView.findViewById (R.id.shoutcast_line); 
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById (R.id.shoutcast_text); 
					if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0) {
						if (shoutcastHeadingTextView != null) {
							shoutcastHeadingTextView.setVisibility (View.VISIBLE);
						}
						if (shoutcastLineTextView != null) {
							shoutcastLineTextView.setVisibility (View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText (trackInfoShoutcast);
							shoutcastTextView.setVisibility (View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingTextView != null) {
							shoutcastHeadingTextView.setVisibility (View.GONE);
						}
						if (shoutcastLineTextView != null) {
							shoutcastLineTextView.setVisibility (View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility (View.GONE);
						}
					}
				}
				{
					View descriptionHeadingTextView = trackInfoView.findViewById (R.id.description_heading); 
					View descriptionLineTextView = trackInfoView.findViewById (R.id.description_line); 
					TextView descriptionTextView = (TextView)trackInfoView.findViewById (R.id.description_text); 
					if (trackInfoDescription != null && trackInfoDescription.length () > 0) {
						if (descriptionHeadingTextView != null) {
							descriptionHeadingTextView.setVisibility (View.VISIBLE);
						}
						if (descriptionLineTextView != null) {
							descriptionLineTextView.setVisibility (View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText (trackInfoDescription);
							descriptionTextView.setVisibility (View.VISIBLE);
							// The scroll is posted so it runs after layout, restoring the offset
							// saved before recreation.
							final ScrollView scroll = (ScrollView)trackInfoView .findViewById (R.id.scrollview);
							if (scroll != null) {
								scroll.post (
									new Runnable () {
										
										@Override
										public void run () {
											scroll.scrollTo (0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else {
						if (descriptionHeadingTextView != null) {
							descriptionHeadingTextView.setVisibility (View.GONE);
						}
						if (descriptionLineTextView != null) {
							descriptionLineTextView.setVisibility (View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility (View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			{
				// Lookups branch by kind: a live stream uses StreamInfoTask, an asset uses
				// MetadataLoadTask, and anything else uses HtmlInfoTask.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream ()) {
						// A live stream that failed last time skips the network lookup and shows
						// empty station info. A negative error code records the uri for next time.
						if (isNewHtml (item.uri)) {
							pendingItem = item;
							StreamInfoTask streamTask = new StreamInfoTask (new StreamInfoTask.DialogListener () {

								@Override
								public void onError (String url, int code) {
									if (code < 0) {
										lastBadHtml = item.uri;
									}
								}

								@Override
								public void onTrackInfo (StreamStatus trackInfo) {
									showTrackInfo (item, trackInfo);
								}
							});
							infoTask = streamTask;
							streamTask .execute (item.uri);
						}
						else {
							showTrackInfo (item, StreamStatus .empty ());
						}
						// This break leaves the switch, so no other lookup starts for live
						// streams.
						break;
					}
					pendingItem = item;
					// The callback receives results for non-stream items from either task.
					TrackInfoCallback receiver = new Radio158928TrackInfoCallback (this, item);
					if (item.isAsset ()) {
						MetadataLoadTask assetTask = new MetadataLoadTask (receiver);
						infoTask = assetTask;
						try {
							// The asset path joins the playlist folder and the uri. For example,
							// folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or null
							// folder leaves the uri alone.
							String cachedPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String localPath = folder != null && ! "" .equals (folder) ?
									folder + "/" + cachedPath :
									cachedPath;
							assetTask .execute (getAssets () .openFd (localPath));
						}
						catch (IOException e) {
							// If the asset cannot be opened, the lookup is dropped and empty info
							// is shown instead.
							e.printStackTrace ();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler .post (new Runnable () {

									@Override
									public void run () {
										// Unable to load track from assets.
										showTrackInfo (item, StreamStatus .empty ());
									}});
							}
						}
						break;
					}
					HtmlInfoTask remoteTask = new HtmlInfoTask (receiver);
					infoTask = remoteTask;
					remoteTask .execute (item.uri);
				}
				else {
					// With nothing to look up, the progress dialog removal is posted, so it
					// happens after this prepare call.
					if (handler != null) {
						handler .post (new Runnable () {

							@SuppressWarnings ("deprecation")
							@Override
							public void run () {
								// Nothing to look up.
								removeDialog (3);
							}});
					}
				}
				break;
			}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the menu group from setRingtoneWithPermission. The track comes from
	 * pendingTrackType, and an empty result array counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
		
		switch (requestCode) {
			case 1: {
				// The ringtone is set only if the first permission was granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack (pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack (pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack (pendingTrackType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
			}
		}
		// Pending values are cleared after every result, including results passed to super.
		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	/**
	 * For expandable playlists, the ads resume and the manager's last status decides the next
	 * step: EXPANDED starts a new expansion, SAVED loads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Non-expandable playlists keep the list built in onCreate.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio158928_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	/**
	 * audio_main provides the views that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}



	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {

		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume ();
	}
	
	/**
	 * Only marks that an instance is being retained; the object comes from super.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance ();
	}

	/**
	 * Saves the track info state, lookup state and menu flags that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
		
		super.onSaveInstanceState (savedInstanceState);
		
		// Only a lookup still in progress is saved.
		if (pendingItem != null) {
			savedInstanceState .putParcelable ("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString ("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read fresh from the open dialog; otherwise the stored value is
		// saved.
		if (showingTrackInfo && trackInfoView != null) {
			// Got track info view. Store scroll position.
			View scroll = trackInfoView .findViewById (R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll .getScrollY ();
				savedInstanceState .putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString ("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString ("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString ("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString ("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean ("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean ("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString ("StatusText", statusText);
	}
	
	/**
	 * Binds both services and registers the three receivers, each guarded so that repeated starts
	 * do not duplicate them, then refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// The audio service is bound with a START intent and player type 3; the flags stop a
		// second bind while one is in progress.
		if (!serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app556216.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service, so the row menu's download, cancel, delete and reset
		// go to it directly
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind is tried again on the
			// next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Player broadcasts cover state, now-playing text, position, track change and errors; all
		// go to AudioServiceReceiver.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev260045.app556216.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		// SetRingtoneService reports success or error here.
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("net.mivorio.dev260045.app556216.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		// The manager's load, save, expand and error broadcasts go to PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter managerIntentFilter = new IntentFilter("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerIntentFilter.addAction("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerIntentFilter.addAction("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerIntentFilter.addAction("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerIntentFilter.addAction("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.broadcast.ERROR");
			managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
			}
		}

		// Updates UI for playing state.
		refreshPlaybackUi();
	}

	/**
	 * Reverses onStart: saves the playlist if needed, cancels the cache task, unbinds both
	 * services, unregisters the receivers and resets the cached views and spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding; an expansion
		// requested by refreshPlaylist saves by itself.
		if (playlistExpandable && !Radio158928_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling makes the task loop stop and its redraw skip.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The service is also unbound while a bind is still pending.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The service field is dropped so nothing calls it after unbinding.
		if (cacheBound) {
			unbindService(cacheConnection);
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

		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		// The blink restarts when the player service connects again on the next start.
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		hideRefreshProgress();
	}

	/**
	 * Updates the controls from player broadcasts, ignoring every broadcast unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another screen's playlist leave this UI unchanged.
			if (!isPlayingCurrentPlaylist ()) {
				return;
			}

			if ("net.mivorio.dev260045.app556216.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra ("net.mivorio.dev260045.app556216.extra.STATE");
                intent.getIntExtra ("net.mivorio.dev260045.app556216.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf (playState)) {
                case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle (audioService.getTrackTitle ());
                        }
                        
                        // Preparing counts as playing for the buttons, and the time resets to
                        // 0:00.
                        updatePlayPauseButtons (true);
                        
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop ();
                                currentTimeView.setVisibility (View.VISIBLE);
                            }
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress (0);
                        }
                        setCurrentTimeText ("0:00");
                        
                        break;
                    }
                case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById (R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress (0);
                        }
                        setCurrentTimeText ("0:00");
                        
                        updatePlayPauseButtons (false);
                        
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop ();
                                currentTimeView.setVisibility (View.VISIBLE);
                            }
                        }
                        
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && ! statusText .equals (getString (R.string.no_track))) {
                            setTrackTitle ("");
                        }
                        break;
                    }
                case Playing:
                    {
                        refreshPlaybackUi ();
                        
                        updatePlayPauseButtons (true);
                        
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop ();
                                currentTimeView.setVisibility (View.VISIBLE);
                            }
                        }
                        break;
                    }
                case Paused:
                    {
                        updatePlayPauseButtons (false);
                        
                        if (blinkTask != null) {
                            blinkTask.start ();
                        }
                        break;
                    }
                default:
                    break;
                }
                // Every state change redraws all rows so their state shows.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter (); 
                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is shown as time, and also on the seek bar once one has been
				// looked up.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra ("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
					seekBar.setProgress (seekPosition);
					String t = TimeFormatter.format (seekPosition);
					setCurrentTimeText (t);
				}
				else {
					int position = intent.getIntExtra ("net.mivorio.dev260045.app556216.extra.SEEK_POSITION", 0);
					String t = TimeFormatter.format (position);
					setCurrentTimeText (t);
				}
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. When the service is stopped and the
				// title is not no_track, the title is blanked instead of showing the new text.
				if (text == null || text.length() == 0) {
					text = getString (R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString (R.string.no_track))) {

					text = "";
				}

				setTrackTitle (text);
			}
			else if ("net.mivorio.dev260045.app556216.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("net.mivorio.dev260045.app556216.broadcast.ERROR".equals(action)) {
				// Errors replace the title; a null message changes nothing.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle (errorMessage);
				}
			}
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
	 * Applies results from Radio158928_PlaylistManager: a loaded or expanded playlist replaces the
	 * current one, a failed load starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist field is replaced: the service gets the new list
				// only if it had none or was playing the old one.
				boolean replaceServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches (playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playMode = getPlayMode ();

				Playlist loadedPlaylist = Radio158928_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;

					// The service's current track is carried into the new list before the rows and
					// the service see it.
					syncWithServicePlaylist (playlist);

					updateAdapter();
					// A loaded playlist is saved again right away.
					savePlaylist();

					if (replaceServicePlaylist) {
						// Playing playlist is unchanged, so we can replace it.
						audioService.setPlaylist (playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi ();
					
					if (audioService != null && isPlayingCurrentPlaylist ()
							&& audioService.getState () == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start ();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable stored playlist, the resource arrays are expanded instead.
				refreshPlaylist ();
			}
            else if ("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	
				// Same handling as a load, without the save, and the spinner is hidden even if no
				// playlist came back.
				boolean replaceServicePlaylist = audioService != null &&
						(audioService.getPlaylist () == null ||
						audioService.getPlaylist () .matches (playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playMode = getPlayMode ();

				Playlist loadedPlaylist = Radio158928_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;

					syncWithServicePlaylist (playlist);
					
					updateAdapter ();
					
					if (replaceServicePlaylist) {
						// Playing playlist is unchanged, so we can replace it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if ("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("net.mivorio.dev260045.app556216.Radio158928.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only an expansion error
				// changes the UI.
				String receivedStatus = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS");
				if (receivedStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(receivedStatus);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A palette colour of -1 keeps the control bar background; the tint colours are applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int paletteColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlLayout = (LinearLayout)findViewById (R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor (this.toolbarColor);
			}
		}
		applyToolbarColors(paletteColor);
	}
	
	/**
	 * A palette colour of -1 means the text colour of the toolbar theme is used as primary. The
	 * secondary colour is the theme's accent derived from primary, or primary itself when no theme
	 * resolves.
	 */
	private void applyToolbarColors(int paletteColor) {
		
        if (paletteColor == -1) {
            int tt = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
            if (tt != 0) {
                Context ttc = ThemeUtils.getThemedContext (this, tt);
                paletteColor = ThemeUtils.getTextColor (ttc);
                primaryColor = paletteColor;
            }
        }
        else { 
            primaryColor = paletteColor;
        }
        // secondaryColor starts as primary and changes only when the toolbar theme resolves.
        secondaryColor = primaryColor;
        int tt = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
        if (tt != 0) {
            secondaryColor = ThemeUtils.getAccentColor (ThemeUtils.getThemedContext (this, tt), primaryColor);
        }
		// Play, pause, stop, title and time are all tinted with primaryColor.
		ImageView playImageView = (ImageView)findViewById (R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImageView = (ImageView)findViewById (R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView track_title = (TextView)findViewById (R.id.track_title);
		if (track_title != null) {
			track_title.setTextColor (primaryColor);
		}
		
		TextView time_current = (TextView)findViewById (R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor (primaryColor);
		}
		
		ImageView stop = (ImageView)findViewById (R.id.stop);
		if (stop != null) {
			stop.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Reuses one Toast, replacing its text, so quick messages update a single toast and do not
	 * each create a new one. Null or empty text is ignored.
	 */
	private void showToast (String s) {
		if (s != null && s.length () > 0) {
			// The toast is created lazily with empty text and then filled.
			if (toast == null) {
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText (s);
				toast.show ();
			}
		}
	}

	/**
	 * Counts the device as having a phone when no TelephonyManager is returned. Otherwise a phone
	 * type other than NONE is required.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

}
