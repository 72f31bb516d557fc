package net.mivorio.dev260045.app556216;

import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page (/7.html on the host and port of a live stream) off the main
 * thread and parses it into a StreamStatus. On failure the listener gets the stream URL with a
 * negative code, then StreamStatus.empty().
 */
public final class StreamInfoTask extends AsyncTask<String, Void, StreamStatus> implements CancellableTask {

    /** The status page could not be fetched (connection or HTTP failure). */
    static final int ERROR_CONNECTION = -1;
    /** The reply is not a Shoutcast status line. */
    static final int ERROR_BAD_HTML = -3;

    public interface DialogListener {
        /** The status page of the stream at url could not be read; code is negative. */
        void onError(String url, int code);

        /** The stream's status, or StreamStatus.empty() after onError. */
        void onTrackInfo(StreamStatus info);
    }

    private DialogListener listener;
    private String url;
    private int error;

    public StreamInfoTask(DialogListener l) {
        this.listener = l;
    }

    @Override
    protected final StreamStatus doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection conn = (HttpURLConnection) status.openConnection();
            // Shoutcast v1 servers send the audio instead of the page to agents that aren't browsers.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_CONNECTION;
                    return StreamStatus.empty();
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                in.close();
                page = body.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (IOException ex) {
            error = ERROR_CONNECTION;
            return StreamStatus.empty();
        }
        // <html><body>current,status,peak,max,unique,bitrate,song title</body></html>; the title
        // may itself hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length == 7) {
                return new StreamStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            }
        } catch (NumberFormatException ex) {
            // Not a status line.
        }
        error = ERROR_BAD_HTML;
        return StreamStatus.empty();
    }

    @Override
    protected final void onPostExecute(StreamStatus result) {
        // A cancelled task never reports.
        if ((!isCancelled()) && (listener != null)) {
            if (error != 0) {
                listener.onError(url, error);
            }
            listener.onTrackInfo(result);
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
