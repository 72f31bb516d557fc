/*
 * Checks that the menu PlaylistAdapter gives each row on a long press depends on the track and its
 * cache state. The test registers a cache index under the adapter's cache file, with one track
 * cached and one queued. It then shows a four-track playlist in a RecyclerView inside a bare
 * activity and compares the group ids each row's menu holds, in order. The @After method puts null
 * back under that file so the index does not reach later tests in the same JVM.
 */
package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private static final String KEPT = "http://localhost:8000/kept.mp3";
    private static final String QUEUED = "http://localhost:8000/queued.mp3";
    private static final String NEW = "http://localhost:8000/new.mp3";

    @After
    public void dropCache() {
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, null);
    }

    /** The groups a row's long press adds, the screen's own items (group 6 here) included. */
    private static List<Integer> menuGroups(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list must have been laid out before this is called.
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        // Group ids are collected in menu order, so the assertions check order as well as
        // membership.
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowMenusOfferWhatTheTrackAndItsCacheStateAllow() {
        AudioCacheMap cache = new AudioCacheMap();
        // KEPT is cached and QUEUED is queued; NEW has no cache entry, and the last URI is the
        // live one.
        cache.setCached(KEPT, true);
        cache.setState(QUEUED, CacheItem.CacheState.QUEUED);
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILE, cache);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = TestPlaylists.of(KEPT, QUEUED, NEW, "http://localhost:8000/live");
        // Row 0 is both the current track and the cached one, and its menu gets the most groups.
        playlist.setCurrentIndex(0);

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The screen's own listener adds one item under group 6, with the row position as item id;
        // the click listener does nothing.
        list.setAdapter(new PlaylistAdapter(activity, position -> { },
                (menu, position) -> menu.add(6, position, 0, R.string.audio_context_menu_track_info),
                playlist, R.layout.audio_list_row_radio158907));
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out its rows before view holders are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(14, 16, 17, 6, 18, 19), menuGroups(list, 0));
        assertEquals(Arrays.asList(14, 6, 13), menuGroups(list, 1));
        assertEquals(Arrays.asList(14, 6, 11, 12), menuGroups(list, 2));
        // The live row offers only group 14 and the screen's group 6.
        assertEquals(Arrays.asList(14, 6), menuGroups(list, 3));
    }
}
