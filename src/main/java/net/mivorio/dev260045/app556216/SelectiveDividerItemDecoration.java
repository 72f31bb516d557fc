package net.mivorio.dev260045.app556216;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a divider before each item whose holder asks for one, and pads the leading edge of the
 * first item and the trailing edge of the last item of a linear list.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    private int spacing;
    private int edgeSpacing;
    private boolean showByDefault;

    /**
     * Item decoration that draws dividers only for items whose holders ask for one.
     *
     * @param context     context used to resolve the list divider and the padding
     * @param attrs       attributes the list divider is read from
     * @param orientation {@link LinearLayoutManager#HORIZONTAL} or {@link LinearLayoutManager#VERTICAL}
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final int[] attrsArray = {
                android.R.attr.listDivider
        };
        // Only listDivider is requested, so index 0 of the typed array is that drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, attrsArray);
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // hasHeader starts true, so position 0 is treated as a header: it never gets a divider,
        // and the leading edge padding goes to position 1.
        hasHeader = true;
        spacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Edge padding starts equal to the gap placed after each divider.
        edgeSpacing = spacing;
    }

    /**
     * Holders that implement DividerHolder decide for themselves. Any other holder falls back to
     * showByDefault, which starts false.
     */
    private boolean shouldDecorate(View child, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof DividerHolder) {
            DividerHolder dividerHolder = (DividerHolder) holder;
            return dividerHolder.shouldShowDivider();
        }

        return showByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        int endOffset, topOffset;
        final RecyclerView.Adapter adapter = parent.getAdapter();
        int adapterCount = adapter.getItemCount();
        endOffset = topOffset = 0;
        // Each item gets at most one edge pad, and the first-item check wins. With a header and an
        // adapter count of 2, position 1 is both first and last, so it gets only the leading pad.
        if (itemPosition == (hasHeader ? 1 : 0)) {
            // first item has top padding if there's a header
            topOffset = edgeSpacing;
        } else if (itemPosition == adapterCount - 1) {
            // last item has bottom padding
            endOffset = edgeSpacing;
        }
        // Position 0 never gets a divider gap. This matches the draw loops, which skip adapter
        // position 0.
        if (itemPosition > 0 && shouldDecorate(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The leading offset is edge pad + divider thickness + spacing. With 16 px padding
                // and a 1 px divider, the first item gets 16+1+16=33 px and later items get
                // 0+1+16=17 px.
                outRect.set(0, topOffset + divider.getIntrinsicHeight() + spacing, 0, endOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // Horizontal mode puts the same sum on the left and the trailing pad on the right.
                outRect.set(topOffset + divider.getIntrinsicWidth() + spacing, 0, endOffset, 0);
            }
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, topOffset, 0, endOffset);
        } else {
            outRect.set(topOffset, 0, endOffset, 0);
        }
    }

    /**
     * Adds selective dividers to all the inner boundaries of a given RecyclerView.
     *
     * @param c      Canvas to draw dividers to
     * @param parent RecyclerView containing all of its items
     * @param state  Current state of RecyclerView
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Each divider spans the list width inside its padding and sits at the top edge of the child's
     * margin box.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int dividerLeft = parent.getPaddingLeft();
        final int dividerRight = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        final int dividerHeight = divider.getIntrinsicHeight();
        // The child at adapter position 0 never gets a divider, matching getItemOffsets.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adding 0.5 before truncating rounds a non-negative translation to the nearest
                // pixel, so the divider moves with items animated through translationY.
                final int dividerOffset = (int) (child.getTranslationY() + 0.5f);
                final int dividerTop = child.getTop() - params.topMargin + dividerOffset;
                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerTop + dividerHeight);
                divider.draw(c);
            }
        }
    }

    /**
     * This mirrors drawVertical. The divider spans the height inside the padding and sits at the
     * child's left margin edge.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int dividerTop = parent.getPaddingTop();
        final int dividerBottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        final int dividerWidth = divider.getIntrinsicWidth();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int dividerOffset = (int) (child.getTranslationX() + 0.5f);
                final int dividerLeft = child.getLeft() - params.leftMargin + dividerOffset;
                divider.setBounds(dividerLeft, dividerTop, dividerLeft + dividerWidth, dividerBottom);
                divider.draw(c);
            }
        }
    }

    public interface DividerHolder {
        boolean shouldShowDivider();
    }
}
