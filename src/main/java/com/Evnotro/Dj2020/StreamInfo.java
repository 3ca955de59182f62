/*
 * Holds the numbers parsed from a status page, with one shared empty instance for "no info".
 * Listener counts and bitrate stay mutable, while the title is fixed and never null.
 */
package com.Evnotro.Dj2020;

/**
 * The figures of a SHOUTcast status page (7.html): listeners, status, bitrate and the song now
 * playing. The screens compare a result with empty() by identity to mean "no info".
 */
final class StreamInfo {
    /**
     * All zeros with a "" title; a new StreamInfo built with the same values is still not this
     * instance.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    /** Non-zero while the server has a source, i.e. the stream is online. */
    int streamStatus;
    private final String songTitle;

    /**
     * The parameter order is not the field order: streamStatus comes second and uniqueListeners
     * fifth, so callers must pass values in this order.
     */
    StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one shared "no info" instance. */
    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
