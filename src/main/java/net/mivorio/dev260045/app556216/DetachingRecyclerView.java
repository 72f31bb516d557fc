/*
 * RecyclerView that drops its adapter when it leaves its window: swapAdapter with null and true
 * detaches the adapter and removes and recycles the views it had bound, so none stay attached
 * afterwards.
 */
package net.mivorio.dev260045.app556216;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView  extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after the superclass detach; reattaching the view later shows no items until an
        // adapter is set again.
        swapAdapter(null, true);
    }
}
