package net.mivorio.dev260045.app556216;

/**
 * A live stream's status as its Shoutcast server reports it on /7.html: listeners connected now,
 * whether a source is on air, the peak, the maximum, unique listeners, the bitrate (kbit/s) and
 * the song title. empty() is the one shared instance for "no status"; callers compare with it by
 * identity.
 */
public final class StreamStatus {

    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** The stream status: not 0 when the stream is on air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamStatus(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
