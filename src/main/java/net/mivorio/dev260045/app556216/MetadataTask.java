package net.mivorio.dev260045.app556216;

/** A running track-info task as the screens hold it: all they do with it is cancel it. */
public interface MetadataTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
