package net.mivorio.dev260045.app556216;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and sizes read from the theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style a theme attribute names (e.g. toolbar_theme), 0 when it is unset. */
    public static int resolveAttr(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context themed with the given style. */
    public static Context getThemedContext(Context context, @StyleRes int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The themed context's primary text colour (white for a dark toolbar theme). */
    public static int getTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The themed context's secondary text colour, or the fallback when it has none. */
    public static int getAccentColor(Context themed, int fallback) {
        return readColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** Whether ColumnGridLayoutManager picks its column count from the view's width. */
    public static boolean isAutoColumnsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.grid_auto_columns);
    }

    /** The total width in pixels that a grid's columns aim for. */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }

    private static int readColor(Context context, @AttrRes int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
