/*
 * Lays out a three-row RecyclerView, 40 px rows in a 400 px tall box, inside a plain activity to
 * check two list helpers. The grid test reads the span count that ColumnGridLayoutManager picks
 * from the list width, both on first attach and on reattach. The divider test reads the top and
 * bottom decoration heights that SelectiveDividerItemDecoration gives each row. The expected
 * divider gaps are built from the theme's list divider and the material_padding dimension rather
 * than fixed pixel counts.
 */
package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ColumnGridLayoutManager and SelectiveDividerItemDecoration, the two list helpers no layout can hold. */
@RunWith(RobolectricTestRunner.class)
public class ListDecorationTest {

    /**
     * Every row reports that it wants a divider, so the gaps measured depend only on each row's
     * position.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerHolder {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean shouldShowDivider() {
            return true;
        }
    }

    /**
     * The adapter always serves three blank rows. Only the width of the list changes between
     * tests, while its height stays 400 px.
     */
    private static RecyclerView attach(Activity activity, RecyclerView.LayoutManager manager, int width) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(list, new FrameLayout.LayoutParams(width, 400));
        return list;
    }

    @Test
    public void gridPicksTheColumnCountClosestToTheGridWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        // 600dp grid width over 2 columns asks for 300 px columns (mdpi): 1000 px fits 3 of 333 px.
        RecyclerView list = attach(activity, manager, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());

        // Attached again, as on rotation: the count starts from the 2 asked for, not from the 3 chosen.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list, new FrameLayout.LayoutParams(1000, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void dividerGapsSkipTheHeaderAndPadTheEdges() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        RecyclerView list = attach(activity, manager, 300);
        // The item decoration is added after the list is attached. Idling the main looper lets the
        // layout run with it before anything is measured.
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        shadowOf(Looper.getMainLooper()).idle();

        // The divider height comes from the theme's listDivider drawable, and the styled array is
        // recycled once it has been read.
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The first row is treated as a header and gets no top gap. The second row gets padding,
        // divider and padding above it, each later row gets divider and padding, and the last row
        // gets padding below.
        assertEquals(0, manager.getTopDecorationHeight(list.getChildAt(0)));
        assertEquals(pad + divider + pad, manager.getTopDecorationHeight(list.getChildAt(1)));
        assertEquals(divider + pad, manager.getTopDecorationHeight(list.getChildAt(2)));
        assertEquals(pad, manager.getBottomDecorationHeight(list.getChildAt(2)));
    }
}
