/*
 * Marks one key of an audio cache map as downloaded, stores its relative path, and writes the map
 * back to its file on a worker thread, reporting the outcome through local broadcasts.
 * onStartCommand counts each intent, enters the foreground on Android O and later, and cancels the
 * running task on a cancel action. The IntentService base then hands intents to onHandleIntent.
 * There, a SET_DOWNLOADED request loads the saved map, updates the key and saves the map, with
 * each step using its own cancellable task. The pending count, guarded by the service's lock,
 * decides when the notification goes away.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String notificationChannelId = "audio_cache";
    /**
     * These channel and notification ids match those of AudioCacheSaver, so both services post
     * under the same channel.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    private boolean foreground;
    /**
     * Intents are counted in by onStartCommand on the main thread and counted out by
     * onHandleIntent on the worker thread, so each change holds the lock on this service.
     */
    private int pendingIntents;
    private LocalBroadcastManager broadcastManager;
    /**
     * The load or save task now running, or null between them; a cancel action or onDestroy
     * cancels it from another thread.
     */
    private CacheTask currentTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Replies to a request with CANCELLED and carries the request's extras, so receivers can tell
     * which request it answers.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "net.mivorio.dev260045.app556216.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Replies with ERROR, copying the request's extras only when the request has any.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app556216.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());

        broadcastManager.sendBroadcast(broadcastIntent);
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
        // Cancels a load or save that is still running when the service is destroyed.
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
        if (intent != null) {
            final String action = intent.getAction();

            if (
                    "net.mivorio.dev260045.app556216.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)
                )
            {
                // finished turns true once a CANCELLED, SAVED or ERROR reply has been sent; if it
                // is still false after the checks below, the ERROR broadcast is sent.
                boolean finished = false;
                String cacheFilename = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be non-null and non-empty; a missing one skips
                // straight to the ERROR reply.
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    String key = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String relativePath = intent.getStringExtra("net.mivorio.dev260045.app556216.extra.PATH");
                        if (relativePath != null && relativePath.length() > 0) {
                            // The map starts empty, so when no file exists yet the update is
                            // applied to an empty map.
                            AudioCacheMap cacheMap = new AudioCacheMap();

                            // Load the existing cache map
                            CacheTask loadTask = new CancellationToken();
                            currentTask = loadTask;
                            try {
                                // Loading first puts the keys already saved in the file into the
                                // map, so the save below writes them together with the updated
                                // key.
                                cacheMap.load(this, cacheFilename, loadTask);
                                if (
                                        loadTask.isCancelled()
                                    )
                                {
                                    broadcastCancelled(intent);
                                    currentTask = null;
                                    finished = true;
                                } else {
                                    currentTask = null;
                                }
                            } catch (FileNotFoundException ex) {
                                // Continue without a previously saved map
                            } catch (IOException ex) {
                                // Any read failure other than a missing file ends the request with
                                // ERROR before the map is changed or saved.
                                ex.printStackTrace();
                                broadcastError(intent);
                                currentTask = null;
                                finished = true;
                            }
                            if (!finished) {
                                // The key's entry gets its relative path, the cached flag and the
                                // DOWNLOADED state, and then the whole map is saved under the
                                // filename it was loaded from.
                                cacheMap.setPath(key, relativePath);
                                cacheMap.setCached(key, true);
                                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                                if (cacheFilename != null && cacheFilename.length() > 0) {
                                    CacheTask saveTask = new CancellationToken();
                                    currentTask = saveTask;
                                    try {
                                        cacheMap.save(this, cacheFilename, saveTask);
                                        // A cancelled save replies CANCELLED and a completed one
                                        // replies SAVED; both set finished, so no ERROR follows.
                                        if (saveTask.isCancelled()) {
                                            broadcastCancelled(intent);
                                        } else {
                                            currentTask = null;

                                            Intent broadcastIntent = new Intent();
                                            broadcastIntent.setAction(
                                                    "net.mivorio.dev260045.app556216.AudioCacheUpdater.broadcast.SAVED");
                                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null)
                                                broadcastIntent.putExtras(intent.getExtras());

                                            broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                                        finished = true;
                                    } catch (IOException ex) {
                                        // A write failure leaves finished false, so the ERROR
                                        // broadcast below is sent.
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                if (!finished)
                    broadcastError(intent);
            }
            else if (
                    "net.mivorio.dev260045.app556216.AudioCacheUpdater.action.CANCEL".equals(action)
                    ) {
                // Cancellation is handled in onStartCommand
            }
        }

        // Leaves the foreground once no further intent is queued; the next onStartCommand enters it again.
        synchronized (this) {
            // Example: two queued intents give a count of 2; the first finished intent lowers it
            // to 1 and keeps the notification, and the second lowers it to 0 and removes it.
            // Intents with another action or no action also lower it.
            if (--pendingIntents <= 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // The count is raised before super.onStartCommand queues the intent, so onHandleIntent
            // never lowers it for an intent before it was raised.
            pendingIntents++;
        }

        // Only enter foreground if we have an intent
        if (intent != null) {
            // Only Android O and later go to the foreground; on earlier versions foreground stays
            // false and no notification is shown.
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

            // A cancel action cancels whichever load or save is running, removes the notification
            // at once without waiting for the pending count, and asks the service to stop.
            if (action != null && action.equals("net.mivorio.dev260045.app556216.AudioCacheUpdater.action.CANCEL")) {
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
