/*
 * For each non-null intent, onHandleIntent reads the item, asset folder and sound type, calls
 * setSound and sends one local broadcast: RINGTONE_SET, or ERROR with a message. setSound picks
 * the folder, streams openSource through copy, gets a MediaStore uri and sets it as the default
 * for that type.
 */
package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm sound: copies its file (a
 * bundled asset from AUDIO_FOLDER, else its URL) to the shared sounds folder of that type, enters
 * it in MediaStore and makes it the default through RingtoneManager. Broadcasts RINGTONE_SET, or
 * ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Intent extra keys the caller fills in, and the two local broadcast actions that report the
     * result.
     */
    public static final String AUDIO_ITEM = "net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "net.mivorio.dev260045.app556216.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "net.mivorio.dev260045.app556216.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "net.mivorio.dev260045.app556216.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app556216.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // With no item or no uri nothing is written, and the error broadcast carries a string
        // resource instead of an exception's text.
        if (item == null || item.uri == null) {
            result = new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error_no_item));
        } else {
            try {
                setSound(item, folder, type);
                result = new Intent(RINGTONE_SET);
            } catch (IOException | RuntimeException e) {
                result = new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            }
        }
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match, since every category on
        // an intent has to be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION goes to the notifications folder and TYPE_ALARM to alarms; every other
        // type, TYPE_RINGTONE included, goes to ringtones.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        // The file name is the last segment of the uri's path, e.g. a uri ending in
        // /clips/bell.mp3 gives bell.mp3.
        String name = new File(Uri.parse(item.uri).getPath()).getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore places the file in the shared folder of that type.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The row is inserted before any bytes are written, so each failure after this point
            // must delete it again.
            uri = resolver.insert(table, values);
            if (uri == null)
                throw new IOException("MediaStore refused " + name);
            try {
                InputStream in = openSource(item, folder);
                OutputStream out;
                try {
                    // If the output can't be opened, the source is closed here, since copy, which
                    // closes both, is never reached.
                    out = resolver.openOutputStream(uri);
                } catch (IOException | RuntimeException e) {
                    in.close();
                    throw e;
                }
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                // Drops the new MediaStore row so no empty or partial sound stays registered, then
                // rethrows for onHandleIntent to report.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            // Before Q the file is written straight to public storage and registered afterwards by
            // its absolute path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            File file = new File(dir, name);
            InputStream in = openSource(item, folder);
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException | RuntimeException e) {
                in.close();
                throw e;
            }
            copy(in, out);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(table, values);
            if (uri == null)
                throw new IOException("MediaStore refused " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** The bundled asset in the playlist's folder, or the item's URL. */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // Assets are opened as folder/uri, or as uri alone when folder is null or empty; e.g.
        // folder sounds and uri bell.mp3 open sounds/bell.mp3.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        return new URL(item.uri).openStream();
    }

    /**
     * Takes ownership of both streams: copies everything from in to out, then closes out and then
     * in, even when reading or writing throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int n;
                // For a non-empty buffer, read returns at least one byte or -1, so the loop ends
                // only at end of stream.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
