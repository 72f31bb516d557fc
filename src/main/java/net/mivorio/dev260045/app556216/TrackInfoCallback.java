package net.mivorio.dev260045.app556216;

/** Receives the tags that MetadataLoadTask or HtmlInfoTask read, on the main thread. */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
