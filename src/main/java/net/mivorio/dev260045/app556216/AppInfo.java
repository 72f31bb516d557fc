package net.mivorio.dev260045.app556216;

import android.content.Context;

/** The app's name, the last resort of the share text. */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label (0 when the label is not a resource). The screens
     * keep it in a field named after a colour and only pass it back to getAppName.
     */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the given label resource or else the label itself. */
    public static String getAppName(Context context, int labelResId) {
        if (labelResId != 0) {
            return context.getString(labelResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
