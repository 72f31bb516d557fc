/*
 * Checks SetRingtoneService by calling onHandleIntent directly on a one-track playlist built from
 * an asset name, then idling the main looper so the service's local broadcasts reach a receiver
 * that records their actions. setRingtone is the shared driver, and both tests inspect the list it
 * returns. A readable asset must produce only RINGTONE_SET, and the default ringtone's content
 * must equal the asset bytes. An unreadable asset must produce only ERROR and exactly one uri
 * deleted through the content resolver.
 */
package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Reads the stream to its end in 4096-byte chunks and then closes it. The loop stops on the
     * first read that returns 0 or -1.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Runs the service on the asset of that name and returns the broadcasts it sent. */
    private static List<String> setRingtone(String asset) {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<>();
        // Both outcome actions are registered, so the returned list shows which outcome was sent
        // and how often.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);

        AudioItem item = TestPlaylists.of(asset).getItem(0);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, TestPlaylists.FOLDER);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Calling onHandleIntent on the created service runs the job on the test thread before
        // returning, without the service being started.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper. Without this idle the list could
        // still be empty when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void aBundledAssetBecomesTheRingtone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> received = setRingtone("silence.wav");

        // Comparing the list's text requires exactly one broadcast, so a second RINGTONE_SET or an
        // added ERROR fails the test.
        assertEquals("[" + SetRingtoneService.RINGTONE_SET + "]", received.toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // Compares the bundled asset byte for byte with what the resolver serves for the new
        // default ringtone uri.
        assertArrayEquals(read(context.getAssets().open(TestPlaylists.FOLDER + "/silence.wav")),
                read(context.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void aSoundThatCannotBeReadLeavesNoEntryBehind() {
        assertEquals("[" + SetRingtoneService.ERROR + "]", setRingtone("missing.wav").toString());
        // Robolectric's shadow resolver records deletions. Exactly one deleted uri is expected
        // after the failed read.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeletedUris().size());
    }
}
