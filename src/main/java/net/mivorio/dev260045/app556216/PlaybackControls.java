package net.mivorio.dev260045.app556216;

/**
 * The commands a player offers to the service that drives it. SoundboardService asks before it
 * seeks, since a live stream cannot be rewound.
 */
interface PlaybackControls {

    enum PlaybackCommand { SEEK_TO }

    boolean isCommandSupported(PlaybackCommand command);

    /** Moves the playback position to the given time in milliseconds. */
    void seekTo(int milliseconds);
}
