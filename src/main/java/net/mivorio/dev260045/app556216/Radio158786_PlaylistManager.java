package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager Service loads, expands and saves playlists in the background.
 */
public class Radio158786_PlaylistManager extends IntentService {
	// Unique package name used within this class to prefix Intent actions.
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app556216.Radio158786.PlaylistManager.";
	// Prefix of the Intent extras.
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app556216.PlaylistManager.";
	// Default maximum age of a loaded playlist (one day).
	private static final long MILLISECS_PER_DAY = 86400000L;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Same text as ACTION_PREFIX without its trailing dot, used as the SharedPreferences file name
	 * for the persisted status.
	 */
	private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Keeps the current playlist if it is currently loaded.
	private static Playlist currentPlaylist;
	// Set when a CANCEL action has been received.
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor required for all services.
	 */
	public Radio158786_PlaylistManager() {
		super("Radio158786_PlaylistManager");
	}

	/**
	 * Create a playlist load Intent.
	 * @param context the Context used to create the Intent
	 * @param playlistPath the path to the playlist file.
	 * @return the created Intent
	 */
	static Intent createLoadIntent(Context context, String playlistPath) {
		final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio158786_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistPath);
		// A max age of 0 turns the age check off; the one-day default applies only when this extra
		// is absent.
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * @return the package name used within this class to prefix Intent actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Loads a playlist file.
	 * @param playlistPath the path to the playlist file to load.
	 * @param maxAge if positive, the loaded playlist's age must not exceed this (in milliseconds).
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(String playlistPath, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			while (true) {
				try {
					// Taken before open(), so the age is measured from when loading started.
					// Example: maxAge 86400000 and a timestamp 25 hours old gives age 90000000, so
					// the playlist is STALE and null is returned.
					final long now = System.currentTimeMillis();
					loader.load(this, playlistPath);
					// Returns null and leaves the status as the caller set it.
					if (loader.isCancelled() || loader.hasFailed()) {
						break;
					}
					if (maxAge > 0) {
						// Check that the playlist is not too old.
						final long age = now - loader.timestamp;
						// A negative age, meaning a timestamp in the future, is also treated as
						// stale.
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							break;
						}
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					break;
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
					break;
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
					break;
				}
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running. valueOf throws if the stored text is not a constant name; setStatus only writes
	 * names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sends the in-memory status, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Set the current playlist.
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist.
	 * @param playlist the playlist to save
	 * @param filename the name of the saved file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field; onDestroy does not cancel it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus() in other components sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the local broadcast manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Don't cancel the loader if we're in the middle of saving.
			if (loader.isPending() || loader.isRunning()) {
				// Abort playlist loading (if it is running).
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// Abort playlist expansion (if it is running).
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (("" + ACTION_PREFIX + "action.LOAD").equals(action)) {
			// Load the playlist into the current playlist.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// The one-day default applies only when the extra is missing.
			final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", MILLISECS_PER_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked before the result, so a cancelled load is reported as cancelled and
			// currentPlaylist is not replaced, even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// The Service has requested the loading/expanding to be stopped.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING after a loader error or cancel.
					notLoadedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
					notLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers calling getCurrentPlaylist() see
						// the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						loadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
		} else if (("" + ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the current playlist into a new playlist object held in newPlaylist.
			final Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist newPlaylist = null;
			boolean savePlaylist = false;
			if (playlist != null) {
				playlistId = playlist.id;
				// All four ids must be supplied; getStringArray throws Resources.NotFoundException
				// for the default id 0.
				final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// A null filename still passes this test; savePlaylist() then reports
				// ERROR_SAVING.
				savePlaylist = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String files[] = resources.getStringArray(filesResId);
								final String titles[] = resources.getStringArray(titlesResId);
								final String descriptions[] = resources.getStringArray(descriptionsResId);
								final String trackTypes[] = resources.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expander.coverArt = playlist.coverArt;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (expander != null && expander.isCancelled()) {
				// The Service has requested the loading/expanding to be stopped.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting so receivers see the expanded playlist.
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(newPlaylist, intent
								.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (("" + ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// A null current playlist ends in ERROR_SAVING with an error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
		} else if (("" + ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so CANCEL takes effect while onHandleIntent is still busy
		// instead of waiting in the queue behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (("" + ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Abort playlist loading (if it is running).
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					// Abort playlist expansion (if it is running).
					expander.cancel();
				}
				// Ends the service; IntentService drops any intents still queued when it is
				// destroyed.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
