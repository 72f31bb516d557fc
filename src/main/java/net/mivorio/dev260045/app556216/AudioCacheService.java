package net.mivorio.dev260045.app556216;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding
{
	/**
	 * Empty until a file is selected. selectFile treats empty as "no file yet".
	 */
	private String currentFileName = "";

	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Name of the file being saved, or empty. It guards against starting a second saver for the
	 * same file.
	 */
	private String savingFileName;
	/**
	 * Name of the file being loaded, or empty. It guards against a duplicate loader start.
	 */
	private String loadingFileName;
	/**
	 * When non-empty, this file is loaded once the current save finishes, is cancelled or fails.
	 */
	private String pendingLoadFileName = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Keys with a download in flight. The set is reset to null whenever it becomes empty, so null
	 * means none are pending.
	 */
	private Set<String> pendingKeys;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of download requests that posted the foreground notification and have not finished.
	 * Each completion path decrements it and clamps it at 0. When it reaches 0, the cache is saved
	 * if changed and the notification is removed.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private StatusListener listener;
	LocalBroadcastManager broadcastManager;

	// Static map of all caches, keyed by file name
	private static Map<String, AudioCacheMap> cacheMap;

	/**
	 * Sets or removes a cached Audio map from the static map
	 * @param fileName The name of the file (without path) that is associated with the data
	 * @param map The data to store, or null to remove the item from the map
	 */
	public static void putCache(String fileName, AudioCacheMap map)
	{
		// A null or empty name is ignored for both storing and removing.
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMap == null)
			{
				cacheMap = new ConcurrentHashMap<>();
			}
			if (cacheMap != null)
			{
				if (map != null)
				{
					cacheMap.put(fileName, map);
				}
				else
				{
					cacheMap.remove(fileName);
				}
			}
		}
	}

	/**
	 * Retrieves the cached Audio map for the given file name (without path)
	 * @param fileName The file name to look up in the map
	 * @return The data associated with the fileName, or null if there is none
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		AudioCacheMap result = null;
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				result = cacheMap.get(fileName);
			}
		}
		return result;
	}

	/**
	 * This listener is invoked whenever a cached Audio file has been deleted or failed to delete
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		/**
		 * This callback is invoked when a cache file is deleted
		 *
		 * @param cacheKey The map key of the item deleted
		 * @param path     The file that was attempted to be deleted
		 * @param success  If true, the operation was successful, otherwise it failed
		 */
		@Override
		public void onDeleted(String cacheKey, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(cacheKey, path);
			}
			else
			{
				String errorMessage = getString(R.string.unable_to_delete_file, path);
				broadcastFileError(cacheKey, errorMessage);
			}
		}
	};

	/**
	 * Default map used until a file is selected. Its status listener is attached in onCreate.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	/**
	 * This is called whenever the state of an item in the cache changes
	 */
	private StatusListener stateListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(final String key, final CacheItem.CacheState cacheState)
		{
			// This timestamp is what isChangePending compares against lastSaveTime.
			lastChangeTime = System.currentTimeMillis();
			AudioCacheService service = AudioCacheService.this;
			service.broadcastStatus(key, cacheState);
			if (listener != null)
			{
				listener.onStatusChanged(key, cacheState);
			}
		}
	};

	/**
	 * Broadcasts a status change for a given cache key
	 * @param fileName The key whose state changed
	 * @param cacheState The new state of the cache (READY, DOWNLOADING, etc.)
	 */
	final void broadcastStatus(final String fileName, final CacheItem.CacheState cacheState)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.STATUS"
				, cacheState.name()
		);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.FILE"
				, fileName
		);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Retrieves a cache item for the given key
	 * @param key The URL associated with the cache data
	 * @return An entry in the cache
	 */
	public final CacheItem getItem(final String key)
	{
		CacheItem result;
		if (cache != null)
		{
			result = cache.getItem(key);
		}
		else
		{
			result = CacheItem.empty();
		}
		return result;
	}

	/**
	 * Determines if a key is contained in the cache
	 * @param key The key (URL) that maps to a cache item
	 * @return True if the key is in the map, otherwise false
	 */
	public final boolean containsKey(final String key)
	{
		boolean result = cache != null && cache.containsKey(key);
		return result;
	}

	/**
	 * Tells if the cache item is cached
	 * @param key The key (URL) of the cached Audio item to test
	 * @return True if the map reports the item as cached, otherwise false
	 */
	public final boolean isCached(final String key)
	{
		boolean result = cache != null && cache.isCached(key);
		return result;
	}

	/**
	 * Sets the cached flag of an item in the cache map
	 * @param key The key (URL) of the cached Audio item
	 * @param cached The new value of the flag
	 */
	public final void setCached(final String key, boolean cached)
	{
		if (cache != null)
		{
			cache.setCached(key, cached);
		}
	}

	/**
	 * Sets an integer value of an item in the cache map
	 * @param key The key (URL) of the cached Audio item
	 * @param value The value to store
	 */
	public final void setValue(final String key, int value)
	{
		if (cache != null)
		{
			cache.setValue(key, value);
		}
	}

	/**
	 * Retrieves the path associated with a key (URL)
	 * @param key The key of the cache item to retrieve the path for
	 * @return The path (full filename portion) that the cached data is stored at on the device
	 */
	public final String getPath(final String key)
	{
		String result = "";
		if (cache != null)
		{
			result = cache.getPath(key);
		}
		return result;
	}

	/**
	 * Resolves a stored file name (CacheItem.fileName) to its full path
	 * @param fileName A name relative to the cache directory, or an absolute path
	 * @return The full path of the file
	 */
	public final String getFilePath(final String fileName)
	{
		return (cache != null ? cache : AudioCacheMap.EMPTY).toFullPath(fileName);
	}

	/**
	 * Broadcasts that a cache file has been loaded
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.FILENAME"
			, fileName
		);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a general error without a file
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.FILE"
			, ""
		);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error message for a given file
	 */
	final void broadcastFileError(String fileName, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE"
			, errorMessage
		);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.FILE"
			, fileName
		);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a message that a key has been downloaded
	 */
	final void broadcastDownloaded(String key, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", key);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a message that a key is being downloaded
	 */
	private void broadcastDownloading(String key, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", key);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a message that an operation on a file was cancelled
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.FILENAME"
			, filename
		);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a message that a cached file has been deleted
	 */
	final void broadcastDeleted(String cacheKey, String path)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", cacheKey);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void setCurrentFile(final String filename, boolean merge)
	{
		// With no map stored for this name, a map is registered under it and a load is started.
		// With merge true the current map is kept, so its entries are carried over. Otherwise a
		// new empty map is used. When the load result arrives, the loader receiver calls this again
		// with merge true.
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null)
		{
			//  No cache stored for the given filename, so create a new one unless merging
			if (!merge || cache == null)
			{
				cache = new AudioCacheMap(mapListener);
			}
			cache.statusListener = stateListener;
			putCache(filename, cache);
			loadFile(filename);
		}
		else
		{
			//  A cache exists for the given filename, so use it.
			//  Merge the current cache into it if desired and the caches are not the same object
			newCache.deleteListener = mapListener;
			newCache.statusListener = stateListener;
			if (merge && cache != null && newCache != cache)
			{
				newCache.merge(cache);
			}
			cache = newCache;
		}
		currentFileName = filename;
	}

	/**
	 * Switches to the cache for the given file, saving the current one first
	 *
	 * @param fileName The name of the cache file to use
	 */
	public final void selectFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cache != null)
			{
				if (fileName.equals(currentFileName))
				{
					return;
				}
				// First named selection: entries gathered in the unnamed map before any file was
				// chosen are merged into the named map instead of being lost.
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					setCurrentFile(fileName, true);
					return;
				}
				// The old map is published and saved under the old name before switching, because
				// startSaver only receives the map at call time and the intent carries just the
				// name.
				putCache(currentFileName, cache);
				saveCache(currentFileName);
			}
			setCurrentFile(fileName, false);
		}
	}

	/**
	 * Requests that another cache file be merged into the current cache and then deleted
	 *
	 * @param fileName The name of the cache file to merge
	 */
	public final void mergeFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			boolean notFound = false;
			// The notfound flag in preferences stops repeated load requests for a file already
			// merged away or known to be missing. A request to merge the current file into itself
			// is also skipped.
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}
			if (!notFound && !fileName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.mivorio.dev260045.app556216.extra.FILENAME"
						, fileName
				);
				intent.putExtra("net.mivorio.dev260045.app556216.extra.MERGE_AND_DELETE"
						, true
				);
				startService(intent);
			}
		}
	}

	/**
	 * True if the cache data has changed but not been saved
	 */
	private boolean isChangePending()
	{
		// Example: a change at 5000 ms and a save at 4000 ms means pending. A save completed at
		// 6000 ms clears it.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current cache if it has changed since the last save
	 */
	private void saveIfChanged()
	{
		if (isChangePending())
		{
			long ts = System.currentTimeMillis();
			startSaver(currentFileName, cache);
		}
	}
	
	private void saveCache(String fileName)
	{
		startSaver(fileName, cache);
	}
	
	final void loadFile(String filename)
	{
		// Skipped while the same file is already loading. loadingFileName is cleared when a
		// matching loaded, cancelled or error result arrives.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
		{
			Context context = this;
			Intent intent = new Intent(context, AudioCacheLoader.class);
			intent.putExtra("net.mivorio.dev260045.app556216.extra.FILENAME"
					, filename
			);
			loadingFileName = filename;
			context.startService(intent);
			if (filename.equals(pendingLoadFileName))
			{
				pendingLoadFileName = "";
			}
		}
	}

	/**
	 * Adds or updates an entry in the cache map
	 * @param key The key (URL) representing the cached asset
	 * @param cacheState The state of the cache item: QUEUED, DOWNLOADING, ERROR, etc.
	 */
	public final void setState(final String key,
						 final CacheItem.CacheState cacheState
	)
	{
		if (cache != null)
		{
			cache.setState(key, cacheState);
		}
	}

	private void startSaver(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0 && cache != null)
		{
			// Only one save per file name can be in flight. A repeat request for the same file
			// while it is saving is dropped, not queued. Starting a save for another file replaces
			// savingFileName, so the earlier file's result broadcast is then ignored by
			// AudioCacheSaverReceiver.
			if (!fileName.equals(savingFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCache(fileName, cache);
				intent.putExtra("net.mivorio.dev260045.app556216.extra.FILENAME"
					, fileName
				);
				savingFileName = fileName;
				saveStartTime = System.currentTimeMillis();
				// On Android O and later, a service started this way must call startForeground
				// soon after starting.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Returns the binder through which clients control the Audio cache
	 *
	 * @param intent The Intent used to bind to the service
	 * @return The interface for controlling the Audio cache
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder wraps this service on every bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Context context = this;
		broadcastManager = LocalBroadcastManager.getInstance(context);
		NetworkUtils.init(context);
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only on Android O and later. The id "audio_cache" must match the one used
		// in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces the shared EMPTY instance so that listeners are never attached to it.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(mapListener);
		}
		cache.statusListener = stateListener;
		//  Create a receiver for file downloads if not already set up
		if (this.downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev260045.app556216.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.mivorio.dev260045.app556216.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.mivorio.dev260045.app556216.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app556216.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		//  Create a receiver for file saves if not already set up
		if (this.saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.mivorio.dev260045.app556216.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app556216.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// In-flight markers are reset on registration, since results of a save or load
				// started before this receiver existed can never be matched.
				this.savingFileName = "";
			}
		}
		//  Create a receiver for file loads if not already set up
		if (this.loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.mivorio.dev260045.app556216.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("net.mivorio.dev260045.app556216.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app556216.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}
		//  Create a receiver for status cache updates
		if (this.updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app556216.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.mivorio.dev260045.app556216.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app556216.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		//  Remove file downloader broadcast receiver if registered
		if (this.downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		//  Remove Audio cache saver broadcast receiver if registered
		if (this.saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}
		//  Remove Audio cache loader broadcast receiver if registered
		if (this.loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		//  Remove Audio cache updater broadcast receiver if registered
		if (this.updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Runs after the saver receiver is unregistered, so the result of this last save is not
		// received and lastSaveTime is not updated.
		saveIfChanged();
		if (cache != null)
		{
			// The map stays reachable through the static map, so its listeners are detached to
			// stop callbacks into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later clients instead of onBind.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * This is called when someone does a Context.startService to start a service
	 *
	 * @param intent Contains the data for the request
	 * @param flags Additional data about the start request
	 * @param startId A unique id for this start request
	 * @return The integer value refers to what the system should do if an
	 * instance of this gets killed for lack of memory.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The service is not recreated after the system kills it.
		int result = START_NOT_STICKY;
		final String action = intent.getAction();
		if (action.equals("net.mivorio.dev260045.app556216.AudioCache.action.START"))
		{
		}
		else if(action.equals("net.mivorio.dev260045.app556216.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");
			// A missing or empty file name falls back to the current cache file.
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save runs only when a change is pending. Otherwise it
			// always runs.
			if (!intent.getBooleanExtra("net.mivorio.dev260045.app556216.extra.ONLY_IF_CHANGED", false) || isChangePending())
			{
				saveCache(fileName);
			}
		}
		else if(action.equals("net.mivorio.dev260045.app556216.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}
			loadFile(fileName);
		}
		else if(action.equals("net.mivorio.dev260045.app556216.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("net.mivorio.dev260045.app556216.AudioCache.action.DOWNLOAD"))
		{
			//  Queue up the file to be downloaded if not already in the cache
			String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app556216.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoPlay, pendingIntent);
		}
		else if(action.equals("net.mivorio.dev260045.app556216.AudioCache.action.DELETE"))
		{
			//  Delete the cached file for the key
			String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FROM_URI");
			deleteCachedFile(key);
		}
		return result;
	}
	
	private void addPending(String key)
	{
		if (pendingKeys == null)
		{
			pendingKeys = new ArraySet<>();
		}
		pendingKeys.add(key);
	}
	
	final boolean isPending(String key)
	{
		boolean result = pendingKeys != null && key != null && pendingKeys.contains(key);
		return result;
	}

	private void releasePending(String key)
	{
		if (pendingKeys != null)
		{
			pendingKeys.remove(key);
			if (pendingKeys.isEmpty())
			{
				pendingKeys = null;
			}
		}
		--activeDownloads;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Schedules a file to be downloaded into the cache with default options
	 *
	 * @param key The URL of the file to download
	 */
	public final boolean download(String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * Schedules a file to be downloaded into the cache, unless its file is already there
	 *
	 * @param key The URL of the file to download
	 * @param overwrite If true, the file is downloaded even if it is already cached
	 * @param autoPlay If true, autoplays the file after it is downloaded
	 * @param autoPlayIntent A pending intent sent to start playback after the download
	 */
	public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// A key already in flight returns true without raising the counter, so one completion
		// matches one increment.
		if (isPending(key))
		{
			return true;
		}
		if (cache != null && key != null && key.length() > 0)
		{
			//  See if the file already exists on this device
			if (!overwrite && cache.isCached(key))
			{
				String cachedPath = cache.getPath(key);
				// The cached flag alone is not enough. If the recorded file is gone from disk, the
				// key is downloaded again.
				if (new File(cachedPath).exists())
				{
					cache.setState(key, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("net.mivorio.dev260045.app556216.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", key);
					intent.putExtra("net.mivorio.dev260045.app556216.extra.TO_PATH", cachedPath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (NetworkUtils.isAvailable())
			{
				String path = "";
				cache.setState(key, CacheItem.CacheState.QUEUED);
				//  Create the directory to hold the downloaded file
				File parentFile = new File(cache.getDirectory());
				if (parentFile != null)
				{
					parentFile.mkdirs();
				}
				//  Find a unique file name and associate it with the key
				path = cache.generatePath(key);
				//  Schedule a download
				cache.setPath(key, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI", key);
				intent.putExtra("net.mivorio.dev260045.app556216.extra.TO_PATH", cache.getPath(key));
				intent.putExtra("net.mivorio.dev260045.app556216.extra.ACCEPT_HEADER", ("audio/" + '*'));
				intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY", autoPlay);
				// Tags the download with the cache file that was current at request time.
				// FileDownloaderReceiver uses the tag to decide whether the result belongs to the
				// active map or to another file.
				intent.putExtra("net.mivorio.dev260045.app556216.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("net.mivorio.dev260045.app556216.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null)
				{
					intent.putExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				intent.putExtra("net.mivorio.dev260045.app556216.extra.OVERWRITE", false);
				//  Build a list of MIME types not acceptable
				ArrayList<String> badMimeTypes = new ArrayList<>();
				// An HTML response, such as an error page, is rejected instead of being stored as
				// audio.
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("net.mivorio.dev260045.app556216.extra.UNACCEPTABLE_MIME_TYPES"
						, badMimeTypes
				);
				startService(intent);
				// The counter is raised and the notification posted only for a started download,
				// whose completion event lowers the counter again.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				++activeDownloads;
				startForeground(R.id.audio_download_notification, notification);
				// Recorded only after the downloader is started, so later requests for the same
				// key take the early return above.
				addPending(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * Attempts to cancel a download in progress
	 *
	 * @param key The URL for the file to load from the asset cache
	 */
	public final void cancelDownload(String key)
	{
		
		if (cache != null && key != null && key.length() > 0)
		{
			CacheItem.CacheState state = cache.getState(key);
			// A cancel request is sent only while the key is queued or downloading. Other states
			// are left alone.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				final Intent cancelDownload = new Intent("net.mivorio.dev260045.app556216.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelDownload.putExtra("net.mivorio.dev260045.app556216.extra.FROM_URI"
					, key
				);
				cancelDownload.putExtra("net.mivorio.dev260045.app556216.extra.TIMESTAMP"
						, System.currentTimeMillis()
				);
				cancelDownload.putExtra("net.mivorio.dev260045.app556216.extra.AUDIO_CACHE_FILENAME"
						, currentFileName
				);
				startService(cancelDownload);
			}
		}
	}

	/**
	 * Deletes the cached file of an item and marks the item as not cached
	 *
	 * @param key The URL of the cached item
	 */
	public final boolean deleteCachedFile(final String key)
	{
		boolean result = false;
		if (cache != null && key != null && key.length() > 0)
		{
			if (NetworkUtils.isAvailable())
			{
				if (cache.isCached(key))
				{
					final String path = cache.getPath(key);
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						if (file != null && file.exists())
						{
							new FileDeleter(new FileDeleter.DeleteResultListener()
							{
								@Override
								public void onDeleteResult(boolean success)
								{
									String errorMessage;
									if (success)
									{
										// On success, the item is marked not cached and READY, and
										// the deletion is broadcast. On failure, only an error is
										// broadcast.
										cache.setCached(key, false);
										cache.setState(key, CacheItem.CacheState.READY);
										AudioCacheService.this.broadcastDeleted(key, path);
									}
									else
									{
										errorMessage = getString(R.string.unable_to_delete_file, path);
										AudioCacheService.this.broadcastFileError(key, errorMessage);
									}
								}
							}).execute(path);
						}
						else
						{
							// The file is already gone, so the flags are reset without a deleted
							// broadcast.
							cache.setCached(key, false);
							cache.setState(key, CacheItem.CacheState.READY);
						}
					}
					// True whenever the item was marked cached, even if its path was empty.
					result = true;
				}
			}
		}
		return result;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so progress updates edit the same notification. setOnlyAlertOnce
		// keeps updates silent.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * This receiver handles broadcasts from the Audio cache updater
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app556216.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.PATH");
					//  Autoplay the file if it has just been downloaded
					if (intent.getBooleanExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY"
							, false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								// A cancelled pending intent simply skips autoplay.
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					if (isPending(key))
					{
						if (pendingKeys != null)
						{
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
							{
								pendingKeys = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}

			}
			else if ("net.mivorio.dev260045.app556216.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						releasePending(key);
					}
				}

			}
			else if ("net.mivorio.dev260045.app556216.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						releasePending(key);
					}
				}

			}
		}
	}

	/**
	 * This receiver handles broadcasts from the file downloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// True when the download was requested while this file was the current cache file.
			String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.AUDIO_CACHE_FILENAME");
			boolean wasActiveFile = false;
			if (filename != null && filename.equals(currentFileName))
			{
				wasActiveFile = true;
			}
			if ("net.mivorio.dev260045.app556216.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					// Events are handled only if they are tagged with the current file or the key
					// is already in the active map. Other events are ignored here.
					if (wasActiveFile || cache.containsKey(key))
					{
						String path = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.TO_PATH");
						cache.setState(key, CacheItem.CacheState.DOWNLOADING);
						//  Add the indicator that this key is being downloaded
						addPending(key);
						AudioCacheService.this.broadcastDownloading(key, path);
					}
				}
			}
			if ("net.mivorio.dev260045.app556216.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (wasActiveFile || cache.containsKey(key))
					{
						String path = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.TO_PATH");
						cache.setCached(key, true);
						cache.setState(key, CacheItem.CacheState.DOWNLOADED);
						//  Autoplay the file if it has just been downloaded
						if (intent.getBooleanExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY"
								, false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev260045.app556216.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Computed before the key is removed from pendingKeys below, because
						// isPending would be false afterwards. The download counter is then never
						// decremented for this event.
						boolean isExpected = wasActiveFile || isPending(key);
						if (pendingKeys != null)
						{
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
							{
								pendingKeys = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						if (isExpected)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Reached for every DOWNLOADED event whose tag is not the current cache file,
					// even if the key was also found in the active map above. The result is
					// forwarded to AudioCacheUpdater, so it is recorded in the cache file that
					// started the download. That updater's SAVED broadcast later arrives at
					// AudioCacheUpdaterReceiver.
					if (!wasActiveFile)
					{
						//  The download belongs to another cache file, so let the updater record it there
						String path = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.TO_PATH");
						// The forward is skipped when the file tag, key or path is missing,
						// because the updater could not place the entry.
						if (filename == null || filename.isEmpty() ||
								key == null || key.isEmpty() ||
								path == null || path.isEmpty())
						{
							//  If any of the data is missing, the update is skipped
							return;
						}
						Context applicationContext = AudioCacheService.this.getApplicationContext();
						Intent updateCacheIntent = new Intent("net.mivorio.dev260045.app556216.AudioCacheUpdater.action.SET_DOWNLOADED"
								, null
								, applicationContext
								, AudioCacheUpdater.class
						);
						if (intent != null)
						{
							updateCacheIntent.putExtras(intent.getExtras());
						}
						updateCacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.AUDIO_CACHE_FILENAME", filename);
						updateCacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.KEY", key);
						updateCacheIntent.putExtra("net.mivorio.dev260045.app556216.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updateCacheIntent);
					}
				}
			}
			else if ("net.mivorio.dev260045.app556216.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (wasActiveFile || cache.containsKey(key))
					{
						long progressBytes = intent.getLongExtra("net.mivorio.dev260045.app556216.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("net.mivorio.dev260045.app556216.extra.TOTAL_BYTES", 0);
						String downloadFilePath = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.TO_PATH");
						String displayName = "";
						if (downloadFilePath != null)
						{
							//  Strip the directory off of the path
							int lastSlash = downloadFilePath.lastIndexOf('/');
							if (lastSlash < 0)
							{
								lastSlash = downloadFilePath.lastIndexOf('\\');
							}
							if (lastSlash >= 0)
							{
								displayName = downloadFilePath.substring(lastSlash + 1);
							}
							else
							{
								displayName = downloadFilePath;
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(displayName)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("net.mivorio.dev260045.app556216.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (wasActiveFile || cache.containsKey(key))
					{
						cache.setState(key, CacheItem.CacheState.CANCELLED);
					}
					boolean isExpected = wasActiveFile || isPending(key);
					if (isExpected)
					{
						releasePending(key);
					}
				}
			}
			else if ("net.mivorio.dev260045.app556216.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (wasActiveFile || cache.containsKey(key))
					{
						cache.setState(key, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							AudioCacheService.this.broadcastFileError(key, errorMessage);
						}
						else
						{
							AudioCacheService.this.broadcastError();
						}
					}
					boolean isExpected = wasActiveFile || isPending(key);
					if (isExpected)
					{
						releasePending(key);
					}
				}
			}
		}
	}
	
	/**
	 * This receiver handles intents from the saver class for the Audio assets
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app556216.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");
				// Results for any file other than the one recorded as saving are ignored.
				if (filename != null && filename.equals(savingFileName))
				{
					// Every change made before the save began now counts as saved. A change after
					// the save began but before this broadcast stays pending.
					lastSaveTime = saveStartTime;
					AudioCacheService.this.broadcastSaved(filename);
					savingFileName = "";
					//  Check to see if a new file needs to be loaded
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("net.mivorio.dev260045.app556216.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					savingFileName = "";
					//  Check to see if a new file needs to be loaded
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("net.mivorio.dev260045.app556216.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					AudioCacheService.this.broadcastError();
					savingFileName = "";
					//  Check to see if a new file needs to be loaded
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Broadcasts a message that the specified file has been saved
	 */
	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app556216.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app556216.extra.FILENAME"
			, filename
		);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The flag persists across restarts. apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				String notfoundKey = "notfound_" + filename;
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean(notfoundKey, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * This handles the results of loading a cache file into the map
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean merged = false;
			if ("net.mivorio.dev260045.app556216.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app556216.extra.MERGE_AND_DELETE", false);
					// Merge-and-delete: the loaded map becomes the active map, and the previous
					// active map is merged into it. It is then stored under the current file name.
					// The merged file is deleted and flagged as not found, so mergeFile never
					// requests it again, and its entry is dropped from the static map.
					if (mergeAndDelete)
					{
						if (filename.length() > 0 && !filename.equals(currentFileName))
						{
							AudioCacheMap newCache = AudioCacheService.getCache(filename);
							if (newCache != null)
							{
								newCache.deleteListener = mapListener;
								newCache.statusListener = stateListener;
								//  If the caches are different maps then the active cache is merged into the loaded one
								if (newCache != cache && cache != null)
								{
									newCache.merge(cache);
								}
								cache = newCache;
								// Stored under currentFileName, not the merged file's name, so
								// later saves write the combined data to the current file.
								putCache(currentFileName, cache);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists())
								{
									new FileDeleter(new FileDeleter.DeleteResultListener()
									{
										@Override
										public void onDeleteResult(boolean success)
										{
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMap != null)
								{
									cacheMap.remove(filename);
								}
								merged = true;
							}
						}
						if (merged)
						{
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}
					else
					{
						// A load result for a file that is no longer current is ignored.
						if (filename.equals(currentFileName))
						{
							setCurrentFile(filename, true);
							//  Remove any pending requests
							if (filename.equals(pendingLoadFileName))
							{
								pendingLoadFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app556216.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("net.mivorio.dev260045.app556216.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app556216.extra.MERGE_AND_DELETE", false);
				// Remembered so mergeFile does not request this missing file again.
				if (mergeAndDelete)
				{
					//  Remember that the file does not exist so it is not merged again
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFileName))
				{
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}
			}
			else if ("net.mivorio.dev260045.app556216.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app556216.extra.MERGE_AND_DELETE", false);
				// Errors from merge requests are not reported to listeners.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFileName))
				{
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
}
