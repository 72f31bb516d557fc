/*
 * Background download service: each start intent downloads one HTTP resource to a file on the
 * IntentService worker thread, one request at a time in arrival order. Progress and outcome go out
 * as local broadcasts (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR), each carrying
 * the extras of the request that caused it. Cancel intents act early, in onStartCommand on the
 * main thread. There they either flag the running download or record a pending cancel that
 * onHandleIntent checks before starting that URI. The volatile fields fromUri, timestamp and
 * cancelled are written by the worker and read by the main thread, which is how the two sides
 * meet.
 */
package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * URI of the download the worker is on; onStartCommand compares cancel URIs against it.
     */
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy, cleared when the next request starts;
     * onHandleIntent reads it after the download to choose CANCELLED.
     */
    private volatile boolean cancelled;
    /**
     * TIMESTAMP extra of the running download, 0 when the request had none.
     */
    private volatile long timestamp;
    /** Cancels for downloads still waiting in the queue: URI to the cancel's TIMESTAMP. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    /**
     * Obtained in onCreate; every send method goes through it.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Listener of the most recent download, replaced for each new one; cancels set its flag so the
     * transfer loop sees it on the next report.
     */
    ProgressListener listener;

    /**
     * Per-download callback handed to HttpUtils.downloadToFile; holds the total size, its own
     * cancel flag and a copy of the request intent whose extras ride on every PROGRESS broadcast.
     */
    private final class ProgressListener implements HttpUtils.DownloadListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Written from the main thread by onStartCommand and onDestroy, and merged from the
         * service flag in onProgress.
         */
        boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            originalIntent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Worked numbers: a 104,857,600-byte body gives 5,242,880 bytes; a 10,485,760-byte body
         * gives 524,288, so the 2,097,152-byte floor wins, as it does when the total is 0 or not
         * yet set.
         */
        @Override
        public final int getBufferSize() {
            // 5% of total or min 2MB
            return Math.max((int)(totalBytes * 0.05), 2048*1024);
        }

        /**
         * The return value is the stop signal; once the flag is true it stays true and no further
         * PROGRESS is broadcast for this download.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            // A cancel that came before this listener was stored set only the service's flag.
            cancelled |= FileDownloader.this.cancelled;
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current listener, so a download still running on the
        // worker thread stops at its next progress report.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach the running
     * download instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing timestamp reads as 0, which makes isStale return false, so such a
                // cancel is always treated as current.
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Checked against the running download's timestamp only; a queued download's own
                // timestamp is compared later, in onHandleIntent.
                boolean ok = !isStale(ts, timestamp);
                // A cancel with no URI stops whatever is running. An empty URI never matches. Any
                // other URI must equal the current one.
                // The running download stops at its next progress report; onHandleIntent then
                // sends CANCELLED. A cancel for another URI waits for that download's turn.
                if (uri == null || (!uri.isEmpty() && uri.equals(fromUri) && ok)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                } else if (!uri.isEmpty()) {
                    // Also reached when the URI matches the running download but the cancel is
                    // stale; the entry then waits for a later request of that URI. A second cancel
                    // for the same URI replaces the earlier timestamp.
                    queuedCancels.put(uri, ts);
                }
            }
        }
        // Every intent, cancels included, is still handed to the superclass so it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is queued only so the service stops in turn.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Reset per request so a cancel aimed at the previous download does not carry over to this
        // one.
        cancelled = false;
        // Published before the download starts so onStartCommand can match incoming cancels
        // against it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unaccTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null here, in which case the ERROR broadcast carries a null FROM_URI.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A cancel that came while this download was queued stops it, unless stamped earlier.
        Long cancelledAt = queuedCancels.remove(fromUri);
        if (cancelledAt != null && !isStale(cancelledAt, timestamp)) {
            sendCancelled(fromUri, intent);
            return;
        }

        // Returns null after downloadFile has already sent ERROR itself, so nothing more is sent
        // for that case.
        File resultFile = downloadFile(fromUri, toPath, acceptHeader, unaccTypes, overwrite, intent);
        // The cancel flag is checked before the result, so a cancelled download reports CANCELLED
        // even when a file came back. With overwrite off and an existing file, DOWNLOADED is sent
        // without any DOWNLOADING broadcast.
        if (cancelled) {
            sendCancelled(fromUri, intent);
        } else if (resultFile != null) {
            sendDownloaded(fromUri, resultFile.getAbsolutePath(), intent);
        }
    }

    /**
     * A cancel stamped earlier than the download is ignored, e.g. 150 against 200. A 0 on either
     * side skips the check.
     */
    private static boolean isStale(long cancelTimestamp, long downloadTimestamp) {
        return cancelTimestamp != 0 && downloadTimestamp != 0 && cancelTimestamp < downloadTimestamp;
    }

    /**
     * Resolves the target file, then with the Wi-Fi lock held announces DOWNLOADING, opens the
     * connection, rejects listed content types and streams the body through a fresh
     * ProgressListener. Returns the file on success, or null after sending ERROR for any
     * IOException. The IllegalArgumentException for an unknown filename is not caught here and
     * leaves onHandleIntent.
     */
    private File downloadFile(String specPath, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (specPath == null || filePath == null)
            return null;

        File resultFile = new File(filePath);

        // A directory target gets a name derived from the URL; e.g. a URL ending in report.pdf
        // with directory downloads yields downloads/report.pdf.
        if (resultFile.isDirectory()) {
            String filename = URLUtil.guessFileName(specPath, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            resultFile = new File(resultFile, filename);
        }

        // Returns the existing file without touching the network.
        if (!overwrite && resultFile.exists()) {
            return resultFile;
        }

        // Acquire a long-term WiFi lock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees it
                // however many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                    // ignore locking problems
                }
            }

            try {
                String toPath = resultFile.getAbsolutePath();
                Intent startedIntent = new Intent();
                startedIntent.setAction(BroadcastActions.DOWNLOADING);
                startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The caller's extras go in first so that FROM_URI and TO_PATH below override
                // them; TO_PATH becomes the resolved file path, which differs from the request
                // when a directory was given.
                if (originalIntent != null)
                    startedIntent.putExtras(originalIntent.getExtras());
                startedIntent.putExtra(EXTRA_FROM_URI, specPath);
                startedIntent.putExtra(EXTRA_TO_PATH, toPath);
                broadcaster.sendBroadcast(startedIntent);

                // Stored in the field before the connection opens so a cancel arriving during the
                // transfer can flag this listener.
                listener = new ProgressListener(specPath, new Intent(originalIntent));
                ProgressListener progressListener = listener;
                if (specPath == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(specPath, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // FileNotFoundException is an IOException, so this rejection is caught below
                    // and reported as ERROR.
                    if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(connection, resultFile, progressListener);
                } else {
                    throw new IOException("Unable to open connection.");
                }
                return resultFile;

            } catch (IOException e) {
                e.printStackTrace();
                // The message can be null, in which case ERROR carries no text.
                sendError(specPath, e.getMessage(), originalIntent);
            }
        } finally {
            // Runs on every exit path, including the uncaught IllegalArgumentException and the
            // early return on success.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // Reached only after an IOException was caught and reported.
        return null;
    }

    /**
     * All four send methods share one pattern: copy the request's extras, then put the event's own
     * extras on top so they win any key clash.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent result = new Intent();
        result.setAction(BroadcastActions.PROGRESS);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            result.putExtras(originalIntent.getExtras());
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        result.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(result);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent result = new Intent();
        result.setAction(BroadcastActions.DOWNLOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            result.putExtras(originalIntent.getExtras());
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(result);
    }

    /**
     * The messageId parameter carries the message text itself, either a resolved string resource
     * or an exception message.
     */
    private void sendError(String fromUri, String messageId, Intent originalIntent) {
        Intent result = new Intent();
        result.setAction(BroadcastActions.ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            result.putExtras(originalIntent.getExtras());
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_ERROR_MESSAGE, messageId);
        broadcaster.sendBroadcast(result);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent result = new Intent();
        result.setAction(BroadcastActions.CANCELLED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            result.putExtras(originalIntent.getExtras());
        result.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(result);
    }

    public static final class BroadcastActions {
        public static final String PROGRESS =           "net.mivorio.dev260045.app556216.FileDownloader.broadcast.PROGRESS";
        public static final String DOWNLOADING =        "net.mivorio.dev260045.app556216.FileDownloader.broadcast.DOWNLOADING";
        public static final String DOWNLOADED =         "net.mivorio.dev260045.app556216.FileDownloader.broadcast.DOWNLOADED";
        public static final String CANCELLED =         "net.mivorio.dev260045.app556216.FileDownloader.broadcast.CANCELLED";
        public static final String ERROR =              "net.mivorio.dev260045.app556216.FileDownloader.broadcast.ERROR";
    }

    /**
     * Handled in onStartCommand; reads the optional FROM_URI and the TIMESTAMP extras.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app556216.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app556216.extra.FROM_URI";
    /**
     * Used only by isStale; 0 or absent on either the download or the cancel turns the staleness
     * check off.
     */
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app556216.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app556216.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app556216.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app556216.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_OVERWRITE = "net.mivorio.dev260045.app556216.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app556216.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app556216.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE";

}
