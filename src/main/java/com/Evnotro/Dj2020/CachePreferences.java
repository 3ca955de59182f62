/*
 * Fixed switches for the cache questions: both methods always return true, so caching and
 * requeuing are on in every run.
 */
package com.Evnotro.Dj2020;

/** The app's cache switches; the app has no settings screen for them. */
final class CachePreferences {
    private CachePreferences() {
    }

    /** Downloaded copies of tracks are kept and played. */
    static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads left QUEUED (for instance by a stopped process) are started again. */
    static boolean isQueueEnabled() {
        return true;
    }
}
