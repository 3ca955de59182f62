/*
 * A mutable per-track cache record: a state, a cached flag, a file name and a download progress,
 * all public fields that callers set directly.
 */
package com.Evnotro.Dj2020;

/** One track's entry in an AudioCacheMap: its state, whether its file is cached, and that file. */
public class CacheItem {

    /**
     * READY to CANCELLED and ERROR follow a download in AudioCacheService; NONE and the play states
     * are set by the screens for the row of the track.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is in the cache. */
    public boolean cached;
    /** Name of the file in the cache directory, "" when none. */
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so a caller can change the copy's state without touching the shared
     * entry; the fileName String is shared, and Strings are immutable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = this.state;
        item.cached = this.cached;
        item.fileName = this.fileName;
        item.progress = this.progress;
        return item;
    }
}
