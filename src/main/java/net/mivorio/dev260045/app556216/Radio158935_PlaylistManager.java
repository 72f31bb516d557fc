/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the resulting playlist in a static field shared by all callers. Each request first
 * writes a status to shared preferences, which other components can poll through getStatus and the
 * is* helpers. It then reports its outcome as a local broadcast carrying filename, playlist id or
 * status extras. EXPAND and SAVE work on the playlist left by an earlier LOAD or EXPAND, so one of
 * those must succeed first. CANCEL is caught in onStartCommand on the main thread, where it flags
 * the service and cancels whichever loader or expander is active.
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

public class Radio158935_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and threads; set by a successful LOAD or EXPAND and read by
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read or write these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistLoader playlistTask;
	/**
	 * Holds the value last written by setStatus; broadcastError reads it for its status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 makes loadPlaylist skip the expiry check, so the stored playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.action.LOAD", null, context, Radio158935_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.";
	}

	/**
	 * Returns the loaded playlist or null. On null the cause is left in the status (STALE,
	 * NOT_FOUND or ERROR_LOADING), or the status stays LOADING when the loader reports cancelled
	 * or failed without throwing.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistTask = new Playlist.PlaylistLoader();
		if (playlistTask == null) {
			return(playlist);
		}

		try {
			// Taken before load, so the time spent reading the file is not added to the playlist's
			// age.
			long currMillis = System.currentTimeMillis();
			playlistTask.load(this, playlistFile);
			if (playlistTask.isCancelled() || playlistTask.hasFailed()) {
				return(playlist);
			}

			boolean expired;
			long ageMillis = currMillis - playlistTask.timestamp;
			// Example: with a max age of 86400000 and a timestamp 90000000 ms old, ageMillis
			// exceeds the limit and the result is STALE; a timestamp in the future gives a
			// negative age and also counts as expired.
			if (maxAgeMillisecs > 0) {
				// Should check the age
				expired = (ageMillis < 0L) || (ageMillis > maxAgeMillisecs);
				if (expired) {
					setStatus(PlaylistStatus.STALE);
					return(playlist);
				}
			}

			playlist = playlistTask.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before onHandleIntent checks for cancellation and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);

			return(playlist);
		}
		catch (FileNotFoundException exc) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException exc) {
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return(playlist);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio158935_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component with a context even when no
	 * service instance exists, and gives UNKNOWN if nothing was stored. A stored name that is not
	 * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return(getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Radio158935_PlaylistManager() {
		super("Radio158935_PlaylistManager");
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is still running or pending
		// while the status is not SAVING is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistTask != null) && (playlistTask.isRunning() || playlistTask.isPending())) {
			playlistTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if ("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String playlistFile = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
			// A missing extra defaults to 86400000 ms (24 hours); createLoadIntent always sends 0,
			// which turns the age check off.
			long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((playlistFile == null) || "".equals(playlistFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
			// Checked after the load returns, so a cancel that arrives mid-load turns even a
			// loaded playlist into CANCELLED_LOADING and leaves currentPlaylist unchanged.
			if (cancelled 
				|| ((playlistTask != null) && playlistTask.isCancelled())
				|| ((expandTask != null) && expandTask.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
				return;
			}

			// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
			// when the loader failed without an exception.
			if (playlist == null) {
				Intent notLoadIntent = new Intent();
				notLoadIntent.setAction("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
				notLoadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", playlistFile);
				broadcastManager.sendBroadcast(notLoadIntent);
				return;
			}
			
			if (playlist != null) {
				Intent loadIntent = new Intent();
				loadIntent.setAction("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers calling getCurrentPlaylist see the new
				// playlist.
				Radio158935_PlaylistManager.currentPlaylist = playlist;
				loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", playlistFile);
				loadIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(loadIntent);
			}
			return;
		}

		if ("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// A local copy, so the rest of this branch works on one playlist even if the static
			// field is replaced.
			Playlist currentPlaylist = Radio158935_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentPlaylist.id;

			// All four IDs must name string-array resources; the default 0 names none, and
			// getStringArray would throw Resources.NotFoundException.
			int filesArrayId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsArrayId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesArrayId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off; a null filename still allows it, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpansion = !("".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expandTask != null) {
						String[] files = resources.getStringArray(filesArrayId);
						String[] titles = resources.getStringArray(titlesArrayId);
						String[] descriptions = resources.getStringArray(descriptionsArrayId);
						String[] trackTypes = resources.getStringArray(trackTypesArrayId);

						// Metadata is carried over from the current playlist, so the expanded one
						// keeps the same base URL, version, author and creation time.
						expandTask.baseUrl = currentPlaylist.baseUrl;
						expandTask.version = currentPlaylist.version;
						expandTask.author = currentPlaylist.author;
						expandTask.createdAt = currentPlaylist.createdAt;
						playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Takes precedence over a built result: a cancel during expansion discards it.
			if ((expandTask != null) && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(currentPlaylist);
				if (playlist != null) {
					Intent expandIntent = new Intent();
					expandIntent.setAction("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting, so receivers and the save that may follow see
					// the expanded playlist.
					Radio158935_PlaylistManager.currentPlaylist = playlist;
					expandIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(expandIntent);
				}

				// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpansion) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if ("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last LOAD or EXPAND left; a null playlist leads to
			// ERROR_SAVING.
			Playlist playlistToSave = Radio158935_PlaylistManager.currentPlaylist;
			String playlistFile = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
			savePlaylist(playlistToSave, playlistFile);
			return;
		}

		if ("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can stop work that
		// onHandleIntent is doing; the CANCEL intent still reaches the queue, where onHandleIntent
		// ignores it. The flag is never reset, so a LOAD or EXPAND still handled by this instance
		// ends as cancelled.
		if ((intent != null) && "net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistTask != null) {
				playlistTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename is reported as ERROR_SAVING, with
		// whatever filename was given.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces playlistTask, so onDestroy and CANCEL now see the save task; onDestroy leaves
		// it alone while the status is SAVING.
		playlistTask = new Playlist.PlaylistLoader(playlist);
		if (playlistTask == null) {
			return;
		}
		try {
			playlistTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent saveIntent = new Intent();
			saveIntent.setAction("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(saveIntent);
		}
		catch (IOException exc) {
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Kept both in the field and in shared preferences. commit() writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app556216.Radio158935.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
