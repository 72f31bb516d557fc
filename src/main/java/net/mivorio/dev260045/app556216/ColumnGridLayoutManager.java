package net.mivorio.dev260045.app556216;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Custom GridLayoutManager that keeps a weak reference to its RecyclerView, to
 * smartly determine the number of columns.
 * The column count is chosen so that the width of the view divided by it comes
 * closest to the desired column width.
 * </p>
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the layout manager does not keep its RecyclerView alive; holds null while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The count last given to setSpanCount; calculated counts leave it alone, so each
     * recalculation starts from the same base.
     */
    protected int requestedSpanCount;

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // Removes itself first so each queued listener recalculates only once, not on every
            // layout pass.
            final View observedView = recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                observedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            updateSpanCount();
        }

        private void updateSpanCount() {
            // Goes past setSpanCount, so requestedSpanCount keeps the requested base.
            ColumnGridLayoutManager.super.setSpanCount(
                    ColumnGridLayoutManager.this.calculateSpanCount(
                            ColumnGridLayoutManager.this.requestedSpanCount
                    )
            );
        }
    }

    public ColumnGridLayoutManager(Context context, int columnSpanCount) {
        super(context, columnSpanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);

        // The width may still be 0 here; calculateSpanCount then queues a layout listener and
        // keeps the current count.
        super.setSpanCount(calculateSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        requestedSpanCount = spanCount;
    }

    /**
     * Tries to calculate the ideal span count based on the provided initial
     * number of spans.
     * The ideal span count will have columns closest to the desired column
     * width.
     *
     * @param spanCount initial number of span to start with, must be positive number
     * @return the calculated ideal span count
     */
    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        // No recyclerView, cannot determine, return current spanCount
        if (recyclerView == null)
            return spanCount;

        // This is probably a situation where calculateSpanCount()
        // is called right after being attached to window,
        // where the right size is not known yet (getWidth() == 0).
        // Queue up the calculation for later and return current spanCount for now.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();

        // With auto columns off the count is returned unchanged.
        if (ThemeUtils.isAutoColumnsEnabled(context)) {
            final int displayWidth = recyclerView.getWidth();

            // spanCount must be positive or this divides by zero. Example: grid width 600 and
            // spanCount 2 give a desired column width of 300.
            final int desiredColumnWidth = ThemeUtils.getGridWidth(context) / spanCount;

            final int tryColumns = 10;
            int bestSpanCount = spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Tries at most 9 counts, spanCount through spanCount + 8, and never goes below
            // spanCount. Example: display width 1000, desired 300 tries 2 (500, diff 200), 3 (333,
            // diff 33), then 4 (250, diff 50) stops the loop and 3 is chosen.
            for (int i = 0; i < tryColumns - 1; ++i) {
                int testSpanCount = spanCount + i;
                int iteration = displayWidth / testSpanCount;
                int diff = Math.abs(iteration - desiredColumnWidth);
                // On a tie the smaller count is kept.
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpanCount = testSpanCount;
                } else if (diff > previousDiff) {
                    // diff is worse than previous, we went way
                    // overboard, just use the previous iteration
                    break;
                }
                previousDiff = diff;
            }

            return bestSpanCount;
        }

        recyclerView.getWidth();
        return spanCount;
    }
}
