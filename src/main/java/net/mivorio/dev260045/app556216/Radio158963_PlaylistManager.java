/*
 * Runs playlist work requested by intents one at a time on a worker thread and reports each
 * outcome through local broadcasts. A LOAD reads a file through Playlist.PlaylistLoader, rejects
 * it as stale when it is older than the requested age, and makes it the static current playlist.
 * An EXPAND builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it, while a SAVE writes the current playlist to a
 * file. Each step stores its PlaylistStatus both in a field and in private shared preferences, and
 * the static helpers read the stored copy. A CANCEL intent is acted on in onStartCommand on the
 * main thread, where it flags the loader and expander the worker is using; the worker checks these
 * flags after each stage.
 */
package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. Each status change is also written to shared preferences so other components can
 * read it through getStatus.
 */
public class Radio158963_PlaylistManager extends IntentService {
	
	// Actions for intents directed to the service.
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand as soon as it arrives; when onHandleIntent later receives it,
	 * nothing is done.
	 */
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager.action.CANCEL";
	
	//Actions for intents sent by the service.
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a load ends without a playlist; EXTRA_STATUS carries the status at that moment,
	 * such as STALE or NOT_FOUND.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	//Action prefix for actions to and from the service.
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager.";
	
	// Extras for ACTION_LOAD intents.
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extras for ACTION_EXPAND intents.
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string; see the saveAfterExpanding check.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras for broadcasts
	// Playlist filename is a common broadcast extra.
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS";
	
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. Used only when a load intent has no max-age
	 * extra; createLoadIntent always sets 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	private static final String PREFS_NAME = "net.mivorio.dev260045.app556216.Radio158963.PlaylistManager";

	/**
	 * Static, so the playlist outlives each service instance: LOAD and EXPAND replace it, EXPAND
	 * and SAVE read it, and the static accessors expose it to other components.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Returns the playlist, or null with status set to STALE, NOT_FOUND or ERROR_LOADING. On a
	 * cancelled or failed load it returns null without touching status, leaving onHandleIntent to
	 * settle it. The loader is put in the field first so a concurrent cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        
        Playlist playlist = null;
        if (loader != null) {
        	try {
        		// Taken before the read, so age is measured from the start of the load.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed()) {
        			return playlist;
        		}
        		long age = now - loader.timestamp;
        		// With the default 86,400,000 ms and a timestamp 90,000,000 ms before now, age
        		// exceeds the limit and the result is STALE. A timestamp in the future (age < 0)
        		// is also STALE, and a max age of 0 or less skips the check.
        		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        			setStatus(PlaylistStatus.STALE);
        			return null;
        		}
        		playlist = loader.createPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		AudioService.onPlaylistLoaded(playlist);
        	} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Radio158963_PlaylistManager() {
		super("Radio158963_PlaylistManager");
	}
	
	/*
	 * Builds a load intent; a max age of 0 disables the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio158963_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix, so a receiver can match all of
	 * the service's actions by it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/*
	 * Saves the status in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The key must match the one getStatus looks up. commit writes synchronously, so a reader
		// sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/*
	 * Gets the last status saved in shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same key that setStatus writes; since setStatus stores status.name(), valueOf maps the
		// stored text back to its constant.
		String STATUS = "STATUS";
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		// Without the key, as before any setStatus has run, the result stays UNKNOWN.
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(
					prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())
					);
		}
		return result;
	}
	
	/**
	 * @return true if the service is in {@link PlaylistStatus#EXPANDING},
	 * false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING, so a running save
		// goes on; a pending or running expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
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
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true as soon as the worker picks up the intent.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
			// A null or empty filename fails at once; for null, the error broadcast carries no
			// filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after loadPlaylist returns, because a CANCEL handled on the main thread
			// during the read sets these flags; cancellation wins even when a playlist was
			// produced.
			if (cancelled  || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} 
			
			// status is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
			// when the loader failed without an exception.
			if (playlist == null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}

			if (playlist != null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before sending, so a receiver calling getCurrentPlaylist sees the new
				// playlist.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; with
			// none it ends with ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// All four IDs must name string-array resources; the default 0 is not a valid resource
			// ID.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so with the flag true it reaches savePlaylist,
			// which reports ERROR_SAVING; only an empty string turns saving off.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			
			final Playlist newPlaylist;
			
			// A cancel received before expansion starts ends the step before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				newPlaylist = null;
				return;
			} else {
				if (playlist == null) {
					newPlaylist = null;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expand runs, so onStartCommand and onDestroy
						// can cancel it part-way.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Gives the expander the current playlist's title, description,
							// subtitle and artwork before the arrays are expanded.
							expander.title = playlist.title;
							expander.description = playlist.description;
							expander.subtitle = playlist.subtitle;
							expander.artwork = playlist.artwork;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
				}
			}

			// A cancel that arrived during expand or build wins over any result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast; the save that may follow gets newPlaylist
				// directly.
				currentPlaylist = newPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			
			// Runs in the same worker call, so the EXPANDED broadcast goes out first and the SAVED
			// or error broadcast follows.
			if (saveAfterExpanding) {
				savePlaylist(newPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when that
			// is null or the filename is missing.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// do nothing. We already have the cancellation flag set, 
			// that's why we got called.
		}
	}

	/**
	 * Writes through a PlaylistLoader that wraps the playlist. On success it sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename; on IOException it sets ERROR_SAVING and sends
	 * an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field, so a CANCEL now marks this save's loader cancelled, while
		// onDestroy skips it because the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so these flags reach the worker
		// while it is still busy with an earlier intent; the CANCEL intent is still passed to
		// super and queued like any other.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * EXTRA_STATUS carries the status set just before the call, so receivers learn which step
	 * failed; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status rather than the instance field, so callers need no reference to
		// the running service.
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
