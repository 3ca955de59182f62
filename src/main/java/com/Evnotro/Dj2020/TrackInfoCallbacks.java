/*
 * StreamInfoTask calls onStreamError when its info is null and onStreamInfoFound otherwise, and it
 * ignores the boolean returned.
 */
package com.Evnotro.Dj2020;

/**
 * Result of a track-info task as Audio618963 takes it. The tasks are not given the item, so the
 * item passed is null; the return value tells whether the result was handled.
 */
interface TrackInfoCallbacks {
    boolean onStreamError(AudioItem item);

    boolean onStreamInfoFound(AudioItem item, StreamInfo info);
}
