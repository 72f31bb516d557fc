package net.mivorio.dev260045.app556216;

/** A track-info task (an AsyncTask, whose cancel(boolean) implements this). */
public interface CancellableTask extends MetadataTask {
}
