/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by intent
 * action: loading goes through loadPlaylist, saving through savePlaylist, and expanding builds a
 * new Playlist from the static current playlist plus four string-array resources, then saves it if
 * asked. Every state change goes through setStatus, which updates the instance field used in
 * broadcast extras and persists the name in private SharedPreferences so the static getStatus
 * helpers can read it from other components. The static currentPlaylist is the shared result slot:
 * a successful load or expand replaces it, and a save writes it out. ACTION_CANCEL is handled in
 * onStartCommand on the main thread, so it can flag the running loader or expander while the
 * worker thread is busy.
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

//################################################################################

public class Radio158879_PlaylistManager extends IntentService
{
	/**
	 * Name of the private SharedPreferences file that holds the persisted status; setStatus writes
	 * it and getStatus reads it.
	 */
	private static final String PREFS = "net.mivorio.dev260045.app556216.Radio158879.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * All action and broadcast names below are built on this prefix, which getActionPrefix
	 * returns.
	 */
	private static final String INTENT_ACTION_PREFIX = "net.mivorio.dev260045.app556216.Radio158879.PlaylistManager.";

	public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it is shared by every instance of the service in the process and outlives a
	 * single service run; readers use getCurrentPlaylist after a loaded or expanded broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Max age used when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

//--------------------------------------------------------------------------------

	public static String getActionPrefix()
	{
		return INTENT_ACTION_PREFIX;
	}

//--------------------------------------------------------------------------------

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

//--------------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

//--------------------------------------------------------------------------------

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

//--------------------------------------------------------------------------------

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when the preference has never been written, that is, before any setStatus
		// call.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				String defaultValue = PlaylistStatus.UNKNOWN.name();
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, defaultValue));
			}
		}
		return status;
	}

//--------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

//--------------------------------------------------------------------------------

	static Intent createLoadIntent(Context context, String filePath)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so a readable file is
		// accepted whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio158879_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

//--------------------------------------------------------------------------------

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

//--------------------------------------------------------------------------------

	public Radio158879_PlaylistManager()
	{
		super("Radio158879_PlaylistManager");
		// Starts as UNKNOWN so the field is never null when a broadcast reads status.name().
		status = PlaylistStatus.UNKNOWN;
	}

//--------------------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created in onCreate, which runs before any intent is delivered, so every broadcast path
		// can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

//--------------------------------------------------------------------------------

	@Override
	public void onDestroy()
	{
		// During a save the loader field holds the saving loader, so it is left running; otherwise
		// a load that is running or pending is marked cancelled, which the load path sees through
		// isCancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

//--------------------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// expander the worker is busy with instead of waiting behind it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The load branch checks this flag after loading, and the expand branch checks it
				// before expanding.
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stopping the service also leads to onDestroy, which cancels an expander that is
				// still running or pending.
				stopSelf();
			}
		}

		// The cancel intent is still queued to onHandleIntent, where it matches none of the action
		// branches.
		return super.onStartCommand(intent, flags, startId);
	}

//--------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
		}
		else
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent always passes 0, which disables
				// the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

				// A null or empty path fails at once with ERROR_LOADING and an error broadcast
				// that has no filename extra.
				if (filePath == null || "".equals(filePath))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} else
				{
					Playlist playlist = loadPlaylist(filePath, maxAge);
					// A cancel through the flag, the loader or the expander all count; this test
					// comes before the null test because a cancelled load also returns null.
					boolean isCancelledLoading =
							cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled();

					if (isCancelledLoading)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (playlist == null)
					{
						// Reached when loadPlaylist returned null without a cancel: the status it
						// left is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
						// failed, and that status goes out in the broadcast.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filePath);
						broadcaster.sendBroadcast(broadcast);
					} else
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver calling getCurrentPlaylist gets the
							// playlist whose id is in the broadcast.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filePath);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filePath);

			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist playlist = null;

				// Copied to a local so a setCurrentPlaylist call from another thread during
				// expansion cannot change which playlist is expanded.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else
				{
					playlistId = oldPlaylist.id;
					// Each id must name a string-array resource; all four arrays are read and
					// passed together to expand.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePath = intent.getStringExtra(EXTRA_FILENAME);
					// An empty path turns saving off; a null path still follows the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = "".equals(savePath) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the branch before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist == null)
					{
						playlist = null;
					} else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Create an "expander" for the old playlist that was loaded.

							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Expand the old playlist with the track resources into a new playlist.

								playlistExpander.description = oldPlaylist.description;
								// Copies metadata that the expander constructor does not take, so
								// the new playlist keeps the old one's details.
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.linkUrl = oldPlaylist.linkUrl;

								// A cancel arriving while expand runs is detected by the
								// isCancelled test below, and any playlist built is then
								// discarded.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expanded playlist (if any) will be broadcast locally.

					if (playlistExpander == null || !playlistExpander.isCancelled())
					{
						// A null playlist here means getResources returned null or expansion
						// produced no playlist.
						if (playlist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is given the old playlist, before currentPlaylist is
							// replaced with the expanded one.
							AudioService.onPlaylistExpanded(oldPlaylist);

							// Broadcast the expanded playlist locally.

							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}

							// Save the newly created playlist.

							if (shouldSave)
							{
								// Saving after the expanded broadcast moves the status on to SAVED
								// or ERROR_SAVING, each with its own broadcast.
								savePlaylist(playlist, savePath);
							}
						}
					} else
					{
						// The expander was cancelled, so even a built playlist is dropped and
						// currentPlaylist keeps the old one.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
		}
	}

//--------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filePath, long maxAge)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null)
		{
			try
			{
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filePath);
				// A cancelled or failed load sets no status here and returns null, leaving the
				// status at LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long timeDifference = currentTimeMillis - playlistLoader.timestamp;
					// With maxAge 86,400,000 and a timestamp two days old, the difference is
					// 172,800,000, so the status becomes STALE and null is returned; a timestamp
					// later than now gives a negative difference and is also stale, while a maxAge
					// of 0 or less skips the check.
					if (maxAge > 0 && (timeDifference < 0 || timeDifference > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						// Only this fresh path builds a Playlist and notifies AudioService.
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fileNotFound)
			{
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return	playlist;
	}

//--------------------------------------------------------------------------------

	private void savePlaylist(Playlist toSave, String filePath)
	{
		// success stays false for a null playlist, a null or empty path, or an IOException, and
		// each of these ends in ERROR_SAVING plus an error broadcast.
		boolean success = false;
		if (toSave != null && filePath != null && !"".equals(filePath))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy leaves it alone while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(toSave);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					success = true;

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filePath);
					broadcaster.sendBroadcast(broadcast);
				}
				catch (IOException ioe)
				{
					success = false;
					ioe.printStackTrace();
				}
			}
		}

		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}

//--------------------------------------------------------------------------------

	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first because broadcastError and the not-loaded broadcast read it
		// for EXTRA_STATUS.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus called right after a broadcast already
				// sees the new value.
				editor.commit();
			}
		}
	}

//--------------------------------------------------------------------------------

	private void broadcastError(String filePath, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so every caller sets the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
}

//################################################################################
