package net.mivorio.dev260045.app556216;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	interface DeleteResultListener
	{
		void onDeleteResult(boolean success);
	}

	private final DeleteResultListener listener;

	FileDeleter(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			if (file.exists() && !file.delete())
			{
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (listener != null)
		{
			listener.onDeleteResult(success);
		}
	}
}
