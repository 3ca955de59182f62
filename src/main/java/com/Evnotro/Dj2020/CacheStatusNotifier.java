/*
 * Declares the listener through which changes in the cache state of a track uri are passed on.
 */
package com.Evnotro.Dj2020;

/** Something that reports the cache state of tracks, keyed by their uri. */
public interface CacheStatusNotifier {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
