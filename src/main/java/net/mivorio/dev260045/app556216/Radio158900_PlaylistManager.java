/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome through local broadcasts and recording a status in shared preferences. onHandleIntent
 * routes each action intent to loadPlaylist, the expansion step or savePlaylist, and successful
 * loads and expansions replace the static currentPlaylist that later expand and save intents read.
 * Every status change goes through setStatus, which updates the volatile field and persists it, so
 * the static isExpanding-style helpers can read it from any context. Cancel intents are caught in
 * onStartCommand on the main thread and set flags the worker checks after loading or expanding.
 */
package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app556216.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app556216.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app556216.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio158900_PlaylistManager extends IntentService {

	public static final String PREFS_FILENAME = "net.mivorio.dev260045.app556216.Radio158900.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	public static final String ACTION_CANCEL =
			"net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD =
			"net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
			"net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
			"net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.action.EXPAND";

	public static final String BROADCAST_ERROR =
			"net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME =
			"net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
			"net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives individual service instances; expand and save both read it, so an
	 * expand needs an earlier successful load.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * no shown code resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Radio158900_PlaylistManager() {
		super("Radio158900_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent it = new Intent(ACTION_LOAD, null, context, Radio158900_PlaylistManager.class);
		it.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, which only applies when the
		// limit is positive.
		it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return it;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app556216.Radio158900.PlaylistManager.";
	}

	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an IO error; the loader
	 * is kept in the field so onStartCommand and onDestroy can cancel it mid-load. Cancel and
	 * failure leave the status the caller set (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null)
			return null;
		try {
			Playlist playlist;
			// Taken before loading, so time spent reading the file does not add to the measured
			// age.
			long tsNow = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled()) {
				playlist = null;
			} else if (playlistLoader.hasFailed()) {
				playlist = null;
			} else {
				long age = tsNow - playlistLoader.timestamp;
				// With the one-day default and a saved timestamp 90,000,000 ms ago, age exceeds
				// 86,400,000 and the result is STALE; a negative age (timestamp in the future) is
				// also treated as stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before the caller broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when the key is absent; a stored name that is not
	 * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String value = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent it = new Intent();
		it.setAction(BROADCAST_ERROR);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			it.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			it.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(it);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename is reported as ERROR_SAVING without touching
	 * the loader. Otherwise the playlist is wrapped in a new PlaylistLoader stored in the field,
	 * which onDestroy leaves uncancelled while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent it = new Intent();
			it.setAction(BROADCAST_PLAYLIST_SAVED);
			it.addCategory(Intent.CATEGORY_DEFAULT);
			it.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(it);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the persisted value matches the field before the next step
	 * runs and getStatus callers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than an instance, so callers need no
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in SAVING state is left to finish writing; only an in-progress load is marked
		// cancelled. Any pending or running expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load returns, and takes precedence over a returned playlist;
				// the service-wide flag or a cancelled loader or expander all count.
				if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent it = new Intent();
						it.setAction(BROADCAST_PLAYLIST_LOADED);
						it.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load.
						currentPlaylist = playlist;
						it.putExtra(EXTRA_FILENAME, filename);
						it.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(it);
					}
				} else {
					Intent it = new Intent();
					it.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is what loadPlaylist left, e.g. STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader failed without an exception.
					it.putExtra(EXTRA_STATUS, status.name());
					it.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(it);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String currentPlaylistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Resource ids default to 0 when an extra is absent.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces no save; a null filename still passes the flag through,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename)
						?
						false
						:
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before expansion starts ends the intent early, reporting
				// the current playlist's id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
							playlistExpander =
									new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								// Metadata is copied from the loaded playlist so the built
								// playlist keeps artist, year, album and artwork.
								playlistExpander.artist = playlist.artist;
								playlistExpander.year = playlist.year;
								playlistExpander.album = playlist.album;
								playlistExpander.artwork = playlist.artwork;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
					}
				}
				// Cancellation during expansion is checked before success, so a cancelled
				// expansion never replaces currentPlaylist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, the one read
					// from currentPlaylist at the start.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent it = new Intent();
						it.setAction(BROADCAST_PLAYLIST_EXPANDED);
						it.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is switched to the expanded playlist before the
						// broadcast is sent.
						currentPlaylist = expandedPlaylist;
						it.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(it);
					}
					// The save runs after the EXPANDED broadcast, so status moves EXPANDED,
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, currentPlaylistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
