/*
 * Handles playlist load, expand and save requests as queued intents, reports each outcome as a
 * local broadcast and keeps a PlaylistStatus both in the volatile status field and in private
 * shared preferences. A successful load or expand stores the playlist in the static loadedPlaylist
 * field. Expand and save both read that field, so a load or setCurrentPlaylist call must come
 * before them. Cancel intents are handled early in onStartCommand on the main thread: they set a
 * flag and cancel the current loader or expander, which the worker thread checks after its
 * blocking call returns.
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
 * IntentService runs load, expand and save intents one at a time on its worker thread. Status is
 * also written to shared preferences, so other components can read it with getStatus() without
 * binding.
 */
public class Radio158810_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app556216.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the status. The instance method setStatus writes it,
	 * and the static getStatus reads it through any caller's context.
	 */
	private static final String PREFS_FILE = "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager";
	private static final String BROADCAST_PREFIX = "net.mivorio.dev260045.app556216.Radio158810.PlaylistManager.broadcast.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These broadcasts are sent only through LocalBroadcastManager, so receivers must register
	 * with it in the same process. The error action is built in broadcastError as BROADCAST_PREFIX
	 * + "ERROR".
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/** The filename of the playlist to load or save. */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/** The resource id of the list of files. */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/** The resource id of the list of track titles. */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/** The resource id of the list of track descriptions. */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/** The resource id of the list of track types. */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/** Whether the expanded playlist should be saved to a file after expansion. */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/** The playlist's id sent with the broadcasts. */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/** The manager's status sent with the broadcasts. */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/** Maximum age of the saved playlist file; zero or less means no limit. */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Holds the PlaylistStatus name. getStatus() parses it with valueOf, which throws
	 * IllegalArgumentException if the name no longer matches a constant, so renaming a constant
	 * breaks stored values.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
	 * read it on the main thread while the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by a cancel intent and checked on the worker thread after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status set. broadcastError and the NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status =  PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio158810_PlaylistManager()
	{
		super("Radio158810_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status, so callers need no running service. The result shows whatever
	 * setStatus wrote last.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is included because an expand can end with a save in the same request.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Intents built without the max-age extra get the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio158810_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No age limit for the playlist file.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}	

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancels any running work as soon as a cancel intent arrives.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// The cancel is acted on here because onHandleIntent processes intents one at a time,
			// so there a cancel would wait behind the work it is meant to stop.
			// super.onStartCommand still queues it, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					// The loader is cancelled by writing its state. onHandleIntent then sees
					// isCancelled() once load returns.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	public void onDestroy()
	{
		// Stops a running loader (unless saving) or expander.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	// Loads, expands or saves a playlist.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist = null;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than 86,400,000 ms (one day) is reported STALE.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day
				// A null or empty filename skips loading, and the error broadcast carries
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylistFile(filename, maxAge);
					// Any of the three cancellation sources wins, even if a playlist was returned.
					if (cancelled || ((loader != null && loader.isCancelled())) ||
							(this.expander != null && this.expander.isCancelled()))
					{
						// Loading cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver calling getCurrentPlaylist sees
							// the new playlist. The status stays FRESH, as set by
							// loadPlaylistFile.
							Radio158810_PlaylistManager.loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// The status sent is whatever loadPlaylistFile left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader reported failure without
						// throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the static playlist. When that is null, the request ends with
				// ERROR_EXPANDING and no playlist id.
				playlist = loadedPlaylist;
				Playlist source = playlist;
				String currentPlaylistId = null;
				if (playlist != null)
				{
					currentPlaylistId = playlist.id;
					
					// All four array ids must be supplied, because a missing extra gives 0 and
					// getStringArray throws Resources.NotFoundException for an unknown id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still makes this true. savePlaylist then
					// rejects the null name and broadcasts ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion started ends the request here. The
					// error carries the source playlist's id.
					if (cancelled)
					{
						// Expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}							
					else if (playlist != null)
					{
						Resources resources = getResources(); 
						if (resources != null)
						{
							// The expander copies the id, title, author, infoURL, link and notes
							// from the source. expand then takes the four parallel arrays, and
							// build produces the new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
		    		    		String[] files = resources.getStringArray(filesResId);
		    		    		String[] titles = resources.getStringArray(titlesResId);
		    		    		String[] descriptions = resources.getStringArray(descriptionsResId);
		    		    		String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.infoURL = playlist.infoURL;
								expander.link = playlist.link;
								expander.notes = playlist.notes;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
					
			    	// Checked after expand returns, so a cancel during expansion ends as
			    	// CANCELLED_EXPANDING even when a playlist was built.
			    	if (expander != null && this.expander.isCancelled())
			    	{
						// Expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
			    		broadcastError(null, currentPlaylistId);
			    	}						
						else if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// Pass the playlist that was expanded to the AudioService.
							AudioService.onPlaylistExpanded(source);
							
							if (playlist != null)
							{
	    					Intent broadcast = new Intent();
	    					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Replaces the static playlist before broadcasting. AudioService was
	    					// given the pre-expansion source above.
	    					Radio158810_PlaylistManager.loadedPlaylist = playlist;
	    					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					broadcastManager.sendBroadcast(broadcast);
							}
							
							// The save runs in the same request, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpand)
							{
								savePlaylist(playlist, saveFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, currentPlaylistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, null);
					}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saving always writes the static playlist. If none is loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist p = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus() call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
   	// The field is set first, so broadcasts sent later on this thread carry the new status.
   	this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// A missing key yields UNKNOWN, for example before any request has run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void savePlaylist(Playlist p, String filename)
	{
		boolean saved = false;
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// A new loader wraps the playlist to write it. A cancel intent during saving changes
			// this loader's state, but onDestroy leaves it alone.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					// Reached only if save returns without IOException. Other exceptions pass out
					// of savePlaylist.
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					// Broadcast the PLAYLIST_SAVED intent.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Invalid arguments and IOException share this path, giving ERROR_SAVING plus an error
		// broadcast with the filename.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private Playlist loadPlaylistFile(String file, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before load, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, file);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled or failed; nothing loaded.
				}
				else
				{
					// Age in milliseconds. For example, now 1,000,000 and timestamp 400,000 give
					// 600,000, accepted if maxAge is at least 600,000 or is 0 or less. A future
					// timestamp gives a negative age, which is rejected unless there is no limit.
					long lastModified = now - loader.timestamp;
		  		if (maxAge <= 0 || (lastModified >= 0 && lastModified <= maxAge))
	  			{
		  			playlist = loader.createPlaylist(this);
			  		setStatus(PlaylistStatus.FRESH);
				  	// Hand the loaded playlist to the AudioService.
		  			AudioService.onPlaylistLoaded(playlist);
	  				return playlist;
	  			}
	  			else
	  			{
		  			setStatus(PlaylistStatus.STALE);
			  	}
			  }
			}
			catch (FileNotFoundException e)
			{
				// Playlist file not found.
	  		setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// FileNotFoundException is caught first because it is a subclass of IOException.
				// Any other I/O failure ends as ERROR_LOADING.
				e.printStackTrace();
  			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The current status is sent so receivers can tell a cancel from a failure. The filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
