/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through local broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time by
 * onHandleIntent on the IntentService worker thread, while CANCEL is acted on earlier, in
 * onStartCommand on the main thread. Each step writes a PlaylistStatus to a volatile field and to
 * private shared preferences, so the static getters can read progress from any context. The
 * resulting playlist is kept in a static field that other classes share, and the loader and
 * expander sit in volatile fields so a cancel can reach them.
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

public class Radio158949_PlaylistManager extends IntentService {
	/**
	 * Shared with other classes through the static getter and setter; set here only after a
	 * successful load or expansion, and always before that result is broadcast.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker thread after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;


	public Radio158949_PlaylistManager() {
		super("Radio158949_PlaylistManager");
	}


	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any readable file counts as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.action.LOAD", null, context, Radio158949_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.";
	}
	

	/**
	 * Reads the status persisted by setStatus, so callers can query it without a reference to a
	 * running service. Missing preferences or a missing key give UNKNOWN; a stored name that
	 * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (sharedPreferences.contains("STATUS"))
				statusName = sharedPreferences.getString("STATUS", statusName);
			
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Carries the current status name so receivers can tell which stage failed; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Copies the volatile fields to locals so each check and cancel acts on one snapshot. The
		// loader is left alone while SAVING, because savePlaylist reuses playlistLoader for
		// writing.
		PlaylistStatus currentStatus = status;
		
		Playlist.PlaylistLoader loader = playlistLoader;
		if (currentStatus != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		Playlist.PlaylistExpander expander = playlistExpander;
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Loads the file, then decides freshness from the loader's timestamp. Returns null when stale,
	 * cancelled, failed or unreadable; on cancel or failure no status is set here, so the caller's
	 * LOADING remains. Example: with a max age of 86400000 ms and a file modified 172800000 ms
	 * before now, age is 172800000 > 86400000, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before load so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long lastModified = playlistLoader.timestamp;
					long age = now - lastModified;
					// With a positive max age, a playlist that is too old or dated in the future is stale
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Dispatches on the action and sets that branch's in-progress status before any work, so
	 * getStatus reports LOADING, EXPANDING or SAVING while it runs; unknown actions do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
				// Without the extra the max age is 86400000 ms, which is 24 hours;
				// createLoadIntent always sets it to 0 instead.
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation takes priority over any result: the cancel flag, a cancelled
					// loader or a cancelled expander all discard the playlist and report
					// CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {

						if (playlist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before broadcasting so receivers that call getCurrentPlaylist
							// get the new playlist.
							Radio158949_PlaylistManager.currentPlaylist = playlist;

							broadcast_intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
							broadcast_intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast_intent);
						}
					}
					else {
						// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed load that left
						// the status at LOADING; the status extra tells these apart.
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
						broadcast_intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast_intent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the whole expansion on one playlist even if the static field
				// is replaced meanwhile; oldPlaylistId is kept for the error broadcasts.
				Playlist currentPlaylist = Radio158949_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String oldPlaylistId = currentPlaylist.id;
					boolean success = false;
					String filename = "";
					boolean save = false;
					Playlist newPlaylist = null;

					Resources resources = getResources();

					int filesResId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");

					// A null filename passes this check, so with the save flag set it reaches
					// savePlaylist, which then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						save = true;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null && resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

						if (playlistExpander != null) {
							// The four arrays come from the resource ids in the intent and go
							// together into expand.
							String[] playlistFiles = resources.getStringArray(filesResId);
							String[] playlistTitles = resources.getStringArray(titlesResId);
							String[] playlistDescrs = resources.getStringArray(descrsResId);
							String[] playlistTypes = resources.getStringArray(typesResId);

							// Source settings are copied from the current playlist before
							// expanding.
							playlistExpander.host = currentPlaylist.host;
							playlistExpander.downloadPlaylistExtension = currentPlaylist.downloadPlaylistExtension;
							playlistExpander.md5Location = currentPlaylist.md5Location;
							playlistExpander.icyUrl = currentPlaylist.icyUrl;
							newPlaylist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescrs, playlistTypes).build();
						}
					}

					// Checked after expand returns, so a cancel during expansion discards any
					// result and reports the old playlist id.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion playlist; the static field
						// switches to newPlaylist just below, before the EXPANDED broadcast.
						AudioService.onPlaylistExpanded(currentPlaylist);
						success = true;
					}
					else {
						success = false;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					if (success && newPlaylist != null) {
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

						Radio158949_PlaylistManager.currentPlaylist = newPlaylist;

						broadcast_intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

						broadcastManager.sendBroadcast(broadcast_intent);
					}

					// Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
					// first and then PLAYLIST_SAVED or an error.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");

				// Saves whatever the static currentPlaylist holds; a null playlist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Writes through a loader built around the playlist. Success sets SAVED, broadcasts
	 * PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field so a CANCEL can reach it, while onDestroy skips it because the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast_intent = new Intent();
				broadcast_intent.setAction("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcast_intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast_intent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Updates the in-memory field and persists the name with commit, which writes before
	 * returning, so a later getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}
	
	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread as soon as the intent
	 * arrives, whereas onHandleIntent would see it only after the current request finishes; the
	 * volatile fields carry the cancel to the worker thread. The intent still goes to super, which
	 * queues it, and onHandleIntent then ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app556216.Radio158949.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

        return super.onStartCommand(intent, flags, startId);
    }
}
