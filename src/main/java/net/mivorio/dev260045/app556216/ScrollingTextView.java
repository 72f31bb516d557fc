/*
 * A TextView that always reports itself focused and ignores focus losses, so the marquee set up
 * for it keeps scrolling while other views hold focus.
 */
package net.mivorio.dev260045.app556216;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Make a TextView always have focus so that it can always marquee.
 */
public class ScrollingTextView extends TextView {
	public ScrollingTextView(final Context context) {
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attribs) {
		super(context, attribs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attribs, final int defStyle) {
		super(context, attribs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// Reporting focus at all times is what keeps the marquee running.
		return true;
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Only focus gains reach TextView; a loss is dropped so scrolling never stops.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		// Losing window focus is dropped in the same way, so the marquee keeps going.
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
