package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads one audio cache index file (extra FILENAME) into a new map, publishes
 * it with AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	private CacheTask currentTask;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel();
			currentTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");
		String result = "ERROR";
		if (filename != null && filename.length() > 0)
		{
			AudioCacheMap map = new AudioCacheMap();
			CacheTask task = new CancellationToken();
			currentTask = task;
			try
			{
				map.load(this, filename, task);
				if (task.isCancelled())
				{
					result = "CANCELLED";
				}
				else
				{
					// Published before the broadcast: the receiver reads it with getCache.
					AudioCacheService.putCache(filename, map);
					result = "LOADED";
				}
			}
			catch (FileNotFoundException e)
			{
				result = "FILE_NOT_FOUND";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			currentTask = null;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev260045.app556216.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
