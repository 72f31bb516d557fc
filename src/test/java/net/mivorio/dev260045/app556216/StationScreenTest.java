/*
 * Runs the jobs of each station screen through its buttons, toolbar menu and row context menus,
 * then reads the results back. A fresh ScreenHarness opens the screen before every test and is
 * closed after it, so player, cache and dialog state never carry from one test to the next. Nearly
 * every action is followed by settle, so posted work and service callbacks finish before anything
 * is checked. Results come from views, the latest dialog or toast, saved preferences, and intents
 * recorded by Robolectric shadows.
 */
package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each job of a station screen from the screen, as a user would, with the stand-in server
 * and the device's part from ScreenHarness. One run per screen class in screens(). Ringtone,
 * notification and alarm sound are not among them: no screen offers them (their allow flags are
 * false in every screen); SetRingtoneServiceTest sets a sound through the service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

    /**
     * The name pattern "{0}" labels each run with its screen name. The same string reaches the
     * constructor and is used to build resource names such as "Radio158907_activity_title".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Radio158907"},
            {"Radio158763"},
            {"Radio158779"},
            {"Radio158786"},
            {"Radio158793"},
            {"Radio158800"},
            {"Radio158810"},
            {"Radio158824"},
            {"Radio158831"},
            {"Radio158838"},
            {"Radio158845"},
            {"Radio158872"},
            {"Radio158879"},
            {"Radio158886"},
            {"Radio158900"},
            {"Radio158928"},
            {"Radio158942"},
            {"Radio158949"},
            {"Radio158956"},
            {"Radio158970"},
            {"Radio158984"},
            {"Radio252735"},
        });
    }

    // Context-menu groups: the jobs the screens handle in onContextItemSelected.
    static final int SHARE = 4, TRACK_INFO = 6;
    /**
     * Each value must match the group number a screen tests in onContextItemSelected, because
     * context-menu items are picked by these numbers.
     */
    static final int DOWNLOAD_AND_PLAY = 11, QUEUE = 12, CANCEL = 13, MARK = 18, DELETE = 19;

    private final String name;
    private ScreenHarness h;
    private Activity screen;

    public StationScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        // A new harness is built per test, and open returns the started screen that every helper
        // below acts on.
        h = new ScreenHarness(ScreenHarness.screenClass(name));
        screen = h.open();
    }

    @After
    public void close() {
        h.close();
    }

    private AudioService player() {
        return h.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return h.service(AudioCacheService.class);
    }

    /**
     * Settling after the click lets the work the click posts finish before the caller asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        h.settle();
    }

    /**
     * Returns null when the toolbar menu lacks the item. refreshOnAnExpandableStation relies on
     * that null to tell whether refresh is offered.
     */
    private MenuItem option(int id) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(id);
    }

    /**
     * Unlike option, a missing item fails here with its resource entry name in the message.
     */
    private void choose(int id) {
        MenuItem item = option(id);
        assertNotNull("options menu item " + screen.getResources().getResourceEntryName(id), item);
        screen.onOptionsItemSelected(item);
        h.settle();
    }

    /**
     * Flattens a view tree into text. A TextView gives its own text, a ViewGroup gives each
     * child's text followed by a newline (recursively), and any other view gives "". For example,
     * a layout holding TextViews "A" and "B" yields "A\nB\n".
     */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
            }
        }
        return b.toString();
    }

    /**
     * Requires the latest dialog to be showing. A missing or hidden view reads as "", so an
     * expected tag that the dialog hides fails the equality check.
     */
    private String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        assertTrue("the dialog is not showing", d.isShowing());
        View v = d.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE ? text(v) : "";
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns. Two shares in a row can therefore
        // be read one after the other.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing shared", send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Looks up an array named after the screen, for example "Radio158907_track_types".
     * getIdentifier returns 0 when no such array exists.
     */
    private int stringArray(String suffix) {
        return screen.getResources().getIdentifier(name + suffix, "array", ScreenHarness.PACKAGE);
    }

    @Test
    public void opensAndListsItsTracks() {
        // The expected title comes from the string resource named after the screen.
        int titleId = screen.getResources().getIdentifier(name + "_activity_title", "string", ScreenHarness.PACKAGE);
        assertEquals(screen.getString(titleId), String.valueOf(screen.getTitle()));
        List<AudioItem> tracks = h.tracks();
        assertFalse(tracks.isEmpty());
        // Row i must contain the title of track i, so the rows follow the playlist order.
        for (int i = 0; i < tracks.size(); i++) {
            assertTrue(text(h.row(i)).contains(tracks.get(i).title));
        }
    }

    @Test
    public void bindsThePlayerAndTheCacheWhileStarted() {
        // The connections are copied while the screen is started, so they can be compared after
        // the stop and destroy. Exactly two are expected: the player and the cache.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(screen.getApplication()).getBoundServiceConnections());
        assertEquals(2, bound.size());
        // Drives the lifecycle down through pause, stop and destroy. Every connection made while
        // started must then be among the unbound ones.
        h.controller.pause().stop().destroy();
        assertTrue(shadowOf(screen.getApplication()).getUnboundServiceConnections().containsAll(bound));
    }

    @Test
    public void playPauseAndStop() {
        click(R.id.play);
        h.play(0);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.stop);
        assertSame(AudioService.PlaybackState.Stopped, player().getState());
        // A stop must also reset the elapsed-time label to "0:00".
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        click(R.id.play);
        h.play(0);
        assertTrue(player().isPlaying());
        // This second stop uses the toolbar's stop item instead of the button, so both routes are
        // checked.
        choose(R.id.stop);
        assertSame(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void nextAndPrevious() {
        List<AudioItem> tracks = h.tracks();
        // At least two tracks are needed so that next has a different track to move to.
        assertTrue(tracks.size() > 1);
        click(R.id.play);
        h.play(0);
        assertEquals(tracks.get(0), player().getCurrentItem());

        click(R.id.next);
        h.play(0);
        assertEquals(tracks.get(1), player().getCurrentItem());
        // The title label must follow the player's current item.
        assertEquals(tracks.get(1).title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        click(R.id.prev);
        h.play(0);
        assertEquals(tracks.get(0), player().getCurrentItem());
    }

    @Test
    public void shuffleAndRepeatToggles() {
        // Mode 0 is Context.MODE_PRIVATE. The modes are read from the preferences file the screen
        // saves them to.
        SharedPreferences prefs = screen.getSharedPreferences("net.mivorio.dev260045.app556216.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Repeat cycles from off through ONE_TRACK and all songs back to OFF, so three clicks
        // return to the start. The stored value of the middle state is not checked.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        int file = h.indexOf(AudioItem.Kind.FILE);
        AudioItem track = h.tracks().get(file);
        // The first share comes from the row's context menu. After the row is clicked and played,
        // the second comes from the toolbar's share item; both texts must hold the title and the
        // uri.
        h.pick(file, SHARE);
        String text = sharedText();
        assertTrue(text, text.contains(track.title) && text.contains(track.uri));

        h.row(file).performClick();
        h.play(0);
        assertEquals(track, player().getCurrentItem());
        choose(R.id.share);
        text = sharedText();
        assertTrue(text, text.contains(track.title) && text.contains(track.uri));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() {
        int live = h.indexOf(AudioItem.Kind.STREAM);
        h.pick(live, TRACK_INFO);
        assertTrue(dialogText(R.id.title_text).contains(h.tracks().get(live).title));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, StandInServer.BITRATE)));
    }

    @Test
    public void trackInfoOfABundledAssetShowsItsTags() throws Exception {
        int asset = h.indexOf(AudioItem.Kind.ASSET);
        // Tags are registered for the path folder plus "/" plus the item's uri before the menu is
        // picked, so the dialog can only show them if the screen reads that asset.
        ScreenHarness.tagAsset(screen, h.folder() + "/" + h.tracks().get(asset).uri,
                "Asset artist", "Asset album", "2001");
        h.pick(asset, TRACK_INFO);
        assertEquals("Asset artist", dialogText(R.id.artist_text));
        assertEquals("Asset album", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        int file = h.indexOf(AudioItem.Kind.FILE);
        String uri = h.tracks().get(file).uri;
        // The shadow retriever matches tags by this exact uri string, so the screen must read the
        // remote file by its uri.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "File artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "File album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        h.pick(file, TRACK_INFO);
        assertEquals("File artist", dialogText(R.id.artist_text));
        assertEquals("File album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // The description comes from the playlist item, not from the tags.
        assertTrue(dialogText(R.id.description_text).contains(h.tracks().get(file).description));
    }

    @Test
    public void downloadAndPlay() {
        int file = h.indexOf(AudioItem.Kind.FILE);
        String uri = h.tracks().get(file).uri;
        // After download-and-play the file must be cached, exist on disk, and be the item that is
        // playing.
        h.pick(file, DOWNLOAD_AND_PLAY);
        h.play(0);
        assertTrue(cache().isCached(uri));
        assertTrue(new File(cache().getPath(uri)).isFile());
        assertEquals(h.tracks().get(file), player().getCurrentItem());
        assertTrue(player().isPlaying());
    }

    @Test
    public void queueCancelAndDeleteADownload() {
        int file = h.indexOf(AudioItem.Kind.FILE);
        String uri = h.tracks().get(file).uri;

        h.pick(file, QUEUE, false);
        // getNextStartedService removes the intent it returns, so the cancel read below is a
        // separate intent.
        Intent download = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(uri, download.getStringExtra("net.mivorio.dev260045.app556216.extra.FROM_URI"));
        // A cancel goes to the downloader, which stops the download if it is running.
        h.pick(file, CANCEL, false);
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals("net.mivorio.dev260045.app556216.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra("net.mivorio.dev260045.app556216.extra.FROM_URI"));

        // Both intents are delivered only after both were queued, download first and then cancel.
        // The test expects the file to end up cached, so a cancel that follows a finished download
        // leaves the file in place.
        h.deliver(download);
        h.deliver(cancel);
        h.settle();
        assertTrue(cache().isCached(uri));
        File downloaded = new File(cache().getPath(uri));
        assertTrue(downloaded.isFile());

        // Delete must remove both the cache entry and the file on disk.
        h.pick(file, DELETE);
        assertFalse(cache().isCached(uri));
        assertFalse(downloaded.exists());
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsOfferedForDownloadAgainAfterARestart() {
        int file = h.indexOf(AudioItem.Kind.FILE);
        String uri = h.tracks().get(file).uri;
        h.pick(file, QUEUE);
        // Once queued, the row menu offers DELETE.
        assertNotNull(ScreenHarness.item(h.rowMenu(file), DELETE));
        // The file is removed behind the cache's back.
        assertTrue(new File(cache().getPath(uri)).delete());

        // Stops and restarts the screen. Afterwards the cache must drop the entry and the row menu
        // must offer QUEUE again instead of DELETE.
        h.controller.pause().stop().restart().start().resume();
        h.settle();
        assertFalse(cache().isCached(uri));
        assertNull(ScreenHarness.item(h.rowMenu(file), DELETE));
        assertNotNull(ScreenHarness.item(h.rowMenu(file), QUEUE));
    }

    @Test
    public void markForDeletionReleasesTheTrackAndResetsItsCacheValue() {
        int file = h.indexOf(AudioItem.Kind.FILE);
        String uri = h.tracks().get(file).uri;
        h.pick(file, QUEUE);
        // A nonzero value makes the reset to 0 visible.
        cache().setValue(uri, 7);
        h.row(file).performClick();
        h.play(0);
        assertTrue(player().isPlaying());

        // Marking the playing track must stop the player.
        h.pick(file, MARK);
        assertSame(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals(0, cache().getItem(uri).value);
    }

    @Test
    public void trackInfoThatCannotBeFetchedRemovesTheSpinner() {
        // A bundled asset that cannot be opened: 158763, 158779 and 158907 only remove the
        // spinner; the others show the item's own title and description.
        int asset = h.indexOf(AudioItem.Kind.ASSET);
        AudioItem track = h.tracks().get(asset);
        // Changing the uri on the shared item makes the asset impossible to open.
        track.uri = "missing.mp3";
        h.pick(asset, TRACK_INFO);
        // No dialog with id 3 may be kept after the failure. For the three listed screens the
        // latest dialog is still the ProgressDialog they dismissed.
        assertNull(shadowOf(screen).getDialogById(3));
        if (Arrays.asList("Radio158763", "Radio158779", "Radio158907").contains(name)) {
            assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        } else {
            assertTrue(dialogText(R.id.title_text).contains(track.title));
            assertTrue(dialogText(R.id.description_text).contains(track.description));
        }

        // The spinner with no track pending (as when it is restored): removed, with a toast in
        // some screens and an info dialog titled "no track" in 252735. (Robolectric shows a kept
        // dialog again without preparing it, so the info dialog is dropped first.)
        screen.removeDialog(2);
        // Shows dialog 3 with no track pending and lets it run.
        screen.showDialog(3);
        h.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        // The toast stays null for screens not listed, and also for Radio252735, so for those
        // screens any toast fails the final check.
        String toast = null;
        if (Arrays.asList("Radio158786", "Radio158800", "Radio158838", "Radio158949", "Radio158956", "Radio158970")
                .contains(name)) {
            toast = screen.getString(R.string.unable_to_get_track_info);
        } else if (name.equals("Radio158831")) {
            toast = screen.getString(R.string.no_current_track);
        } else if (name.equals("Radio252735")) {
            assertEquals(screen.getString(R.string.no_track), dialogText(R.id.title_text));
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshOnAnExpandableStation() {
        // The refresh item must exist exactly when Playlist.isExpandable says the screen's types
        // and files arrays can be expanded.
        boolean expandable = Playlist.isExpandable(screen, stringArray("_track_types"), stringArray("_track_files"));
        MenuItem refresh = option(R.id.refresh);
        assertEquals(expandable, refresh != null);
        if (expandable) {
            screen.onOptionsItemSelected(refresh);
            // peekNextStartedService leaves the intent recorded. The action view must be set while
            // expanding and cleared once the work has settled.
            Intent expand = shadowOf(screen.getApplication()).peekNextStartedService();
            assertTrue(expand.getAction().endsWith(".PlaylistManager.action.EXPAND"));
            assertNotNull(refresh.getActionView());
            h.settle();
            assertNull(refresh.getActionView());
            assertFalse(h.tracks().isEmpty());
        }
    }

    @Test
    public void goToCurrentTrack() {
        // With nothing played, the go-to item can only answer with the no_current_track toast.
        choose(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
