package net.mivorio.dev260045.app556216;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Checks whether the audio cache can be used and whether downloads can run now.
 */
final class NetworkUtils
{
	private static Context appContext;

	private NetworkUtils()
	{
	}

	/**
	 * Keeps the application context that isDownloadAllowed reads the connectivity from.
	 */
	static void init(Context context)
	{
		appContext = context.getApplicationContext();
	}

	/**
	 * True if the external storage that holds the cached files is mounted and writable.
	 */
	static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True if a network connection is up, so a download can start.
	 */
	static boolean isDownloadAllowed()
	{
		if (appContext == null)
		{
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
