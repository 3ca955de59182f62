/*
 * Two-way result callback: onResult gets the object that was read, and onError is called when the
 * read failed.
 */
package com.Evnotro.Dj2020;

/**
 * Result of a track-info task as Audio618962 takes it: a StreamInfo from StreamInfoTask, a
 * TrackInfo from AssetInfoTask and FileInfoTask, or onError() when nothing could be read.
 */
interface InfoCallback {
    void onError();

    void onResult(Object result);
}
