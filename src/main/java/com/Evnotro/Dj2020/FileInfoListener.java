/*
 * Callback for finished or cancelled tag reads; each is given a TrackInfo or null.
 */
package com.Evnotro.Dj2020;

/** The tags AssetInfoTask or FileInfoTask read, as Audio618976 takes them; null on failure. */
interface FileInfoListener {
    void onFileInfoRequestComplete(TrackInfo info);

    void onFileInfoRequestCancelled(TrackInfo info);
}
