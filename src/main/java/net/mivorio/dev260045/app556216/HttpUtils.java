package net.mivorio.dev260045.app556216;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader.
 */
final class HttpUtils
{
	/**
	 * Receives the size and the progress of a download; onProgress returns true to stop it.
	 */
	interface DownloadListener
	{
		void setTotalBytes(long totalBytes);

		int getBufferSize();

		boolean onProgress(long progressBytes);
	}

	private HttpUtils()
	{
	}

	/**
	 * Opens a GET connection and checks its response code.
	 *
	 * @param headers Extra request headers, or null
	 * @return The connected connection, with a 2xx response
	 * @throws IOException for any other response or a failure
	 */
	static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (accept != null)
		{
			connection.setRequestProperty("Accept", accept);
		}
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300)
		{
			String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
			connection.disconnect();
			throw new IOException(message);
		}
		return connection;
	}

	/**
	 * True if the response's content type (without parameters) is one of mimeTypes, ignoring case.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes)
	{
		String contentType = connection.getContentType();
		if (contentType == null)
		{
			return false;
		}
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0)
		{
			contentType = contentType.substring(0, semicolon);
		}
		contentType = contentType.trim().toLowerCase(Locale.US);
		for (String mimeType : mimeTypes)
		{
			if (contentType.equals(mimeType.trim().toLowerCase(Locale.US)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to file, reporting the bytes written after each read. Stops early
	 * when the listener's onProgress returns true.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException
	{
		listener.setTotalBytes(connection.getContentLengthLong());
		byte[] buffer = new byte[listener.getBufferSize()];
		long progressBytes = 0;
		InputStream in = connection.getInputStream();
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					if (listener.onProgress(progressBytes))
					{
						break;
					}
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
			connection.disconnect();
		}
	}
}
