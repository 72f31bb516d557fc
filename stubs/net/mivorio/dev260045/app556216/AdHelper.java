package net.mivorio.dev260045.app556216;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner: no ad SDK is part of this build, so the screens' ad slot
 * (contentAdLayout) stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a banner into the container; the stand-in leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would resume the banner when a screen restarts; the stand-in has none. */
    public static void resume() {
    }
}
