/*
 * Holds six tag strings built through Builder, whose setters turn null into "", so no field of a
 * built TrackInfo is ever null. empty() returns one shared instance with all fields empty.
 */
package net.mivorio.dev260045.app556216;

/**
 * The tags of an audio file (title, artist, album, year, duration, genre), as MetadataLoadTask and
 * HtmlInfoTask read them. A missing tag is "".
 */
public final class TrackInfo {

    /**
     * Made once from an untouched Builder, so every field is "".
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Copies the builder's values, so later setter calls don't change an instance already built.
     */
    private TrackInfo(Builder b) {
        this.title = b.title;
        this.artist = b.artist;
        this.album = b.album;
        this.year = b.year;
        this.duration = b.duration;
        this.genre = b.genre;
    }

    /** The shared TrackInfo with no tags, given when a file can't be read. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Unset tags stay ""; each setter returns the builder for chaining and may overwrite an
     * earlier value.
     */
    public static final class Builder {
        private String title = "";
        private String artist = "";
        private String album = "";
        private String year = "";
        private String duration = "";
        private String genre = "";

        public Builder title(String title) {
            this.title = title != null ? title : "";
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist != null ? artist : "";
            return this;
        }

        public Builder album(String album) {
            this.album = album != null ? album : "";
            return this;
        }

        public Builder year(String year) {
            this.year = year != null ? year : "";
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration != null ? duration : "";
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre != null ? genre : "";
            return this;
        }

        /**
         * Each call gives a new TrackInfo with the builder's values at that moment.
         */
        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
