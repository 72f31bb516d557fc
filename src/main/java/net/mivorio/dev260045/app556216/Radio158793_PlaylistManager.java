/*
 * Loads, expands and saves a playlist on request, one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The playlist being worked on lives in
 * a static field: a successful load or expansion replaces it, while expand and save read it. Each
 * stage writes its PlaylistStatus to a field and to private SharedPreferences, so the static
 * status queries can answer from any context. Cancel requests skip the queue in onStartCommand and
 * flag the running loader or expander.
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

public class Radio158793_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, which the service lifecycle runs before any intent is handled; every
	 * broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives this service instance and is read and replaced through the static
	 * accessors; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * error and not-loaded broadcasts copy its name, so it must be set before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the in-flight load or save so a main-thread cancel can reach it; savePlaylist reuses
	 * it, which is why onDestroy checks for SAVING first.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent; checked after a load returns and before an expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String savedPlaylistFile) {
		Intent result = new Intent(
				"net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.action.LOAD",
				null, context, Radio158793_PlaylistManager.class);
		result.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME",
				savedPlaylistFile);
		result.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return result;
	}

	/**
	 * Shared prefix of the action and broadcast names used here, e.g. the ERROR broadcast action
	 * starts with it.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.";
	}

	/**
	 * Returns a playlist only for an uncancelled, successful, fresh load, setting FRESH itself and
	 * returning early; every other path yields null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return null;
		}
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;

		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// If the user just cancelled the load, don't do anything
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long loaderTime = loader.timestamp;
				long age = now - loaderTime;
				// A positive maximum age rejects timestamps that are too old or in the future;
				// e.g. a max of 86400000 with a timestamp 90000000 ms old gives STALE, while a max
				// of 0 skips the check.
				if ((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis))) {
					status = PlaylistStatus.STALE;
				} else {
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
					return result;
				}
			} else {
				// Cancelled or failed: returns null without touching status, which stays at the
				// LOADING set by onHandleIntent.
				return result;
			}
		} catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(status);

		return result;
	}

	/**
	 * Reads the persisted status and defaults to UNKNOWN when none was written; only setStatus
	 * writes the key, as an enum name, so valueOf maps it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"net.mivorio.dev260045.app556216.Radio158793.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Sends the current status with the error, so callers set the failing status first; the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean success = false;
		if ((null != playlistToSave) && (null != filename)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (null == loader) {
				return;
			}

			try {
				loader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent replyIntent = new Intent();
			replyIntent.setAction("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_SAVED");
			replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			replyIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(replyIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev260045.app556216.Radio158793.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a status query made after this returns sees the
				// new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the persisted status rather than the instance field, so they need no
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus managerStatus = getStatus(contextWrapper);
		return (PlaylistStatus.LOADING == managerStatus)
				|| (PlaylistStatus.EXPANDING == managerStatus);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus managerStatus = getStatus(contextWrapper);
		return (PlaylistStatus.SAVING == managerStatus)
				|| (PlaylistStatus.EXPANDING == managerStatus);
	}

	public Radio158793_PlaylistManager() {
		super("Radio158793_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is destroyed, a running or pending load is marked cancelled, but a save
		// is left to finish.
		if ((status != PlaylistStatus.SAVING) && (null != loader)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so status queries see the load while it runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, 24 hours; createLoadIntent passes 0
				// instead.
				long maxAgeMillis = intent.getLongExtra(
						"net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				Playlist loadedPlaylist = null;

				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result, so a playlist loaded just before a cancel
					// is dropped.
					if (cancelled || ((null != loader) && loader.isCancelled())
							|| ((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null == loadedPlaylist) {
						// The status extra gives receivers the reason: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed.
						Intent replyIntent = new Intent();
						replyIntent.setAction("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						replyIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
						replyIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(replyIntent);
					} else if (null != loadedPlaylist) {
						Intent replyIntent = new Intent();
						replyIntent.setAction("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_LOADED");
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = loadedPlaylist;
						replyIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
						replyIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID",
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(replyIntent);
					}
				}
			} else if ("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;

				Playlist expandedPlaylist = null;
				if (null != playlistToExpand) {
					String unexpandedPlaylistId = playlistToExpand.id;

					// Each array id defaults to 0 when its extra is missing, so callers must pass
					// all four.
					int filesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");

					// A null filename passes this test, so with the flag set savePlaylist still
					// runs and reports ERROR_SAVING.
					boolean saveExpandedPlaylist = (!"".equals(filename) && intent
							.getBooleanExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand
									.id, playlistToExpand.name);

							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] fillerDescriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								expander.options = playlistToExpand.options;
								expander.properties = playlistToExpand.properties;
								expander.settings = playlistToExpand.settings;
								expander.extras = playlistToExpand.extras;
								expandedPlaylist = expander
										.expand(files, titles, fillerDescriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion beats its result; failures report the id from
					// before expansion.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (null != expandedPlaylist) {
							Intent replyIntent = new Intent();
							replyIntent.setAction("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							replyIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(replyIntent);
						}

						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED is not what stays stored.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if that is null, the result is ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(
						"net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while onHandleIntent is still busy; the volatile fields let the worker see the
	 * change.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent)
				&& "net.mivorio.dev260045.app556216.Radio158793.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
