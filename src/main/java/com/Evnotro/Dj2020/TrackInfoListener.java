/*
 * A single-method callback through which a tag reader hands its TrackInfo, or null, to a listener.
 */
package com.Evnotro.Dj2020;

/** Tags of a file for the track-info helpers; null info leaves artist, album and year blank. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
