package net.mivorio.dev260045.app556216;

import java.util.Locale;

/** Playback positions as text. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Seconds as "m:ss", e.g. 75 gives "1:15". */
    public static String format(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
