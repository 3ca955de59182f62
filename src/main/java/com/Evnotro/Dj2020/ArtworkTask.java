/*
 * Shared base of the info tasks. It holds one untyped callback and answers the start and cancel
 * events itself, choosing the call by the callback's runtime type; subclasses deliver the results.
 */
package com.Evnotro.Dj2020;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (StreamInfoTask, AssetInfoTask, FileInfoTask). A screen keeps the
 * running task in a field of this type so that it can cancel it. Each task reports to the callback
 * its constructor took, on the main thread; the screens' callbacks differ, so each kind is
 * answered in its own form.
 */
abstract class ArtworkTask<P, R> extends AsyncTask<P, Void, R> {

    /** A file's tags as Audio618964 takes them. Files name no artwork url: it is null. */
    interface MetadataCallback {
        void onResult(String artworkUrl, String title, String album, String artist, String year);
    }

    /** Audio618967's callbacks: start, result (with its item, which the task is not given: null), cancel. */
    interface Callbacks {
        void onPreExecute();

        void onPostExecute(Object result, AudioItem item);

        void onCancelled();
    }

    /**
     * Typed as Object so one field can hold any of the listener kinds. Each event tests
     * instanceof, and a callback of no matched kind hears nothing.
     */
    final Object callback;

    ArtworkTask(Object callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // Only the Callbacks kind hears the start, because the other kinds have no start method.
        if (callback instanceof Callbacks) {
            ((Callbacks) callback).onPreExecute();
        }
    }

    /** A cancelled task has no info to give. */
    @Override
    protected void onCancelled(R result) {
        // The kinds are tried in this order, and each cancel method is passed null because a
        // cancelled task has no result.
        if (callback instanceof Callbacks) {
            ((Callbacks) callback).onCancelled();
        } else if (callback instanceof StreamInfoListener) {
            ((StreamInfoListener) callback).onStreamInfoRequestCancelled(null);
        } else if (callback instanceof FileInfoListener) {
            ((FileInfoListener) callback).onFileInfoRequestCancelled(null);
        }
    }
}
