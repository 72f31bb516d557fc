package net.mivorio.dev260045.app556216;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An audio cache index: the CacheItem of each remote track, keyed by its URL. Thread-safe; it is
 * saved to and loaded from an app-private file (Context.getFileStreamPath).
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String cacheKey, String path, boolean success);
	}

	/** A shared empty map; it never gets listeners. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public StatusListener statusListener;
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap()
	{
	}

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * The folder that holds the cached audio files, on the external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Mivorio/AudioCache").getPath();
	}

	/**
	 * Full path of a stored file name: names are relative to getDirectory(), absolute paths are
	 * returned unchanged.
	 */
	final String toFullPath(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
		{
			return "";
		}
		File file = new File(fileName);
		if (!file.isAbsolute())
		{
			file = new File(getDirectory(), fileName);
		}
		return file.getPath();
	}

	/**
	 * The entry for key, or a blank one if there is none.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean containsKey(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized CacheItem.CacheState getState(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Full path of the key's cached file, or "" if it has none.
	 */
	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? toFullPath(item.fileName) : "";
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public void setCached(String key, boolean cached)
	{
		CacheItem.CacheState state = null;
		synchronized (this)
		{
			CacheItem item = obtain(key);
			if (item.cached != cached)
			{
				item.cached = cached;
				state = item.state;
			}
		}
		notifyStatus(key, state);
	}

	public void setValue(String key, int value)
	{
		CacheItem.CacheState state = null;
		synchronized (this)
		{
			CacheItem item = obtain(key);
			if (item.value != value)
			{
				item.value = value;
				state = item.state;
			}
		}
		notifyStatus(key, state);
	}

	public void setState(String key, CacheItem.CacheState cacheState)
	{
		synchronized (this)
		{
			obtain(key).state = cacheState;
		}
		notifyStatus(key, cacheState);
	}

	/**
	 * Records the file of key. A path under getDirectory() is stored relative to it. A different
	 * file recorded before for the key is deleted and reported to the delete listener.
	 */
	public void setPath(String key, String path)
	{
		String directory = getDirectory() + File.separator;
		String name = path;
		if (name != null && name.startsWith(directory))
		{
			name = name.substring(directory.length());
		}
		String oldPath;
		CacheItem.CacheState state = null;
		synchronized (this)
		{
			CacheItem item = obtain(key);
			oldPath = toFullPath(item.fileName);
			if (name == null ? item.fileName != null : !name.equals(item.fileName))
			{
				item.fileName = name;
				state = item.state;
			}
		}
		if (oldPath.length() > 0 && !oldPath.equals(toFullPath(name)))
		{
			File oldFile = new File(oldPath);
			if (oldFile.exists())
			{
				boolean success = oldFile.delete();
				DeleteListener listener = deleteListener;
				if (listener != null)
				{
					listener.onDeleted(key, oldPath, success);
				}
			}
		}
		notifyStatus(key, state);
	}

	/**
	 * A full path in getDirectory() for key's file, named after the URL's last segment and not
	 * used by any file or entry.
	 */
	public synchronized String generatePath(String key)
	{
		String name = key;
		int end = name.length();
		int query = name.indexOf('?');
		if (query >= 0)
		{
			end = query;
		}
		int fragment = name.indexOf('#');
		if (fragment >= 0 && fragment < end)
		{
			end = fragment;
		}
		name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0 || name.startsWith("."))
		{
			name = "audio" + name;
		}
		String base = name;
		String extension = "";
		int dot = name.lastIndexOf('.');
		if (dot > 0)
		{
			base = name.substring(0, dot);
			extension = name.substring(dot);
		}
		String candidate = name;
		for (int n = 1; isNameTaken(candidate); n++)
		{
			candidate = base + "-" + n + extension;
		}
		return new File(getDirectory(), candidate).getPath();
	}

	private boolean isNameTaken(String name)
	{
		if (new File(getDirectory(), name).exists())
		{
			return true;
		}
		String fullPath = toFullPath(name);
		for (CacheItem item : items.values())
		{
			if (fullPath.equals(toFullPath(item.fileName)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the entries of other into this map; other's entries replace this map's for the same
	 * key.
	 */
	public void merge(AudioCacheMap other)
	{
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	private synchronized List<Map.Entry<String, CacheItem>> snapshot()
	{
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
		}
		return entries;
	}

	private void notifyStatus(String key, CacheItem.CacheState state)
	{
		StatusListener listener = statusListener;
		if (state != null && listener != null)
		{
			listener.onStatusChanged(key, state);
		}
	}

	/**
	 * Writes the map to the app-private file fileName. The data goes to a temporary file that
	 * replaces the old one only when complete, so a cancelled save leaves the old file.
	 */
	public void save(Context context, String fileName, CacheTask task) throws IOException
	{
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		File target = context.getFileStreamPath(fileName);
		File parent = target.getParentFile();
		if (parent != null)
		{
			parent.mkdirs();
		}
		File temp = new File(target.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		boolean complete = false;
		try
		{
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				if (task != null && task.isCancelled())
				{
					return;
				}
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName != null ? item.fileName : "");
				out.writeBoolean(item.cached);
				out.writeUTF(item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name());
				out.writeInt(item.value);
			}
			complete = true;
		}
		finally
		{
			out.close();
			if (!complete)
			{
				temp.delete();
			}
		}
		if (!temp.renameTo(target))
		{
			temp.delete();
			throw new IOException("Unable to write " + target.getPath());
		}
	}

	/**
	 * Reads the app-private file fileName into this map (its entries replace the same keys here).
	 * Nothing changes if the task is cancelled.
	 *
	 * @throws java.io.FileNotFoundException if the file does not exist
	 */
	public void load(Context context, String fileName, CacheTask task) throws IOException
	{
		Map<String, CacheItem> loaded = new LinkedHashMap<>();
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try
		{
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				if (task != null && task.isCancelled())
				{
					return;
				}
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.value = in.readInt();
				loaded.put(key, item);
			}
		}
		finally
		{
			in.close();
		}
		synchronized (this)
		{
			items.putAll(loaded);
		}
	}
}
