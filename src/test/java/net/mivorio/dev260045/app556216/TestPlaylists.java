package net.mivorio.dev260045.app556216;

/**
 * Playlists for the tests, built as a manager builds them: id "owner", the asset folder of
 * station 158786, titles "Track 0", "Track 1", ... An http uri ending in /live is a live stream,
 * another http uri a remote file, anything else a bundled asset.
 */
final class TestPlaylists {

    static final String FOLDER = "Radio158786/radio_playlist_556216_260045_158786";

    static Playlist of(String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = !uris[i].startsWith("http") ? "asset" : uris[i].endsWith("/live") ? "stream" : "file";
        }
        return new Playlist.PlaylistExpander("owner", FOLDER).expand(uris, titles, new String[uris.length], types).build();
    }
}
