/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by local broadcast. LOAD reads a file through a PlaylistLoader, checks its age and
 * stores the result in the static currentPlaylist. EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata, replaces currentPlaylist and can
 * then save it. SAVE writes currentPlaylist to a file. Each step is recorded both in the status
 * field and in shared preferences, so the static getStatus helpers can read it from other
 * components; CANCEL is caught in onStartCommand so it can flag a job that is already running.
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

public class Radio158984_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; broadcastError copies it into the STATUS extra, so
	 * setStatus must be called before broadcastError.
	 */
	private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch loader and
	 * expander while onHandleIntent runs on the worker thread; savePlaylist also reuses this
	 * field.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never reset in this class, so after a cancel every later LOAD or EXPAND in
	 * the same instance reports cancellation.
	 */
	private volatile boolean                cancelled;
	private LocalBroadcastManager           broadcaster;
	/**
	 * Static, so it outlives the service instance; replaced by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist.
	 */
	private static Playlist                 currentPlaylist;

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app556216.Radio158984.PlaylistManager.";
	}

	public Radio158984_PlaylistManager() {
		super("Radio158984_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept a file of any age; the one-day default in
	 * onHandleIntent applies only to intents without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio158984_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// This condition guards only the loader step, so a save running through the loader is not
		// marked cancelled; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		if ((loader != null) && (loader.isRunning() || loader.isPending()))
		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename   = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
				// The value is in milliseconds; 86400000 is 24 hours.
				long   maxAgeSecs = intent.getLongExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeSecs);
					// A result is broadcast only if neither the service flag, the loader nor the
					// expander reports cancellation. A null playlist carries the status
					// loadPlaylist left, for example STALE for a file older than the limit.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else {
				if ((getActionPrefix() + "action.EXPAND").equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = currentPlaylist;
					if (playlist != null) {
						Playlist expandedPlaylist = null;
						String   expandedPlaylistId = playlist.id;
						// The sender must supply all four array ids; the fallback 0 is not a valid
						// resource id for getStringArray.
						int      filesResId         = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID", 0);
						int      titlesResId        = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID", 0);
						int      descriptionsResId  = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int      trackTypesResId    = intent.getIntExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String   filename           = intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME");
						// Saving needs the flag and a non-empty name; a null filename passes this
						// test, but savePlaylist rejects it and broadcasts ERROR_SAVING.
						boolean  save               = !("".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						}
						else {
							if (playlist != null) {
								Resources resources = getResources();
								if (resources != null) {
									expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
									if (expander != null) {
									String[] files        = resources.getStringArray(filesResId);
									String[] titles       = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes   = resources.getStringArray(trackTypesResId);
									expander.creator    = playlist.creator;
									expander.info       = playlist.info;
									expander.annotation = playlist.annotation;
									expander.image      = playlist.image;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
						// A CANCEL handled in onStartCommand during expand makes isCancelled true
						// here, so the partial result is dropped even if build returned one.
						if ((expander != null) && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						} else {
							if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the playlist from before expansion, since
								// currentPlaylist is replaced only afterwards.
								AudioService.onPlaylistExpanded(playlist);
								if (expandedPlaylist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expandedPlaylist;
									broadcastIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
									broadcaster.sendBroadcast(broadcastIntent);
								}
								// Saving runs after the EXPANDED broadcast, so receivers get
								// EXPANDED first and then SAVED or an error.
								if (save)
								savePlaylist(expandedPlaylist, filename);
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, expandedPlaylistId);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else
				if ((getActionPrefix() + "action.SAVE").equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Uses whatever currentPlaylist holds; if it is null, savePlaylist broadcasts
					// ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME"));
				}
				else
				if ((getActionPrefix() + "action.CANCEL").equals(action)) {
					// Cancelling is handled in onStartCommand.
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent fwdIntent = intent;
		if (fwdIntent != null) {
			final String action = fwdIntent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while onHandleIntent is busy. The intent is still passed to super and later
			// reaches onHandleIntent, where it does nothing.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel or destroy arriving during the save acts on
			// this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here skips the error path; a failed precondition or an IOException
				// falls through to ERROR_SAVING below.
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Reads the persisted value, so it works from any component without a reference to the
	 * service; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		if (sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev260045.app556216.Radio158984.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Extras are added only when non-null: load and save errors carry a filename, and expand
	 * errors carry a playlist id.
	 */
	private void broadcastError(String errorFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS", status.name());
		if (errorFilename != null)
		broadcastIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME", errorFilename);
		if (playlistId   != null)
		broadcastIntent.putExtra("net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the load
				// rather than its end.
				long timeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a limit of 86400000 and a file stamped 90000000 ms before now,
					// the age exceeds the limit and the result is STALE; a timestamp in the future
					// gives a negative age, which is also STALE when the limit is positive.
					long ageMillis = timeMillis - loader.timestamp;
					// A max age of zero or less accepts a file of any age.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fileNotFoundException) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; if the loader
				// was cancelled or failed without an exception, the status stays LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
