/*
 * Saves a cached audio map to a named file on a worker thread and reports the outcome through
 * local broadcasts. onStartCommand counts each intent, moves the service into the foreground on
 * Android O and later, and cancels the running task on a cancel action. The IntentService base
 * then queues intents for onHandleIntent, which looks up the map, saves it with a cancellable task
 * and sends CANCELLED, SAVED or ERROR. The pending count is shared by both threads under a lock on
 * the service and decides when the foreground notification is removed.
 */
package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    private static String notificationChannelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean foreground;
    /**
     * Intents accepted by onStartCommand on the main thread but not yet finished by onHandleIntent
     * on the worker thread, so each change holds the lock on this service.
     */
    private int pendingIntents;
    private LocalBroadcastManager broadcastManager;
    /**
     * Task of the save now running, kept so that a cancel action or onDestroy can reach it from
     * outside the worker thread.
     */
    private CacheTask currentTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationService =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the channel must exist before
        // onStartCommand posts the foreground notification to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationService.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy()
    {
        // Destroying the service cancels a save still in progress, so the save on the worker
        // thread sees a cancelled task.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.FILENAME");

        // A null map or an empty filename leaves broadcastSent false, so the request ends with the
        // ERROR broadcast below.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        boolean broadcastSent = false;
        if (cacheMap != null)
        {
            if (filename != null && filename.length() > 0) {
                CacheTask task = new CancellationToken();
                currentTask = task;
                try {
                    cacheMap.save(this, filename, task);
                    // After save returns, the token's cancelled flag decides between the CANCELLED
                    // and SAVED broadcasts.
                    if (task.isCancelled()) {
                        // Task cancelled
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "net.mivorio.dev260045.app556216.AudioCacheSaver.broadcast.CANCELLED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null)
                            broadcastIntent.putExtras(intent.getExtras());

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Task finished
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "net.mivorio.dev260045.app556216.AudioCacheSaver.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null)
                            broadcastIntent.putExtras(intent.getExtras());

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    broadcastSent = true;
                } catch (IOException ex) {
                    // An IOException from save skips the flag below, so the ERROR broadcast is
                    // sent instead.
                    ex.printStackTrace();
                }
            }
        }

        if (!broadcastSent) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev260045.app556216.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null && intent.getExtras() != null)
                broadcastIntent.putExtras(intent.getExtras());

            broadcastManager.sendBroadcast(broadcastIntent);
        }

        // Leaves the foreground once no further intent is queued; the next onStartCommand enters it again.
        synchronized (this) {
            // Example: two queued intents give a count of 2; the first finished intent lowers it
            // to 1 and keeps the notification, and the second lowers it to 0 and removes it.
            if (--pendingIntents <= 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Counting before super.onStartCommand queues the intent ensures the count is raised
            // before onHandleIntent can lower it for that intent.
            pendingIntents++;
        }

        // Only enter foreground if we have an intent
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();

            // A cancel action stops the running save, removes the notification at once without
            // waiting for the pending count, and asks the service to stop.
            if (action != null && action.equals("net.mivorio.dev260045.app556216.AudioCacheSaver.action.CANCEL")) {
                // Cancel, if any
                if (currentTask != null)
                    currentTask.cancel();

                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
