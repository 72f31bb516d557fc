/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts whose actions start with getActionPrefix(). Each
 * step records a PlaylistStatus in the volatile status field and in private SharedPreferences. The
 * static helpers such as getStatus and isLoadingOrExpanding read that stored copy, so they need
 * only a context, not a service instance. A successful load or expand stores its result in the
 * static currentPlaylist; a later expand uses it as the template and a later save writes it out. A
 * cancel intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander before the queued work reaches it.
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

public class Radio158845_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file and key under which setStatus stores the status name; getStatus reads
	 * the same key.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app556216.Radio158845.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	// Appended to getActionPrefix(), which already ends with "."
	private static final String BROADCAST_PLAYLIST_LOADED =
		"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"broadcast.ERROR";

	private static final String EXTRA_FILES_RESID =
		"net.mivorio.dev260045.app556216.PlaylistManager" + "."
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID =
		"net.mivorio.dev260045.app556216.PlaylistManager" + "."
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID =
		"net.mivorio.dev260045.app556216.PlaylistManager" + "."
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID =
		"net.mivorio.dev260045.app556216.PlaylistManager" + "."
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * Actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD =
		"net.mivorio.dev260045.app556216.Radio158845.PlaylistManager"
			+ "."
			+ "action.LOAD";
	private static final String ACTION_EXPAND =
		"net.mivorio.dev260045.app556216.Radio158845.PlaylistManager"
			+ "."
			+ "action.EXPAND";
	private static final String ACTION_SAVE =
		"net.mivorio.dev260045.app556216.Radio158845.PlaylistManager"
			+ "."
			+ "action.SAVE";
	private static final String ACTION_CANCEL =
		"net.mivorio.dev260045.app556216.Radio158845.PlaylistManager"
			+ "."
			+ "action.CANCEL";

	private static final String EXTRA_FILENAME =
		"net.mivorio.dev260045.app556216.PlaylistManager" + "."
			+ "extra.FILENAME";
	private static final String EXTRA_STATUS =
			"net.mivorio.dev260045.app556216.PlaylistManager" + "."
				+ "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev260045.app556216.PlaylistManager" + "."
				+ "extra.PLAYLIST_ID";
	/**
	 * Maximum file age in milliseconds; a value of 0 or less skips the staleness check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE =
		"net.mivorio.dev260045.app556216.PlaylistManager" + "."
			+ "extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev260045.app556216.PlaylistManager" + "."
				+ "extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the result of one request is visible to later requests and to other classes
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new loader is assigned for each load or save; onStartCommand and onDestroy mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;

	public Radio158845_PlaylistManager() {
		super("Radio158845_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, so loadPlaylist accepts the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx,
				Radio158845_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME,
			filename);
    i.putExtra(EXTRA_MAX_AGE, (long)0);
		return i;
	}

	public static String getActionPrefix() {
		// Keeps everything before "action", including the trailing dot, e.g.
		// "net.mivorio.dev260045.app556216.Radio158845.PlaylistManager.". Broadcast actions are
		// this prefix plus "broadcast.…".
		return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action"));
	}

	/**
	 * Returns the built playlist or null. On null, the status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or is left unchanged when the loader reports itself cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if(fileHandler != null) {
			try {
				// Taken before loading, so the age is measured against the moment the request
				// started.
				long before = System.currentTimeMillis();
				fileHandler.load(this, fileName);
				if(fileHandler.isCancelled() || fileHandler.hasFailed()) {
					return playlist;
				}
				long created = fileHandler.timestamp;
				// Worked example: before 10,000 and a timestamp of 4,000 give an age of 6,000;
				// with a max age of 5,000 the file is STALE and null is returned. A timestamp
				// later than before gives a negative age, which is also treated as stale.
				long age = before-created;
				if(maxAgeMillisecs > 0) {
					if(age < 0 || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
					}
				}
				playlist = fileHandler.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the playlist before onHandleIntent sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}  catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; a stored value must be a PlaylistStatus name
	 * for valueOf, which is what setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			ctxWrapper.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
						PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The broadcast carries the current status name so receivers can tell which step failed; the
	 * filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(
					EXTRA_FILENAME,
					filename);
		}
		if(playlistID != null) {
			broadcast.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio158845_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes through a PlaylistLoader that wraps the playlist. saved becomes true only when save
	 * returns without an IOException; a null playlist, a null or empty filename, or an exception
	 * each end in ERROR_SAVING plus an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if(fileHandler != null) {
				try {
					fileHandler.save(this, filename);
					saved = true;
				} catch(IOException ioex) {
					ioex.printStackTrace();
				}
				if(saved) {
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		      broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
	  if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the calling thread, so the stored status is current before
	 * the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if(prefsEdit != null) {
				prefsEdit.putString(
							PREFS_STATUS,
							status.name());
				prefsEdit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status rather than the field, so any component holding a context can
	 * ask.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return getStatus(ctxWrapper)
			== PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status =
				getStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status =
			getStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left running; any other pending or running load is
		// marked cancelled, as is a pending or running expander.
		if(status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
			fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the intent has no max-age extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist =
						loadPlaylist(filename, maxAge);
				// onStartCommand may set cancelled while loadPlaylist is running.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A successful load becomes the current playlist and is announced with its
				// filename and ID. Otherwise PLAYLIST_NOT_LOADED carries the status: STALE,
				// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported failure
				// without throwing.
				if(fileHandler == null || !fileHandler.isCancelled()) {
					if(expander == null || !expander.isCancelled()) {
						if(loadedPlaylist != null) {
							// Notify that the playlist has loaded
							if(loadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Radio158845_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
					      broadcast.putExtra(EXTRA_FILENAME, filename);
					      broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
				      broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
				}
				// Reached when the loader, or an expander left from an earlier request, is
				// cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded =
					null;
				String templatePlaylistID =
					null;
				// The template is whatever the last load or expand stored; with none, the request
				// ends in ERROR_EXPANDING with no filename or ID.
				Playlist templatePlaylist =
					getCurrentPlaylist();
				if(templatePlaylist != null) {
					templatePlaylistID =
						templatePlaylist.id;
					int filesResId =
						intent.getIntExtra(
								EXTRA_FILES_RESID, 0);
					int titlesResId =
						intent.getIntExtra(
								EXTRA_TITLES_RESID, 0);
					int descriptionsResId =
						intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId =
						intent.getIntExtra(
								EXTRA_TRACK_TYPES_RESID, 0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so save can still be true;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = false;
					if(!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, templatePlaylist.id);
						return;
					} else if(templatePlaylist != null) {
						Resources r = getResources();
						if(r != null) {
							// The expander takes the template's ID, name, settings, flags, options
							// and extras, then expand(...).build() produces the new playlist from
							// the four string arrays.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
							if(expander != null) {
								String[] files =
									r.getStringArray(filesResId);
								String[] titles =
									r.getStringArray(titlesResId);
								String[] descriptions =
									r.getStringArray(descriptionsResId);
								String[] trackTypes =
									r.getStringArray(trackTypesResId);
								expander.settings = templatePlaylist.settings;
								expander.flags = templatePlaylist.flags;
								expander.options = templatePlaylist.options;
								expander.extras = templatePlaylist.extras;
								expanded = expander.expand(
											files,
											titles,
											descriptions,
											trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand is detected only here, after expand has
					// returned.
					if(expander != null) {
						if(expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError((String)null, templatePlaylistID);
							return;
						}
					}
					// The expanded playlist replaces the current one before its broadcast, and any
					// requested save runs afterwards, so PLAYLIST_EXPANDED comes before
					// PLAYLIST_SAVED.
					if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(templatePlaylist);

						if(expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio158845_PlaylistManager.setCurrentPlaylist(expanded);
				      broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if(save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, templatePlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; the null checks in savePlaylist turn a
				// missing playlist or filename into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if(fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
